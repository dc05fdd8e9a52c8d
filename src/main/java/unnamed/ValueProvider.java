package unnamed;

/**
 * Adds nothing to ApplicationProvider2; it only gives that type a separate name.
 */
public interface ValueProvider extends ApplicationProvider2 {}
