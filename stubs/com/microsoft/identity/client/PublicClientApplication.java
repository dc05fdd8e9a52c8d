// Stand-in for MSAL, the Microsoft Authentication Library for Android (not served by Maven).
// With no Microsoft identity platform to reach, the stand-in signs in an account of this device
// at once: the one the login hint names, or "onedrive-user@localhost" without a hint. It keeps
// the account and an access token (a random one, which the Graph stand-in takes) in this process
// until signOut. The configuration file is not read.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;

import java.util.UUID;

public class PublicClientApplication {
    private static final SingleAccount application = new SingleAccount();

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
                                                                  IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        // The listener is told before this method returns and onError is never called, while MSAL
        // builds the application in the background and reports the result later.
        listener.onCreated(application);
    }

    private static final class Account implements IAccount, IAuthenticationResult {
        private final String username;
        /**
         * There is one token per sign-in, and it is never refreshed or expired, so every silent
         * request returns this same value, while MSAL renews tokens that expire.
         */
        private final String token = UUID.randomUUID().toString();

        Account(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }

        public String getAccessToken() {
            return token;
        }
    }

    private static final class SingleAccount implements ISingleAccountPublicClientApplication {
        private volatile Account account;

        public void getCurrentAccountAsync(CurrentAccountCallback callback) {
            callback.onAccountLoaded(account);
        }

        public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
            if (account != null) {
                callback.onError(new MsalException("An account is already signed in."));
                return;
            }
            account = new Account(loginHint != null ? loginHint : "onedrive-user@localhost");
            callback.onSuccess(account);
        }

        public void signOut(SignOutCallback callback) {
            account = null;
            callback.onSignOut();
        }

        public void acquireTokenSilentAsync(String[] scopes, String authority, SilentAuthenticationCallback callback) {
            Account current = account;
            if (current == null) {
                callback.onError(new MsalException("No account is signed in."));
            } else {
                callback.onSuccess(current);
            }
        }
    }
}
