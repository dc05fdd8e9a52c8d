/*
 * Argument and arithmetic checks that throw with a descriptive message when a condition fails.
 */
package unnamed;

public abstract class MathPreconditions {
   /**
    * Returns x unchanged so it can be used inline, and zero counts as invalid: checkPositive("n",
    * 0) throws "n (0) must be > 0".
    */
   public static int checkPositive(String role, int x) {
      if (x <= 0) {
         throw new IllegalArgumentException(role + " (" + x + ") must be > 0");
      } else {
         return x;
      }
   }

   public static void checkRoundingUnnecessary(boolean condition) {
      if (!condition) {
         throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
      }
   }

   public static void checkNoOverflow(boolean condition, String methodName, long a, long b) {
      if (!condition) {
         throw new ArithmeticException("overflow: " + methodName + "(" + a + ", " + b + ")");
      }
   }
}
