/*
 * Wraps a short array as a Collection whose add, addAll, clear, remove, removeAll and retainAll
 * all throw UnsupportedOperationException. Static helpers that take the array directly hold the
 * logic, and the instance methods delegate to them. Elements cross the boundary boxed as pw4:
 * contains and containsAll match only pw4 values, and the nested iterator boxes each short with
 * pw4.c after pw4.e. The array is kept by reference, and u writes into it.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

// Read-only collection view over a short array holding unsigned values
public final class UShortArray implements Collection, l72 {
   /**
    * Stored by reference in the constructor, so writes through u or through the caller's array
    * show through this view.
    */
   public final short[] a;

   public UShortArray(short[] a) {
      this.a = a;
   }

   public static final UShortArray c(short[] storage) {
      return new UShortArray(storage);
   }

   /**
    * Allocates a zero-filled array of the given size; a negative size throws
    * NegativeArraySizeException.
    */
   public static short[] e(int size) {
      return i(new short[size]);
   }

   public static short[] i(short[] storage) {
      return storage;
   }

   public static boolean l(short[] storage, short element) {
      return bf.t(storage, element);
   }

   // True when every element is an unsigned short contained in the array
   public static boolean m(short[] storage, Collection elements) {
      Iterable iterable = (Iterable)elements;
      // An empty collection is trivially contained, so true is returned without iterating.
      if (((Collection)iterable).isEmpty()) {
         return true;
      } else {
         Iterator iterator = iterable.iterator();

         Object element;
         // Loops while each element is a pw4 whose j() value bf.t finds in storage. The first
         // element that is not a pw4, or is not found, ends the loop with false; a String element,
         // for example, returns false at once. Exhausting the iterator returns true.
         do {
            if (!iterator.hasNext()) {
               return true;
            }

            element = iterator.next();
         } while(element instanceof pw4 && bf.t(storage, ((pw4)element).j()));

         return false;
      }
   }

   /**
    * Any other type, null included, gives false; another UShortArray matches only if
    * NullChecks.areEqual accepts the two backing arrays.
    */
   public static boolean n(short[] storage, Object other) {
      if (!(other instanceof UShortArray)) {
         return false;
      } else if (!NullChecks.areEqual(storage, ((UShortArray)other).w())) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
    */
   public static final short o(short[] storage, int index) {
      return pw4.e(storage[index]);
   }

   public static int q(short[] storage) {
      return storage.length;
   }

   /**
    * Hash depends on the array contents, so arrays with the same values in the same order hash
    * alike.
    */
   public static int r(short[] storage) {
      return Arrays.hashCode(storage);
   }

   public static boolean s(short[] storage) {
      return storage.length == 0;
   }

   public static Iterator t(short[] storage) {
      return new a(storage);
   }

   /**
    * This is the only write path; the Collection mutators all throw instead.
    */
   public static final void u(short[] storage, int index, short value) {
      storage[index] = value;
   }

   public static String v(short[] storage) {
      return "UShortArray(storage=" + Arrays.toString(storage) + ")";
   }

   @Override
   public boolean add(Object element) {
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
      // Only pw4 elements are searched; anything else, null included, returns false.
      return element instanceof pw4 ? this.k(((pw4)element).j()) : false;
   }

   @Override
   public boolean containsAll(Collection elements) {
      return m(this.a, elements);
   }

   @Override
   public boolean equals(Object other) {
      return n(this.a, other);
   }

   @Override
   public int hashCode() {
      return r(this.a);
   }

   @Override
   public boolean isEmpty() {
      return s(this.a);
   }

   @Override
   public Iterator iterator() {
      return t(this.a);
   }

   public boolean k(short element) {
      return l(this.a, element);
   }

   public int p() {
      return q(this.a);
   }

   @Override
   public boolean remove(Object element) {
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
      return v(this.a);
   }

   public final short[] w() {
      return this.a;
   }

   @Override
   public Object[] toArray(Object[] array) {
      return h10.b(this, array);
   }

   public static final class a implements Iterator, l72 {
      public final short[] array;
      /**
       * Position of the next element to return; starts at 0 and is compared against array.length.
       */
      public int index;

      @Override
      public boolean hasNext() {
         return this.index < this.array.length;
      }

      @Override
      public Object next() {
         // Boxes the value from nextShort with pw4.c, because Iterator must return objects.
         return pw4.c(nextShort());
      }

      @Override
      public void remove() {
         throw new UnsupportedOperationException("Operation is not supported for read-only collection");
      }

      public short nextShort() {
         int index = this.index;
         short[] array = this.array;
         // Past the end, throws with the current index as its message; for a 3-element array, the
         // fourth call reports "3".
         if (index >= array.length) {
            throw new NoSuchElementException(String.valueOf(this.index));
         } else {
            // Advances before returning, so each slot is returned exactly once.
            this.index = index + 1;
            return pw4.e(array[index]);
         }
      }

      public a(short[] array) {
         this.array = array;
      }
   }
}
