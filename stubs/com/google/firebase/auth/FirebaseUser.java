// Stand-in for firebase-auth (not served by Maven): an account of the stand-in FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;

    FirebaseUser(FirebaseAuth auth, String uid, String email) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** The claims hold only the e-mail: this device grants no custom claims such as premium. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored, while the library uses it to fetch a new token from the server.
        if (!auth.exists(this)) {
            return FirebaseAuth.noUser();
        }
        Map<String, Object> claims = Collections.singletonMap("email", email);
        return Tasks.forResult(new GetTokenResult(claims));
    }

    /** Removes the account from this device, and signs it out if it was signed in. */
    public Task<Void> delete() {
        return auth.delete(this);
    }
}
