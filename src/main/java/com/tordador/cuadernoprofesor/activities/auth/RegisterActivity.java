package com.tordador.cuadernoprofesor.activities.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.functions.FirebaseFunctions;
import com.revenuecat.purchases.Purchases;
import com.tordador.cuadernoprofesor.MainActivity;
import com.tordador.cuadernoprofesor.R;
import com.tordador.cuadernoprofesor.billing.InstallationRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.AuthManager;
import unnamed.PreferencesStore;

/**
 * Creates an account with e-mail and password; the new user is then signed in and goes on as
 * after a sign-in.
 */
public class RegisterActivity extends AppCompatActivity implements AuthManager.AuthListener {
    private String campaign = "None";
    private boolean onboardingShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyDefaultTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        if (getIntent().getStringExtra("campaign") != null) {
            campaign = getIntent().getStringExtra("campaign");
        }
        onboardingShown = getIntent().getBooleanExtra("onboarding_shown", false);

        EditText email = findViewById(R.id.editTextEmail);
        EditText password = findViewById(R.id.editTextPassword);
        AuthManager authManager = AuthManager.getInstance();
        authManager.setAuthListener(this);
        findViewById(R.id.registerButton).setOnClickListener(v -> {
            String emailStr = email.getText().toString();
            String passwordStr = password.getText().toString();
            if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
                AppUtils.showToast(this, getString(R.string.email_incorrect), Toast.LENGTH_SHORT);
            } else if (passwordStr.trim().length() < 6) {
                AppUtils.showToast(this, getString(R.string.password_incorrect), Toast.LENGTH_SHORT);
            } else {
                authManager.signUpWithEmail(this, emailStr, passwordStr);
            }
        });
    }

    @Override
    public void onAuthSuccess(FirebaseUser user) {
        String installId = PreferencesStore.getInstance(this).getString("INSTALLATIONID", null);
        if (installId != null) {
            new InstallationRegistry().addCustomerInstallId(user.getUid(), installId);
        }
        Purchases.getSharedInstance().logIn(user.getUid());
        Map<String, String> attributes = new HashMap<>();
        attributes.put("uid", user.getUid());
        attributes.put("email", user.getEmail());
        Purchases.getSharedInstance().setAttributes(attributes);
        AppUtils.showToast(this, getString(R.string.user_successfully_registered), Toast.LENGTH_SHORT);
        FirebaseFunctions.getInstance().getHttpsCallable("checkclaim").call(Collections.singletonMap("uid", user.getUid()));
        AppUtils.refreshSubscription();
        startActivity(new Intent(this, MainActivity.class).putExtra("action", "paywall")
                .putExtra("campaign", campaign).putExtra("onboarding_shown", onboardingShown));
        finish();
    }

    @Override
    public void onAuthFailure(String message) {
        if (!isFinishing() && !isDestroyed()) {
            AppUtils.showSimpleListDialog(this, message, android.R.string.dialog_alert_title);
        }
    }

    @Override
    public void onAuthCancelled() {
    }
}
