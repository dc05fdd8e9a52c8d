package unnamed;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Backups to Microsoft OneDrive, as the settings screen reaches them. The Microsoft sign-in
 * library (MSAL) is not served here, so no OneDrive account can be signed in: the user name is
 * unknown and a sign-in fails; the backups themselves belong to the cloud issue.
 */
public final class OneDriveHelper {

    public static final OneDriveHelper INSTANCE = new OneDriveHelper();

    private OneDriveHelper() {
    }

    /**
     * Gives the signed-in OneDrive user's e-mail, or null with none signed in.
     */
    public void fetchUsername(Function1<? super String, Unit> onResult) {
        onResult.invoke(null);
    }

    public void signIn(Activity activity, String loginHint, Function0<Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        onError.invoke(new IllegalStateException("Microsoft sign-in (MSAL) is not available"));
    }

    /**
     * With no account signed in, signing out is done at once.
     */
    public void signOut(Function0<Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        onSuccess.invoke();
    }
}
