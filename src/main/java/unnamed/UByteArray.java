/*
 * Wraps a byte array as a Collection whose mutating methods all throw
 * UnsupportedOperationException. Each instance method delegates to a static helper that takes the
 * raw array, so the helpers also work on bare arrays. Elements cross the boundary as uv4 objects:
 * raw bytes pass through uv4.e on reads, iteration hands them out through uv4.c, and membership
 * tests unwrap a uv4 with j. hashCode comes from Arrays.hashCode, so it depends on the contents
 * rather than the identity of the array.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

// Read-only collection of unsigned bytes backed by a plain byte array.
public final class UByteArray
     implements Collection, l72 {

  /**
   * The array is held by reference, not copied. Writes through u, or by whoever else holds the
   * array, show through this collection.
   */
  public final byte[] storage;

  public UByteArray(byte[] storage) {
    this.storage = storage;
  }

  public static final UByteArray c(byte[] storage) {
    return new UByteArray(storage);
  }

  /**
   * Allocates a zero-filled array of the given size and passes it through the same check as i. A
   * negative size throws NegativeArraySizeException.
   */
  public static byte[] e(int size) {
    return i(new byte[size]);
  }

  public static byte[] i(byte[] storage) {
    u02.g(storage, "storage");
    return storage;
  }

  public static boolean l(byte[] storage, byte element) {
    return bf.p(storage, element);
  }

  public static boolean m(byte[] storage, Collection elements) {
    u02.g(elements, "elements");
    Iterable iterable = (Iterable)elements;
    // An empty elements collection returns true without any scan.
    if (!(((Collection)iterable).isEmpty())) {
      Iterator iterator = iterable.iterator();

      while(iterator.hasNext()) {
        Object element = iterator.next();
        // Any element that is not a uv4, or whose byte is missing from storage, makes the whole
        // check false at once.
        if (!(element instanceof uv4) || !bf.p(storage, ((uv4)element).j())) {
          return false;
        }
      }
    }

    return true;
  }

  public static boolean n(byte[] storage, Object other) {
    // Anything that is not a UByteArray, including null, is never equal.
    if (!(other instanceof UByteArray)) {
      return false;
    }
    return u02.b(storage, ((UByteArray) other).w());
  }

  /**
   * An index outside the array throws ArrayIndexOutOfBoundsException before uv4.e is reached.
   */
  public static final byte o(byte[] storage, int index) {
    return uv4.e(storage[index]);
  }

  public static int q(byte[] storage) {
    return storage.length;
  }

  public static int r(byte[] storage) {
    return Arrays.hashCode(storage);
  }

  public static boolean s(byte[] storage) {
    return storage.length == 0;
  }

  public static Iterator t(byte[] storage) {
    return new a(storage);
  }

  public static final void u(byte[] storage, int index, byte value) {
    storage[index] = value;
  }

  /**
   * For bytes {1, 2} this gives UByteArray(storage=[1, 2]). Arrays.toString prints signed values,
   * so a stored 0xFF shows as -1.
   */
  public static String v(byte[] storage) {
    return "UByteArray(storage=" + Arrays.toString(storage) + ")";
  }

  @Override
  public boolean add(Object item) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }

  @Override
  public boolean addAll(Collection elements) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }

  @Override
  public final boolean contains(Object element) {
    // null and any non-uv4 object are reported as absent. A uv4 is unwrapped to its byte and
    // checked through k.
    if (!(element instanceof uv4)) {
      return false;
    } else {
      return this.k(((uv4)element).j());
    }
  }

  @Override
  public boolean containsAll(Collection elements) {
    u02.g(elements, "elements");
    return m(this.storage, elements);
  }

  @Override
  public boolean equals(Object other) {
    return n(this.storage, other);
  }

  @Override
  public int hashCode() {
    return r(this.storage);
  }

  @Override
  public boolean isEmpty() {
    return s(this.storage);
  }

  @Override
  public Iterator iterator() {
    return t(this.storage);
  }

  public boolean k(byte element) {
    return l(this.storage, element);
  }

  public int p() {
    return q(this.storage);
  }

  @Override
  public boolean remove(Object item) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }

  @Override
  public boolean removeAll(Collection elements) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }

  @Override
  public boolean retainAll(Collection elements) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }

  @Override
  public int size() {
    return this.p();
  }

  @Override
  public Object[] toArray() {
    return h10.a(this);
  }

  @Override
  public String toString() {
    return v(this.storage);
  }

  /**
   * Returns the live backing array, which is the same one n compares against.
   */
  public final byte[] w() {
    return storage;
  }

  @Override
  public Object[] toArray(Object[] array) {
    u02.g(array, "array");
    return h10.b(this, array);
  }

    /**
     * Forward cursor starting at index 0. It reads the shared array directly, so writes to that
     * array during iteration are seen by later steps.
     */
    public static final class a implements Iterator, l72 {
      public int index;
      public final byte[] array;

      public a(byte[] array) {
        u02.g(array, "array");
        this.array = array;
      }

      public byte b() {
        int index = this.index;
        byte[] array = this.array;
        // Past the end this throws NoSuchElementException with the index in its message. For
        // example, a three-byte array fails with "3" on the fourth call.
        if (index >= array.length) {
          throw new NoSuchElementException(String.valueOf(this.index));
        } else {
          // The cursor advances before the byte is returned, so each position is read once.
          this.index = index + 1;
          return uv4.e(array[index]);
        }
      }

      @Override
      public boolean hasNext() {
        return this.index < this.array.length;
      }

      @Override
      public Object next() {
        // Hands out the byte read by b through uv4.c rather than as a plain Byte.
        return uv4.c(this.b());
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
      }
   }
}
