/*
 * A disposable handle that exposes its parent Job and can be cancelled with a cause.
 */
package unnamed;

import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;

public interface CancellableNode extends DisposableHandle {
    Job getParent();
    boolean cancelWith(Throwable cause);
}
