package unnamed;

public abstract class CipherSuites {
    public static final String[] effectiveCipherSuites(ConnectionSpec connectionSpec, String[] socketEnabledCipherSuites) {
        NullChecks.checkNotNull(connectionSpec, "$this$effectiveCipherSuites");
        NullChecks.checkNotNull(socketEnabledCipherSuites, "socketEnabledCipherSuites");
        // A null cipher-suite list in the spec means no restriction, so the socket's enabled
        // suites come back as they are. Otherwise only suites in both lists are kept.
        boolean hasCipherSuites = connectionSpec.cipherSuites() != null;
        String[] result = socketEnabledCipherSuites;
        if (hasCipherSuites) {
            result = ArrayUtil.intersect(socketEnabledCipherSuites, connectionSpec.cipherSuites(), TlsConstants.DEFAULT.order());
        }
        return result;
    }
}
