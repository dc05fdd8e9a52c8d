/*
 * Chooses the default Random. The thread-local platform generator is used when the Android SDK
 * level is 34 or higher, or when no level can be read. Otherwise the parent's choice is used.
 */
package unnamed;

import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class VersionedStrategy extends ThrowableSuppressionHelper {
    private final boolean isSdkAtLeast(int i) {
        Integer sdkInt = SdkVersionHolder.SDK_INT;
        // Null means no usable SDK level, e.g. on a plain JVM, and counts as new enough; level 33
        // gives false.
        return sdkInt == null || sdkInt >= i;
    }

    @Override
    public Random defaultPlatformRandom() {
        return isSdkAtLeast(34) ? new PlatformThreadLocalRandom() : super.defaultPlatformRandom();
    }

    // Holds Build.VERSION.SDK_INT read via reflection, or null when unavailable or not positive
    public static final class SdkVersionHolder {
        public static final SdkVersionHolder INSTANCE = new SdkVersionHolder();
        public static final Integer SDK_INT;

        static {
            Integer num = null;
            Integer num2;
            try {
                // Reflection avoids a compile-time tie to Android; any failure, including a
                // missing class, leaves the value null.
                Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get((Object) null);
                if (obj instanceof Integer) {
                    num2 = (Integer) obj;
                } else {
                    num2 = null;
                }
            } catch (Throwable th) {
                num2 = null;
            }
            // Only positive levels are kept; zero or below becomes null.
            if (num2 != null && num2.intValue() > 0) {
                num = num2;
            }
            SDK_INT = num;
        }
    }
}
