package unnamed;

public abstract class ProtoSchemas {
  /**
   * Null when the full runtime class cannot be loaded; getFullSchema callers must handle null.
   */
  public static final ProtoSchema FULL_SCHEMA = loadFullSchema();
  public static final ProtoSchema LITE_SCHEMA = new LiteSchema();

  public static ProtoSchema getFullSchema() {
    return FULL_SCHEMA;
  }

  public static ProtoSchema getLiteSchema() {
    return LITE_SCHEMA;
  }

  // The full schema exists only when the full protobuf runtime is on the classpath.
  public static ProtoSchema loadFullSchema() {
    try {
      return (ProtoSchema)
          Class.forName("com.google.crypto.tink.shaded.protobuf.NewInstanceSchemaFull")
              .getDeclaredConstructor()
              .newInstance();
    } catch (Exception e) {
      return null;
    }
  }
}
