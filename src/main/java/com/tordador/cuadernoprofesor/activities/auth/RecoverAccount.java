/*
 * Collects an email address on a scrolling form and asks the shared AuthManager to send a password
 * reset email to it, after checking the address locally. The activity registers itself as
 * AuthManager's listener in onCreate, so auth failures come back through onAuthFailure or
 * onAuthCancelled and are shown as dialogs. The image button and the system back gesture both
 * close the screen through finishScreen.
 */
package com.tordador.cuadernoprofesor.activities.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tordador.cuadernoprofesor.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseUser;

import unnamed.AppUtils;
import unnamed.AuthManager;
import unnamed.ScrollFormBinding;
import unnamed.StringUtils2;

public final class RecoverAccount extends AppCompatActivity implements AuthManager.AuthListener {
    public ScrollFormBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views inflated next are created with
        // it.
        AppUtils.applyDefaultTheme(this);
        super.onCreate(savedInstanceState);
        binding = ScrollFormBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        TextInputEditText emailText = binding.editTextEmail;

        final AuthManager authManager = AuthManager.getInstance();
        authManager.setAuthListener(this);

        // Clic en el boton OK
        binding.confirmButton.setOnClickListener(v -> {
            String email = String.valueOf(emailText.getText());
            // An address is rejected if it does not match the platform email pattern or contains
            // whitespace; for example "ana @mail.com" fails, only a toast is shown and no reset
            // request is sent.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || StringUtils2.containsWhitespace(email)) {
                AppUtils.showToast(this, getString(R.string.validate_email), Toast.LENGTH_SHORT);
                return;
            }

            // Recuperar password por email
            authManager.sendPasswordResetEmail(this, email);
        });

        binding.imageButton.setOnClickListener(v -> {
            finishScreen();
        });

        // Listener para el boton "Atras" del sistema
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                finishScreen();
            }
        };
        // Registering with this activity as lifecycle owner ties the callback to its lifecycle,
        // and passing true enabled it from the start so it intercepts system back at once.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    public final void finishScreen() {
        RecoverAccount.this.finish();
    }

    // Recibimos un error del proceso de autenticacion
    @Override
    public void onAuthFailure(String errorMessage) {
        // Posting to the main looper lets this be called from any thread; the dialog is skipped
        // once the activity is finishing or destroyed, since its window can no longer host a
        // dialog.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!this.isFinishing() && !this.isDestroyed()) {
                AppUtils.showSimpleListDialog(this, errorMessage, android.R.string.dialog_alert_title);
            }
        });
    }

    // Login de Firebase Auth correcto (no usado)
    @Override
    public void onAuthSuccess(FirebaseUser user) {
    }

    // Login de Firebase Auth erroneo
    @Override
    public void onAuthCancelled() {
        // Shows a generic login-failed dialog directly, without the main-thread posting and
        // lifecycle check used in onAuthFailure.
        AppUtils.showSimpleListDialog(this, getString(R.string.auth_login_failed), android.R.string.dialog_alert_title);
    }
}
