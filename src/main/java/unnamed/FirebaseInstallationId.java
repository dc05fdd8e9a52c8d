/*
 * Immutable value pairing an installation id string with an auth token string, compared, hashed
 * and printed by both fields together, either of which may be null.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class FirebaseInstallationId {
    public final String fid;
    public final String authToken;

    public FirebaseInstallationId(
            final String fid,
            final String authToken
    ) {
        this.fid = fid;
        this.authToken = authToken;
    }

    public final String getAuthToken() {
        return this.authToken;
    }

    public final String getFid() {
        return this.fid;
    }

    @Override
    public boolean equals(
            final Object o
    ) {
        // Identity short-circuits to true; otherwise only another instance of this class with both
        // fields equal matches.
        if (this != o) {
            if (o instanceof FirebaseInstallationId) {
                final FirebaseInstallationId that = (FirebaseInstallationId) o;
                // Intrinsics.areEqual tolerates nulls, so two instances whose fids are both null
                // still count as equal.
                if (Intrinsics.areEqual(this.fid, that.fid) && Intrinsics.areEqual(this.authToken, that.authToken)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final String string = this.fid;
        // A null field contributes 0, so an instance with both fields null hashes to 0*31+0 = 0.
        return (((string != null) ? string.hashCode() : 0) * 31) + ((this.authToken != null) ? this.authToken.hashCode() : 0);
    }

    @Override
    public String toString() {
        // String concatenation renders a null field as the text "null".
        return "FirebaseInstallationId(fid=" + this.fid + ", authToken=" + this.authToken + ")";
    }
}
