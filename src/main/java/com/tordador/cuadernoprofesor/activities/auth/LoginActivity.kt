/*
 * Sign-in screen offering email and password, Google and an alternate OAuth provider, plus links
 * to registration, account recovery and exit. The activity registers itself as the listener of the
 * shared AuthManager, hands each sign-in attempt to it and reacts through the AuthListener
 * callbacks. On success it links the stored installation id to the user, logs the user into
 * RevenueCat and opens MainActivity. MainActivity receives the campaign and onboarding_shown
 * values taken from the launching intent. In builds other than the "licensed" flavor it also calls
 * the checkclaim function and asks MainActivity to show the paywall.
 */
package com.tordador.cuadernoprofesor.activities.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import android.view.View
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.tordador.cuadernoprofesor.Application
import com.tordador.cuadernoprofesor.BuildConfig
import com.tordador.cuadernoprofesor.MainActivity
import com.tordador.cuadernoprofesor.R
import com.tordador.cuadernoprofesor.billing.InstallationRegistry
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.functions.FirebaseFunctions

import com.mixpanel.android.mpmetrics.MixpanelAPI

import org.json.JSONException
import org.json.JSONObject

import unnamed.ActivityLoginBinding
import unnamed.AppUtils
import unnamed.AuthManager
import unnamed.PreferencesStore

class LoginActivity : AppCompatActivity(), AuthManager.AuthListener {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var functions: FirebaseFunctions
    private var onboardingShown: Boolean = false
    /**
     * Stays "None" unless the launching intent carries a non-null "campaign" extra.
     */
    private var campaign: String? = "None"

    override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.applyDefaultTheme(this)
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        functions = FirebaseFunctions.getInstance()
        supportActionBar?.hide()

        val email = binding.editTextEmail
        val password = binding.editTextPassword


        val authManager = AuthManager.getInstance()
        authManager.setAuthListener(this)

        binding.emailLoginButton.setOnClickListener {
            onEmailLoginClick(email, password, authManager, it)
        }

