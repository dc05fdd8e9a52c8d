// Stand-in for MSAL, the Microsoft Authentication Library for Android (not served by Maven).
// A signed-in Microsoft account.
package com.microsoft.identity.client;

public interface IAccount {
    /**
     * Only getUsername is declared, while MSAL's IAccount also gives getId, getTenantId and
     * getClaims.
     */
    String getUsername();
}
