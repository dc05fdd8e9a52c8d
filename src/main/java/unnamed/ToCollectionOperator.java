/*
 * Flow operator that gathers every item from its upstream source into a collection and emits that
 * collection as one result when the source completes. subscribeActual calls the supplier once per
 * subscriber. If the supplier throws or returns null, the subscriber gets the error and the source
 * is never subscribed. Otherwise a CollectionSubscriber sits between source and subscriber,
 * requests everything upstream, and on error drops the collection and forwards the error.
 */
package unnamed;

import java.util.Collection;
import java.util.concurrent.Callable;

public final class ToCollectionOperator extends UpstreamFlow {
    public final Callable callable;

    public ToCollectionOperator(FlowSource source, Callable callable) {
        super(source);
        this.callable = callable;
    }

    @Override
    public void subscribeActual(StreamSubscriber subscriber) {
        Collection collection;
        try {
            collection = (Collection) NullChecks.requireNonNull(this.callable.call(), "The collectionSupplier returned a null collection. Null values are generally not allowed in 2.x operators and sources.");
        } catch (Throwable e) {
            // Fatal errors are rethrown here; any other error goes to EmptySubscriptions.error for
            // this subscriber.
            FatalErrors.throwIfFatal(e);
            EmptySubscriptions.error(e, subscriber);
            return;
        }
        this.source.subscribe(new CollectionSubscriber(subscriber, collection));
    }

    // Gathers every item into the collection and emits it once the source completes.
    public static final class CollectionSubscriber extends ScalarResultSubscription implements FlowSubscriber, StreamSubscription {
        public StreamSubscription subscription;

        public CollectionSubscriber(StreamSubscriber downstream, Collection collection) {
            super(downstream);
            this.value = collection;
        }

        @Override
        public void onNext(Object obj) {
            Collection collection = (Collection) this.value;
            // value is cleared in onError, so items that arrive after an error are dropped instead
            // of added.
            if (collection != null) {
                collection.add(obj);
            }
        }

        @Override
        public void onSubscribe(StreamSubscription s) {
            if (SubscriptionValidator.validate(this.subscription, s)) {
                this.subscription = s;
                this.downstream.onSubscribe(this);
                // Requests an unbounded amount because items are only buffered until completion;
                // downstream receives just the single final collection.
                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void cancel() {
            super.cancel();
            this.subscription.cancel();
        }

        @Override
        public void onComplete() {
            complete(this.value);
        }

        @Override
        public void onError(Throwable th) {
            this.value = null;
            this.downstream.onError(th);
        }
    }
}
