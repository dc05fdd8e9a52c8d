/*
 * Zero-argument function object given to UpdateManager as the download-complete callback. Invoking
 * it hides the progress bar, shows the install button, sets the completion text and asks the
 * activity's UpdateManager to start the install with the activity's permission launcher.
 */
package com.tordador.cuadernoprofesor.activities.updater;

import com.tordador.cuadernoprofesor.R;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

// Descarga terminada: muestra el boton de instalar e inicia la instalacion
public final class UpdateCompleteCallback extends Lambda implements Function0 {
    public final UpdaterActivity activity;

    public UpdateCompleteCallback(UpdaterActivity activity) {
        // 0 is the arity reported to Kotlin, matching Function0.
        super(0);

        this.activity = activity;
    }

    @Override
    public Object invoke() {
        // The generic entry point returns Unit, as Kotlin callers expect.
        onComplete();

        return Unit.INSTANCE;
    }

    public final void onComplete() {
        // 8 is View.GONE and 0 is View.VISIBLE.
        UpdaterActivity.getBinding(this.activity).progressBar.setVisibility(8);
        UpdaterActivity.getBinding(this.activity).installButton.setVisibility(0);
        UpdaterActivity.getBinding(this.activity).statusText.setText(this.activity.getString(R.string.download_complete));
        UpdaterActivity.getUpdateManager(this.activity).startUpdate(UpdaterActivity.getInstallPermissionLauncher(this.activity));
    }
}
