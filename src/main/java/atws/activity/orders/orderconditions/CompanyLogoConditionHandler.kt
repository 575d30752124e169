/*
 * Groups condition cells by their contract's logo URL so that a finished logo download can refresh
 * them. onConditionRemoved registers the download listener when the map is empty and files the
 * cell under its URL. It then requests the logo by name, and requests it by conid when the
 * callback gets a null bitmap. On download, the listener finds cells by the encoded file name,
 * gives each market data param a random id and refreshes once. onConditionChanged removes the cell
 * by id and unregisters the listener once no cells remain.
 */
package atws.activity.orders.orderconditions

import atws.shared.logos.CompanyLogoManager
import atws.shared.util.ThemeUtils
import app.contracts.ComboContract
import app.contracts.SecurityType
import java.util.UUID
import app.nav.AppFacade
import ixrivik.BaseRemoteFileDownloader

class CompanyLogoConditionHandler(private val listener: OrderConditionsCallback) : OrderConditionsListener {
    /**
     * Keys are URLs from getLogoUrl, while the listener looks up
     * CompanyLogoManager.encodeName(fileName), so cells are found only when those two strings
     * match.
     */
    private val cellsByLogoId = mutableMapOf<String, MutableSet<ConditionItemRef>>()

    private val logoListener = BaseRemoteFileDownloader.DownloadListener2 { fileName, _ ->
        cellsByLogoId[CompanyLogoManager.encodeName(fileName)]?.let { cellRefs ->
            cellRefs.forEach {
                val condition = it.value as ConditionCellItem
                // The fresh random id makes the new value unequal to the old one even though
                // nothing else changed.
                it.value = condition.copy(
                    marketDataParam = condition.marketDataParam.copy(
                        id = UUID.randomUUID().toString()
                    )
                )
            }
            listener.onRefresh()
        }
    }

    override fun onConditionChanged(item: ConditionCellItem) {
        val conIdEx = item.uiOrderConditionParam.conditionCondIdEx ?: return
        val contract = ComboContract(conIdEx)
        val manager = CompanyLogoManager.getInstance()
        val logoUrl =
            manager.getLogoUrl(contract.conId, logoType, ThemeUtils.getThemeType(AppFacade.platformAccess().instance()).idForLogo)
        logoUrl?.let {
            cellsByLogoId[it]?.let { cellsRefs ->
                cellsRefs.removeIf { condItem -> condItem.value.id == item.id }
                if (cellsRefs.isEmpty()) {
                    cellsByLogoId.remove(it)
                }
            }
        }
        // This also runs for items that were never tracked, as long as the map is empty.
        if (cellsByLogoId.isEmpty()) {
            CompanyLogoManager.getInstance().removeListener(logoListener)
        }
    }

    override fun onAddCondition() = Unit

    override fun onConditionRemoved(conditionCellRef: ConditionItemRef) {
        val cellItem = conditionCellRef.value as ConditionCellItem
        val line = cellItem.uiOrderConditionParam.conditionCondIdEx ?: return
        val securityType = SecurityType.fromCode(cellItem.uiOrderConditionParam.tradeSecType)
        // Unsupported security types are never stored, so they never register the listener.
        if (!CompanyLogoManager.isSupportedSymbol(securityType)) {
            return
        }
        if (cellsByLogoId.isEmpty()) {
            CompanyLogoManager.getInstance().addListener(logoListener)
        }
        val contract = ComboContract(line)
        val manager = CompanyLogoManager.getInstance()
        val logoUrl =
            manager.getLogoUrl(contract.conId, logoType, ThemeUtils.getThemeType(AppFacade.platformAccess().instance()).idForLogo)
        logoUrl?.let {
            // A URL seen before adds to its existing set; a set ignores a reference added twice.
            if (it in cellsByLogoId) {
                cellsByLogoId[it]?.add(conditionCellRef)
            } else {
                cellsByLogoId[it] = mutableSetOf(conditionCellRef)
            }
            CompanyLogoManager.getInstance().requestLogoByName(contract.conId, logoType, "order conditions logo manager") { bitmap ->
                // no cached logo yet: request it for the conid
                if (bitmap == null) {
                    CompanyLogoManager.getInstance().requestLogoForConid(
                        contract.conId,
                        logoType,
                        ThemeUtils.getThemeType(AppFacade.platformAccess().instance()).idForLogo
                    )
                }
            }
        }
    }

    override fun onCancelCondition() = Unit

    companion object {
        val logoType = CompanyLogoManager.CompanyLogoType.MARK_SMALL
    }
}
