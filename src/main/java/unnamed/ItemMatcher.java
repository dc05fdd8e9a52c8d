/*
 * Abstract pairing of a match test with Continuation2 item extraction.
 */
package unnamed;

public abstract class ItemMatcher {
  public abstract Continuation2[] extractItems(Object obj);

  public abstract boolean matches(Object obj);
}
