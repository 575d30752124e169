package atws.activity.screenersv2

import app.nav.AppFacade
import atws.shared.util.BaseUIUtil
import atws.shared.util.MobileTool
import selvetro.CustomSelvetroMetadata
import selvetro.SelvetroManager
import selvetro.ThemeParametersResponse
import web.request.ScreenerConfig

/**
 * Checks of screener definitions against the loaded screener metadata, and the coding of
 * multi-value filter values ("a,b,c").
 */
object ScreenerSelectionHelper {
    private const val VALUE_SEPARATOR = ","

    /**
     * The values of a multi-value filter; empty for a null or blank value.
     */
    @JvmStatic
    fun splitFilterValue(value: String?): List<String> =
        value?.split(VALUE_SEPARATOR)?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    @JvmStatic
    fun joinFilterValues(values: Collection<String>): String = values.joinToString(VALUE_SEPARATOR)

    /**
     * Whether the asset class offers the filter of the code (a criterion's code or second code;
     * the asset class keys its criteria by their ids).
     */
    @JvmStatic
    fun isFilterSupported(filterCode: String, assetClass: CustomSelvetroMetadata.AssetClass): Boolean =
        assetClass.getFilters().any { it.key == filterCode || it.key2 == filterCode }

    private fun customMetadata(): CustomSelvetroMetadata? {
        val manager = SelvetroManager.getInstance()
        return if (manager.isCustomMetaDataEnabled) manager.getCustomMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS_COPY) else null
    }

    /**
     * The asset class of the selector is known and offers every filter.
     */
    private fun isSupported(selector: String, filterCodes: List<String>): Boolean {
        val assetClass = customMetadata()?.findAssetClassBySelector(selector) ?: return false
        return filterCodes.all { isFilterSupported(it, assetClass) }
    }

    @JvmStatic
    fun isThemeSupported(theme: ThemeParametersResponse): Boolean =
        isSupported(theme.selector(), theme.filters().map { it.code() })

    /**
     * A theme definition can be shown when it is named, has a selector and is supported.
     */
    @JvmStatic
    fun isValidResult(theme: ThemeParametersResponse): Boolean =
        theme.parameters().isNotBlank() && theme.selector().isNotBlank() && isThemeSupported(theme)

    @JvmStatic
    fun isSavedScreenerSupported(details: ScreenerConfig): Boolean =
        isSupported(details.selector().getId(), details.filters().map { it.code() })

    /**
     * A saved screener can be shown when it is named and has a selector and locations.
     */
    @JvmStatic
    fun isValidScreener(details: ScreenerConfig): Boolean =
        details.name()?.isNotBlank() == true && details.selector() != null && details.locations().isNotEmpty()

    /**
     * Opens the screener disclosures over the screen in front.
     */
    @JvmStatic
    fun openDisclosure() {
        AppFacade.getTopActivity()?.let { BaseUIUtil.openLinkOrDocument(it, MobileTool.DISCLOSURES.url()) }
    }
}
