// Stand-in for play-services-auth's GoogleAuthUtil (not served by Maven): OAuth tokens for an
// account on this device. A token is made for each account and scope the first time it is asked
// for and kept until cleared; there is no Google server behind it, the Drive stand-in takes any.
package com.google.android.gms.auth;

import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    private GoogleAuthUtil() {
    }

    /**
     * There is no main-thread check and no network call here; the library throws
     * IllegalStateException when this is called on the main thread.
     */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        return tokens.computeIfAbsent(accountName + " " + scope, k -> UUID.randomUUID().toString());
    }

    public static void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
