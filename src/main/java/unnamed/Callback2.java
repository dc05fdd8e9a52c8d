/*
 * Single-method callback that is handed one Result object.
 */
package unnamed;

public interface Callback2 {
   void onResult(Result result);
}
