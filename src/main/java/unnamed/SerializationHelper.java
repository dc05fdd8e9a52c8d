/*
 * Static helpers for serial descriptors and tree encoding. isInlineable delegates to
 * isInlineValue, which is true for a primitive kind or the enum kind. encodeToDocument runs a
 * JsonTreeEncoder whose callback stores the produced element in a RowHolder, then reads that
 * holder back and returns its value as the result.
 */
package unnamed;

public abstract class SerializationHelper {
    public static final boolean isInlineable(SerialDescriptor $this$isInline) {

        return isInlineValue($this$isInline);

    }

    /** True when the descriptor's kind is primitive or enum. */
    public static final boolean isInlineValue(SerialDescriptor $this$isInlineValue) {

        return $this$isInlineValue.getKind() instanceof PrimitiveKind || $this$isInlineValue.getKind() == SerialKind.ENUM.INSTANCE;

    }

    /**
     * Encodes the value into a JSON tree with the given serializer.
     */
    public static final JsonElement encodeToDocument(Json $this$encodeToDocument, Object value, SerializationStrategy serializer) {

        // The holder gives the local callback class a captured, effectively final object to write
        // the result into.
        RowHolder result = new RowHolder();
        final class ResultCallback extends FunctionBase implements Function1 {
            public ResultCallback() {
                super(1);
            }

            public final void setResult(JsonElement it) {
                result.value = it;
            }

            @Override
            public Object invoke(Object value) {
                setResult((JsonElement) value);
                // Function1 must return a value, so the callback returns the Unit instance after
                // storing the element.
                return UnitValue.INSTANCE;
            }
        }

        new JsonTreeEncoder($this$encodeToDocument, new ResultCallback()).encodeSerializableValue(serializer, value);
        Object object = result.value;
        JsonElement element = (JsonElement) object;
        return element;
    }

}
