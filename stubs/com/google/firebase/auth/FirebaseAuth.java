// Stand-in for firebase-auth (not served by Maven): e-mail and password accounts kept on this
// device, in memory for the life of the process (one FirebaseAuth per process). Each account has
// a random uid and a salted SHA-256 hash of its password; the signed-in account stays signed in
// until signOut or delete. There is no Google or Microsoft account on this device, so those
// sign-ins fail. Results come as already completed Tasks.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Map<String, Account> accounts = new HashMap<>();   // by lower-case e-mail
    private Account current;

    private FirebaseAuth() {
    }

    /**
     * This works with no FirebaseApp set up, while the library's getInstance throws
     * IllegalStateException when the default app is not initialized.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return current == null ? null : new FirebaseUser(this, current.uid, current.email);
    }

    /** Creates the account and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        email = normalize(email);
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return fail("The email address is badly formatted.");
        }
        if (password == null || password.length() < 6) {
            return fail("The given password is invalid. [ Password should be at least 6 characters ]");
        }
        if (accounts.containsKey(email)) {
            return fail("The email address is already in use by another account.");
        }
        String uid = UUID.randomUUID().toString().replace("-", "");
        Account account = new Account(uid, email, hash(uid, password));
        accounts.put(email, account);
        return signIn(account);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = accounts.get(normalize(email));
        if (account == null) {
            return noUser();
        }
        if (!account.passwordHash.equals(hash(account.uid, password))) {
            return fail("The password is invalid or the user does not have a password.");
        }
        return signIn(account);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return fail("No " + providerName(credential.getProvider()) + " account on this device");
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return fail("No " + providerName(provider.getProviderId()) + " account on this device");
    }

    /** Nothing is sent; the task only tells whether the e-mail belongs to an account. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(normalize(email))) {
            return noUser();
        }
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        current = null;
    }

    // Used by FirebaseUser.

    synchronized boolean exists(FirebaseUser user) {
        Account account = accounts.get(user.getEmail());
        return account != null && account.uid.equals(user.getUid());
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        if (!exists(user)) {
            return noUser();
        }
        Account account = accounts.remove(user.getEmail());
        if (current == account) {
            current = null;
        }
        return Tasks.forResult(null);
    }

    static <T> Task<T> noUser() {
        return fail(
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private Task<AuthResult> signIn(Account account) {
        current = account;
        FirebaseUser user = new FirebaseUser(this, account.uid, account.email);
        return Tasks.forResult(() -> user);
    }

    /**
     * Every failure is a plain FirebaseAuthException. Firebase Auth throws subclasses such as
     * FirebaseAuthInvalidCredentialsException, FirebaseAuthUserCollisionException or
     * FirebaseAuthInvalidUserException, so instanceof checks on those never match here.
     */
    private static <T> Task<T> fail(String message) {
        return Tasks.forException(new FirebaseAuthException(message));
    }

    /**
     * A null or empty e-mail ends here in a failed task, while the library throws
     * IllegalArgumentException at once when the e-mail or password is null or empty.
     */
    private static String normalize(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String providerName(String providerId) {
        if (GoogleAuthProvider.PROVIDER_ID.equals(providerId)) {
            return "Google";
        }
        if ("microsoft.com".equals(providerId)) {
            return "Microsoft";
        }
        return providerId;
    }

    private static String hash(String uid, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((uid + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Account {
        final String uid;
        final String email;
        final String passwordHash;

        Account(String uid, String email, String passwordHash) {
            this.uid = uid;
            this.email = email;
            this.passwordHash = passwordHash;
        }
    }
}
