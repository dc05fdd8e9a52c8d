/*
 * Stream operator that applies a mapper to each value from the upstream source before passing it
 * on, either in onNext or, when fused, in poll; a null mapping result counts as an error.
 */
package unnamed;

public final class ObservableMap extends UpstreamObservable {
    public final Mapper mapper;

    public ObservableMap(StreamSource source, Mapper mapper) {
        super(source);
        this.mapper = mapper;
    }

    @Override
    public void subscribeActual(StreamObserver observer) {
        this.source.subscribe(new MapObserver(observer, this.mapper));
    }

    public static final class MapObserver extends FuseableObserverBase {
        public final Mapper mapper;

        public MapObserver(StreamObserver observer, Mapper mapper) {
            super(observer);
            this.mapper = mapper;
        }

        @Override
        public void onNext(Object value) {
            if (this.done) {
                return;
            }
            // In a fused mode the value is not mapped here; downstream gets a null signal and
            // pulls mapped values through poll.
            if (this.sourceMode != 0) {
                this.downstream.onNext(null);
                return;
            }
            Object mapped;
            try {
                mapped = NullGuards.requireNonNull(this.mapper.apply(value), "The mapper function returned a null value.");
            } catch (Throwable error) {
                // A throwing mapper or a null result ends the stream through fail instead of
                // emitting a value.
                fail(error);
                return;
            }
            this.downstream.onNext(mapped);
        }

        @Override
        public int requestFusion(int mode) {
            return transitiveFusion(mode);
        }

        @Override
        public Object poll() throws Throwable {
            // An empty queue yields null without calling the mapper.
            Object polled = this.queue.poll();
            if (polled != null) {
                return NullGuards.requireNonNull(this.mapper.apply(polled), "The mapper function returned a null value.");
            }
            return null;
        }
    }
}
