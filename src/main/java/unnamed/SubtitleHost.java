package unnamed;

/**
 * A screen that shows a subtitle under its title (the grades grid writes its number of students).
 */
public interface SubtitleHost {
    void setSubtitle(String subtitle);
}
