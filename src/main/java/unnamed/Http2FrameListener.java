package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.internal.http2.ErrorCode;
import okio.BufferedSource;

import java.io.IOException;
import java.util.List;

/**
 * Callbacks for HTTP/2 stream events, each tied to a stream id.
 */
public interface Http2FrameListener {

    FrameListenerCompanion Companion = new FrameListenerCompanion(null);

    /**
     * Shared listener that accepts every event and discards incoming data.
     */
    Http2FrameListener NO_OP = new FrameListenerCompanion.NoOpFrameListener();

    /**
     * @param streamId       The stream ID
     * @param requestHeaders Request headers
     */
    boolean onRequestHeaders(int streamId, List requestHeaders);

    /**
     * @param streamId        The stream ID
     * @param responseHeaders Response headers
     * @param inFinished      If true, the stream is finished
     */
    boolean onResponseHeaders(int streamId, List responseHeaders, boolean inFinished);

    /**
     * @param streamId   The stream ID
     * @param source     The data source
     * @param byteCount  The number of bytes available in source
     * @param inFinished If true, the stream is finished
     */
    boolean onData(int streamId, BufferedSource source, int byteCount, boolean inFinished) throws IOException;

    /**
     * @param streamId  The stream ID
     * @param errorCode Cause of the error
     */
    void onRstStream(int streamId, ErrorCode errorCode);

    final class FrameListenerCompanion {
        /**
         * The marker argument is ignored. It only delegates to the no-argument constructor, and
         * Companion passes null.
         */
        public FrameListenerCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public FrameListenerCompanion() {
        }

        /**
         * Listener that accepts everything and discards incoming data.
         */
        public static final class NoOpFrameListener implements Http2FrameListener {

            @Override
            public boolean onRequestHeaders(int streamId, List requestHeaders) {
                Intrinsics.checkNotNullParameter(requestHeaders, "requestHeaders");
                return true;
            }

            @Override
            public boolean onResponseHeaders(int streamId, List responseHeaders, boolean inFinished) {
                Intrinsics.checkNotNullParameter(responseHeaders, "responseHeaders");
                return true;
            }

            @Override
            public boolean onData(int streamId, BufferedSource source, int byteCount, boolean inFinished) throws IOException {
                Intrinsics.checkNotNullParameter(source, "source");
                // Even an ignored payload must be consumed, so exactly byteCount bytes are skipped
                // from the source.
                source.skip(byteCount);
                return true;
            }

            @Override
            public void onRstStream(int streamId, ErrorCode errorCode) {
                // Only the null check runs. The reset is accepted with no other effect.
                Intrinsics.checkNotNullParameter(errorCode, "errorCode");
            }
        }
    }


}
