package kotlinx.serialization.modules;

public abstract class SerializersModules {
    /**
     * Entry point only; delegates entirely to DefaultSerializerCatalog.create().
     */
    public static final SerializerCatalog serializersModule() {
        return DefaultSerializerCatalog.create();
    }
}
