package com.tordador.cuadernoprofesor.activities.updater;

import unnamed.Function1;
import unnamed.LambdaBase;
import unnamed.UnitValue;

// Error en la descarga: oculta el progreso y muestra el mensaje de error
public final class UpdateErrorCallback extends LambdaBase implements Function1 {
    public final UpdaterActivity activity;

    public UpdateErrorCallback(UpdaterActivity activity) {
        super(1);

        this.activity = activity;
    }

    @Override
    public Object invoke(Object p1) {
        invoke((String) p1);

        return UnitValue.INSTANCE;
    }

    public final void invoke(String it) {
        // 8 is View.GONE, which hides the progress bar.
        UpdaterActivity.getBinding(this.activity).progressBar.setVisibility(8);
        UpdaterActivity.getBinding(this.activity).statusText.setText(this.activity.getString(2131886436));
    }
}
