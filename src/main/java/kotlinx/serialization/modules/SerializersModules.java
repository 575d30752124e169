package kotlinx.serialization.modules;

public abstract class SerializersModules {
    /**
     * Entry point only; delegates entirely to SerializersModuleBuildersKt.EmptySerializersModule().
     */
    public static final SerializersModule serializersModule() {
        return SerializersModuleBuildersKt.EmptySerializersModule();
    }
}
