/*
 * Two-argument function object given to UpdateManager as the progress callback, writing the
 * received value to the progress bar and the message to the status text.
 */
package com.tordador.cuadernoprofesor.activities.updater;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

// Muestra el progreso de la descarga y el mensaje de estado
public final class UpdateProgressCallback extends Lambda implements Function2 {
    public final UpdaterActivity activity;

    public UpdateProgressCallback(UpdaterActivity activity) {
        super(2);

        this.activity = activity;
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        // The first argument may be any Number and is truncated to int, so 42.7 becomes 42; the
        // second must be a String or the cast throws.
        updateProgress(((Number) p1).intValue(), (String) p2);

        return Unit.INSTANCE;
    }

    public final void updateProgress(int progress, String message) {
        UpdaterActivity.getBinding(this.activity).progressBar.setProgress(progress);
        UpdaterActivity.getBinding(this.activity).statusText.setText(message);
    }
}
