/*
 * Builds a new CompositeService on every get() call. Four of the providers are resolved at that
 * moment, and the fifth is passed through unresolved so the service can pull from it later.
 * Nothing is cached here, so repeated gets return distinct instances.
 */
package unnamed;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CompositeProvider implements InstanceFactory<CompositeService> {
  public final InstanceProvider<Logger4> firstProvider;

  public final InstanceProvider<Logger4> secondProvider;

  public final InstanceProvider<ServiceConfig> thirdProvider;

  public final InstanceProvider<ServiceConsumer> fourthProvider;

  public final InstanceProvider fifthProvider;

  public CompositeProvider(InstanceProvider<Logger4> firstProvider,
      InstanceProvider<Logger4> secondProvider, InstanceProvider<ServiceConfig> thirdProvider,
      InstanceProvider<ServiceConsumer> fourthProvider, InstanceProvider fifthProvider) {
    this.firstProvider = firstProvider;
    this.secondProvider = secondProvider;
    this.thirdProvider = thirdProvider;
    this.fourthProvider = fourthProvider;
    this.fifthProvider = fifthProvider;
  }

  @Override
  public CompositeService get() {
    // Each call resolves the four providers again; their own scoping decides whether the same
    // objects come back.
    return newInstance(firstProvider.get(), secondProvider.get(), thirdProvider.get(), fourthProvider.get(), fifthProvider);
  }

  public static CompositeProvider create(InstanceProvider<Logger4> firstProvider,
      InstanceProvider<Logger4> secondProvider, InstanceProvider<ServiceConfig> thirdProvider,
      InstanceProvider<ServiceConsumer> fourthProvider, InstanceProvider fifthProvider) {
    return new CompositeProvider(firstProvider, secondProvider, thirdProvider, fourthProvider, fifthProvider);
  }

  // The third and fourth arguments are typed Object and cast here, so a value of the wrong type
  // fails with ClassCastException when the service is built.
  public static CompositeService newInstance(Logger4 i, Logger4 o, Object sub2,
      Object consumer, InstanceProvider factory) {
    return new CompositeService(i, o, (ServiceConfig) sub2, (ServiceConsumer) consumer, factory);
  }
}
