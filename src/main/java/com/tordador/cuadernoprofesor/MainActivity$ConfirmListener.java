/*
 * Handles the confirm dialog's buttons: the positive one clears the signed-in user's install ids
 * through the registry and, once that finishes, resets the activity's database.
 */
package com.tordador.cuadernoprofesor;

import android.content.DialogInterface;

import com.tordador.cuadernoprofesor.billing.InstallationRegistry;

import kotlin.Unit;

import unnamed.AppUtils;

public class MainActivity$ConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final InstallationRegistry registry;

    public MainActivity$ConfirmListener(MainActivity activity, InstallationRegistry registry) {
        this.activity = activity;
        this.registry = registry;
    }

    private Unit confirmAndReset() {
        activity.resetDatabase();
        return Unit.INSTANCE;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE; other buttons do nothing.
        if (which == -1) {
            // The reset runs only from the registry's completion callback.
            registry.clearInstallIds(AppUtils.getCurrentUser().getUid(), () -> confirmAndReset());
        }
    }
}
