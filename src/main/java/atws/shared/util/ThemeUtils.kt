/*
 * Chooses the app's base theme and its stacked style overlays from the app-type flags and stored
 * settings, and applies them to a context's theme or a dialog. themeForContext gives
 * ThemeChoice.pickTheme a candidate set for each of four app-type cases. buildOverlayIds lists the
 * overlays, which applyThemeOverlays applies in order with force set, so later entries win where
 * they set the same attributes. The theme type comes from the themeType extension, which resolves
 * the stored theme mode against the context.
 */
package atws.shared.util

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.widget.ImageView
import app.resources.ThemeStyleIds
import atws.shared.persistent.ConfigStorage
import atws.shared.persistent.YesNoColorSchema
import control.AppType
import utils.CommonUtils2

object ThemeUtils {

    @JvmStatic
    fun themeForContext(context: Context): Int {
        return if (AppType.impact()) {
            if (AppType.globalTrader()) {
                // This set has only light choices, so a dark type still gets a light theme. DARK
                // with night on scores 1 for the night choice and 0 for the other, and picks the
                // night one.
                if (AppType.hsbc()) {
                    ThemeChoice.pickTheme(context,
                        ThemeChoice(ThemeStyleIds.PartnerThemeLightNight, ThemeType.LIGHT, nightMode = true),
                        ThemeChoice(ThemeStyleIds.PartnerThemeLight, ThemeType.LIGHT)
                    )
                } else {
                    ThemeChoice.pickTheme(context,
                        ThemeChoice(ThemeStyleIds.GlobalTraderThemeLightNight, ThemeType.LIGHT, nightMode = true),
                        ThemeChoice(ThemeStyleIds.GlobalTraderThemeDarkNight, ThemeType.DARK, nightMode = true),
                        ThemeChoice(ThemeStyleIds.GlobalTraderThemeLight, ThemeType.LIGHT),
                        ThemeChoice(ThemeStyleIds.GlobalTraderThemeDark, ThemeType.DARK)
                    )
                }
            } else {
                ThemeChoice.pickTheme(context,
                    ThemeChoice(ThemeStyleIds.ImpactThemeLightNight, ThemeType.LIGHT, nightMode = true),
                    ThemeChoice(ThemeStyleIds.ImpactThemeDarkNight, ThemeType.DARK, nightMode = true),
                    ThemeChoice(ThemeStyleIds.ImpactThemeLight, ThemeType.LIGHT),
                    ThemeChoice(ThemeStyleIds.ImpactThemeDark, ThemeType.DARK)
                )
            }
        } else {
            // Both candidates have nightMode false, so the stored night setting adds the same
            // point to each and only the type decides.
            ThemeChoice.pickTheme(context,
                ThemeChoice(ThemeStyleIds.AppThemeLight, ThemeType.LIGHT),
                ThemeChoice(ThemeStyleIds.AppThemeDark, ThemeType.DARK)
            )
        }
    }

    @JvmStatic
    fun getOverlayIds(context: Context) = buildOverlayIds(context.themeType)

    /** The theme that themeForContext picks for the current settings. */
    @JvmStatic
    fun getCurrentTheme(context: Context): Int = themeForContext(context)

    /** The overlays over the theme; when they change, a screen made with the old ones is stale. */
    @JvmStatic
    fun getThemeAttributes(context: Context): IntArray = getOverlayIds(context)

    private fun buildOverlayIds(themeType: ThemeType) = mutableListOf<Int>().apply {
        if (AppType.impact()) {
            // One base overlay per build (partner, global trader or impact), left out when the
            // stored setting disables it.
            if (!ConfigStorage.instance.baseOverlayDisabled()) {
                val baseId = when {
                    AppType.globalTrader() -> if (AppType.hsbc()) ThemeStyleIds.PartnerOverlay else ThemeStyleIds.GlobalTraderOverlay
                    else -> ThemeStyleIds.ImpactOverlay
                }
                add(baseId)
            }
            if (ConfigStorage.instance.extraOverlayEnabled()) add(ThemeStyleIds.ImpactExtraOverlay)
        } else {
            // Each schema gives the overlay for the current theme type and color-vision setting.
            // The yes/no overlay comes last, so it wins over the two schemas where they set the
            // same attributes.
            val colorVision = ConfigStorage.instance.colorVision()
            add(ConfigStorage.instance.primaryColorSchema().themeOverlayId(themeType, colorVision))
            add(ConfigStorage.instance.secondaryColorSchema().themeOverlayId(themeType, colorVision))
            add(YesNoColorSchema.YN_GREEN_RED.themeOverlayId(themeType, colorVision))
        }
    }.toIntArray()

    @JvmStatic
    fun applyThemeOverlays(context: Context) = context.apply {
        // Each overlay is forced onto the context's own theme, changing it in place, and the
        // context is returned for chaining.
        getOverlayIds(context).forEach { withTheme { applyStyle(it, true) } }
    }

    @JvmStatic
    fun applyDialogTheme(dialog: Dialog) = if (!ConfigStorage.instance.dialogThemeDisabled()) {
        dialog.context.withTheme {
            applyStyle(
                when {
                    isDarkTheme(dialog.context) -> ThemeStyleIds.DialogThemeDark
                    else -> ThemeStyleIds.DialogThemeLight
                }, true
            )
        }; true
    } else false

    val Context.themeType: ThemeType
        /**
         * Java sees this getter as themeTypeOf, with the context as its argument.
         */
        @JvmName("themeTypeOf")
        get() = ThemeType.resolve(this, ConfigStorage.instance.themeMode)

    /** The theme type of the context, for callers that pass the context as an argument. */
    @JvmStatic
    fun getThemeType(context: Context): ThemeType = context.themeType

    @JvmStatic
    fun isDarkTheme(context: Context) = context.themeType == ThemeType.DARK

    @JvmStatic
    fun ImageView.setImageFromAttribute(attributeId: Int) {
        try {
            // The UnsupportedOperationException is caught inside, so the array is still recycled.
            // An attribute the theme lacks gives a null drawable, which clears the image.
            context.obtainStyledAttributes(intArrayOf(attributeId)).apply {
                try {
                    setImageDrawable(getDrawable(0))
                } catch (e: UnsupportedOperationException) {
                    CommonUtils2.logErrorWithCause("Skip setting image from attributeId in NoResult panel.", e)
                }
            }.recycle()
        } catch (e: Resources.NotFoundException) {
            CommonUtils2.logErrorWithCause("Skip setting image from attributeId in NoResult panel.", e)
        }
    }
}

/**
 * Runs the block with the context's current theme as its receiver.
 */
private inline fun Context.withTheme(block: Resources.Theme.() -> Unit) = block(theme)
