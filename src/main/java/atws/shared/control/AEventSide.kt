/*
 * Maps each EventContractData.Side to a UI enum that carries theme color attributes and a display
 * string id, and picks the impact theme style for a side. Every companion lookup ends in
 * side(EventContractData.Side?). String and Boolean inputs are first converted by
 * EventContractData.Side.side.
 */
package atws.shared.control

import android.content.Context
import atws.shared.util.BaseUIUtil
import control.EventContractData
import app.resources.ColorIds
import app.resources.StringIds
import app.resources.ThemeStyleIds

enum class AEventSide(
  val side: EventContractData.Side,
  val colorSideAttr: Int,
  val colorOnSideAttr: Int,
  val displayName: Int,
) {
  YES(EventContractData.Side.YES, ColorIds.yesSideColor, ColorIds.yesOnSideColor, StringIds.yes),
  NO(EventContractData.Side.NO, ColorIds.noSideColor, ColorIds.noOnSideColor, StringIds.no);

  fun color(context: Context): Int = BaseUIUtil.getThemeColor(context, colorSideAttr)

  /**
   * A disabled side gets no theme at all, whatever the value of highlighted.
   */
  fun impactColorTheme(highlighted: Boolean, disabled: Boolean): Int? {
    return if (disabled)
      null
    else
      when (side) {
        EventContractData.Side.YES -> if (highlighted) ThemeStyleIds.yesImpactHighlighted else ThemeStyleIds.yesImpact
        EventContractData.Side.NO -> if (highlighted) ThemeStyleIds.noImpactHighlighted else ThemeStyleIds.noImpact
      }
  }

  /**
   * Computed lazily on first access. The !! holds whenever side.inverse() is non-null, since
   * side() maps both sides.
   */
  val inverse: AEventSide by lazy {
    Companion.side(side.inverse())!!
  }

  companion object {
    @JvmStatic
    fun findSide(
      value: Boolean?,
    ): AEventSide? = side(EventContractData.Side.side(value))

    @JvmStatic
    fun findSide(code: String?): AEventSide? = fromCode(code)

    @JvmStatic
    fun fromCode(code: String?): AEventSide? = side(EventContractData.Side.side(code))

    @JvmStatic
    fun side(code: String?): AEventSide? = fromCode(code)

    @JvmStatic
    fun fromSide(side: EventContractData.Side?): AEventSide? = side(side)

    @JvmStatic
    fun fromEventContractSide(side: EventContractData.Side?): AEventSide? = side(side)

    /**
     * Null input yields null. The when has no else, so YES and NO are the only Side values.
     */
    @JvmStatic
    fun side(
      side: EventContractData.Side?,
    ): AEventSide? = when (side) {
      null -> null
      EventContractData.Side.YES -> YES
      EventContractData.Side.NO -> NO
    }
  }
}
