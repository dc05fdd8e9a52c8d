package unnamed;

public interface SerializerProvider extends q72 {
    q72[] childSerializers();

    q72[] typeParametersSerializers();

    abstract class SerializerDefaults {

        /**
         * Returns the shared rd3.a array, whatever the provider.
         */
        public static q72[] defaultSerializers(SerializerProvider provider) {
            return rd3.a;
        }
    }
}
