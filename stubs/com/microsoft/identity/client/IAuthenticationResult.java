// Stand-in for MSAL, the Microsoft Authentication Library for Android (not served by Maven).
// The result of a sign-in or token request: the access token.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    /**
     * Only the access token is declared, while MSAL's result also gives getAccount, getExpiresOn
     * and getScope.
     */
    String getAccessToken();
}
