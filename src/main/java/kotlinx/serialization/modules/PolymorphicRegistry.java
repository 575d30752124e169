/*
 * Registration contract for polymorphic serialization: per base class, a subclass serializer, a
 * default provider and a fallback provider.
 */
package kotlinx.serialization.modules;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KClass;

import kotlinx.serialization.KSerializer;

public interface PolymorphicRegistry {
    void registerSubclass(KClass baseClass, KClass actualClass, KSerializer serializer);

    void registerDefaultProvider(KClass baseClass, Function1 provider);

    void registerFallbackProvider(KClass baseClass, Function1 provider);
}
