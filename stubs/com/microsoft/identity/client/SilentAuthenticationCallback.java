// Stand-in for MSAL, the Microsoft Authentication Library for Android (not served by Maven).
// Told how a token request without user interaction ended.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface SilentAuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);
}
