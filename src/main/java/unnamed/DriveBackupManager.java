/*
 * Keeps the Dropbox account used by the automatic backups as an access token in the preferences.
 * connect opens Dropbox's authorization page in a browser, the user types back the code it shows,
 * and finish trades that code for a token on a background thread. A stored token means connected:
 * getClient builds a client from it for the backup tasks, and disconnect removes it. Cancelling or
 * a failed exchange turns the automatic backup switch off. Every request, including the
 * authorization page's address, passes through HostRequestor, which swaps in the dropbox_url
 * setting's base when that setting is not empty.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxPKCEWebAuth;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import com.tordador.cuadernoprofesor.R;

import java.io.IOException;

/**
 * The Dropbox account of the automatic backups (the settings' key_automatic_backup switch): the
 * connection (Dropbox's OAuth code flow, PKCE: the user allows the app in Dropbox's page and
 * enters the code it shows), and the client for the access token kept in the preferences, which
 * the backup screen and BackupTasks use. The setting dropbox_url, when not empty, takes the place
 * of Dropbox's hosts in every request the SDK makes.
 */
public final class DriveBackupManager {

    /**
     * Preference key of the token; its presence alone is what isConnected and getClient test.
     */
    public static final String TOKEN_KEY = "DROPBOX_ACCESS_TOKEN";

    private DriveBackupManager() {
    }

    /**
     * True while a Dropbox account is connected.
     */
    public static boolean isConnected(Context context) {
        return PreferencesStore.getInstance(context).getString(TOKEN_KEY, null) != null;
    }

    /**
     * Opens Dropbox's page that allows the app, and asks for the code it shows; the code is
     * exchanged for the access token.
     */
    public static void connect(Activity activity) {
        // The application context is handed to the dialog's callbacks and the background thread,
        // which run after this call returns.
        Context app = activity.getApplicationContext();
        // The same auth object must reach finishFromCode, because the PKCE verifier it made in
        // authorize lives in it.
        DbxPKCEWebAuth auth = new DbxPKCEWebAuth(requestConfig(app),
                new DbxAppInfo(activity.getString(R.string.dropbox_app_key)));
        // With no redirect, Dropbox shows the code on its own page instead of sending it back to
        // the app, so the dialog below asks the user for it.
        String url = withScheme(app, auth.authorize(DbxWebAuth.newRequestBuilder().withNoRedirect().build()));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        EditText code = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dropbox_connect_title)
                .setMessage(R.string.dropbox_connect_message)
                .setView(code)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish(app, auth, code.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> connectFailed(app, null))
                .show();
    }

    private static void finish(Context context, DbxPKCEWebAuth auth, String code) {
        // Results are posted to the main thread, where the toasts are shown. The exchange itself
        // is a network call and runs on its own thread.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                DbxAuthFinish finish = auth.finishFromCode(code);
                PreferencesStore.getInstance(context).edit().putString(TOKEN_KEY, finish.getAccessToken()).apply();
                main.post(() -> AppUtils.showToastResId(context, R.string.dropbox_connected));
            } catch (Exception e) {
                // Any failure, such as a wrong or expired code or no network, ends here, and the
                // switch is turned off.
                main.post(() -> connectFailed(context, e));
            }
        }).start();
    }

    private static void connectFailed(Context context, Exception e) {
        // A null exception means the user cancelled.
        if (e != null) {
            Logger.error("DriveBackupManager", "Dropbox connect", e);
            AppUtils.showToastResId(context, R.string.dropbox_connect_error);
        }
        PreferencesStore.getInstance(context).edit()
                .putBoolean(context.getString(R.string.key_automatic_backup), false).apply();
    }

    /**
     * Switches the Dropbox backups off and forgets the account.
     */
    public static void disconnect(Activity activity) {
        // Removing the token and turning the switch off happen in one edit.
        PreferencesStore.getInstance(activity).edit()
                .remove(TOKEN_KEY)
                .putBoolean(activity.getString(R.string.key_automatic_backup), false).apply();
    }

    /**
     * Notes in the log that the status of the automatic backups' Dropbox account was asked for.
     */
    public static void refreshStatus() {
        Logger.info("DriveBackupManager.refreshStatus");
    }

    /**
     * Returns null when no account is connected. DropboxDownloadTask and DropboxUploadTask turn a
     * null client into an IllegalStateException on their error paths. Each call builds a new
     * client on the current dropbox_url.
     */
    public static DbxClientV2 getClient(Context context) {
        String token = PreferencesStore.getInstance(context).getString(TOKEN_KEY, null);
        if (token == null) {
            return null;
        }
        return new DbxClientV2(requestConfig(context), token);
    }

    public static DbxClientV2 getInstance(Context context) {
        return getClient(context);
    }

    /**
     * The package name serves as the SDK's client identifier.
     */
    private static DbxRequestConfig requestConfig(Context context) {
        return DbxRequestConfig.newBuilder(context.getPackageName())
                .withHttpRequestor(new HostRequestor(context.getString(R.string.dropbox_url)))
                .build();
    }

    private static String withScheme(Context context, String url) {
        return HostRequestor.withHost(context.getString(R.string.dropbox_url), url);
    }

    /**
     * The SDK's own requestor, with the setting's scheme, host and port in place of Dropbox's.
     */
    static final class HostRequestor extends HttpRequestor {
        private final String base;
        /**
         * One requestor with the SDK's default configuration serves every call.
         */
        private final StandardHttpRequestor standard = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE);

        HostRequestor(String base) {
            this.base = base;
        }

        static String withHost(String base, String url) {
            if (base == null || base.isEmpty()) {
                return url;
            }
            int path = url.indexOf('/', url.indexOf("://") + 3);
            return base + (path < 0 ? "" : url.substring(path));
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            // Each override rewrites only the url and passes the call to standard, so headers and
            // bodies go through untouched.
            return standard.doGet(withHost(base, url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return standard.startPost(withHost(base, url), headers);
        }

        @Override
        public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
            return standard.startPostInStreamingMode(withHost(base, url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return standard.startPut(withHost(base, url), headers);
        }
    }
}
