package unnamed

/**
 * Open and without members of its own; everything comes from HolderBase.
 */
open class BaseHolder : HolderBase()
