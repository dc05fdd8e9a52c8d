/*
 * One-argument function object given to UpdateManager as the error callback; it hides the progress
 * bar and shows a fixed download-error text from resources.
 */
package com.tordador.cuadernoprofesor.activities.updater;

import com.tordador.cuadernoprofesor.R;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

// Error en la descarga: oculta el progreso y muestra el mensaje de error
public final class UpdateErrorCallback extends Lambda implements Function1 {
    public final UpdaterActivity activity;

    public UpdateErrorCallback(UpdaterActivity activity) {
        super(1);

        this.activity = activity;
    }

    @Override
    public Object invoke(Object p1) {
        // The argument is cast to String, so anything else throws ClassCastException.
        invoke((String) p1);

        return Unit.INSTANCE;
    }

    public final void invoke(String it) {
        // The incoming message is not displayed; 8 is View.GONE.
        UpdaterActivity.getBinding(this.activity).progressBar.setVisibility(8);
        UpdaterActivity.getBinding(this.activity).statusText.setText(this.activity.getString(R.string.download_error));
    }
}
