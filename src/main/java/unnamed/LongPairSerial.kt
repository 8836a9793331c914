package unnamed

import java.io.Externalizable
import java.io.ObjectInput
import java.io.ObjectOutput
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

// Externalizable form of a pair of longs; on deserialization it resolves back to a Uuid.
internal class LongPairSerial() : Externalizable {
    private var high: Long = 0
    private var low: Long = 0

    constructor(high: Long, low: Long) : this() {
        this.high = high
        this.low = low
    }

    /**
     * After deserialization, this object is replaced by the Uuid built from the two longs.
     */
    @OptIn(ExperimentalUuidApi::class)
    private fun readResolve(): Any = Uuid.fromLongs(high, low)

    /**
     * Values must be read in the order writeExternal writes them: high first, then low.
     */
    override fun readExternal(input: ObjectInput) {
        high = input.readLong()
        low = input.readLong()
    }

    override fun writeExternal(output: ObjectOutput) {
        output.writeLong(high)
        output.writeLong(low)
    }

    private companion object {
        private const val serialVersionUID: Long = 0
    }
}
