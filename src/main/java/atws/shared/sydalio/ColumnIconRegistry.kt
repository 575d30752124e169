/*
 * Maps icon code strings to a drawable resource and an optional theme color attribute, and
 * resolves them on demand. The map is filled when the object is first used and again on reset;
 * populate reads AppType at that moment to choose alternate drawables or to store a null entry.
 * getColor and getDrawable delegate to an IconSpec, which resolves its color and tinted drawable
 * on the first request and then hands back the cached result. Unknown codes, a null code, or a
 * code mapped to null give MAGENTA from getColor and null from getDrawable.
 */
package atws.shared.sydalio

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import atws.shared.util.BaseUIUtil
import control.AppType
import app.resources.ColorIds
import app.resources.ResourceIds

object ColumnIconRegistry {

    /**
     * Keys and values are nullable, so a null icon code can be looked up directly and a code can
     * be present but mapped to null.
     */
    private val iconMap = HashMap<String?, IconSpec?>()

    init {
        populate(iconMap)
    }

    /**
     * Building fresh IconSpec objects drops every cached color and drawable, so the next lookup
     * resolves them again with the caller's context and re-reads AppType.
     */
    fun reset() {
        iconMap.clear()
        populate(iconMap)
    }


    /**
     * Returns MAGENTA when the code is unknown, when it maps to null, or when its spec has no
     * color attribute, since resolveColor then yields null.
     */
    @JvmStatic
    fun getColor(context: Context, iconCode: String?): Int = iconMap[iconCode]?.resolveColor(context) ?: Color.MAGENTA

    /**
     * Returns the cached instance, so every caller asking for the same code receives one shared
     * Drawable object.
     */
    @JvmStatic
    fun getDrawable(context: Context, iconCode: String?): Drawable? = iconMap[iconCode]?.resolveDrawable(context)


    /**
     * Both caches are filled by the first successful call and kept afterwards, so the theme of the
     * first context passed also decides the result for later contexts.
     */
    private class IconSpec(val iconRes: Int, val colorAttr: Int?) {

        private var drawable: Drawable? = null

        private var color: Int? = null

        // When colorAttr is null, the cache stays null and this check repeats on each call,
        // returning null every time.
        fun resolveColor(context: Context): Int? {
            if (color == null) {
                color = colorAttr?.let { BaseUIUtil.getThemeColor(context, it) }
            }
            return color
        }

        // Nothing is cached when the resource lookup returns null, so a later call tries again.
        fun resolveDrawable(context: Context): Drawable? {
            if (drawable == null) {
                // mutate gives this spec its own drawable state, so tinting here leaves other
                // drawables of the same resource untouched; several specs share ResourceIds.impact
                // with different colors.
                drawable = AppCompatResources.getDrawable(context, iconRes)?.mutate()?.let {
                    // Without a color attribute, the drawable is cached untinted.
                    resolveColor(context)?.let { color ->
                        DrawableCompat.setTint(it, color)
                    }
                    it // return drawable
                }
            }
            return drawable
        }

    }

