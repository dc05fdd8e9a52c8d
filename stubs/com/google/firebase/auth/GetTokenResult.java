// Stand-in for firebase-auth (not served by Maven): the claims of a user's id token.
package com.google.firebase.auth;

import java.util.Map;

public class GetTokenResult {
    /**
     * There is no token string: the library's getToken and its expiration getters are absent.
     */
    private final Map<String, Object> claims;

    GetTokenResult(Map<String, Object> claims) {
        this.claims = claims;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }
}
