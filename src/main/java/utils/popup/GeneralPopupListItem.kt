/*
 * Describes a popup row with a label, an icon and theme tint choices, reported to the adapter as
 * the GENERAL type so it gets the icon-bearing view holder. The Params companion holds factories
 * that look up the label through StringResources on every call and pair it with an icon resource
 * and theme colour attributes. Some factories switch icon and drop the icon tint when
 * AppType.globalTrader() is true. On bind the adapter resolves labelTintColorAttr for the text
 * colour, and a null iconTintColorAttr clears the icon tint.
 */
package utils.popup

import app.resources.ColorIds
import app.resources.ResourceIds
import app.resources.StringIds
import resources.StringResources
import control.AppType
import utils.OrderUiUtils

/**
 * The id is what ItemSelectionListener receives when this row is tapped; params carries everything
 * the row displays.
 */
data class GeneralPopupListItem(
    override val id: String,
    val params: Params
) : IPopupListItem {

    /**
     * GENERAL makes the adapter create a GeneralViewHolder and cast this item to
     * GeneralPopupListItem both when binding and on click.
     */
    override fun getItemType(): IPopupListItem.ItemType = IPopupListItem.ItemType.GENERAL

    /**
     * The tint fields are theme attribute ids, not colours: the adapter resolves them against the
     * row's theme. A null iconTintColorAttr leaves the icon in its own colours. A non-null
     * featureIntro is a feature hint key: the intro view shows while the hints report shouldShow,
     * and a click marks it shown.
     */
    data class Params(
        val label: String,
        val iconResId: Int,
        val labelTintColorAttr: Int,
        val iconTintColorAttr: Int?,
        val featureIntro: String? = null
    ) {
        /**
         * None of these factories sets featureIntro, so rows built from them show no intro hint
         * unless a caller copies the Params with one.
         */
        companion object FACTORY {
            fun createPresetA(): Params = Params(
                label = StringResources.getString(StringIds.presetALabel),
                iconResId = ResourceIds.presetAIcon,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = ColorIds.defaultTintAttr
            )


            /**
             * When AppType.globalTrader() is true the icon is OrderUiUtils.subtitleRes and the
             * tint is null, so it keeps its own colours; otherwise the preset B icon gets the
             * default tint.
             */
            fun createPresetB(): Params = Params(
                label = StringResources.getString(StringIds.presetBLabel),
                iconResId = if (AppType.globalTrader()) OrderUiUtils.subtitleRes else ResourceIds.presetBIcon,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = if (AppType.globalTrader()) null else ColorIds.defaultTintAttr
            )

            fun createPresetC(): Params = Params(
                label = StringResources.getString(StringIds.presetCLabel),
                iconResId = ResourceIds.presetCIcon,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = ColorIds.defaultTintAttr
            )

            fun createPresetD(): Params = Params(
                label = StringResources.getString(StringIds.presetDLabel),
                iconResId = ResourceIds.presetDIcon,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = ColorIds.defaultTintAttr
            )

            fun createPresetE(): Params = Params(
                label = StringResources.getString(StringIds.presetELabel),
                iconResId = ResourceIds.presetEIcon,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = ColorIds.defaultTintAttr
            )

            fun createPresetF(): Params = Params(
                label = StringResources.getString(StringIds.presetFLabel),
                iconResId = ResourceIds.presetFIcon,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = ColorIds.defaultTintAttr
            )

            fun createPresetG(): Params = Params(
                label = StringResources.getString(StringIds.presetGLabel),
                iconResId = OrderUiUtils.badgeRes,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = ColorIds.defaultTintAttr
            )

            /**
             * A null icon tint makes the adapter set imageTintList to null, so the drawable keeps
             * its own colours.
             */
            fun createPresetH(): Params = Params(
                label = StringResources.getString(StringIds.presetHLabel),
                iconResId = OrderUiUtils.primaryTitleRes,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = null
            )

            fun createPresetI(): Params = Params(
                label = StringResources.getString(StringIds.presetILabel),
                iconResId = ResourceIds.presetIIcon,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = null
            )

            fun createPresetJ(): Params = Params(
                label = StringResources.getString(StringIds.presetJLabel),
                iconResId = ResourceIds.presetJIcon,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = null
            )

            fun createPresetK(): Params = Params(
                label = StringResources.getString(StringIds.presetKLabel),
                iconResId = ResourceIds.presetJIcon,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = null
            )

            fun createPresetL(): Params = Params(
                label = StringResources.getString(StringIds.presetLLabel),
                iconResId = ResourceIds.presetIIcon,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = null
            )

            fun createPresetM(): Params = Params(
                label = StringResources.getString(StringIds.presetMLabel),
                iconResId = ResourceIds.presetMIcon,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = ColorIds.defaultTintAttr
            )

            fun createPresetN(): Params = Params(
                label = StringResources.getString(StringIds.presetNLabel),
                iconResId = ResourceIds.presetNIcon,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = ColorIds.defaultTintAttr
            )

            /**
             * The only factory using the accent attribute, for both label and icon, which sets
             * this row apart from the default-tinted ones.
             */
            fun createPresetO(): Params = Params(
                label = StringResources.getString(StringIds.presetOLabel),
                iconResId = ResourceIds.presetOIcon,
                labelTintColorAttr = ColorIds.accentTintAttr,
                iconTintColorAttr = ColorIds.accentTintAttr
            )

            /**
             * Same app-type switch as preset B, with OrderUiUtils.detailRes as the untinted
             * alternative icon.
             */
            fun createPresetP(): Params = Params(
                label = StringResources.getString(StringIds.presetPLabel),
                iconResId = if (AppType.globalTrader()) OrderUiUtils.detailRes else ResourceIds.presetPIcon,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = if (AppType.globalTrader()) null else ColorIds.defaultTintAttr
            )

            /**
             * Same icon and untinted setup as preset H; only the label differs.
             */
            fun createPresetQ(): Params = Params(
                label = StringResources.getString(StringIds.presetQLabel),
                iconResId = OrderUiUtils.primaryTitleRes,
                labelTintColorAttr = ColorIds.defaultTintAttr,
                iconTintColorAttr = null
            )
        }
    }
}
