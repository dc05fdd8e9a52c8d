/*
 * Single that, on each subscription, gives the observer an empty disposable and then at once
 * delivers the stored value as its success result.
 */
package unnamed;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposables;

public final class ConstantSingle extends Single {
    public final Object value;

    public ConstantSingle(Object obj) {
        this.value = obj;
    }

    @Override
    public void subscribeActual(SingleObserver observer) {
        observer.onSubscribe(Disposables.empty());
        observer.onSuccess(this.value);
    }
}
