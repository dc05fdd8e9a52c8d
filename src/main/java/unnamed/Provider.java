/*
 * Exposes the Session that an implementing object delegates to.
 */
package unnamed;

public interface Provider {
  public Session getDelegate();
}
