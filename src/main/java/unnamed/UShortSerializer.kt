/*
 * Serializes UShort as an inline value over Short: serialize keeps the 16 bits as a signed Short,
 * and deserialize turns them back, so 65535 is written as -1 and read back as 65535.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.InlinePrimitiveDescriptor

@OptIn(InternalSerializationApi::class)
internal object UShortSerializer : KSerializer<UShort> {
    /**
     * The descriptor carries the name kotlin.UShort and wraps the Short descriptor.
     */
    override val descriptor: SerialDescriptor = InlinePrimitiveDescriptor("kotlin.UShort", Short.serializer())
    override fun deserialize(decoder: Decoder): UShort = decoder.decodeInline(descriptor).decodeShort().toUShort()
    override fun serialize(encoder: Encoder, value: UShort) = encoder.encodeInline(descriptor).encodeShort(value.toShort())
}
