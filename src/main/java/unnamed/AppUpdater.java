/*
 * Accepts the calls of an update flow (download, install permission, install preparation) but only
 * checks their arguments for null. isSupported reports false, and the onProgress, onComplete and
 * onError callbacks are never invoked, so nothing is downloaded or installed.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Updater without update support: every operation does nothing.
 */
public final class AppUpdater {

    public final Context context;

    public AppUpdater(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public void reset() { }

    public boolean isSupported() {
        return false;
    }

    public void startDownload(Function2<? super Integer, ? super String, Unit> onProgress, Function0<Unit> onComplete, Function1<? super String, Unit> onError) {
        Intrinsics.checkNotNullParameter(onProgress, "onProgress");
        Intrinsics.checkNotNullParameter(onComplete, "onComplete");
        Intrinsics.checkNotNullParameter(onError, "onError");
    }

    /**
     * The null checks here and in prepareInstall still run, so a null launcher, version or URL
     * throws even though no work follows.
     */
    public void requestInstallPermission(ActivityResultLauncher<Intent> installPermissionLauncher) {
        Intrinsics.checkNotNullParameter(installPermissionLauncher, "installPermissionLauncher");
    }

    public void prepareInstall(String version, String updateUrl) {
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(updateUrl, "updateUrl");
    }
}
