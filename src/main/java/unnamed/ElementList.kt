package unnamed

/**
 * Holds nothing, a single element, or an [ArrayList] once a second element is added.
 */
@JvmInline
value class ElementList<E>(private val holder: Any? = null) {

    @Suppress("UNCHECKED_CAST")
    fun plusElement(element: E): ElementList<E> {
        return when (holder) {
            null -> ElementList(element)
            is ArrayList<*> -> {
                (holder as ArrayList<E>) += element
                ElementList(holder)
            }

            else -> {
                // Capacity 4 leaves room for two more elements before growing.
                val list = ArrayList<E>(4)

                list += holder as E

                list += element

                ElementList(list)
            }
        }
    }
}
