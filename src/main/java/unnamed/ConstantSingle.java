package unnamed;

public final class ConstantSingle extends BaseSingle {
    public final Object value;

    public ConstantSingle(Object obj) {
        this.value = obj;
    }

    @Override
    public void subscribeActual(SingleResultObserver observer) {
        observer.onSubscribe(DisposableHandles.empty());
        observer.onSuccess(this.value);
    }
}
