package unnamed

internal object UShortSerializer : md1<UShort> {
    override val descriptor: dt3 = v81.a("kotlin.UShort", ss.C(sx3.a))
    override fun deserialize(decoder: tg0): UShort = decoder.decodeInline(descriptor).decodeShort().toUShort()
    /**
     * Stored as a signed Short, so 65535u encodes as -1 and decodes back to 65535u.
     */
    override fun serialize(encoder: cq0, value: UShort) = encoder.encodeInline(descriptor).encodeShort(value.toShort())
}