        // The launcher is registered in onCreate because result launchers must be registered
        // before the activity reaches STARTED.
        val googleResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleGoogleSignInResult(authManager, result)
        }

        binding.googleSignInButton.setOnClickListener {
            onGoogleSignInClick(googleResultLauncher, it)
        }

        binding.alternateLoginButton.setOnClickListener {
            onAlternateLoginClick(authManager, it)
        }

        binding.registerButton.setOnClickListener {
            onRegisterClick(it)
        }

        binding.recoverAccountButton.setOnClickListener {
            onRecoverAccountClick(it)
        }
        binding.exitButton.setOnClickListener {
            onExitClick(it)
        }

        // Back leaves at once, unlike the exit button, which asks for confirmation first.
        this.onBackPressedDispatcher.addCallback(this, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        // The intent extras are read last in onCreate, which is still before any click can forward
        // them.
        getIntent()?.let {
            val campaignFromIntent = it.getStringExtra("campaign")
            onboardingShown = it.getBooleanExtra("onboarding_shown", false)
            if (campaignFromIntent != null) {
                this.campaign = campaignFromIntent
            }
        }
    }

    private fun onEmailLoginClick(
        email: TextInputEditText?,
        password: TextInputEditText?,
        authManager: AuthManager,
        v: View?
    ) {
        val emailStr = email?.text.toString()
        val passwordStr = password?.text.toString()
        if (Patterns.EMAIL_ADDRESS.matcher(emailStr).matches() && !emailStr.isBlank()) {
            // Passwords need at least 6 characters, e.g. "abc12" is rejected with the
            // password_incorrect toast before AuthManager is called.
            if (!passwordStr.isBlank() && passwordStr.length >= 6) {
                authManager.signInWithEmail(this, emailStr, passwordStr)
            } else {
                AppUtils.showToast(this, getString(R.string.password_incorrect), Toast.LENGTH_SHORT)
            }
        } else {
            AppUtils.showToast(this, getString(R.string.email_incorrect), Toast.LENGTH_SHORT)
        }
    }

    private fun showErrorDialog(message: String) {
        // The dialog is skipped once the activity is finishing or destroyed, since a dialog needs
        // a live window.
        if(!(isFinishing || isDestroyed)) {
            AppUtils.showSimpleListDialog(this, message, android.R.string.dialog_alert_title)
        }
    }

    private fun handleGoogleSignInResult(authManager: AuthManager, result: ActivityResult) {
        // Cancelled results and failed tasks are dropped without feedback to the user.
        if (result.resultCode == Activity.RESULT_OK) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            if (task.isSuccessful) {
                val account = task.getResult(ApiException::class.java)
                if (account != null) {
                    // Only the Google id token is passed on; the access token argument is null.
                    val credential = GoogleAuthProvider.getCredential(account.idToken, null)
                    authManager.signInWithCredential(this, credential)
                }
            }
        }
    }

    private fun onGoogleSignInClick(googleResultLauncher: ActivityResultLauncher<Intent>, v: View?) {
        val googleSignInClient = GoogleSignIn.getClient(this, AppUtils.buildGoogleSignInOptions(this))
        val signInIntent = googleSignInClient.getSignInIntent()
        googleResultLauncher.launch(signInIntent)
    }

    private fun onAlternateLoginClick(authManager: AuthManager, v: View?) {
        authManager.signInWithProvider(this, AppUtils.getMicrosoftOAuthProvider())
    }

    private fun onRegisterClick(v: View?) {
        AppUtils.trackScreenMovement("RegisterActivity", "LoginActivity")
        // Registration receives the same campaign and onboarding state. Finishing here means back
        // does not return to this screen.
        startActivity(Intent(this, RegisterActivity::class.java).putExtra("campaign", campaign).putExtra("onboarding_shown", onboardingShown))
        finish()
    }

    private fun onRecoverAccountClick(v: View?) {
        startActivity(Intent(this, RecoverAccount::class.java))
    }

    override fun onResume() {
        super.onResume()
        // Other screens may take over the shared listener, so it is claimed again on return.
        AuthManager.getInstance().setAuthListener(this)
    }

    override fun onDestroy() {
        // Queued analytics events are flushed before the screen goes away.
        MixpanelAPI.getInstance(Application.getAppContext(), "YOUR_ANALYTICS_TOKEN",true).flush()
        super.onDestroy()
    }

    override fun onAuthSuccess(user: FirebaseUser) {
        linkInstallation(user.uid)
        com.revenuecat.purchases.Purchases.sharedInstance.logIn(user.uid)
        com.revenuecat.purchases.Purchases.sharedInstance.setAttributes(mapOf("uid" to user.uid,"email" to user.email))
        AppUtils.showToast(
            this,
            getString(R.string.user_successfully_authenticated),
            Toast.LENGTH_SHORT
        )

        if(BuildConfig.FLAVOR == "licensed"){
            startActivity(Intent(this, MainActivity::class.java).putExtra("campaign", campaign).putExtra("onboarding_shown", onboardingShown))
            finish()
        } else {
            val params = hashMapOf("uid" to user.uid)
            // The callable's result is not awaited or checked; navigation continues immediately.
            functions.getHttpsCallable("checkclaim").call(params)
            AppUtils.refreshSubscription()

            AppUtils.trackScreenMovement("MainActivity", "LoginActivity")
            // The "paywall" action tells MainActivity to show the paywall on arrival, in addition
            // to the forwarded campaign and onboarding flag.
            startActivity(Intent(this, MainActivity::class.java).putExtra("action", "paywall").putExtra("campaign", campaign).putExtra("onboarding_shown", onboardingShown))
            finish()
        }
    }

    override fun onAuthFailure(message: String) {
        val properties = JSONObject()
        try {
            properties.put("where", "LoginActivity")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        AppUtils.trackEvent("AuthFailure", properties)

        // The error dialog is posted to the main looper because AuthManager may report failure
        // from another thread.
        Handler(Looper.getMainLooper()).post {
            showErrorDialog(message)
        }
    }

    private fun onExitClick(v: View?) {
        AppUtils.buildDialogWithIcon(
            this,
            { dialog, which -> onExitConfirmed(dialog, which) },
            resources.getString(R.string.confirm_back),
            resources.getString(android.R.string.dialog_alert_title),
            android.R.drawable.ic_dialog_info
        )
    }

    private fun onExitConfirmed(dialog: DialogInterface?, which: Int) {
        // -1 is DialogInterface.BUTTON_POSITIVE; any other button or a dismissal leaves the screen
        // open.
        if(which == -1) finish()
    }

    override fun onAuthCancelled() {
        // Maneja la cancelación de la autenticación si es necesario
    }

    private fun linkInstallation(uid: String) {
        val installationRegistry = InstallationRegistry()
        // Without a stored installation id, nothing is linked and sign-in continues normally.
        val installId = PreferencesStore.getInstance(this).getString("INSTALLATIONID", null)
        if (installId != null) {
            installationRegistry.addCustomerInstallId(uid, installId)
        }
    }
}
