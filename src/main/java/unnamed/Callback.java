/*
 * Declares a single callback that receives a FormulaItem result.
 */
package unnamed;

public interface Callback {
        void onResult(FormulaItem item);
    }
