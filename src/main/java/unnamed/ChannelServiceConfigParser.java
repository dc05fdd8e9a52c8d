/*
 * Parses a raw service config map into a NameResolver.ConfigOrError. The injected load balancer
 * factory parses the map first, and an error from it ends the parse. Otherwise the policy it
 * returns, or null, is passed with lenient, maxCount and defaultIndex to lk2.b, whose result
 * becomes the config.
 */
package unnamed;

import io.grpc.NameResolver;
import io.grpc.Status;

import java.util.Map;

public final class ChannelServiceConfigParser extends NameResolver.ServiceConfigParser {
  public final boolean lenient;
  public final int maxCount;
  public final int defaultIndex;
  public final LoadBalancerFactory autoLoadBalancerFactory;

  public ChannelServiceConfigParser(
      boolean lenient,
      int maxCount,
      int defaultIndex,
      LoadBalancerFactory autoLoadBalancerFactory) {
    this.lenient = lenient;
    this.maxCount = maxCount;
    this.defaultIndex = defaultIndex;
    this.autoLoadBalancerFactory =
        (LoadBalancerFactory) lf3.q(autoLoadBalancerFactory, "autoLoadBalancerFactory");
  }

  @Override
  public NameResolver.ConfigOrError parseServiceConfig(Map rawServiceConfig) {
    try {
      // A null result from the factory is accepted and leaves lbPolicy null, so the rest of the
      // config is still built.
      NameResolver.ConfigOrError lbConfig = autoLoadBalancerFactory.parse(rawServiceConfig);
      Object lbPolicy;
      if (lbConfig == null) {
        lbPolicy = null;
      } else {
        // a failed load balancer policy makes the whole config fail
        if (lbConfig.getError() != null) {
          return NameResolver.ConfigOrError.fromError(lbConfig.getError());
        }
        lbPolicy = lbConfig.getConfig();
      }

      return NameResolver.ConfigOrError.fromConfig(
          lk2.b(rawServiceConfig, lenient, maxCount, defaultIndex, lbPolicy));
    } catch (RuntimeException e) {
      // A RuntimeException from either parse step becomes an error result carrying it as the
      // cause, so it does not propagate to the caller.
      return NameResolver.ConfigOrError.fromError(Status.h.r("failed to parse service config").withCause(e));
    }
  }
}
