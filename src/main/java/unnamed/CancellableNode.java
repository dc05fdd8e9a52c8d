package unnamed;

public interface CancellableNode extends Disposable {
    CoroutineJob getParent();
    boolean cancelWith(Throwable cause);
}
