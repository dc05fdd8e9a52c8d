/*
 * Abstract base that carries a single public, mutable long offset.
 */
package unnamed;

public abstract class ChunkHeader {
    public long offset;

}
