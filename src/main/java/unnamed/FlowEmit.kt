package unnamed

/**
 * Unchecked cast: the dz0 type arguments are not verified at runtime.
 */
internal val emitFunction = tv0<Any?>::emit as dz0<tv0<Any?>, Any?, x80<so4>, Any?>
