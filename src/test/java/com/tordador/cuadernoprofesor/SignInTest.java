/*
 * Robolectric tests drive the sign-in flow end to end: onboarding hands off to the login screen,
 * email sign-in and registration check their input before opening the main screen with a paywall
 * action, recovery sends a reset only for a registered email, and exit asks first. Helpers seed
 * accounts through FirebaseAuth, turn onboarding off through PreferencesStore, type into and click
 * views, and press dialog buttons. Screens launches activities, follows navigation and idles the
 * main looper. Auth and DatabaseHelper are process-wide, so tearDown clears both after every test.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tordador.cuadernoprofesor.Screens.dialogMessage;
import static com.tordador.cuadernoprofesor.Screens.idle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.tordador.cuadernoprofesor.activities.auth.LoginActivity;
import com.tordador.cuadernoprofesor.activities.auth.RecoverAccount;
import com.tordador.cuadernoprofesor.activities.auth.RegisterActivity;
import com.tordador.cuadernoprofesor.onboarding.Onboarding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import unnamed.DatabaseHelper;
import unnamed.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Runs after each test: account() and successful sign-ins leave a current user, and
     * DatabaseHelper keeps a single instance, so without this reset one test's user or data would
     * carry into the next.
     */
    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.resetInstance();
    }

    private static LoginActivity signInScreen() {
        // With SHOW_ONBOARDING false the launch lands on LoginActivity; otherwise it opens
        // Onboarding, as the first test shows, and the cast would throw ClassCastException.
        PreferencesStore.getInstance(RuntimeEnvironment.getApplication()).edit().putBoolean("SHOW_ONBOARDING", false).apply();
        return (LoginActivity) Screens.launch();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        Screens.click(activity.findViewById(id));
    }

    /**
     * A dialog must already be showing, because this clicks a button of the most recent
     * AlertDialog; button takes DialogInterface constants such as BUTTON_POSITIVE. idle() lets the
     * click's effects run before the caller asserts.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Signing out right after creating the user leaves a registered email but no current user, so
     * each test starts signed out.
     */
    private static void account(String email, String password) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void firstStartPagesThroughOnboardingThenGoesToSignIn() {
        Onboarding onboarding = (Onboarding) Screens.launch();

        // One press of next moves the pager from page 0 to page 1, so skip is tested from a middle
        // page.
        click(onboarding, R.id.onboarding_next);
        assertEquals(1, onboarding.viewPager.getCurrentItem());
        click(onboarding, R.id.onboarding_skip);

        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Skipping passes campaign "None" and onboarding_shown true and stores SHOW_ONBOARDING
        // false, which is why the second launch below opens LoginActivity directly.
        assertEquals("None", next.getStringExtra("campaign"));
        assertTrue(next.getBooleanExtra("onboarding_shown", false));
        assertFalse(PreferencesStore.getInstance(onboarding).getBoolean("SHOW_ONBOARDING", true));
        assertTrue(Screens.launch() instanceof LoginActivity);
    }

    @Test
    public void emailSignInChecksTheFieldsAndPasswordThenOpensTheMainScreenWithThePaywall() {
        account("teacher@example.com", "secret1");
        // Seeded so a successful sign-in can be checked for recording this id under the user's
        // customers_installs document.
        PreferencesStore.getInstance(RuntimeEnvironment.getApplication()).edit().putString("INSTALLATIONID", "install-1").apply();
        LoginActivity login = signInScreen();

        // Checks come in order: "teacher@" fails the email check before the password is read.
        // "abc12" is then rejected locally, while "wrong12" passes the local checks, reaches auth,
        // and fails with an error dialog and no current user.
        type(login, R.id.editTextEmail, "teacher@");
        click(login, R.id.emailLoginButton);
        assertEquals(login.getString(R.string.email_incorrect), ShadowToast.getTextOfLatestToast());
        type(login, R.id.editTextEmail, "teacher@example.com");
        type(login, R.id.editTextPassword, "abc12");
        click(login, R.id.emailLoginButton);
        assertEquals(login.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
        type(login, R.id.editTextPassword, "wrong12");
        click(login, R.id.emailLoginButton);
        assertTrue(dialogMessage().startsWith("The password is invalid"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        type(login, R.id.editTextPassword, "secret1");
        click(login, R.id.emailLoginButton);

        assertEquals(login.getString(R.string.user_successfully_authenticated), ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("paywall", main.getStringExtra("action"));
        // The uid exists only after a successful sign-in; its document must hold install_ids as
        // exactly the one-element list ["install-1"].
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(List.of("install-1"), FirebaseFirestore.getInstance().collection("customers_installs")
                .document(uid).get().getResult().get("install_ids"));
    }

    @Test
    public void registerCreatesTheAccountAndGoesOnAsASignInDoes() {
        account("taken@example.com", "secret1");
        LoginActivity login = signInScreen();
        click(login, R.id.registerButton);
        // Screens.next returns the activity that login started through registerButton.
        RegisterActivity register = (RegisterActivity) Screens.next(login);

        type(register, R.id.editTextEmail, "taken@example.com");
        type(register, R.id.editTextPassword, "secret2");
        click(register, R.id.registerButton);
        assertTrue(dialogMessage().contains("already in use"));

        // The password field still holds "secret2" from the first try, so only the email changes
        // between attempts.
        type(register, R.id.editTextEmail, "new@example.com");
        click(register, R.id.registerButton);
        assertEquals("new@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        Intent main = shadowOf(register).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("paywall", main.getStringExtra("action"));
    }

    @Test
    public void recoverAccountSendsTheResetOnlyForAKnownEmail() {
        account("known@example.com", "secret1");
        LoginActivity login = signInScreen();
        click(login, R.id.recoverAccountButton);
        RecoverAccount recover = (RecoverAccount) Screens.next(login);

        // An empty email gets a validate_email toast without reaching auth. An unknown email gets
        // the auth error dialog. Only the known email gets recover_email_sent, formatted with that
        // address.
        click(recover, R.id.confirmButton);
        assertEquals(recover.getString(R.string.validate_email), ShadowToast.getTextOfLatestToast());
        type(recover, R.id.editTextEmail, "unknown@example.com");
        click(recover, R.id.confirmButton);
        assertTrue(dialogMessage().startsWith("There is no user record"));
        type(recover, R.id.editTextEmail, "known@example.com");
        click(recover, R.id.confirmButton);
        assertEquals(recover.getString(R.string.recover_email_sent, "known@example.com"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFromAccountRecoveryTheEmailSignInStillOpensTheMainScreen() {
        account("teacher@example.com", "secret1");
        LoginActivity login = signInScreen();
        click(login, R.id.recoverAccountButton);
        RecoverAccount recover = (RecoverAccount) Screens.next(login);
        Screens.leave(login);

        // Back finishes RecoverAccount. Login is then restarted, started and resumed by hand, as
        // returning to it would do, so that sign-in is exercised after the round trip.
        recover.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(recover.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(login);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(login);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
        idle();

        type(login, R.id.editTextEmail, "teacher@example.com");
        type(login, R.id.editTextPassword, "secret1");
        click(login, R.id.emailLoginButton);

        assertEquals("teacher@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        Intent main = shadowOf(login).getNextStartedActivity();
        // The null guard turns a missing intent into an assertion mismatch rather than a
        // NullPointerException.
        assertEquals(MainActivity.class.getName(), main == null ? null : main.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void exitAsksBeforeLeavingTheSignIn() {
        LoginActivity login = signInScreen();
        click(login, R.id.exitButton);
        assertEquals(login.getString(R.string.confirm_back), dialogMessage());

        // The negative button only dismisses the dialog, so exit is clicked again to reopen it
        // before the positive button finishes the activity.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(login.isFinishing());
        click(login, R.id.exitButton);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }
}
