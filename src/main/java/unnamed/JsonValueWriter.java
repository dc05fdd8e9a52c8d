/*
 * Turns any Java object into calls on abstract token writers that a subclass implements to emit
 * JSON. writeValue starts the recursive serialize walk, which picks one branch per object by type:
 * null-like values, strings, numbers, booleans, raw strings, arrays and iterables, enums, and
 * finally maps or other objects written as name/value pairs. The isMapKey flag is passed down the
 * recursion and makes numbers come out as strings.
 */
package unnamed;

import java.io.Closeable;
import java.io.Flushable;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

/**
 * Writes values in JSON serialization format.
 */
public abstract class JsonValueWriter implements Closeable, Flushable {

  /** Writes a value as JSON. */
  public final void writeValue(Object value) {
    // Top-level values start with the flag off, so numbers are written as JSON numbers.
    serialize(false, value);
  }

  public abstract void beginObject();

  public abstract void endObject();

  public abstract void beginArray();

  public abstract void endArray();

  public abstract void writeName(String name);

  public final void serialize(boolean isMapKey, Object object) {
    // A Java null writes nothing; inside objects, null values are skipped before their name is
    // written.
    if (object == null) {
      return;
    }
    Class<?> clazz = object.getClass();

    if (ReflectUtils.isNullObject(object)) {
      writeNull();
    } else if (object instanceof String) {
      writeString((String) object);
    } else if (object instanceof Number) {
      // With the flag set, any Number is written through toString, so Integer 5 becomes the string
      // "5".
      if (isMapKey) {
        writeString(object.toString());
      } else if (object instanceof BigDecimal) {
        writeDecimal((BigDecimal) object);
      } else if (object instanceof BigInteger) {
        writeBigInteger((BigInteger) object);
      } else if (object instanceof Long) {
        writeLong((Long) object);
      } else if (object instanceof Float) {
        float f = ((Number) object).floatValue();
        // Infinite and NaN values fail the Preconditions2.checkArgument check, since JSON has no
        // literal for them.
        Preconditions2.checkArgument(!Float.isInfinite(f) && !Float.isNaN(f));
        writeFloat(f);
      } else if (object instanceof Integer
          || object instanceof Short
          || object instanceof Byte) {
        writeInt(((Number) object).intValue());
      } else {
        // for double and unknown Number classes
        double d = ((Number) object).doubleValue();
        Preconditions2.checkArgument(!Double.isInfinite(d) && !Double.isNaN(d));
        writeDouble(d);
      }
    } else if (object instanceof Boolean) {
      writeBoolean((Boolean) object);
    } else if (object instanceof RawString) {
      writeString(((RawString) object).getValue());
    } else if ((object instanceof Iterable || clazz.isArray())
        && !(object instanceof Map)
        && !(object instanceof LiteralMap)) {
      // Maps and LiteralMap are excluded here so they fall through to the object branch; each
      // element inherits the flag.
      beginArray();
      Iterable<?> iterable = ObjectIterables.asIterable(object);
      for (Object element : iterable) {
        serialize(isMapKey, element);
      }
      endArray();
    } else if (clazz.isEnum()) {
      String v = EnumLookup.getInfo((Enum<?>) object).getValue();
      // Enum constants whose lookup value is null are written as JSON null.
      if (v == null) {
        writeNull();
      } else {
        writeString(v);
      }
    } else {
      // Maps and custom classes
      beginObject();

      // LiteralMap counts as a non-map here, so its fields are looked up through FieldMap.
      boolean isMap = object instanceof Map && !(object instanceof LiteralMap);
      FieldMap fieldMap = isMap ? null : FieldMap.forClass(clazz);
      for (Map.Entry<String, Object> entry : ReflectUtils.asMap(object).entrySet()) {
        Object value = entry.getValue();
        if (value != null) {
          String name = entry.getKey();
          // For plain maps the parent's flag carries over; for other objects it is true only for
          // fields annotated with ExcludeField, so their numbers become strings.
          boolean excludeField = isMapKey;
          if (!isMap) {
            Field field = fieldMap.getField(name);
            excludeField = field != null && field.getAnnotation(ExcludeField.class) != null;
          }
          writeName(name);
          serialize(excludeField, value);
        }
      }
      endObject();
    }
  }

  public abstract void writeString(String value);

  public abstract void writeNull();

  public abstract void writeBoolean(boolean b);

  public abstract void writeDouble(double v);

  public abstract void writeFloat(float f);

  public abstract void writeLong(long l);

  public abstract void writeInt(int i);

  public abstract void writeDecimal(BigDecimal x);

  public abstract void writeBigInteger(BigInteger x);

  public abstract void finish();

  @Override
  public abstract void flush();
}
