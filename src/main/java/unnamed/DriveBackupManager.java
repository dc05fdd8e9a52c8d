package unnamed;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * The Dropbox account the backups go to: a client for the access token kept in the preferences,
 * or null while no account is connected.
 */
public class DriveBackupManager {
    public static final String TOKEN_KEY = "DROPBOX_ACCESS_TOKEN";

    public static DbxClientV2 getClient(Context context) {
        String token = PreferencesStore.getInstance(context).getString(TOKEN_KEY, null);
        if (token == null) {
            return null;
        }
        return new DbxClientV2(DbxRequestConfig.newBuilder(context.getPackageName()).build(), token);
    }

    public static DbxClientV2 getInstance(Context context) {
        return getClient(context);
    }
}
