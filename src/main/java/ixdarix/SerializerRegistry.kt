/*
 * Declares what a kotlinx.serialization serializer registry must provide. It registers its
 * serializers into a module collector. It looks up contextual serializers by class and
 * type-argument serializers. It looks up polymorphic ones by base class, with a serialized name or
 * a value. Each lookup may return null.
 */
package ixdarix

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.SerializersModuleCollector as ModuleCollector

public abstract class SerializerRegistry {
    public abstract fun collectInto(collector: ModuleCollector)

    public abstract fun getContextual(
        kClass: KClass<*>,
        typeArgumentsSerializers: List<KSerializer<*>> = emptyList(),
    ): KSerializer<*>?

    public abstract fun polymorphicDeserializer(baseClass: KClass<*>, serializedClassName: String?): DeserializationStrategy<*>?

    public abstract fun polymorphicSerializer(baseClass: KClass<*>, value: Any): SerializationStrategy<*>?
}
