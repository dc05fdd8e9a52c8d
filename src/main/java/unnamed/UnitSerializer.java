/*
 * Serializes kotlin.Unit by delegating to an ObjectSerializer named "kotlin.Unit" and shared
 * through the INSTANCE singleton. The descriptor, encoding and decoding all come from that
 * delegate.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.ObjectSerializer;

public final class UnitSerializer implements KSerializer {
    public static final UnitSerializer INSTANCE = new UnitSerializer();

    public final ObjectSerializer delegate = new ObjectSerializer("kotlin.Unit", Unit.INSTANCE);

    public void encodeUnit(Encoder encoder, Unit value) {
        Intrinsics.checkNotNullParameter(encoder, "encoder");
        Intrinsics.checkNotNullParameter(value, "value");

        delegate.serialize(encoder, value);
    }

    public void decodeUnit(Decoder decoder) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");

        delegate.deserialize(decoder);
    }

    @Override
    public Object deserialize(Decoder decoder) {
        // The delegate's decoded value is discarded, and the Unit singleton is returned directly.
        decodeUnit(decoder);
        return Unit.INSTANCE;
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return delegate.getDescriptor();
    }

    @Override
    public void serialize(Encoder encoder, Object value) {
        // A non-Unit value fails the cast with ClassCastException; null passes the cast and is
        // then rejected by the null check in encodeUnit.
        encodeUnit(encoder, (Unit) value);
    }
}
