/*
 * Builds the app's settings screen from the prefs XML resource and attaches a click or change
 * listener to each entry. The entries cover sign-in, the update check, the password, theme, font
 * size, language, photo and backup folders, Drive and OneDrive backups, autosync, display toggles
 * and sample data. onCreate runs the init methods in a fixed order, because later steps read the
 * switch and disconnect fields that earlier steps assign. onResume refreshes the login text and
 * the subscription entry. Changes the host must react to are reported with setResult, as a
 * "RESULTADO" bundle flagged RESTART, REFRESH or DOAUTOSYNC, and folder picks return through
 * onActivityResult, which saves paths and URIs.
 */
package com.tordador.cuadernoprofesor.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.tordador.cuadernoprofesor.activities.auth.LoginActivity;
import com.tordador.cuadernoprofesor.activities.updater.UpdaterActivity;
import com.tordador.cuadernoprofesor.billing.InstallationRegistry;
import com.chinalwb.are.R;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.revenuecat.purchases.Purchases;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import unnamed.Logger;
import unnamed.AppUtils;
import unnamed.AuthManager;
import unnamed.AuthProviders;
import unnamed.BackupManager2;
import com.google.firebase.functions.HttpsCallableResult;
import unnamed.ContextWrapperFactory;
import unnamed.DatabaseHelper;
import unnamed.DateUtils;
import unnamed.DriveBackupManager;
import unnamed.FileStorageHelper;
import unnamed.FontScaleParser;
import unnamed.KeyedStore;
import unnamed.OneDriveHelper;
import unnamed.PasswordUtils;
import unnamed.PreferencesStore;
import unnamed.PremiumInterface;
import unnamed.SampleDataSeeder;
import unnamed.StringUtils2;
import unnamed.SyncManager;
import unnamed.ThemeDialog;
import kotlin.Unit;
import unnamed.ViewModelExtrasFactory;
import androidx.documentfile.provider.DocumentFile;

