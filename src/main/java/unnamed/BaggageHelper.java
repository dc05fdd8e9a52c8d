/*
 * Adds a key/value entry with empty metadata to an OpenTelemetry baggage builder and returns that
 * builder.
 */
package unnamed;

import io.opentelemetry.api.baggage.BaggageEntryMetadata;

import io.opentelemetry.api.baggage.BaggageBuilder;

public abstract class BaggageHelper {
    public static BaggageBuilder putBaggage(BaggageBuilder builder, String key, String value) {
        return builder.put(key, value, BaggageEntryMetadata.empty());
    }
}
