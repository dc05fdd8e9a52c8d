/*
 * Holds process-wide sign-in and subscription state behind per-object locks. INSTANCE keeps the
 * provider id that AuthManager writes before each sign-in attempt, and the static state keeps the
 * subscription flags and expiration. Every getter and setter is synchronized on its own object, so
 * each single read or write is consistent across threads, but a pair of calls is not atomic.
 */
package unnamed;

import java.util.Date;

/**
 * What the purchase services last said about the user's subscription: the id-token claim
 * (premium), the store entitlement (active) and the latest expiration.
 */
public final class AuthProviders {
    public static final SubscriptionState state = new SubscriptionState();

    public static final class SubscriptionState {
        private boolean premium;
        private boolean active;
        private Date expiration;

        public synchronized boolean isPremium() {
            return premium;
        }

        public synchronized void setPremium(boolean premium) {
            this.premium = premium;
        }

        public synchronized boolean isActive() {
            return active;
        }

        public synchronized void setActive(boolean active) {
            this.active = active;
        }

        public synchronized void setExpiration(Date expiration) {
            this.expiration = expiration;
        }
    }

    public static final AuthProviders INSTANCE = new AuthProviders();

    private String providerId = "";

    /**
     * The provider of the last sign-in: "password", "google.com" or "microsoft.com" ("" before
     * any).
     */
    public synchronized String getProviderId() {
        return providerId;
    }

    public synchronized void setProviderId(String providerId) {
        this.providerId = providerId;
    }
}
