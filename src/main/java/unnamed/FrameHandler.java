package unnamed;

/**
 * Callbacks that receive a frame reader.
 */
public interface FrameHandler {

    void onClosed(FrameReader reader);

    void onSettings(FrameReader reader, FrameSettings settings);

}
