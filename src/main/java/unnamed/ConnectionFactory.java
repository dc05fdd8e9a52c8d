/*
 * Declares how a request opens a connection that reports progress and completion.
 */
package unnamed;

public interface ConnectionFactory {
    interface ConnectionListener {
        void onComplete();

        void onProgress(int i, long j);
    }

    ConnectionListener connect(ConnectionRequest request, String str, String str2);
}
