package resources

/**
 * The dimension in whole pixels, rounded the way view sizes are (Resources.getDimensionPixelSize).
 */
fun dimenPixels(id: Int): Int = StringResources.getDimensionPixelSize(id)
