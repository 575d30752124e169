/*
 * Defines the sink that serializers write primitives, enums, inline values and structures into.
 * Implementations supply the primitive and structure writers, while the default methods route
 * nullable values through encodeNotNullMark or encodeNull and pass serializable values to
 * serializer.serialize with this encoder as the target, so the serializer calls back into these
 * methods.
 */
package encoding

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.h_2
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

public interface Encoder {
    public val serializersModule: SerializersModule

    /**
     * The default does nothing; it runs just before a non-null value of a non-nullable serializer,
     * so formats needing a presence marker can override it.
     */
    public fun encodeNotNullMark()
    {}

    public fun encodeNull()

    public fun encodeBoolean(value: Boolean)

    public fun encodeByte(value: Byte)

    public fun encodeShort(value: Short)

    public fun encodeInt(value: Int)

    public fun encodeLong(value: Long)

    public fun encodeFloat(value: Float)

    public fun encodeDouble(value: Double)

    public fun encodeChar(value: Char)

    public fun encodeString(value: String)

    public fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int)

    public fun encodeInline(descriptor: SerialDescriptor): Encoder

    public fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder

    public fun beginCollection(descriptor: SerialDescriptor, collectionSize: Int): CompositeEncoder
    {
        // The default ignores collectionSize and opens the collection like any other structure.
        return beginStructure(descriptor)
    }

    public fun <T : Any> encodeNullableSerializableValue(serializer: h_2<T>, value: T?)
    {
        // Example: with a non-nullable descriptor and a null value, only encodeNull runs; with
        // value 5, encodeNotNullMark runs and then the value is written.
        when {
            // Serializers of nullable types write the null themselves
            serializer.descriptor.isNullable -> encodeSerializableValue(serializer as h_2<T?>, value)

            value == null -> encodeNull()

            else -> {
                encodeNotNullMark()
                encodeSerializableValue(serializer, value)
            }
        }
    }

    public fun <T> encodeSerializableValue(serializer: h_2<T>, value: T)
    {
        serializer.serialize(this, value)
    }
}
