package resutils

import resources.StringResources

/**
 * The dimension resource with this id, in whole pixels.
 */
fun Int.toPixelSize(): Int = StringResources.getDimensionPixelSize(this)