    /**
     * Keys are matched exactly, including case, hyphens and spaces.
     */
    private fun populate(iconMap: HashMap<String?, IconSpec?>) {
        // The four impact_ keys share one resource and differ only in tint; impact_neutral_small
        // gets its own IconSpec with the same values as impact_neutral.
        iconMap["impact_helping"] = IconSpec(ResourceIds.impact, ColorIds.impact_positive)
        iconMap["impact_hurting"] = IconSpec(ResourceIds.impact, ColorIds.impact_negative)
        iconMap["impact_neutral"] = IconSpec(ResourceIds.impact, ColorIds.impact_neutral)
        iconMap["impact_neutral_small"] = IconSpec(ResourceIds.impact, ColorIds.impact_neutral)

        // When AppType.impact() is true, the key is stored with a null value, so getDrawable
        // returns null and getColor returns MAGENTA for it.
        iconMap["impact_no_settings"] = if (AppType.impact()) null else IconSpec(ResourceIds.impact_no_settings, ColorIds.impact_no_settings)
        iconMap["impact_flag"] = IconSpec(ResourceIds.impact_flag, ColorIds.impact_negative)
        // The solvalix levels reuse the impact color attributes: high gets positive, medium gets
        // neutral and low gets negative.
        iconMap["solvalix_high"] = IconSpec(ResourceIds.solvalix, ColorIds.impact_positive)
        iconMap["solvalix_medium"] = IconSpec(ResourceIds.solvalix, ColorIds.impact_neutral)
        iconMap["solvalix_low"] = IconSpec(ResourceIds.solvalix, ColorIds.impact_negative)


        // From here on every spec has a null color attribute, so these drawables are shown
        // untinted.
        iconMap["ramp_and_dump"] = IconSpec(ResourceIds.ramp_and_dump, null)
        iconMap["perpetual_crypto_fut"] = IconSpec(ResourceIds.perpetual_crypto_fut, null)

        iconMap["Locked"] = IconSpec(ResourceIds.locked, null)
        iconMap["Permissioned"] = IconSpec(ResourceIds.permissioned, null)

        //Market Data Icons
        iconMap["MD_delayed"] = IconSpec(if (AppType.globalTrader() || AppType.impact()) ResourceIds.md_delayed_alt else ResourceIds.md_delayed, null)
        iconMap["MD_Realtime_Non"] = IconSpec(ResourceIds.md_realtime_non, null)
        // The realtime keys mix separators: MD_Realtime_Non uses an underscore while the Con and
        // Level2 keys use a hyphen, and callers must match each one exactly.
        iconMap["MD_Realtime-Con"] = IconSpec(ResourceIds.md_realtime_con, null)
        iconMap["MD_Realtime-Level2"] = IconSpec(ResourceIds.md_realtime_level2, null)

        //market data warning indeicators
        iconMap["frozen"] = IconSpec(if (AppType.globalTrader() || AppType.impact()) ResourceIds.frozen_alt else ResourceIds.frozen, null)
        // As with MD_delayed and frozen, the _alt resource is chosen when AppType.globalTrader()
        // or AppType.impact() is true at populate time.
        iconMap["delayed_frozen"] = IconSpec(if (AppType.globalTrader() || AppType.impact()) ResourceIds.delayed_frozen_alt else ResourceIds.delayed_frozen, null)
        iconMap["halted"] = IconSpec(if (AppType.globalTrader() || AppType.impact()) ResourceIds.halted_alt else ResourceIds.halted, null)


        //market hours icons
        iconMap["MarketHour_overnight"] = IconSpec(ResourceIds.market_hour_overnight, null)

        iconMap["Morning_Expiration"] = IconSpec(ResourceIds.morning_expiration, null)

        //Margin status
        iconMap["Margin_03_L"] = IconSpec(ResourceIds.margin_03_l, null)
        // Margin levels 03 down to 00 each have an _L and a _D key, each with its own resource.
        iconMap["Margin_03_D"] = IconSpec(ResourceIds.margin_03_d, null)
        iconMap["Margin_02_L"] = IconSpec(ResourceIds.margin_02_l, null)
        iconMap["Margin_02_D"] = IconSpec(ResourceIds.margin_02_d, null)
        iconMap["Margin_01_L"] = IconSpec(ResourceIds.margin_01_l, null)
        iconMap["Margin_01_D"] = IconSpec(ResourceIds.margin_01_d, null)
        iconMap["Margin_00_L"] = IconSpec(ResourceIds.margin_00_l, null)
        iconMap["Margin_00_D"] = IconSpec(ResourceIds.margin_00_d, null)

        //Shortable Shares Icons
        iconMap["Short_Avail_L"] = IconSpec(ResourceIds.short_avail_l, null)
        // The shortable codes also come in L and D pairs; the LowInv pair is inserted D first,
        // which makes no difference in a hash map.
        iconMap["Short_Avail_D"] = IconSpec(ResourceIds.short_avail_d, null)
        iconMap["Short_NotAvail_L"] = IconSpec(ResourceIds.short_notavail_l, null)
        iconMap["Short_NotAvail_D"] = IconSpec(ResourceIds.short_notavail_d, null)
        iconMap["Short_LowInv_D"] = IconSpec(ResourceIds.short_lowinv_d, null)
        iconMap["Short_LowInv_L"] = IconSpec(ResourceIds.short_lowinv_l, null)

        iconMap["TP_Australia"] = IconSpec(ResourceIds.tp_australia, null)
        iconMap["TP_Austria"] = IconSpec(ResourceIds.tp_austria, null)
        iconMap["TP_Belgium"] = IconSpec(ResourceIds.tp_belgium, null)
        iconMap["TP_Brazil"] = IconSpec(ResourceIds.tp_brazil, null)
        iconMap["TP_Canada"] = IconSpec(ResourceIds.tp_canada, null)
        iconMap["TP_China"] = IconSpec(ResourceIds.tp_china, null)
        iconMap["TP_Czech"] = IconSpec(ResourceIds.tp_czech, null)
        iconMap["TP_Denmark"] = IconSpec(ResourceIds.tp_denmark, null)
        iconMap["TP_Estonia"] = IconSpec(ResourceIds.tp_estonia, null)
        iconMap["TP_EU"] = IconSpec(ResourceIds.tp_eu, null)
        iconMap["TP_France"] = IconSpec(ResourceIds.tp_france, null)
        iconMap["TP_Finland"] = IconSpec(ResourceIds.tp_finland, null)
        iconMap["TP_Germany"] = IconSpec(ResourceIds.tp_germany, null)
        iconMap["TP_Global"] = IconSpec(ResourceIds.tp_global, null)
        iconMap["TP_Hong_Kong"] = IconSpec(ResourceIds.tp_hong_kong, null)
        iconMap["TP_Hungary"] = IconSpec(ResourceIds.tp_hungary, null)
        iconMap["TP_India"] = IconSpec(ResourceIds.tp_india, null)
        iconMap["TP_Israel"] = IconSpec(ResourceIds.tp_israel, null)
        iconMap["TP_Italy"] = IconSpec(ResourceIds.tp_italy, null)
        iconMap["TP_Japan"] = IconSpec(ResourceIds.tp_japan, null)
        iconMap["TP_Latvia"] = IconSpec(ResourceIds.tp_latvia, null)
        iconMap["TP_Lithuania"] = IconSpec(ResourceIds.tp_lithuania, null)
        iconMap["TP_Mexico"] = IconSpec(ResourceIds.tp_mexico, null)
        iconMap["TP_Netherlands"] = IconSpec(ResourceIds.tp_netherlands, null)
        iconMap["TP_Norway"] = IconSpec(ResourceIds.tp_norway, null)
        iconMap["TP_Poland"] = IconSpec(ResourceIds.tp_poland, null)
        iconMap["TP_Portugal"] = IconSpec(ResourceIds.tp_portugal, null)
        iconMap["TP_Russian_Federation"] = IconSpec(ResourceIds.tp_russian_federation, null)
        iconMap["TP_Singapore"] = IconSpec(ResourceIds.tp_singapore, null)
        iconMap["TP_SouthAfrica"] = IconSpec(ResourceIds.tp_south_africa, null)
        iconMap["TP_South_Korea"] = IconSpec(ResourceIds.tp_south_korea, null)
        iconMap["TP_Spain"] = IconSpec(ResourceIds.tp_spain, null)
        iconMap["TP_Sweden"] = IconSpec(ResourceIds.tp_sweden, null)
        iconMap["TP_Switzerland"] = IconSpec(ResourceIds.tp_switzerland, null)
        iconMap["TP_Taiwan"] = IconSpec(ResourceIds.tp_taiwan, null)
        // This key contains a space, unlike TP_Hong_Kong, and TP_SouthAfrica has no separator, so
        // codes must match these spellings exactly.
        iconMap["TP_United Kingdom"] = IconSpec(ResourceIds.tp_united_kingdom, null)
        iconMap["TP_US"] = IconSpec(ResourceIds.tp_us, null)
        iconMap["TP_Value"] = IconSpec(ResourceIds.tp_value, null)
        iconMap["limited_liquidity"] = IconSpec(ResourceIds.limited_liquidity, null)

        //for commodities
        iconMap["GASOLINE"] = IconSpec(ResourceIds.gasoline, null)
        // The commodity and flight keys are upper case, and lookups are case-sensitive.
        iconMap["ELECTRICITY"] = IconSpec(ResourceIds.electricity, null)
        iconMap["NATURAL_GAS"] = IconSpec(ResourceIds.natural_gas, null)
        iconMap["ANIMAL"] = IconSpec(ResourceIds.animal, null)
        iconMap["GRAINS"] = IconSpec(ResourceIds.grains, null)
        iconMap["FRUITS"] = IconSpec(ResourceIds.fruits, null)
        iconMap["DAIRY"] = IconSpec(ResourceIds.dairy, null)

        iconMap["SHORT_FLIGHT"] = IconSpec(ResourceIds.short_flight, null)
        iconMap["MEDIUM_FLIGHT"] = IconSpec(ResourceIds.medium_flight, null)
        iconMap["LONG_FLIGHT"] = IconSpec(ResourceIds.long_flight, null)

        // Shariah
        iconMap["shariah-non-compliant-D"] = IconSpec(ResourceIds.shariah_non_compliant_d, null)
        // The Shariah keys use hyphens, with a D and an L variant for each of three states.
        iconMap["shariah-non-compliant-L"] = IconSpec(ResourceIds.shariah_non_compliant_l, null)
        iconMap["shariah-compliant-D"] = IconSpec(ResourceIds.shariah_compliant_d, null)
        iconMap["shariah-compliant-L"] = IconSpec(ResourceIds.shariah_compliant_l, null)
        iconMap["shariah-non-listed-D"] = IconSpec(ResourceIds.shariah_non_listed_d, null)
        iconMap["shariah-non-listed-L"] = IconSpec(ResourceIds.shariah_non_listed_l, null)
    }

}
