/*
 * Hosts the settings screen and connects it to a Google Drive account. onCreate puts a
 * SettingsFragment in the content area and turns preference autosync off. Sign-in results come
 * back through onActivityResult, which picks handleSignInResult or handleSignInAndReset by request
 * code. Both paths build a Drive client and install it as the shared DriveServiceHelper instance.
 * The reset path also fetches an access token on a background task, which then starts a sync and
 * shows the account email in the fragment.
 */
package com.tordador.cuadernoprofesor.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.services.drive.Drive;

import java.util.ArrayList;
import java.util.Collections;

import com.tordador.cuadernoprofesor.R;
import unnamed.AppUtils;
import unnamed.ContextWrapperFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import unnamed.DriveServiceHelper;
import unnamed.FileStorageHelper;
import unnamed.Logger;
import unnamed.PreferencesStore;
import unnamed.PremiumInterface;
import unnamed.SyncManager;

public class PreferencesActivity extends AppCompatActivity implements PremiumInterface {

	/**
	 * Each attachBaseContext call replaces this static field with a new instance, so the activity
	 * attached last decides which instance other code sees.
	 */
	public static ContextWrapperFactory localeManager;

	/**
	 * Set in onCreate. The sign-in success callback and the token task use it without a null
	 * check, so they depend on onCreate having run first.
	 */
	SettingsFragment mSettingsFragment=null;

	/**
	 * Email de la cuenta utilizada en google drive
	 */
	String mDriveEmail=null;

