// Stand-in for MSAL, the Microsoft Authentication Library for Android (not served by Maven).
// Told how an interactive sign-in ended.
package com.microsoft.identity.client;


public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
