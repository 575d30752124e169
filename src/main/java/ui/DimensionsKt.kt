package ui

/**
 * The dimension in exact pixels (Resources.getDimension), for sizes that take a float.
 */
fun dimensionPx(dimenId: Int): Float = DimenUtils.getDimension(dimenId)
