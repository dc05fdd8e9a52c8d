// Stand-in for MSAL, the Microsoft Authentication Library for Android (not served by Maven).
// A client application registered with the Microsoft identity platform.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {
    interface ISingleAccountApplicationCreatedListener {
        void onCreated(ISingleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
