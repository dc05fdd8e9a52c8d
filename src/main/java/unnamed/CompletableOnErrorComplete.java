/*
 * Wraps a CompletableSource so that an error accepted by the predicate becomes normal completion
 * for the subscriber, while other errors pass through unchanged. Each subscription wraps its
 * observer in an inner observer that forwards subscription and completion as they are and only
 * rewrites onError.
 */
package unnamed;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Predicate;

import io.reactivex.exceptions.CompositeException;

public final class CompletableOnErrorComplete extends Completable {
    public final CompletableSource source;
    public final Predicate predicate;

    public CompletableOnErrorComplete(CompletableSource source, Predicate predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    public void subscribeActual(CompletableObserver observer) {
        this.source.subscribe(new OnErrorCompleteObserver(observer));
    }

    public final class OnErrorCompleteObserver implements CompletableObserver {
        public final CompletableObserver downstream;

        public OnErrorCompleteObserver(CompletableObserver downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            // The source's disposable is handed on unchanged, so disposing downstream disposes the
            // source.
            this.downstream.onSubscribe(disposable);
        }

        @Override
        public void onComplete() {
            this.downstream.onComplete();
        }

        @Override
        public void onError(Throwable error) {
            boolean matches;
            try {
                matches = CompletableOnErrorComplete.this.predicate.test(error);
            } catch (Throwable predicateError) {
                // Fatal errors are rethrown by throwIfFatal; any other failure of the predicate
                // reaches downstream as a CompositeException holding both the original error and
                // the predicate's error.
                Exceptions.throwIfFatal(predicateError);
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
