package unnamed;

import io.reactivex.exceptions.CompositeException;

public final class CompletableOnErrorComplete extends CompletableBase {
    public final CompletableInput source;
    public final Condition predicate;

    public CompletableOnErrorComplete(CompletableInput source, Condition predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    public void subscribeActual(CompletableListener observer) {
        this.source.subscribe(new OnErrorCompleteObserver(observer));
    }

    public final class OnErrorCompleteObserver implements CompletableListener {
        public final CompletableListener downstream;

        public OnErrorCompleteObserver(CompletableListener downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(Disposer disposable) {
            this.downstream.onSubscribe(disposable);
        }

        @Override
        public void onComplete() {
            this.downstream.onComplete();
        }

        /**
         * An error the predicate accepts becomes a completion; any other error is passed
         * downstream unchanged.
         */
        @Override
        public void onError(Throwable error) {
            boolean matches;
            try {
                matches = CompletableOnErrorComplete.this.predicate.test(error);
            } catch (Throwable predicateError) {
                FatalErrors.throwIfFatal(predicateError);
                this.downstream.onError(new CompositeException(error, predicateError));
                return;
            }
            if (matches) {
                this.downstream.onComplete();
            } else {
                this.downstream.onError(error);
            }
        }
    }
}
