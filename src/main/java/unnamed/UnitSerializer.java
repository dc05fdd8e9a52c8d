package unnamed;

public final class UnitSerializer implements TypeSerializer {
    public static final UnitSerializer INSTANCE = new UnitSerializer();

    public final ObjectInstanceSerializer delegate = new ObjectInstanceSerializer("kotlin.Unit", UnitValue.INSTANCE);

    public void encodeUnit(ValueEncoder encoder, UnitValue value) {
        NullChecks.checkNotNullParameter(encoder, "encoder");
        NullChecks.checkNotNullParameter(value, "value");

        delegate.serialize(encoder, value);
    }

    public void decodeUnit(ValueDecoder decoder) {
        NullChecks.checkNotNullParameter(decoder, "decoder");

        delegate.deserialize(decoder);
    }

    @Override
    public Object deserialize(ValueDecoder decoder) {
        decodeUnit(decoder);
        return UnitValue.INSTANCE;
    }

    @Override
    public TypeDescriptor getDescriptor() {
        return delegate.getDescriptor();
    }

    @Override
    public void serialize(ValueEncoder encoder, Object value) {
        encodeUnit(encoder, (UnitValue) value);
    }
}
