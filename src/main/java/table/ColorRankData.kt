package table

import androidx.annotation.AttrRes

/**
 * Colour rank of a table cell: the theme colour attribute of its badge and the badge's alpha
 * (0..255), stronger the farther the value lies from the average.
 */
data class ColorRankData(
    @AttrRes val colorAttr: Int,
    val alpha: Int
)
