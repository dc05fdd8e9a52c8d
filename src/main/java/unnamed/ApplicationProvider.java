/*
 * Supplies the Application held by an ApplicationModule, passing it through
 * ProvisionChecks.checkNotNull on every get call; create and the constructor only wrap the module.
 */
package unnamed;

import android.app.Application;

public final class ApplicationProvider
    implements InstanceProvider<Application> {

    public final ApplicationModule module;

    public ApplicationProvider(ApplicationModule module) {
        this.module = module;
    }

    public static ApplicationProvider create(ApplicationModule module) {
        return new ApplicationProvider(module);
    }

    /**
     * Static so callers can get the Application from a module without building a provider.
     */
    public static Application provideApplication(ApplicationModule module) {
        return (Application) ProvisionChecks.checkNotNull(module.getApplication());
    }

    @Override
    public Application get() {
        return provideApplication(this.module);
    }
}
