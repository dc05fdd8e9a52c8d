/*
 * Attaches a suppressed exception to a throwable. It uses Throwable.addSuppressed when the
 * platform reports API level 19 or higher, or when the level cannot be read, and otherwise defers
 * to the Kotlin base implementation. The level is read once by reflection and cached in a nested
 * holder class.
 */
package unnamed;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Field;

public class ThrowableSuppressionHelper extends PlatformImplementations {

  @Override public void addSuppressed(Throwable t, Throwable exception) {
    Intrinsics.checkNotNullParameter(t, "cause");
    Intrinsics.checkNotNullParameter(exception, "exception");

    if (isAtLeastSdk(19)) {
      t.addSuppressed(exception);
    } else {
      super.addSuppressed(t, exception);
    }
  }

  public final boolean isAtLeastSdk(int expected) {
    Integer actual = SdkVersionHolder.sdkInt;
    // An unknown level (null) counts as new enough; otherwise 19 passes and 18 fails for expected
    // 19.
    return actual == null || actual >= expected;
  }

  private static final class SdkVersionHolder {
    /**
     * Class initialization runs on the first access to sdkInt, so the reflection runs once,
     * lazily, under the JVM's class-init lock.
     */
    private static final Integer sdkInt = retrieveSdk();

    private static final SdkVersionHolder instance = new SdkVersionHolder();

    private static Integer retrieveSdk() {
      Integer actualSdk = null;
      try {
        Class<?> sdkVersion = Class.forName("android.os.Build$VERSION");
        Field sdkIntField = sdkVersion.getField("SDK_INT");

        Object value = sdkIntField.get(null);
        if (value instanceof Integer) {
          actualSdk = (Integer) value;
        }
      } catch (Throwable ignored) {
        // One of the reflective calls above failed.
      }

      // Zero or negative readings are treated like a failed read, so the SDK check reports true.
      if (actualSdk == null || actualSdk <= 0) {
        // Don't return an invalid value
        actualSdk = null;
      }

      return actualSdk;
    }

    private SdkVersionHolder() {
    }
  }
}
