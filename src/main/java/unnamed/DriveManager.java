package unnamed;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.drive.Drive;

/**
 * The app's Google Drive client: the signed-in account, its token and the Drive service the
 * backups and the synchronisation use.
 */
public class DriveManager {

    private static DriveManager instance;

    public final Context context;
    public final Drive drive;
    public final String apiKey;
    private GoogleSignInAccount account;
    private String token;

    public DriveManager(Context context, Drive drive, String apiKey) {
        this.context = context;
        this.drive = drive;
        this.apiKey = apiKey;
    }

    public static synchronized DriveManager getInstance() {
        return instance;
    }

    public static synchronized void setInstance(DriveManager manager) {
        instance = manager;
    }

    public void setAccount(GoogleSignInAccount account) {
        this.account = account;
    }

    public GoogleSignInAccount getAccount() {
        return account;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
