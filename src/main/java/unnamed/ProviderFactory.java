/*
 * Supplies InAppMessageSettings by reading AppComponents.getSecondary() on every get(), with no
 * caching of its own.
 */
package unnamed;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ProviderFactory implements InstanceProvider<InAppMessageSettings> {
  public final AppComponents provider;

  public ProviderFactory(AppComponents provider) {
    this.provider = provider;
  }

  @Override
  public InAppMessageSettings get() {
    return provideInAppMessageSettings(provider);
  }

  public static ProviderFactory create(AppComponents provider) {
    return new ProviderFactory(provider);
  }

  public static InAppMessageSettings provideInAppMessageSettings(AppComponents instance) {
    // A null from getSecondary is rejected by DaggerChecks.checkNotNullFromProvides before the
    // cast.
    return (InAppMessageSettings) DaggerChecks.checkNotNullFromProvides(instance.getSecondary());
  }
}
