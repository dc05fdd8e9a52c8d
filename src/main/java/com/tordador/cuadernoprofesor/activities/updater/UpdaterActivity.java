/*
 * Shows the version, release date and notes of an available update read from the launching intent,
 * and downloads and installs it through UpdateManager when the update button is pressed. The three
 * callback classes in this package reach the binding, manager and install launcher through the
 * static accessors, so progress, completion and errors update this screen. The install-permission
 * screen reports back through the launcher, and a granted permission retries startUpdate. The
 * manager is released in onDestroy.
 */
package com.tordador.cuadernoprofesor.activities.updater;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;
import java.util.Objects;

import androidx.activity.result.ActivityResultLauncher;
import unnamed.AppUtils;
import androidx.activity.result.contract.ActivityResultContracts;
import unnamed.UpdateManager;
import unnamed.UpdaterBinding;

public final class UpdaterActivity extends AppCompatActivity {
    public UpdaterBinding binding;
    public UpdateManager updateManager;
    /**
     * Starts empty so the field is non-null before the version extra is read.
     */
    public String version = "";
    public ActivityResultLauncher<Intent> installPermissionLauncher;

    // Accesores usados por los callbacks de actualizacion
    public static final UpdaterBinding getBinding(UpdaterActivity activity) {
        return activity.binding;
    }

    public static final ActivityResultLauncher<Intent> getInstallPermissionLauncher(UpdaterActivity activity) {
        return activity.installPermissionLauncher;
    }

    public static final UpdateManager getUpdateManager(UpdaterActivity activity) {
        return activity.updateManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.applyDefaultTheme(this);
        super.onCreate(savedInstanceState);
        binding = UpdaterBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            // The url, version and date extras are required; requireNonNull throws
            // NullPointerException if any is absent, ending creation.
            final String url = Objects.requireNonNull(intent.getStringExtra("url"));
            this.version = Objects.requireNonNull(intent.getStringExtra("version"));
            binding.versionText.setText(getString(R.string.availableVersion,this.version));
            final String dateStr = Objects.requireNonNull(intent.getStringExtra("date"));
            binding.dateText.setText(getString(R.string.dateReleaseLabel,dateStr));
            final ArrayList<String> notes = intent.getStringArrayListExtra("notes");

            // Each note is followed by a newline, so ["Fix A", "Fix B"] becomes "Fix A\nFix B\n".
            StringBuilder notesStr = new StringBuilder();
            for (String note : notes) {
                notesStr.append(note);
                notesStr.append("\n");
            }
            binding.notesText.setText(notesStr.toString());

            updateManager = new UpdateManager(this);
            // init only receives the version and url; nothing is downloaded until the update
            // button calls checkForUpdates.
            updateManager.init(this.version, url);
        }

        // The launcher is registered in onCreate because registerForActivityResult must be called
        // before the activity is started.
        installPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The result code is not read; canInstallPackages is queried again instead.
                    // The check runs only on API 26 and later, where installing unknown apps needs
                    // a per-app permission, so on older versions the result is ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (updateManager.canInstallPackages()) {
                            // Permiso concedido, iniciar actualización
                            updateManager.startUpdate(installPermissionLauncher);
                        } else {
                            // Permiso denegado, mostrar mensaje al usuario
                            AppUtils.showToastResId(this, R.string.allowInstallUnknownApp);
                        }
                    }
                }
        );

        binding.updateButton.setOnClickListener(v -> {
            // updateManager stays null when the intent was null, so the button then does nothing.
            if (updateManager != null) {
                updateManager.checkForUpdates(
                        new UpdateProgressCallback(this), // onProgressUpdate
                        new UpdateCompleteCallback(this), // onDownloadComplete
                        new UpdateErrorCallback(this) // onError
                );
            }
        });

        binding.toolbar.setNavigationOnClickListener(v -> finish());
    }

    @Override
    public void onDestroy() {
        // Releases the manager's resources before the activity is torn down.
        updateManager.release();
        super.onDestroy();
    }
}