/**
 * Acts as the change listener for the sample-data list through onPreferenceChange and as the
 * ThemeDialog callback through onTemaSelected. Most other listeners are anonymous classes that
 * reach back into this instance through the static helpers at the bottom.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, ThemeDialog.ThemeListener {

    /**
     * Both switches stay null until initBackup and initAutoSync look them up. onCreate reads their
     * checked state to decide on autosync, and postDisconnectDrive unchecks them, which is why
     * every use checks for null.
     */
    SwitchPreference mAutosyncSwitch;
    SwitchPreference mCopiasBackupSwitch;

    /**
     * Request codes for the photos-folder picker. Code 1 is the pre-Android-R flow, which
     * onActivityResult checks for write access. Code 2 is the Android R and later flow, which
     * takes a persistable URI permission. The backup picker uses the literal 102, and
     * onActivityResult also declares 100 and 200, so new codes must avoid all five values.
     */
    private final int FILE_PICKER_PHOTO_DIR = 1;
    private final int FILE_PICKER_PHOTO_DIR_11 = 2;

    /**
     * mDriveEmail is set only by setDriveEmail and cleared by postDisconnectDrive, and it decides
     * the Drive disconnect summaries. mMicrosoftOneDriveEmail is written by the fetchUsername
     * callback and decides the OneDrive disconnect summary.
     */
    private String mDriveEmail = null;
    private String mMicrosoftOneDriveEmail = null;

    /**
     * The disconnect entries are looked up in initBackup and initAutoSync. The two summary
     * refreshers test them for null, so those refreshers can be called before the entries exist.
     */
    Preference mCopiasBackupDisconnect = null;
    Preference mCopiasMicrosoftOneDriveDisconnect = null;
    Preference mCopiasAutosyncDisconnect = null;

    /**
     * Looked up in onCreate before any init method runs. initGeneral dereferences loginPref
     * without a check, and initSubInfo and the logout handler use subscriptionInfoPref.
     */
    Preference loginPref=null;
    Preference subscriptionInfoPref = null;
    /**
     * Created once per fragment in onCreate. It serves the release-version check, the customer
     * fetch behind the subscription entry and the install-id record made on logout, and outside
     * callers reach it through getCoreFirestore.
     */
    private InstallationRegistry core_firestore;
    private FirebaseFunctions functions = null;


    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference tree is inflated here, and onCreatePreferences is left empty. Every
        // findPreference call below depends on this running first, and a key missing from the XML
        // returns null and fails where the result is dereferenced.
        addPreferencesFromResource(R.xml.prefs);

        final String KEY_LOGIN = getResources().getString(R.string.KEY_LOGIN);
        final String KEY_SUBINFO = getResources().getString(R.string.KEY_SUBINFO);

        // The functions instance is kept for the "checkclaim" callable that the subscription entry
        // invokes. It is reached through getFunctions from inside nested anonymous classes.
        functions = FirebaseFunctions.getInstance();
        core_firestore = new InstallationRegistry();

        loginPref = findPreference(KEY_LOGIN);
        subscriptionInfoPref = findPreference(KEY_SUBINFO);

        // Inicializa los valores de las opciones.
        initBackup();
        // The order matters. initBackup, just above, assigns mCopiasBackupSwitch,
        // mCopiasBackupDisconnect and mCopiasMicrosoftOneDriveDisconnect. initAutoSync assigns
        // mAutosyncSwitch and mCopiasAutosyncDisconnect. The Drive summary refresh next, and the
        // autosync check after the init calls, read all of these fields.
        initAutoSync();
        actualizaCopiasDrivePreferences();
        initSampleData();
        initGeneral();
        initTema();
        initInterface();
        // initUserInfo is the last init step. The autosync decision that follows needs only the
        // two switches assigned earlier.
        initUserInfo();
        // Configura el autosync si está activado
        boolean autosync = ((mCopiasBackupSwitch != null && mCopiasBackupSwitch.isChecked()) || (mAutosyncSwitch != null && mAutosyncSwitch.isChecked()));
        // Autosync is configured when either switch is on, and the flag passed on is the Drive
        // backup switch's state. For example, Drive backup on and autosync off gives
        // setAutosyncEnabled(true). Autosync on and Drive backup off gives
        // setAutosyncEnabled(false). Both off skips the call.
        if (autosync) {
            new SyncManager().setAutosyncEnabled(getActivity(), mCopiasBackupSwitch != null && mCopiasBackupSwitch.isChecked());
        }
        // Establece si hay que volver a conectar a cuentas conectadas
        if (PreferencesStore.getInstance(getActivity()).getBoolean(getString(R.string.key_automatic_backup), false) &&
                (!DriveBackupManager.isConnected(getActivity()))
        ) {
            // The reconnect prompt appears only when automatic backup is stored as on but
            // DriveBackupManager reports no connection. Only the positive button starts connect,
            // and any other choice leaves the stored flag as it is.
            AppUtils.showHelpDialog(getActivity(), (dialogInterface, which) -> {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    DriveBackupManager.connect(getActivity());
                }
            }, getString(R.string.ID_maintenance_infobox_reconnect_drive));
        }

        // The OneDrive summary is refreshed last, after initBackup has assigned
        // mCopiasMicrosoftOneDriveDisconnect. Without that entry the refresher changes nothing.
        actualizarCopiasMicrosoftOneDrivePreferences();
    }

    /**
     * Required by PreferenceFragmentCompat but left empty, because onCreate already loads the XML
     * with addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
    }

    /**
     * Both Drive disconnect summaries say "connected" with the email only when the email is
     * non-empty and both entries exist. Otherwise each existing entry says "not connected". For
     * example, with an email set but mCopiasAutosyncDisconnect still null, the backup entry still
     * shows "not connected".
     */
    private void actualizaCopiasDrivePreferences() {

        if (!StringUtils2.isNullOrEmpty(mDriveEmail) && mCopiasBackupDisconnect != null && mCopiasAutosyncDisconnect != null) {
            mCopiasBackupDisconnect.setSummary(getString(R.string.ID_google_connected_title) + " " + mDriveEmail);
            mCopiasAutosyncDisconnect.setSummary(getString(R.string.ID_google_connected_title) + " " + mDriveEmail);
        } else {
            if (mCopiasBackupDisconnect != null) {
                mCopiasBackupDisconnect.setSummary(R.string.ID_google_not_connected_title);
            }
            if (mCopiasAutosyncDisconnect != null) {
                mCopiasAutosyncDisconnect.setSummary(R.string.ID_google_not_connected_title);
            }
        }
    }

    /**
     * Routes changes of the sample-data list to this fragment's own onPreferenceChange. That
     * method always returns false, so the selection works as a one-time command and is never
     * stored.
     */
    private void initSampleData() {
        Preference mLoadSampleData = findPreference(getResources().getString(R.string.key_preferences_load_sample_data));
        mLoadSampleData.setOnPreferenceChangeListener(this);

    }

    /**
     * Wires the General section. The entries only for signed-in users (Play management, feedback,
     * account deletion) get their visibility from getCurrentUser at creation time, and onResume
     * refreshes only the login text.
     */
    @SuppressLint("RestrictedApi")
    private void initGeneral() {

        // Inicio de sesión o cerrar sesión
        if (AppUtils.getCurrentUser() != null) {
            loginPref.setTitle(R.string.ID_general_login_title);
            loginPref.setSummary(getString(R.string.ID_general_login_summary2) + AppUtils.getCurrentUser().getEmail());
        } else {
            loginPref.setTitle(R.string.ID_general_nologin_title);
            loginPref.setSummary(getString(R.string.ID_general_nologin_summary));
        }
        // Event Handler
        loginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Si no ha iniciado sesión llamará a login activity
                if (AppUtils.getCurrentUser() == null) {
                    // With nobody signed in, a click opens LoginActivity on the current task, and
                    // onResume updates the entry after the user returns.
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    getContext().startActivity(intent);
                } else {
                    // Si ya está logueado solicitará cerrar sesión
                    final AuthManager auth = AuthManager.getInstance();
                    // The install id is read once, outside the dialog, and the confirm lambda
                    // captures it. On confirm it is attached to the customer record before signOut
                    // is called, so the uid is read while the session is still open. With no
                    // stored id the record step is skipped.
                    final String installid = PreferencesStore.getInstance(getContext()).getString("INSTALLATIONID", null);
                    AppUtils.buildDialogWithIcon(getActivity(), (DialogInterface dialog, int which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (installid != null) {
                                getCoreFirestore(SettingsFragment.this).addInstallIdToCustomer(AppUtils.getCurrentUser().getUid(),installid);
                            }
                            auth.signOut(getContext());
                            Purchases.getSharedInstance().logOut();
                            // Abre LoginActivity en una tarea nueva
                            Intent intent = new Intent(getContext(), LoginActivity.class);
                            // NEW_TASK with CLEAR_TASK starts LoginActivity as the only activity
                            // of a fresh task, so Back cannot return to screens of the ended
                            // session. The entries are still updated in place in case this
                            // fragment is shown again.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            loginPref.setTitle(R.string.ID_general_nologin_title);
                            loginPref.setSummary(getString(R.string.ID_general_nologin_summary));
                            subscriptionInfoPref.setVisible(false);
                        }
                    }, getString(R.string.ID_logout_dialog_question), getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
                }
                // Returning false lets the default click handling of the preference run after this
                // listener. The other click listeners in this class follow the same rule.
                return false;
            }
        });

        Preference mPrefUpdate = findPreference(getResources().getString(R.string.key_preferences_update));
        // The update entry stays hidden until checkReleaseVersion calls one of its two callbacks,
        // and both callbacks make it visible. If neither callback runs, the entry is never shown.
        mPrefUpdate.setVisible(false);
        core_firestore.checkReleaseVersion(getContext(),
                (apk_url, apk_version, apk_notes, apk_date) -> configureUpdatePreference(mPrefUpdate, apk_url, apk_version, apk_notes, apk_date),
                () -> configureUpToDatePreference(mPrefUpdate));
        Preference mPreferenceGplayGestor = findPreference(getResources().getString(R.string.key_preferences_google_play_gestor));
        // Play management and feedback are visible only with a signed-in user. Feedback sends
        // through AppUtils using both the activity and the context.
        mPreferenceGplayGestor.setVisible(AppUtils.getCurrentUser() != null);
        Preference mPreferenceFeedback = findPreference(getResources().getString(R.string.key_preferences_feedback));
        mPreferenceFeedback.setVisible(AppUtils.getCurrentUser() != null);
        mPreferenceFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                AppUtils.sendFeedback(getActivity(), getContext());
                return false;
            }
        });

        Preference mDeleteUser = findPreference(getResources().getString(R.string.id_account_delete));
        // Shown only to signed-in users. The dialog callback gets an AuthManager and calls
        // deleteAccount with the fragment's context.
        mDeleteUser.setVisible(AppUtils.getCurrentUser() != null);
        mDeleteUser.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                AppUtils.showHelpDialog(getContext(), (dialogInterface, which) -> {
                    AuthManager auth = AuthManager.getInstance();
                            auth.deleteAccount(getContext());
                }, getString(R.string.ID_account_delete_question2));
                return false;
            }
        });

        // Password
        Preference mPrefPassword = findPreference(getResources().getString(R.string.key_preferences_set_password));
        mPrefPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // The same entry works as a toggle. If a non-empty password is stored it is
                // removed. If not, muestraDialogoSetPassword collects a new one.
                String passwd = PasswordUtils.getStoredPassword(getActivity());
                if (!StringUtils2.isNullOrEmpty(passwd)) {
                    PasswordUtils.removePassword(getActivity(), passwd, false);
                } else {
                    muestraDialogoSetPassword(getActivity());
                }
                return false;
            }
        });

        // Tema
        Preference mPrefTemaNombre = findPreference(getResources().getString(R.string.key_preferences_tema));
        mPrefTemaNombre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                PreferencesStore pref = PreferencesStore.getInstance(getActivity());
                // The dialog opens with the stored "TEMA" id, default 0, as its current choice.
                // The choice comes back through onTemaSelected, which saves it and flags a
                // restart.
                ThemeDialog dialog = new ThemeDialog(getActivity(), SettingsFragment.this, pref.getInt("TEMA", 0));
                dialog.show();
                return false;
            }
        });

        // Tamaño del texto
        final FontScaleParser scaleParser = new FontScaleParser();
        // The FontScaleParser is also used for the language and date-format entries. It turns a
        // stored string (default "0") into an index into the matching string array, so each array
        // must have an entry for every value the list can store.
        Preference mFontsize = findPreference(getString(R.string.KEY_font_size));
        int index = scaleParser.parse(PreferencesStore.getInstance(getActivity()).getString(getString(R.string.KEY_font_size), "0"));
        mFontsize.setSummary(getResources().getStringArray(R.array.tipofuente)[index]);
        mFontsize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int index = scaleParser.parse(newValue.toString());
                // The change listener parses the new value the same way, so the summary always
                // matches the entry being saved. Returning true lets the value be stored.
                preference.setSummary(getResources().getStringArray(R.array.tipofuente)[index]);
                return true;
            }
        });

        // Any change here only flags RESTART for the host. Returning true lets the new value be
        // stored.
        Preference mPrefRestartOnChange = findPreference(getString(R.string.key_preferences_restart_on_change));
        mPrefRestartOnChange.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                restart((AppCompatActivity) getActivity());
                return true;
            }
        });

        Preference mPrefAppLanguage = findPreference(getString(R.string.KEY_language));
        // Without a stored language, the summary shows the device default locale's display
        // language. Otherwise the parsed index picks an entry from the language array.
        if (StringUtils2.isNullOrEmpty(PreferencesStore.getInstance(getActivity()).getString(getString(R.string.KEY_language), null))) {
            mPrefAppLanguage.setSummary(Locale.getDefault().getDisplayLanguage());
        } else {
            int indexLanguages = scaleParser.parse(PreferencesStore.getInstance(getActivity()).getString(getString(R.string.KEY_language), "0"));
            mPrefAppLanguage.setSummary(getResources().getStringArray(R.array.language)[indexLanguages]);
        }
        mPrefAppLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // One index reads both the display name from language and the locale code from
                // language_code, so the two arrays must keep the same order and length. The code
                // is saved under "LOCALE", applied through changeLanguage2, and RESTART is
                // flagged.
                int indexLanguages = scaleParser.parse(newValue.toString());
                preference.setSummary(getResources().getStringArray(R.array.language)[indexLanguages]);
                String locale = getResources().getStringArray(R.array.language_code)[indexLanguages];
                PreferencesStore.getInstance(getActivity()).edit().putString("LOCALE", locale).apply();
                ContextWrapperFactory wrapperFactory = new ContextWrapperFactory();
                AppUtils.changeLanguage2(getActivity(),wrapperFactory,locale);
                restart((AppCompatActivity) getActivity());
                return true;
            }
        });

        // Directorio de fotos
        Preference mBackupAppDir = findPreference(getResources().getString(R.string.key_preferences_backup_photos_dir));
        // The computed default is registered as the preference default and is also the summary
        // fallback before Android R.
        String defaultBackupPath = AppUtils.getDefaultPhotosPath(getActivity());
        mBackupAppDir.setDefaultValue(defaultBackupPath);
        // On Android R and later the summary fallback is the Pictures directory name followed by
        // the app name with spaces and separators removed. For example, an app name of "My App"
        // gives "Pictures/MyApp". Both replaceAll calls treat their first argument as a regex.
        String config_default = AppUtils.isAndroidROrLater() ? Environment.DIRECTORY_PICTURES + File.separator + getContext().getString(R.string.app_name).replaceAll(" ","").replaceAll(File.separator,"") : defaultBackupPath;
        mBackupAppDir.setSummary(PreferencesStore.getInstance(getActivity()).getString(
                getResources().getString(R.string.key_preferences_backup_photos_dir),
                config_default));
        mBackupAppDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final FileStorageHelper fileHelper = new FileStorageHelper();
                // There are three flows. Android R and later opens the picker with code 2. Android
                // 6 up to R first shows an info dialog and opens the picker with code 1 only on
                // the positive button. Older versions open the picker with code 1 directly.
                if (AppUtils.isAndroidROrLater()) {
                    fileHelper.startFilePickerFromFragmentForResult(getActivity(), SettingsFragment.this, FILE_PICKER_PHOTO_DIR_11);
                } else if (AppUtils.isAndroid6OrLater()) {
                    AppUtils.buildDialogWithIcon(getActivity(), (DialogInterface dialog, int which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            fileHelper.startFilePickerFromFragmentForResult(getActivity(), SettingsFragment.this, FILE_PICKER_PHOTO_DIR);
                        }
                    }, getString(R.string.ID_reveal_stored_password_general_info), getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
                } else {
                    fileHelper.startFilePickerFromFragmentForResult(getActivity(), SettingsFragment.this, FILE_PICKER_PHOTO_DIR);
                }
                return false;
            }
        });
    }

    /**
     * Fills the subscription entry. It does nothing if the entry is missing, hides it with nobody
     * signed in, and otherwise asks fetchCustomer for two callbacks: one with subscription data,
     * and one with a billing name that makes the entry clickable. caller receives onShowPlanPrices
     * when an expired plan is tapped.
     */
    @SuppressLint("RestrictedApi")
    private void initSubInfo(PremiumInterface caller) {
        if (subscriptionInfoPref == null) {
            return;
        }
        if (AppUtils.getCurrentUser() == null) {
            subscriptionInfoPref.setVisible(false);
        } else {
            core_firestore.fetchCustomer(getContext(), AppUtils.getCurrentUser().getUid(), (subscription, expires, billing, update) -> {
                // expires is read as a timestamp with a literal Z and parsed in UTC. The output
                // format declared next is not used within this callback.
                DateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dformat.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {

                    DateUtils dateUtils = new DateUtils();

                    // A null result from addPeriod goes to the fallback branch. If the expiry is
                    // not yet past, the summary shows the short date and the remaining days. A
                    // past date gives the "failed" state with a plan-prices link.
                    Date expiresDateDt = dateUtils.addPeriod(dformat.parse(expires), subscription);
                    Date current = new Date();

                    if(expiresDateDt!=null){
                        if(!expiresDateDt.before(current)) {
                            String expiresDate = dateUtils.formatShortDate(expiresDateDt) + " (" + dateUtils.daysBetween(new Date(), expiresDateDt) + " " + getString(R.string.ID_subscription_status_remaining_days) + ")";
                            String info_expires = String.format(getString(R.string.ID_subscription_bytype_summary), expiresDate);
                            // The two switches map the subscription id to 0 through 4 and then to
                            // a title and summary. An unknown id stays -1, matches no case, and
                            // leaves the entry with whatever text it already had.
                            int checksubcription = -1;
                            switch (subscription) {
                                case "monthly_subscription":
                                    checksubcription = 0;
                                    break;
                                case "quarter_subscription":
                                    checksubcription = 1;
                                    break;
                                case "yearly_subscription":
                                    checksubcription = 2;
                                    break;
                                case "cuaderno_profesor_premium":
                                    checksubcription = 3;
                                    break;
                                case "licensed":
                                    checksubcription = 4;
                                    break;
                                default:
                                    break;
                            }
                            switch (checksubcription) {
                                case 0:
                                    subscriptionInfoPref.setTitle(R.string.ID_subscription_type_monthly_title);
                                    subscriptionInfoPref.setSummary(info_expires);
                                    break;
                                case 1:
                                    subscriptionInfoPref.setTitle(R.string.ID_subscription_type_quarterly_title);
                                    subscriptionInfoPref.setSummary(info_expires);
                                    break;
                                case 2:
                                    subscriptionInfoPref.setTitle(R.string.ID_subscription_type_yearly_title);
                                    subscriptionInfoPref.setSummary(info_expires);
                                    break;
                                case 3:
                                    subscriptionInfoPref.setTitle(R.string.ID_subscription_type_full_title);
                                    subscriptionInfoPref.setSummary(R.string.ID_subscription_type_full_summary);
                                    break;
                                case 4:
                                    subscriptionInfoPref.setTitle(R.string.ID_standard_license);
                                    // Licensed customers see the raw expires and billing strings
                                    // in the license summary format, not the computed date.
                                    subscriptionInfoPref.setSummary(String.format(getString(R.string.ID_standard_license_data), new Object[]{expires, billing}));
                                    break;
                            }
                        } else {
                            // For an expired plan, the click listener calls onShowPlanPrices on
                            // the caller passed in, which onResume supplies from the hosting
                            // activity.
                            subscriptionInfoPref.setTitle(R.string.ID_general_subscription_failed_title);
                            subscriptionInfoPref.setSummary(R.string.ID_purchases_view_plan_prices_summary);
                            subscriptionInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference arg0) {
                                    caller.onShowPlanPrices();
                                    return false;
                                }
                            });
                        }
                    } else {
                        // With no usable date from addPeriod, the full-version text is shown only
                        // for the premium product with an empty expiry. Every other case hides the
                        // entry.
                        if(expires.isEmpty() && subscription.equals("cuaderno_profesor_premium")) {
                            subscriptionInfoPref.setTitle(R.string.ID_subscription_type_full_title);
                            subscriptionInfoPref.setSummary(R.string.ID_subscription_type_full_summary);
                        }
                        else {
                            subscriptionInfoPref.setVisible(false);
                        }
                    }
                } catch (java.text.ParseException | NullPointerException ex) {
                    // An empty expires makes parse throw ParseException, so the premium product
                    // with no expiry usually ends up here. This branch applies the same fallback
                    // as the null-date branch. A null subscription or expires also lands here.
                    if(expires.isEmpty() && subscription.equals("cuaderno_profesor_premium")) {
                        subscriptionInfoPref.setTitle(R.string.ID_subscription_type_full_title);
                        subscriptionInfoPref.setSummary(R.string.ID_subscription_type_full_summary);
                    }
                    else {
                        subscriptionInfoPref.setVisible(false);
                    }
                }
                // The callbacks are Kotlin function types, so each lambda must return
                // Unit.INSTANCE.
                return Unit.INSTANCE;
            }, (billingName) -> {
                // The second callback shows the billing name. A click shows a blocking spinner and
                // calls the "checkclaim" callable with the current uid. When the call completes,
                // whether it succeeded or failed, the spinner is dismissed and the subscription
                // info is reloaded.
                subscriptionInfoPref.setSummary(billingName);
                    subscriptionInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                             @Override
                             public boolean onPreferenceClick(Preference arg0) {
                                 final ProgressDialog pDialog = new ProgressDialog(getContext());
                                 pDialog.setIndeterminate(true);
                                 pDialog.setMessage(getContext().getString(com.microsoft.identity.msal.R.string.app_loading));
                                 pDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                                 pDialog.setCancelable(false);
                                 pDialog.show();

                                 Map<String,String> dataReq = new HashMap<>();
                                 dataReq.put("uid",AppUtils.getCurrentUser().getUid());
                                 getFunctions(SettingsFragment.this).getHttpsCallable("checkclaim")
                                         .call(dataReq)
                                         .continueWith(new Continuation<HttpsCallableResult, String>() {
                                             @Override
                                             public String then(@NonNull Task<HttpsCallableResult> task) {
                                                 String result = null;
                                                 // A successful result's data is cast to String, and
                                                 // a failure is logged and yields null. The
                                                 // completion listener reacts to completion only, not
                                                 // to this value.
                                                 if (task.isSuccessful()) {
                                                     result = (String) task.getResult().getData();
                                                 } else {
                                                     Exception e = task.getException();
                                                     if (e != null) {
                                                         e.printStackTrace();
                                                     }
                                                 }
                                                 return result;
                                             }
                                         })
                                         .addOnCompleteListener(new OnCompleteListener<String>() {
                                             @Override
                                             public void onComplete(@NonNull Task<String> task) {
                                                 pDialog.dismiss();
                                                 loadSubInfo(SettingsFragment.this, (PremiumInterface)getActivity());
                                             }
                                         });
                                 return false;
                             }
                         }
                    );
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Returns Unit because it is used as a Kotlin callback of checkReleaseVersion. The click
     * passes url, version, notes and date to UpdaterActivity as intent extras.
     */
    private Unit configureUpdatePreference(final Preference preference, final String apk_url, final String apk_version, final ArrayList apk_notes, final String apk_date) {
        preference.setVisible(true);
        preference.setSummary(R.string.ID_app_update_instructions2);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent intent = new Intent(getActivity(), UpdaterActivity.class).putExtra("url", apk_url).putExtra("version", apk_version).putStringArrayListExtra("notes", apk_notes).putExtra("date", apk_date);
                startActivity(intent);
                return false;
            }
        });
        return Unit.INSTANCE;
    }

    /**
     * Static because it only touches the preference passed in. It shows the entry with the
     * up-to-date summary and no click action.
     */
    private static Unit configureUpToDatePreference(final Preference preference) {
        preference.setVisible(true);
        preference.setSummary(R.string.id_up_to_date);
        return Unit.INSTANCE;
    }

    private void initBackup() {

        // Ubicación copias backup
        Preference mBackupsDir = findPreference(getResources().getString(R.string.key_preferences_backups_dir));
        // The backup folder default comes from getExternalPhotosDir. On Android R and later the
        // summary fallback is the Documents directory plus the app name, which here is not
        // stripped of spaces as the photo path is.
        String defaultBackupPath = AppUtils.getExternalPhotosDir(getActivity());
        mBackupsDir.setDefaultValue(defaultBackupPath);
        String config_default = AppUtils.isAndroidROrLater() ? Environment.DIRECTORY_DOCUMENTS + File.separator + getContext().getString(R.string.app_name) : defaultBackupPath;
        mBackupsDir.setSummary(PreferencesStore.getInstance(getActivity()).getString(getResources().getString(R.string.key_preferences_backups_dir), config_default));

        mBackupsDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                final FileStorageHelper fileHelper = new FileStorageHelper();
                // Android R and later uses request code 102, which onActivityResult handles by
                // taking a persistable URI permission. Older versions open the picker through
                // startFilePickerFragment.
                if (AppUtils.isAndroidROrLater()) {
                    fileHelper.startFilePickerFromFragmentForResult(getActivity(), SettingsFragment.this, 102);
                } else {
                    fileHelper.startFilePickerFragment(getActivity(), SettingsFragment.this);
                }
                return false;
            }
        });

        // The stored value is the number of copies that BackupTasks keeps; the summary shows its entry.
        ListPreference mMaxBakCopies = findPreference(getString(R.string.key_preferences_copias_backup_max_copies));
        // The stored value, default "5", must be one of the list's entry values, because
        // findIndexOfValue returns -1 otherwise and the array lookup would throw. numero_copias
        // must line up index by index with the list entries.
        int index = mMaxBakCopies.findIndexOfValue(PreferencesStore.getInstance(getActivity()).getString(getString(R.string.key_preferences_copias_backup_max_copies), "5"));
        mMaxBakCopies.setSummary(getResources().getStringArray(R.array.numero_copias)[index]);
        mMaxBakCopies.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int index = ((ListPreference) preference).findIndexOfValue(newValue.toString());
                preference.setSummary(getResources().getStringArray(R.array.numero_copias)[index]);
                return true;
            }
        });

        // Prefijo del fichero de copias
        Preference mPrefsbackupfileprefix = findPreference(getString(R.string.key_preferences_copias_backup_file_prefix));
        // The prefix summary falls back to the key's own resource string when nothing is stored.
        // Edits show the new text as typed.
        String backup_creation_prefix = mPrefsbackupfileprefix.getSharedPreferences().getString(getString(R.string.key_preferences_copias_backup_file_prefix), getString(R.string.key_preferences_copias_backup_file_prefix));
        mPrefsbackupfileprefix.setSummary(backup_creation_prefix);
        mPrefsbackupfileprefix.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String text = newValue.toString();
                preference.setSummary(text);
                return true;
            }
        });

        // Copias de respaldo automático
        SwitchPreference mCopiasBackupAuto = (SwitchPreference) findPreference(getResources().getString(R.string.key_automatic_backup));
        // The checks run in order: the isEnabledByDefault check shows an alert and rejects the
        // change, then a non-premium user gets the paywall and the change is rejected. isChecked
        // still holds the old state while this listener runs, so an unchecked switch means
        // connecting and a checked one means disconnecting.
        mCopiasBackupAuto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!AppUtils.isEnabledByDefault()) {
                    ((SwitchPreference) preference).setChecked(false);
                    AppUtils.showAlertWithIcon(getActivity(), getString(R.string.ID_maintenance_backup_enabled_https));
                    return false;
                }
                if (! AppUtils.isPremium(requireContext())) {
                    AppUtils.showPaywall(getActivity(),(PremiumInterface) getActivity());
                    return false;
                }
                if (!((SwitchPreference) preference).isChecked()) {
                    DriveBackupManager.connect(getActivity());
                } else {
                    DriveBackupManager.disconnect(getActivity());
                }
                return true;
            }
        });

        // The signed-in email is shown on whichever cloud switch matches the auth provider:
        // google.com for Drive, microsoft.com for OneDrive.
        String email = AppUtils.getCurrentUserEmail();

        mCopiasBackupSwitch = (SwitchPreference) findPreference(getResources().getString(R.string.key_automatic_backup_drive));
        if (AuthProviders.INSTANCE.getProviderId().equals("google.com"))
            mCopiasBackupSwitch.setSummary(getString(R.string.id_desktop_user_summary, email));
        mCopiasBackupSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // An exception from this check is only logged, and the flow goes on to the
                    // premium check as if it had passed.
                    if (!AppUtils.isAlwaysTrue()) {
                        ((SwitchPreference) preference).setChecked(false);
                        AppUtils.showAlertWithIcon(getActivity(), getString(R.string.ID_standard_version_required));
                        return false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Comprobar si tiene versión premium
                if (! AppUtils.isPremium(requireContext())) {
                    AppUtils.showPaywall(getActivity(),(PremiumInterface) getActivity());
                    return false;
                }
                // Every accepted toggle clears DRIVE_DIRECTORY_ROOT_KEY, both on and off. Turning
                // on also offers a dialog that enables autosync only on the positive button. The
                // Drive summaries are refreshed in both cases.
                PreferencesStore.getInstance(getActivity()).edit().remove("DRIVE_DIRECTORY_ROOT_KEY").apply();
                if (!((SwitchPreference) preference).isChecked()) {
                    AppUtils.buildDialogWithIcon(getActivity(), (DialogInterface dialog, int which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            new SyncManager().setAutosyncEnabled(getActivity(), true);
                        }
                    }, getString(R.string.ID_drive_backup_note), getString(R.string.ID_main_backup_drive), android.R.drawable.ic_dialog_info);
                }
                refreshDrivePreferences(SettingsFragment.this);
                return true;
            }
        });

        // Copias para Microsoft OneDrive
        SwitchPreference mMicrosoftOneDriveBackupSwitch = (SwitchPreference) findPreference(getResources().getString(R.string.key_automatic_backup_microsoft));

        // The email is shown only for a Microsoft sign-in with a non-null email.
        if (AuthProviders.INSTANCE.getProviderId().equals("microsoft.com") && email != null)
            mMicrosoftOneDriveBackupSwitch.setSummary(getString(R.string.id_desktop_user_summary, email));
        mMicrosoftOneDriveBackupSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!AppUtils.isEnabledByDefault()) {
                    AppUtils.showAlertWithIcon(getActivity(), getString(R.string.ID_google_drive_available_soon));
                    return false;
                }

                // Comprobar si tiene versión premium
                if (! AppUtils.isPremium(requireContext())) {
                    AppUtils.showPaywall(getActivity(),(PremiumInterface) getActivity());
                    return false;
                }

                // Turning on starts a OneDrive sign-in, passing the email only for Microsoft
                // sign-ins. The listener returns true at once, so the switch shows on until the
                // failure callback unchecks it. Success refreshes the disconnect summary.
                if (!((SwitchPreference) preference).isChecked()) {
                    String mail_mscrsoft = null;
                    if (AuthProviders.INSTANCE.getProviderId().equals("microsoft.com")) {
                        mail_mscrsoft = email;
                    }
                    OneDriveHelper.INSTANCE.signIn(requireActivity(), mail_mscrsoft, () -> {
                        refreshMicrosoftOneDrivePreferences(SettingsFragment.this);
                        return Unit.INSTANCE;
                    }, (Exception ex) -> {
                        Logger.error("Error al iniciar sesión: " + ex.getMessage());
                        mMicrosoftOneDriveBackupSwitch.setChecked(false);
                        return Unit.INSTANCE;
                    });
                } else {
                    // Turning off signs out of OneDrive. On failure the error is only logged, and
                    // the switch stays off.
                    OneDriveHelper.INSTANCE.signOut(() -> {
                        refreshMicrosoftOneDrivePreferences(SettingsFragment.this);
                        return Unit.INSTANCE;
                    }, (Exception ex) -> {
                        Logger.error("Error al cerrar sesión: " + ex.getMessage());
                        return Unit.INSTANCE;
                    });
                }
                return true;
            }
        });

        // Looked up by a literal key, not a string resource. After a confirm with network access,
        // SyncManager disconnects, postDisconnectDrive clears the stored flags and switches, and
        // the summaries are redrawn. Without network only a snackbar is shown.
        mCopiasBackupDisconnect = findPreference("key_preferences_backupdrive_disconnect");
        mCopiasBackupDisconnect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                AppUtils.buildDialogWithIcon(getActivity(), (DialogInterface dialog, int which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (!AppUtils.isNetworkAvailable(getActivity())) {
                            AppUtils.showSnackbar(getView(), R.string.ID_error_043);
                        } else {
                            new SyncManager().disconnect(getActivity());
                            postDisconnectDrive();
                            refreshDrivePreferences(SettingsFragment.this);
                        }
                    }
                }, getString(R.string.ID_global_disconnect_google_drive_question), getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
                return false;
            }
        });

        mCopiasMicrosoftOneDriveDisconnect = findPreference("key_preferences_microsoft_one_drive_disconnect");
        mCopiasMicrosoftOneDriveDisconnect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {

                // The same isEnabledByDefault check as the OneDrive switch runs before the confirm
                // dialog opens.
                if (!AppUtils.isEnabledByDefault()) {
                    AppUtils.showAlertWithIcon(getActivity(), getString(R.string.ID_google_drive_available_soon));
                    return false;
                }

                AppUtils.buildDialogWithIcon(getActivity(), (DialogInterface dialog, int which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (!AppUtils.isNetworkAvailable(getActivity())) {
                            AppUtils.showSnackbar(getView(), R.string.ID_error_043);
                        } else {
                            // Cierra sesión de OneDrive
                            OneDriveHelper.INSTANCE.signOut(() -> {
                                // The switch is set from the sign-out result: unchecked on success
                                // and checked again on failure, so it matches the actual session.
                                refreshMicrosoftOneDrivePreferences(SettingsFragment.this);
                                mMicrosoftOneDriveBackupSwitch.setChecked(false);
                                return Unit.INSTANCE;
                            }, (Exception ex) -> {
                                mMicrosoftOneDriveBackupSwitch.setChecked(true);
                                Logger.error("Error al cerrar sesión: " + ex.getMessage());
                                return Unit.INSTANCE;
                            });
                        }
                    }
                }, getString(R.string.ID_microsoft_disconnect_microsoft_onedrive_question), getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
                return false;
            }
        });
    }

    /**
     * Clears the Drive email and writes false under both switch keys. The writes go straight to
     * the store so the flags are cleared even when a switch field is still null. The switches that
     * exist are unchecked as well.
     */
    private void postDisconnectDrive() {

        mDriveEmail = null;
        PreferencesStore.getInstance(getActivity()).edit().putBoolean(getString(R.string.key_automatic_backup_drive), false).apply();
        PreferencesStore.getInstance(getActivity()).edit().putBoolean(getString(R.string.key_autosync_enabled), false).apply();
        if (mCopiasBackupSwitch != null) {
            mCopiasBackupSwitch.setChecked(false);
        }
        if (mAutosyncSwitch != null) {
            mAutosyncSwitch.setChecked(false);
        }
    }

    private void initAutoSync() {

        mAutosyncSwitch = (SwitchPreference) findPreference(getResources().getString(R.string.key_autosync_enabled));
        // A non-premium user's autosync switch is forced off on every creation, whatever was
        // stored.
        if (!AppUtils.isPremium(requireContext())) {
            mAutosyncSwitch.setChecked(false);
        }

        Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Here the premium check runs before the isAlwaysTrue check, the reverse of the
                // Drive backup switch. As there, an exception from isAlwaysTrue is only logged.
                if (!AppUtils.isPremium(requireContext())) {
                    AppUtils.showPaywall(getActivity(),(PremiumInterface) getActivity());
                    return false;
                }
                try {
                    if (!AppUtils.isAlwaysTrue()) {
                        ((SwitchPreference) preference).setChecked(false);
                        AppUtils.showAlertWithIcon(getActivity(), getString(R.string.ID_standard_version_required));
                        return false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Borra el recordatorio de autosync
                try {
                    // Every accepted toggle, on or off, removes the stored RECORDATORIO_AUTOSYNC
                    // value. A failure there is only logged.
                    PreferencesStore.getInstance(getActivity()).edit().remove("RECORDATORIO_AUTOSYNC").apply();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // isChecked is the old state, so false here means autosync is being turned on. The
                // listener has already returned true, so the dialog decides afterwards: the
                // positive button with network access keeps it on, and the negative button or no
                // network switches it back off.
                if (!((SwitchPreference) preference).isChecked()) {

                    DialogInterface.OnClickListener ft_on_click = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (!AppUtils.isNetworkAvailable(getActivity())) {
                                    AppUtils.showSnackbar(getView(), R.string.ID_error_043);
                                    ((SwitchPreference) preference).setChecked(false);
                                    return;
                                } else {
                                    // Borra configuración previa de sincronización
                                    PreferencesStore.getInstance(getActivity()).edit().remove("SYNC_FILEID").apply();
                                    // El autosync se crea en doAutoSync
                                    preguntarResetAusosync();
                                    refreshDrivePreferences(SettingsFragment.this);
                                }
                            } else {
                                ((SwitchPreference) preference).setChecked(false);
                            }
                        }
                    };
                    // The same listener handles both buttons, and the which value tells them
                    // apart.
                    AppUtils.buildConfirmDialog(getActivity(), ft_on_click, ft_on_click, getString(R.string.ID_general_autosync_summary_on), getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
                } else {
                    // Estoy desactivando el autosync
                    DialogInterface.OnClickListener ft_on_click = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (!AppUtils.isNetworkAvailable(getActivity())) {
                                    AppUtils.showSnackbar(getView(), R.string.ID_error_043);
                                } else {
                                    // When autosync is turned off, the positive button with
                                    // network access runs one last sync and the negative button
                                    // clears the sync preferences. The switch stays off either
                                    // way.
                                    new SyncManager().runSync(getActivity());
                                }

                            } else {
                                AppUtils.clearSyncPrefs(getActivity());
                            }
                        }
                    };
                    AppUtils.buildConfirmDialog(getActivity(), ft_on_click, ft_on_click, getString(R.string.ID_general_autosync_summary_off), getString(android.R.string.dialog_alert_title), android.R.drawable.ic_delete);
                }
                return true;
            }
        };
        mAutosyncSwitch.setOnPreferenceChangeListener(changeListener);

        // After a confirm with network access, a sync runs and then DOAUTOSYNC is flagged for the
        // host through runAutoSync.
        Preference mCopiasAutosyncReset = findPreference(getResources().getString(R.string.key_preferences_sync_reset));
        mCopiasAutosyncReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                AppUtils.buildDialogWithIcon(getActivity(), (DialogInterface dialog, int which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (!AppUtils.isNetworkAvailable(getActivity())) {
                            AppUtils.showSnackbar(getView(), R.string.ID_error_043);
                        } else {
                            new SyncManager().runSync(getActivity());
                            runAutoSync(SettingsFragment.this, (AppCompatActivity) getActivity());
                        }
                    }
                }, getString(R.string.ID_general_autosync_summary_off), getString(android.R.string.dialog_alert_title), android.R.drawable.ic_delete);
                return false;
            }
        });

        // Works the same way as the Drive backup disconnect: disconnect, clear the stored flags
        // and switches, then redraw the summaries.
        mCopiasAutosyncDisconnect = findPreference(getResources().getString(R.string.key_preferences_sync_disconnect));
        mCopiasAutosyncDisconnect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                AppUtils.buildDialogWithIcon(getActivity(), (DialogInterface dialog, int which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (!AppUtils.isNetworkAvailable(getActivity())) {
                            AppUtils.showSnackbar(getView(), R.string.ID_error_043);
                        } else {
                            new SyncManager().disconnect(getActivity());
                            postDisconnectDrive();
                            refreshDrivePreferences(SettingsFragment.this);
                        }
                    }
                }, getString(R.string.ID_global_disconnect_google_drive_question), getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
                return false;
            }
        });

    }

    /**
     * Only sets the theme summary. The name comes from "TEMA_NOMBRE" and falls back to the first
     * personalized color's name, and onTemaSelected keeps it current.
     */
    @SuppressLint("RestrictedApi")
    private void initTema() {

        Preference mTemaNombre = findPreference(getResources().getString(R.string.key_preferences_tema));
        String nombreActual = PreferencesStore.getInstance(getActivity()).getString("TEMA_NOMBRE", getString(R.string.ID_personalized_color_1));
        mTemaNombre.setSummary(nombreActual);
    }

    @SuppressLint("RestrictedApi")
    private void initInterface() {

        // Each of these display toggles only flags RESTART and returns true so the new value is
        // stored.
        Preference mPrefHideClosedSubjets = findPreference(getResources().getString(R.string.key_preferences_recorridos_borrados));
        mPrefHideClosedSubjets.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                restart((AppCompatActivity) getActivity());
                return true;
            }
        });

        MultiSelectListPreference mPrefShowSubjects = (MultiSelectListPreference) findPreference(getResources().getString(R.string.key_preferences_showsubjects));
        mPrefShowSubjects.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                restart((AppCompatActivity) getActivity());
                return true;
            }
        });

        Preference mPrefShowAverage = findPreference(getResources().getString(R.string.key_preferences_show_average));
        mPrefShowAverage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                restart((AppCompatActivity) getActivity());
                return true;
            }
        });

        // Formato de fecha
        final FontScaleParser scaleParser = new FontScaleParser();
        Preference mDateFormat = findPreference(getString(R.string.key_preferences_date_format));
        // Works like the font size entry. The stored value, default "0", is parsed to an index
        // into the dateformat array, both for the initial summary and on each change.
        int index = scaleParser.parse(PreferencesStore.getInstance(getActivity()).getString(getString(R.string.key_preferences_date_format), "0"));
        mDateFormat.setSummary(getResources().getStringArray(R.array.dateformat)[index]);
        mDateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int index = scaleParser.parse(newValue.toString());
                preference.setSummary(getResources().getStringArray(R.array.dateformat)[index]);
                return true;
            }
        });

        // Looked up by a literal key, so the key in the XML must match this string exactly.
        Preference mPrefShowstudentComments = findPreference("key_preferences_show_student_comments");
        mPrefShowstudentComments.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                restart((AppCompatActivity) getActivity());
                return true;
            }
        });

        Preference mDeleteStudentPersonalInfo = findPreference("key_preferences_delete_personal_info");
        mDeleteStudentPersonalInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Only the positive button clears the data and then shows the confirmation toast.
                AppUtils.buildDialogWithIcon(getActivity(), (DialogInterface dialog, int which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteStudentPersonalInfo();
                        AppUtils.showToastResId(getActivity(), R.string.ID_personal_info_deleted_info);
                    }
                }, getString(R.string.ID_personal_info_delete_question), getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
                return false;
            }
        });
    }

    /**
     * Goes through every STUDENT row, blanks the contact, photo, birth date and ASCII search
     * fields, and cuts NAME and SURNAME to their first character. For example, "Ana" becomes "A".
     * A null or empty name is written back unchanged.
     */
    private void deleteStudentPersonalInfo() {
        Cursor cursor = DatabaseHelper.getInstance(getActivity()).query("SELECT * FROM STUDENT");
        if (cursor.moveToFirst()) {
            // One ContentValues is reused for every row. clear() at the start of each pass makes
            // sure no value from the previous row carries over.
            ContentValues values = new ContentValues();
            do {
                long ID = cursor.getLong(cursor.getColumnIndex("ID"));
                values.clear();
                values.put("EMAIL", "");
                values.put("TEL", "");
                values.put("DOB", "");
                values.put("PHOTO", "");
                values.put("SURNAME_ASCII", "");
                values.put("NAME_ASCII", "");
                values.put("CONTACT1_NAME", "");
                values.put("CONTACT1_TEL1", "");
                values.put("CONTACT1_TEL2", "");
                values.put("CONTACT1_EMAIL", "");
                values.put("CONTACT2_NAME", "");
                values.put("CONTACT2_TEL1", "");
                values.put("CONTACT2_TEL2", "");
                values.put("CONTACT2_EMAIL", "");

                // Any failure on a row, such as an error in the update, is swallowed, so the loop
                // goes on with the next student. Each row is updated by its own ID.
                try {
                    String name = cursor.getString(cursor.getColumnIndex("NAME"));
                    values.put("NAME", StringUtils2.isNullOrEmpty(name) ? name : name.substring(0, 1));
                    String surname = cursor.getString(cursor.getColumnIndex("SURNAME"));
                    values.put("SURNAME", StringUtils2.isNullOrEmpty(surname) ? surname : surname.substring(0, 1));
                    String where = "ID=" + ID;
                    DatabaseHelper.getInstance(getActivity()).updateRow("STUDENT", values, where);
                } catch (Exception ex) {
                    // No se hace nada
                }

            } while (cursor.moveToNext());
        }
        // The cursor is closed after the loop, including when the table is empty and moveToFirst
        // is false.
        cursor.close();

    }

    /**
     * Shows the teacher's name and mail from the preference store, defaulting to "", and lets each
     * be edited in a text dialog. The key_preferences_user_info entry is hidden at the end.
     */
    private void initUserInfo() {
        final String key_name = getString(R.string.ID_identifier_user_name);
        final String key_mail = getString(R.string.ID_identifier_user_mail);
        final Preference user_name = findPreference(key_name);
        final Preference user_mail = findPreference(key_mail);
        user_name.setSummary(PreferencesStore.getInstance(getActivity()).getString(key_name, ""));
        user_mail.setSummary(PreferencesStore.getInstance(getActivity()).getString(key_mail, ""));
        user_name.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                EditText dialog_textbox = new EditText(getActivity());
                // The summary was set just above, from a value defaulting to "", so getSummary is
                // not null here. An empty value shows the placeholder hint.
                String current_name = preference.getSummary().toString();
                dialog_textbox.setHint(StringUtils2.isNullOrEmpty(current_name) ? getString(R.string.ID_note_dialog_placeholder) : current_name);
                dialog_textbox.setInputType(InputType.TYPE_CLASS_TEXT);
                DialogInterface.OnClickListener on_click = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text becomes the summary and is saved under the same key the
                        // initial summary is read from.
                        preference.setSummary(dialog_textbox.getText());
                        PreferencesStore.getInstance(getActivity()).edit().putString(key_name, dialog_textbox.getText().toString()).apply();
                    }

                };
                AppUtils.showDialogWithTitle(getActivity(), dialog_textbox, on_click, null);
                return false;
            }
        });

        user_mail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                EditText dialog_textbox = new EditText(getActivity());
                String current_mail = preference.getSummary().toString();
                dialog_textbox.setHint(StringUtils2.isNullOrEmpty(current_mail) ? getString(R.string.ID_note_dialog_placeholder_mail) : current_mail);
                dialog_textbox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                DialogInterface.OnClickListener on_click = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preference.setSummary(dialog_textbox.getText());
                        PreferencesStore.getInstance(getActivity()).edit().putString(key_mail, dialog_textbox.getText().toString()).apply();
                        // Saving a mail also stores USER_INFO_OFF as true, which the name dialog
                        // does not do.
                        PreferencesStore.getInstance(getActivity()).edit().putBoolean("USER_INFO_OFF", true).apply();
                    }
                };
                AppUtils.showDialogWithTitle(getActivity(), dialog_textbox, on_click, null);
                return false;
            }
        });
        Preference mPrefUserInfo = findPreference("key_preferences_user_info");
        mPrefUserInfo.setVisible(false);
    }

    @Override
    public void onTemaSelected(int theme_id, String theme_name) {
        // The id and name are saved with two separate apply calls, the summary is updated at once,
        // and RESTART is flagged so the host applies the new theme.
        PreferencesStore pref = PreferencesStore.getInstance(getActivity());
        pref.edit().putInt("TEMA", theme_id).apply();
        pref.edit().putString("TEMA_NOMBRE", theme_name).apply();

        Preference mPrefTemaNombre = findPreference(getResources().getString(R.string.key_preferences_tema));
        mPrefTemaNombre.setSummary(theme_name);
        restart((AppCompatActivity) getActivity());
    }

    // CALLBACKS FILE PICKERS
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and super is called for every result. Code 102 is
        // the Android R and later backup folder, 2 the Android R and later photo folder, 100 the
        // legacy backup folder, 1 the legacy photo folder and 200 a created file.
        if (resultCode == Activity.RESULT_OK) {
            final FileStorageHelper fileStorage = new FileStorageHelper();
            final SharedPreferences.Editor edit = PreferencesStore.getInstance(getActivity()).edit();
            int FILE_PICKER_BACKUPS_DIR = 102;
            int FILE_PICKER_CODE = 100;
            int CREATE_FILE_CODE = 200;
            if (requestCode == FILE_PICKER_BACKUPS_DIR) {
                Uri uri = data.getData();
                if (uri != null) {
                    // The persistable permission keeps access to the tree after a restart.
                    // uri.getPath() is stored as the display path, and the full URI string goes
                    // under PREFERENCES_BACKUP_URI_DEST for later writes.
                    getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    String path = getString(R.string.key_preferences_backups_dir);
                    edit.putString(path, uri.getPath());
                    edit.putString("PREFERENCES_BACKUP_URI_DEST", uri.toString());
                    edit.apply();
                    Preference pref = findPreference(path);
                    pref.setSummary(uri.getPath());
                }
            } else if (requestCode == FILE_PICKER_PHOTO_DIR_11) {

                Uri uri = data.getData();
                if (uri != null) {
                    // Same handling as the backup folder, with the URI stored under
                    // PREFERENCES_PHOTOS_URI_DEST.
                    getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    String path = getString(R.string.key_preferences_backup_photos_dir);
                    edit.putString(path, uri.getPath());
                    edit.putString("PREFERENCES_PHOTOS_URI_DEST", uri.toString());
                    edit.apply();
                    Preference pref = findPreference(path);
                    pref.setSummary(uri.getPath());
                }

            } else if (requestCode == FILE_PICKER_CODE) {
                Logger.info("PreferencesActivity onActivityResult FILE_PICKER_CODE ");
                final String path = getString(R.string.key_preferences_backups_dir);
                final Preference pref = findPreference(path);
                boolean is_required_permission_ok = false;
                String getFullPathFromTreeUri = null;
                String uridest = null;
                // The tree URI is first resolved to a file path and checked for write access. If
                // that fails, a test backup named backup.bak is written through the URI. A
                // non-null result counts as success, keeps the document path and the URI, and
                // deletes the test file.
                if (AppUtils.isEnabledByDefault()) {
                    Uri treeUri = data.getData();
                    try {
                        String path_to_dir = fileStorage.getTreeUriPath(treeUri);
                        getFullPathFromTreeUri = path_to_dir;
                        Logger.info("Comprobando si hay permisos de escritura en path_to_dir=" + treeUri + " getFullPathFromTreeUri=" + getFullPathFromTreeUri);
                        if (path_to_dir != null && fileStorage.isWritableFolder(path_to_dir)) {
                            is_required_permission_ok = true;
                        } else {
                            Logger.warn("NO hay permisos de escritura en " + path_to_dir + " VA A PROBAR CON URI");
                            // Prueba de escritura creando un fichero temporal a través de la URI
                            Uri tempUri = new BackupManager2().backupToUri(getActivity(), treeUri, "backup.bak");
                            if (tempUri != null) {
                                is_required_permission_ok = true;
                                getFullPathFromTreeUri = fileStorage.getTreeDocumentPath(treeUri);
                                uridest = treeUri.toString();
                                try {
                                    DocumentFile.fromSingleUri(getActivity(), tempUri).delete();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Logger.warn(ex.getMessage());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger.error("ERROR", ex.getMessage(), ex);
                    }
                } else {
                    // When isEnabledByDefault is false, the path is taken straight from the intent
                    // and treated as writable without a test.
                    getFullPathFromTreeUri = new FileStorageHelper().getPathFromIntent(getActivity(), data);
                    is_required_permission_ok = true;
                }

                // A missing path, a missing preference or a failed write test shows the permission
                // alert and saves nothing. On success a direct-path result removes any earlier URI
                // destination, so a stale tree URI is not left behind.
                if (getFullPathFromTreeUri == null || pref == null || (!is_required_permission_ok)) {
                    AppUtils.showAlertWithIcon(getActivity(), getActivity().getString(R.string.ID_backup_directory_permission_problem));
                } else {
                    pref.setSummary(getFullPathFromTreeUri);
                    edit.putString(path, getFullPathFromTreeUri);
                    if (uridest != null) {
                        edit.putString("PREFERENCES_BACKUP_URI_DEST", uridest);
                    } else {
                        edit.remove("PREFERENCES_BACKUP_URI_DEST");
                    }
                    edit.apply();
                }

            } else if (requestCode == FILE_PICKER_PHOTO_DIR) {

                // Same validation as the legacy backup folder, storing the path under the photos
                // key and the URI under PREFERENCES_PHOTOS_URI_DEST.
                final String path = getString(R.string.key_preferences_backup_photos_dir);
                final Preference pref = findPreference(path);
                String _path_to_dir = null;
                String uridest = null;
                boolean is_required_permission_ok = false;
                if (AppUtils.isEnabledByDefault()) {
                    Uri treeUri = data.getData();
                    try {
                        _path_to_dir = fileStorage.getTreeUriPath(treeUri);
                        Logger.info("Comprobando si hay permisos de escritura en " + _path_to_dir);
                        if (_path_to_dir != null && fileStorage.isWritableFolder(_path_to_dir)) {
                            is_required_permission_ok = true;
                        } else {
                            Logger.warn("NO hay permisos de escritura en " + _path_to_dir + " VA A PROBAR CON URI");
                            // Prueba de escritura creando un fichero temporal a través de la URI
                            Uri tempUri = new BackupManager2().backupToUri(getActivity(), treeUri, "backup.bak");
                            if (tempUri != null) {
                                is_required_permission_ok = true;
                                _path_to_dir = fileStorage.getTreeDocumentPath(treeUri);
                                uridest = treeUri.toString();
                                try {
                                    DocumentFile.fromSingleUri(getActivity(), tempUri).delete();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Logger.warn(ex.getMessage());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger.error("ERROR", ex.getMessage(), ex);
                    }
                } else {
                    _path_to_dir = new FileStorageHelper().getPathFromIntent(getActivity(), data);
                    is_required_permission_ok = true;
                }

                if (_path_to_dir == null || pref == null || (!is_required_permission_ok)) {
                    AppUtils.showAlertWithIcon(getActivity(), getActivity().getString(R.string.ID_backup_directory_permission_problem));
                } else {
                    pref.setSummary(_path_to_dir);
                    edit.putString(path, _path_to_dir);
                    if (uridest != null) {
                        edit.putString("PREFERENCES_PHOTOS_URI_DEST", uridest);
                    } else {
                        edit.remove("PREFERENCES_PHOTOS_URI_DEST");
                    }
                    edit.apply();
                }

            } else if (requestCode == CREATE_FILE_CODE) {

                // A created file only needs its URI permission kept, and no preference is changed.
                new FileStorageHelper().persistUriPermission(getActivity(), data);

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Carga o borra los datos de ejemplo
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Only the sample-data list is handled. "C" asks for confirmation and loads sample data
        // with a blocking spinner, and "B" asks for confirmation and deletes it. Any key or value
        // not handled does nothing.
        String key_load_sample_data = getResources().getString(R.string.key_preferences_load_sample_data);
        if (preference.getKey().equalsIgnoreCase(key_load_sample_data)) {
            // ListPreference passes its new value as a String, so the cast holds for this entry.
            String value = (String) newValue;
            if (value.equalsIgnoreCase("C")) {
                DialogInterface.OnClickListener ft_on_click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ProgressDialog progress = new ProgressDialog(getActivity());
                            progress.setMessage(getString(R.string.sample_data_wait));
                            progress.setCancelable(false);
                            progress.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                            progress.setCanceledOnTouchOutside(false);
                            progress.setIndeterminate(true);
                            progress.show();

                            // The progress dialog is handed to the task, which dismisses it in
                            // onPostExecute.
                            new DoLoadTask(progress).execute(new Void[0]);
                        }
                    }
                };
                AppUtils.showTitledHelpDialog(getActivity(), ft_on_click, getString(R.string.ID_sample_data_delete_info), getString(android.R.string.dialog_alert_title));

            } else if (value.equalsIgnoreCase("B")) {
                DialogInterface.OnClickListener ft_on_click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            SampleDataSeeder sdr = new SampleDataSeeder(getActivity());
                            sdr.deleteSampleData();
                            AppUtils.showToastResId(getActivity(), R.string.ID_sample_data_deleted);
                            // After deletion the host gets REFRESH, and the saved term and group
                            // selections are reset to 0.
                            refresh((AppCompatActivity) getActivity(), true);
                        }
                    }
                };
                AppUtils.showTitledHelpDialog(getActivity(), ft_on_click, getString(R.string.ID_sample_data_info_reset), getString(android.R.string.dialog_alert_title));
            }
        }
        // Always rejecting the change means the list's stored value never changes, so picking the
        // same option again still fires this listener.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The login text is redrawn because the user may have signed in or out in LoginActivity
        // since onCreate.
        if (loginPref != null) {

            if (AppUtils.getCurrentUser() != null) {
                loginPref.setTitle(R.string.ID_general_login_title);
                loginPref.setSummary(getString(R.string.ID_general_login_summary2) + AppUtils.getCurrentUser().getEmail());
            } else {
                loginPref.setTitle(R.string.ID_general_nologin_title);
                loginPref.setSummary(getString(R.string.ID_general_nologin_summary));
            }
        }
        // When automatic backup is stored as on, the Drive backup status is refreshed on each
        // resume.
        if (PreferencesStore.getInstance(getActivity()).getBoolean(getString(R.string.key_automatic_backup), false)) {
            DriveBackupManager.refreshStatus();
        }
        // initSubInfo uses getContext and getString, so it runs only while the fragment is
        // attached. The hosting activity must implement PremiumInterface for the cast.
        if (isAdded()) {
            initSubInfo((PremiumInterface)getActivity());
        }
    }

    /**
     * Loads sample data off the main thread. It is an inner class, so it uses the fragment's
     * getActivity in both background and result steps. result starts true and is replaced by
     * createSampleData's return value.
     */
    public class DoLoadTask extends AsyncTask<Void, Void, Void> {
        boolean result = true;
        private ProgressDialog progress = null;
        Context mContext;

        public DoLoadTask(ProgressDialog progress) {
            this.progress = progress;
        }

        @Override
        public void onPreExecute() {
            // The caller already shows the dialog, so it is shown again only if it is not showing.
            if (!progress.isShowing()) {
                progress.show();
            }
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            SampleDataSeeder sdr = new SampleDataSeeder(getActivity());
            // A false result makes onPostExecute show the error alert and skip the refresh.
            result = sdr.createSampleData();
            return null;

        }

        @Override
        public void onPostExecute(final Void unused) {

            // Errors while dismissing are ignored, and the reference is dropped in finally so the
            // dialog is not used again.
            try {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (Exception ex) {

            } finally {
                progress = null;
            }

            if (!result) {
                AppUtils.showAlertWithTitle(getActivity(), getString(R.string.sample_data_error), getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
            } else {
                AppUtils.showToastShort(getActivity(), getString(R.string.sample_data_ok));
                refresh((AppCompatActivity) getActivity(), true);
            }
        }
    }

    // RESETEAR AUTOSYNC
    private void preguntarResetAusosync() {
        // Autosync is switched off, then DOAUTOSYNC is flagged for the host, and an info alert
        // tells the user the sync was reset.
        new SyncManager().setAutosyncEnabled(getActivity(), false);
        doAutoSync((AppCompatActivity) getActivity());
        AppUtils.showInfoAlert(getActivity(), getString(R.string.ID_sync_reset_mesage));
    }

    private void doAutoSync(AppCompatActivity callerActivity) {
        // The bundle is attached to the intent under "RESULTADO" before its flag is set. Each
        // setResult call replaces the previous one, so if restart or refresh runs later in the
        // same visit, the host sees only the last flag.
        Intent dataIntent = new Intent();
        Bundle bundle = new Bundle();
        dataIntent.putExtra("RESULTADO", bundle);
        Logger.info("PreferencesActivity restart doAutoSync");
        bundle.putBoolean("DOAUTOSYNC", true);
        if (callerActivity != null) {
            callerActivity.setResult(Activity.RESULT_OK, dataIntent);

        }
    }

    private void refresh(AppCompatActivity callerActivity, boolean resetSelection) {
        Intent dataIntent = new Intent();
        Bundle bundle = new Bundle();
        dataIntent.putExtra("RESULTADO", bundle);
        // REFRESH is always set. With resetSelection, the stored term and group ids are also reset
        // through saveSelectedData. Nothing happens without an activity.
        bundle.putBoolean("REFRESH", true);
        if (callerActivity != null) {
            callerActivity.setResult(Activity.RESULT_OK, dataIntent);
            if (resetSelection) {
                saveSelectedData(callerActivity);
            }
        }
    }

    // RESTART
    private void restart(AppCompatActivity callerActivity) {
        // Reports RESTART through the activity result. The screen itself is not restarted here,
        // and nothing happens without an activity.
        Intent dataIntent = new Intent();
        Bundle bundle = new Bundle();
        dataIntent.putExtra("RESULTADO", bundle);
        bundle.putBoolean("RESTART", true);
        if (callerActivity != null) {
            callerActivity.setResult(Activity.RESULT_OK, dataIntent);

        }
    }

    private void saveSelectedData(AppCompatActivity callerActivity) {
        SharedPreferences.Editor editor = PreferencesStore.getInstance(callerActivity).edit();
        // 0 is written for both TERMID and GROUPID, the value this screen uses when resetting the
        // saved selections.
        editor.putInt("TERMID", 0);
        editor.putInt("GROUPID", 0);
        editor.apply();
    }

    public void setDriveEmail(String drive_email) {
        // Public entry point for code outside the fragment: it stores the Drive email and redraws
        // both Drive disconnect summaries at once.
        mDriveEmail = drive_email;
        actualizaCopiasDrivePreferences();
    }

    public void muestraDialogoSetPassword(Context context) {

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);

        final View v = layoutInflaterAndroid.inflate(R.layout.set_password, null);
        DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both fields are read only when the positive button is clicked. Different texts
                // show the mismatch alert and save nothing.
                EditText password_editText = (EditText) v.findViewById(R.id.set_password_editText1);
                EditText password_verify = (EditText) v.findViewById(R.id.set_password_editText2);

                String pwd1 = password_editText.getText().toString();
                String pwd2 = password_verify.getText().toString();
                if (!pwd1.equals(pwd2)) {
                    AppUtils.showAlertWithTitle(context, context.getResources().getString(R.string.set_password_error_mismatch), context.getResources().getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
                    return;
                }

                // Equal empty entries store PASSWORD as null. The CONFIG update is given no where
                // clause.
                if (StringUtils2.isNullOrEmpty(pwd1)) {
                    pwd1 = null;
                }
                ContentValues cv = new ContentValues();
                cv.put("PASSWORD", pwd1);
                DatabaseHelper.getInstance(context).updateRow("CONFIG", cv, null);
                AppUtils.showToastResId(context, R.string.set_password_ok);
            }
        };
        AppUtils.buildAlertDialog(context, v, ok_listener, R.string.set_password_btn, android.R.drawable.ic_dialog_alert);
    }

    @NonNull
    public KeyedStore getDefaultViewModelCreationExtras() {
        // Returns the view model creation extras built by ViewModelExtrasFactory for this
        // fragment.
        return ViewModelExtrasFactory.create(this);
    }

    // HELPERS
    public static InstallationRegistry getCoreFirestore(SettingsFragment context) {
        // The static helpers below take the fragment explicitly, so nested listeners and outside
        // callers can reach its private fields and methods.
        return context.core_firestore;
    }

    public static FirebaseFunctions getFunctions(SettingsFragment context) {
        return context.functions;
    }

    public static void refreshDrivePreferences(SettingsFragment context) {
        context.actualizaCopiasDrivePreferences();
    }

    public static void refreshMicrosoftOneDrivePreferences(SettingsFragment context) {
        context.actualizarCopiasMicrosoftOneDrivePreferences();
    }

    public static void deletePersonalInfo(SettingsFragment context) {
        context.deleteStudentPersonalInfo();
    }

    public static void runAutoSync(SettingsFragment context, AppCompatActivity callerActivity) {
        // Forwards to doAutoSync, which flags DOAUTOSYNC on the given activity's result.
        context.doAutoSync(callerActivity);
    }

    public static void loadSubInfo(SettingsFragment context, PremiumInterface caller) {
        // Used by the "checkclaim" completion listener to reload the subscription entry with the
        // hosting activity as the PremiumInterface.
        context.initSubInfo(caller);
    }

    public static void runPostDisconnectDrive(SettingsFragment context) {
        context.postDisconnectDrive();
    }

    public static void askResetAutosync(SettingsFragment context) {
        context.preguntarResetAusosync();
    }

    public static void runRefresh(SettingsFragment context, AppCompatActivity activity, boolean updateprefs) {
        context.refresh(activity, updateprefs);
    }

    public static void runRestart(SettingsFragment context, AppCompatActivity activity) {
        context.restart(activity);
    }

    private void actualizarCopiasMicrosoftOneDrivePreferences() {
        // The callback stores the OneDrive username in the field. The summary check below reads
        // whatever the field holds at that moment, and a later value is only shown when this
        // method runs again.
        OneDriveHelper.INSTANCE.fetchUsername((useremail) -> {
            mMicrosoftOneDriveEmail = useremail;
            return Unit.INSTANCE;
        });

        // The connected text reuses the Google resource title followed by the OneDrive email, and
        // the not-connected text has its own Microsoft resource.
        if (!StringUtils2.isNullOrEmpty(mMicrosoftOneDriveEmail) && mCopiasMicrosoftOneDriveDisconnect != null) {
            mCopiasMicrosoftOneDriveDisconnect.setSummary(getString(R.string.ID_google_connected_title) + " " + mMicrosoftOneDriveEmail);
        } else if (mCopiasMicrosoftOneDriveDisconnect != null) {
            mCopiasMicrosoftOneDriveDisconnect.setSummary(R.string.ID_microsoft_not_connected_title);
        }
    }

}
