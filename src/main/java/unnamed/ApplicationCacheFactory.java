/*
 * Creates a CacheStore from the Application that the injected provider supplies. Each get call
 * asks the provider again and builds a new CacheStore, so the factory keeps no instance of its
 * own.
 */
package unnamed;

import android.app.Application;

public final class ApplicationCacheFactory implements q11 {
    public final ApplicationProvider2 applicationProvider;

    public ApplicationCacheFactory(ApplicationProvider2 applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    public static ApplicationCacheFactory create(ApplicationProvider2 applicationProvider) {
        return new ApplicationCacheFactory(applicationProvider);
    }

    public static CacheStore provideCache(Application application) {
        return new CacheStore(application);
    }

    @Override
    public CacheStore get() {
        return provideCache((Application)this.applicationProvider.get());
    }
}
