package unnamed

class ChannelQueue<E> : QueueNode {
    @JvmField
    var segments: SegmentList<Segment<out E>>? = null
}
