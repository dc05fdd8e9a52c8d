/*
 * Extends KSerializer with arrays of child and type-parameter serializers. The nested class gives
 * a static helper that implementations can return from these methods.
 */
package unnamed;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;

public interface SerializerProvider extends KSerializer {
    KSerializer[] childSerializers();

    KSerializer[] typeParametersSerializers();

    abstract class SerializerDefaults {

        /**
         * Returns the shared PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY array, whatever the provider.
         */
        public static KSerializer[] defaultSerializers(SerializerProvider provider) {
            return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
        }
    }
}
