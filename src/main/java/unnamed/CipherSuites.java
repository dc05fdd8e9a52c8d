/*
 * Works out which cipher suites a TLS socket should use under an OkHttp ConnectionSpec.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.internal.Util;

public abstract class CipherSuites {
    public static final String[] effectiveCipherSuites(ConnectionSpec connectionSpec, String[] socketEnabledCipherSuites) {
        Intrinsics.checkNotNullParameter(connectionSpec, "$this$effectiveCipherSuites");
        Intrinsics.checkNotNullParameter(socketEnabledCipherSuites, "socketEnabledCipherSuites");
        // A null list means the spec sets no limit, so the socket's enabled array is returned as
        // it is.
        boolean hasCipherSuites = connectionSpec.cipherSuites() != null;
        String[] result = socketEnabledCipherSuites;
        if (hasCipherSuites) {
            // Keeps socket-enabled names that also appear among the spec's Java names, matched
            // with OkHttp's name-ordering comparator.
            result = Util.intersect(socketEnabledCipherSuites, connectionSpec.cipherSuites().stream().map(CipherSuite::javaName).toArray(String[]::new), CipherSuite.Companion.getORDER_BY_NAME$okhttp());
        }
        return result;
    }
}
