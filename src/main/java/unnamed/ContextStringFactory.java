/*
 * Factory that builds a fresh ContextResource on each get call from three providers supplying the
 * Context, the display name and the category id. The static create and newInstance helpers let
 * callers build the factory, or a resource, directly without going through the providers.
 */
package unnamed;

import android.content.Context;

public final class ContextStringFactory implements Provider2 {
    public final ApplicationProvider2 contextProvider;
    public final ApplicationProvider2 nameProvider;
    public final ApplicationProvider2 categoryProvider;

    public ContextStringFactory(ApplicationProvider2 contextProvider, ApplicationProvider2 nameProvider, ApplicationProvider2 categoryProvider) {
        this.contextProvider = contextProvider;
        this.nameProvider = nameProvider;
        this.categoryProvider = categoryProvider;
    }

    public static ContextStringFactory create(ApplicationProvider2 contextProvider, ApplicationProvider2 nameProvider, ApplicationProvider2 categoryProvider) {
        return new ContextStringFactory(contextProvider, nameProvider, categoryProvider);
    }

    public static ContextResource newInstance(Context context, String displayName, int categoryId) {
        return new ContextResource(context, displayName, categoryId);
    }

    @Override
    public ContextResource get() {
        // Each provider is read anew per call; a null from the category provider fails when the
        // Integer is unboxed to int.
        return newInstance(
                (Context) contextProvider.get(),
                (String) nameProvider.get(),
                (Integer) categoryProvider.get()
        );
    }
}
