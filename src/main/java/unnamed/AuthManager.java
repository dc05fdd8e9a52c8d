/*
 * Runs every Firebase Auth request of the app from one process-wide instance and sends each
 * outcome to the single AuthListener last registered with setAuthListener. Each sign-in or sign-up
 * first records the provider id in AuthProviders.INSTANCE and then hands the returned task to
 * report. When the task completes, report calls onAuthSuccess or onAuthFailure. setAuthListener
 * must therefore be called before any request, and a screen that registers later receives the
 * results of requests still in flight. Password resets and account deletion report through toasts
 * instead, except that a failed reset goes to the listener.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.OAuthProvider;
import com.tordador.cuadernoprofesor.R;

/**
 * Signs the user in, up and out through Firebase Auth and reports the result to the screen that
 * registered as listener.
 */
public class AuthManager {
    /**
     * Created lazily under the class lock by getInstance, so every caller shares one listener.
     */
    private static AuthManager instance;
    private AuthListener listener;

    /**
     * Results of a sign-in: the user on success, the error message on failure.
     */
    public interface AuthListener {
        void onAuthSuccess(FirebaseUser user);

        void onAuthFailure(String message);

        void onAuthCancelled();
    }

    /**
     * Result of an account request made from a dialog: success, or the error message.
     */
    public interface ResultListener {
        void onSuccess();

        void onFailure(String errorMessage);
    }

    public static synchronized AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    public void setAuthListener(AuthListener listener) {
        this.listener = listener;
    }

    public void signInWithEmail(Activity activity, String email, String password) {
        // The provider is recorded before the request completes, so it holds the attempted
        // provider even when the sign-in fails.
        AuthProviders.INSTANCE.setProviderId("password");
        report(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password));
    }

    public void signUpWithEmail(Activity activity, String email, String password) {
        AuthProviders.INSTANCE.setProviderId("password");
        report(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password));
    }

    public void signInWithCredential(Activity activity, AuthCredential credential) {
        AuthProviders.INSTANCE.setProviderId(credential.getProvider());
        report(FirebaseAuth.getInstance().signInWithCredential(credential));
    }

    public void signInWithProvider(Activity activity, OAuthProvider provider) {
        AuthProviders.INSTANCE.setProviderId(provider.getProviderId());
        report(FirebaseAuth.getInstance().startActivityForSignInWithProvider(activity, provider));
    }

    /**
     * Sends the reset link; the screen is told only when it fails.
     */
    public void sendPasswordResetEmail(Activity activity, String email) {
        FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                AppUtils.showToast(activity, activity.getString(R.string.recover_email_sent, email));
            } else {
                listener.onAuthFailure(task.getException().getMessage());
            }
        });
    }

    public void signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Does nothing when no one is signed in; a successful deletion is silent, and only a failure
     * shows its message as a toast.
     */
    public void deleteAccount(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            user.delete().addOnFailureListener(e -> AppUtils.showToast(context, e.getMessage()));
        }
    }

    /**
     * Both outcomes are delivered from the task's completion callback, which reads listener when
     * it runs rather than when the request was made.
     */
    private void report(Task<AuthResult> signIn) {
        signIn.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.onAuthSuccess(task.getResult().getUser());
            } else {
                listener.onAuthFailure(task.getException().getMessage());
            }
        });
    }
}