	/**
	 * On success, builds a Drive client limited to the DRIVE_FILE scope, shows the email in the
	 * fragment and installs a new shared helper; failures are only logged. Both listeners run
	 * later, after this method has returned.
	 */
	private void handleSignInResult(final Intent data) {
		Logger.debug( "handleSignInResult: Signed in as " + data);

		GoogleSignIn.getSignedInAccountFromIntent(data)
				.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
					@Override
					public void onSuccess(GoogleSignInAccount googleSignInAccount) {

						Logger.info( "handleSignInResult: Signed in as " + googleSignInAccount.getEmail());
						// Use the authenticated account to sign in to the Drive service.
						GoogleAccountCredential credential =
								GoogleAccountCredential.usingOAuth2(
										PreferencesActivity.this,
										Collections.singleton(Scopes.DRIVE_FILE));

						credential.setSelectedAccount(googleSignInAccount.getAccount());

						Drive googleDriveClient =
								new Drive.Builder(
										new NetHttpTransport(),
										new GsonFactory(),
										credential)
										.setRootUrl(getString(R.string.drive_root_url))
										.setApplicationName("Teacher Gradebook")
										.build();

						mDriveEmail=googleSignInAccount.getEmail();
						mSettingsFragment.setDriveEmail(mDriveEmail);

						// Replaces the shared Drive helper, so later Drive calls anywhere in the
						// app go to this account's client.
						DriveServiceHelper.setInstance(new DriveServiceHelper(
								PreferencesActivity.this,
								googleDriveClient,
								AppUtils.getGoogleApiKey()));

						// The extra defaults to true, so the Drive directory is created unless the
						// caller passed CREAR_DIRECTORIO_DRIVE=false.
						if(data==null || data.getBooleanExtra("CREAR_DIRECTORIO_DRIVE", true)) {
							SyncManager syncTask = new SyncManager();
							syncTask.createDriveDirectory(PreferencesActivity.this);
						}
					}

				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception exception) {
						Logger.error("handleSignInResult", "handleSignInResult: Unable to sign in. " + exception.getMessage(), exception);
						AppUtils.logError(Log.ERROR, "", exception);
					}
				});
	}


	/**
	 * Usa la cuenta ya conectada o, si no la hay, la obtiene del intent recibido
	 * @param data
	 */
	private void handleSignInAndReset(final Intent data) {
		Logger.info("handleSignInAndReset: Signed in as " + data);

		// A cached account wins, so the intent is not read at all whenever some account is already
		// signed in.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(PreferencesActivity.this);

		if(account != null){
			Logger.info("handleSignInResult YA SE HA CONECTADO");
			//Already signed in.
			setUpDriveClient(account);
		}else {
			final PreferencesActivity activity = PreferencesActivity.this;

			GoogleSignIn.getSignedInAccountFromIntent(data)
					.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
						@Override
						public void onSuccess(GoogleSignInAccount googleSignInAccount) {
							activity.setUpDriveClient(googleSignInAccount);
						}

					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception exception) {
							AppUtils.logError(Log.ERROR, "PreferencesActivity handleSignInResult: Unable to sign in", exception);
						}
					});
		}
	}

	/**
	 * Configura el cliente de Drive con la cuenta de google indicada
	 * @param googleSignInAccount
	 */
	private void setUpDriveClient(GoogleSignInAccount googleSignInAccount) {

		// Asks for DRIVE_APPFOLDER on top of DRIVE_FILE, one scope more than handleSignInResult
		// requests.
		ArrayList<String> scopes = new ArrayList<String>();
		scopes.add(Scopes.DRIVE_FILE);
		scopes.add(Scopes.DRIVE_APPFOLDER);

		GoogleAccountCredential credential =
				GoogleAccountCredential.usingOAuth2(
						this,
						scopes);

		//Lo necesito para obtener el token
		credential.setSelectedAccount(googleSignInAccount.getAccount());

		Drive googleDriveClient =
				new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
						.setRootUrl(getString(R.string.drive_root_url))
						.setApplicationName("Teacher Gradebook")
						.build();

		// The helper is replaced before setAccount, so the account goes to the new instance. The
		// token task later calls getInstance() and writes its token into that same instance,
		// unless another sign-in replaces it first.
		DriveServiceHelper.setInstance(new DriveServiceHelper(this, googleDriveClient, AppUtils.getGoogleApiKey()));
		DriveServiceHelper.getInstance().setAccount(googleSignInAccount);

		mDriveEmail=googleSignInAccount.getEmail();
		Logger.info("setUpDriveClient email="+mDriveEmail);

		// getToken blocks on the network, so it runs on a background task, and the sync waits for
		// that task to finish.
		new GetTokenAsyncTask().execute(credential);
	}

	/**
	 * @param activity
	 */
	public void muestraDialogoSetPassword(Context activity){
			// Does nothing until onCreate has created the fragment.
			if(mSettingsFragment!=null)
			mSettingsFragment.muestraDialogoSetPassword(activity);
	}

	@Override
	public void attachBaseContext(Context base) {
		localeManager = new ContextWrapperFactory();

		// Falls back to the unwrapped base context when no locale-adjusted context comes back.
		Context context = AppUtils.applyStoredLocale(base, localeManager);
		if (context == null) {
			context = base;
		}
		super.attachBaseContext(context);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {


		// Results other than RESULT_OK skip this switch, but super is still called below, so the
		// framework sees every result.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
				// 200 keeps access to the URI returned in the intent.
				case 200:
					FileStorageHelper fileHelper = new FileStorageHelper();
					fileHelper.persistUriPermission(this, data);
					break;
				case 1000:
					if (data == null) {
						Logger.warn( "onActivityResult REQUEST_CODE_DRIVE_SIGN_IN data=NULL");
					}else {
						handleSignInResult(data);
					}
					break;
				// 1001 takes the path that reuses an existing account and fetches a token; a null
				// intent is skipped without a log.
				case 1001:
					if(data!=null)
						handleSignInAndReset(data);
					break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);


	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is applied before super.onCreate so that it covers every view created
		// afterwards.
		AppUtils.applyDefaultTheme(this);

		super.onCreate(savedInstanceState);


		// replace() leaves exactly one fragment in the content area. On recreation, it swaps out
		// the fragment the framework restored.
		mSettingsFragment = new SettingsFragment();
		getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content,mSettingsFragment)
					.commit();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}


		// Forces autosync of preferences off each time the screen opens, whatever value was stored
		// before.
		final SharedPreferences prefs = PreferencesStore.getInstance(PreferencesActivity.this);
		prefs.edit().putBoolean("key_preferences_autosync_preferences", false).apply();
	}

	/**
	 * Obtiene en segundo plano el token de la credencial
	 */
	public class GetTokenAsyncTask extends AsyncTask<GoogleAccountCredential, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(GoogleAccountCredential... credentials) {
			try {

				// Only the first credential is used. A call with no arguments throws here and ends
				// up in the catch.
				String token = credentials[0].getToken();

				// The log shows only whether a token was obtained, never its value.
				Logger.info("setUpDriveClient TOKEN FROM CREDENTIAL="+(token != null ? "***" : null));

				// If anything above throws, the helper's token is left as it was, and
				// onPostExecute still starts the sync.
				DriveServiceHelper.getInstance().setAccessToken(token);

			}catch(Exception e) {
				Logger.warn("GetTokenAsyncTask ERROR=" + e.getMessage());
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			Logger.info("GetTokenAsyncTask postexecute email="+mDriveEmail);

			try{
				// Runs on the main thread. The sync starts before the email is shown, and an
				// exception from either one is logged while the screen stays open.
				new SyncManager().syncAfterSignIn(PreferencesActivity.this);

			       mSettingsFragment.setDriveEmail(mDriveEmail);

			}catch (Exception e) {
				e.printStackTrace();
				AppUtils.logError(Log.ERROR,"GetTokenAsyncTask ERROR",e);
			}
		}
	}


	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key event is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PreferencesActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Hands RESULT_OK with SHOW_PRICE_PLAN=true back to the caller and closes this screen.
	 */
	@Override
	public void onShowPlanPrices() {

		Intent returnIntent = new Intent();
		returnIntent.putExtra("SHOW_PRICE_PLAN", true);

		setResult(RESULT_OK, returnIntent);
		finish();
	}

}
