package unnamed;

import android.content.Context;

/**
 * Updater without update support: every operation does nothing.
 */
public final class AppUpdater {

    public final Context context;

    public AppUpdater(Context context) {
        NullChecks.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public void reset() { }

    public boolean isSupported() {
        return false;
    }

    public void startDownload(ProgressCallback onProgress, Function0 onComplete, ErrorCallback onError) {
        NullChecks.checkNotNullParameter(onProgress, "onProgress");
        NullChecks.checkNotNullParameter(onComplete, "onComplete");
        NullChecks.checkNotNullParameter(onError, "onError");
    }

    public void requestInstallPermission(PermissionLauncher installPermissionLauncher) {
        NullChecks.checkNotNullParameter(installPermissionLauncher, "installPermissionLauncher");
    }

    public void prepareInstall(String version, String updateUrl) {
        NullChecks.checkNotNullParameter(version, "version");
        NullChecks.checkNotNullParameter(updateUrl, "updateUrl");
    }
}
