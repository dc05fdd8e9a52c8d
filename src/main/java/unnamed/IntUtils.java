/*
 * Integer bounding helpers: clamp limits a value to min..max and rejects min above max.
 * toIntSaturated narrows a long, pinning out-of-range values to the int limits.
 */
package unnamed;

import com.google.common.base.Preconditions;

public abstract class IntUtils {
	
  public static int clamp(int x, int min, int max) {
    Preconditions.checkArgument(
        min <= max, "min (%s) must be less than or equal to max (%s)", min, max);
    return Math.min(Math.max(x, min), max);
  }
	
  public static int toIntSaturated(long x) {
    if (x > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    }
    if (x < Integer.MIN_VALUE) {
      return Integer.MIN_VALUE;
    }
    return (int) x;
  }
}
