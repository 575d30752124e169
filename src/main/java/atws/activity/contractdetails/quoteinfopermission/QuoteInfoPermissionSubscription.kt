/*
 * Builds the rows of a quote-info and permissions sheet for one contract record and publishes them
 * through a state flow. Each record change either sends the record's request ids to the server to
 * fetch placeholder values, or rebuilds the rows at once. applyRecordChanges sorts the ids into
 * categories using the QuoteInfoPermissions descriptor registry. It fills one field per row kind
 * and then pushes fallbackPermissions into _state, which getItemsFlow exposes. Contract
 * clarifications are fetched once per type, cached, and republished from their callback. Server
 * responses, errors and a timeout all lead back to scheduleRecordUpdate, which runs the rebuild
 * through BaseUIUtil.runOnUiThread.
 */
package atws.activity.contractdetails.quoteinfopermission

import atws.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionItem as PermissionItem
import account.AllocationDetailsHolder
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import atws.activity.base.BaseActivity
import atws.activity.contractdetails.TradingPermissionUtils
import atws.app.R
import atws.app.TwsApp
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.ui.AlertBottomSheetDialog
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils2
import contract.clarification.ClarificationCallback
import contract.clarification.ClarificationResult
import app.contracts.ComboContract
import app.contracts.ContractSubscriptionManager
import app.contracts.QuoteInfoMessage
import control.AllowedFeatures
import control.ContractProvider
import control.Control
import control.Record
import control.RecordListener
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.nav.AppFacade
import org.json.JSONObject
import app.quoteinfo.ui.QuoteInfoPermissions
import app.quoteinfo.ui.QuoteInfoPermissions.PermissionDescriptor
import resources.StringResources
import app.sso.SsoAuthenticator
import ssoserver.SsoAction
import state.StateFactory
import state.StateFlow2
import app.logging.StringUtils
import styledtext.StyledText
import quote.permission.ItemsState
import utils.PrefixedLogger2
import java.util.UUID

/**
 * The constructor resolves the record in one of two ways. When byKey is true, conIdEx is used as a
 * record key. Otherwise conIdEx is wrapped in a ComboContract and looked up together with
 * positionContext.
 */
class QuoteInfoPermissionSubscription(
    key: BaseSubscription.SubscriptionKey,
    conIdEx: String,
    positionContext: String,
    byKey: Boolean
) :
    StateBoundSubscription(key),
    ContractProvider, QuoteInfoPermissionAdapter.QuoteInfoPermissionListener, RecordListener {

    private val logger = PrefixedLogger2(LoggerName)

    /**
     * Starts with no rows. Each publish replaces the value with withItems built from the current
     * row fields, so readers always see a complete list in fixed order.
     */
    private val _state = StateFactory.create(
        ItemsState(emptyList())
    )

    /**
     * Holds the clarification types that already have a request sent. Entries are never removed
     * here, so each type is requested at most once per subscription instance, even when that
     * request fails.
     */
    private val activeContractClarificationsCache: MutableMap<String, Boolean> = LinkedHashMap()

    /**
     * Maps a clarification type to the row built from its response. It is filled only by
     * updateContractClarificationCache and only when the response carries a key.
     */
    private val contractClarificationsCache: MutableMap<String, ContractClarificationItem> = LinkedHashMap()

    /**
     * Each single-row field is null when its row should be left out of the published list.
     */
    private var permissionItem: PermissionItem? = null
    private var ineligibilityItem: PermissionItem? = null

    private val contractClarificationItems: MutableList<ContractClarificationItem> =
        ArrayList()

    private val marketDataItems: MutableList<PermissionItem> = ArrayList()

    private var upgradeMarketDataItem: PermissionItem? = null
    private var marginInfoItem: PermissionItem? = null
    private var shortAvailabilityItem: PermissionItem? = null
    private var pendingRequestItem: PendingRequestItem? = null
    /**
     * Holds the contract-clarification ids from the latest record. applyRecordChanges replaces it
     * with a new list before classifying.
     */
    private var requests: MutableList<String> = ArrayList()
    /**
     * Resolved once, at construction. The !! makes construction throw when Control has no matching
     * record.
     */
    private val record: Record = when {
        byKey -> Control.getInstance().getRecordByKey(conIdEx)!!
        else -> Control.getInstance().getRecordWithName(ComboContract(conIdEx), positionContext)!!
    }
    /**
     * Maps placeholder names to values from the latest server response. onPlaceholders replaces
     * the whole content, and unsubscribeRecords empties it.
     */
    private val loadedRequests: MutableMap<String, String> = hashMapOf()
    /**
     * Holds the ids already sent in a QuoteInfoMessage. needsToLoadPermission checks it so the
     * same set is not sent twice.
     */
    private val loadingRequests: MutableList<String> = mutableListOf()
    private val otherInfoItems: MutableList<PermissionItem> = mutableListOf()
    /**
     * Both callbacks end in a rebuild. On error, loadedRequests is left as it was, so titles keep
     * the earlier values, or keep their raw {key} text if nothing was loaded.
     */
    private val permissionsManager = ContractSubscriptionManager(object : ContractSubscriptionManager.Listener {
        override fun onError(error: String) {
            BaseUIUtil.runOnUiThread {
                scheduleRecordUpdate(record)
            }
        }

        override fun onResult(obj: JSONObject?) {
            BaseUIUtil.runOnUiThread { onPlaceholders(obj) }
        }
    })
    /**
     * Computed fresh on every read, with the rows in this fixed order: trading permission, pending
     * request, clarifications, market data, upgrade, restriction, margin, short availability, then
     * other info. Null single rows are skipped. The element type is Any because PendingRequestItem
     * and ContractClarificationItem are mixed with PermissionItem.
     */
    private val fallbackPermissions: List<Any>
        get() {
            val items: MutableList<Any> = mutableListOf()
            if (permissionItem != null) {
                items.add(permissionItem!!)
            }
            if (pendingRequestItem != null) {
                items.add(pendingRequestItem!!)
            }
            items.addAll(contractClarificationItems)
            items.addAll(marketDataItems)
            if (upgradeMarketDataItem != null) {
                items.add(upgradeMarketDataItem!!)
            }
            if (ineligibilityItem != null) {
                items.add(ineligibilityItem!!)
            }
            if (marginInfoItem != null) {
                items.add(marginInfoItem!!)
            }
            if (shortAvailabilityItem != null) {
                items.add(shortAvailabilityItem!!)
            }
            items.addAll(otherInfoItems)
            return items
        }
    /**
     * Serves as a fallback rebuild when no placeholder response arrives within the 1000 ms delay
     * set in onRecordChanged. applyRecordChanges removes it first, so an earlier response cancels
     * it.
     */
    private val requestingRunnable = Runnable {
        scheduleRecordUpdate(record)
    }
    /**
     * Bound to the main looper, so the delayed runnable is posted to the main thread.
     */
    private val handler2 = Handler(Looper.getMainLooper())

    private fun scheduleRecordUpdate(record: Record) {
        BaseUIUtil.runOnUiThread {
            applyRecordChanges(record)
        }
    }

    /**
     * Rebuilds the clarification rows from requests, using each descriptor's clarificationType as
     * the tag. The first call for a tag only sends the request and adds no row. The response then
     * re-enters through updateContractClarificationCache, and the cached row appears on that pass
     * and on later ones. Ids with no descriptor, or with a null type, are skipped.
     */
    private fun refreshContractClarificationItems() {
        contractClarificationItems.clear()
        requests.forEach { id ->
            val tag = findRequest(id)?.clarificationType
            if (tag != null) {
                if (!activeContractClarificationsCache.containsKey(tag)) {
                    activeContractClarificationsCache[tag] = true
                    Control.getInstance()
                        .requestContractClarification(
                            tag,
                            record.contractId(),
                            object : ClarificationCallback {
                                override fun onResult(response: ClarificationResult) {
                                    BaseUIUtil.runOnUiThread {
                                        updateContractClarificationCache(response, tag)
                                    }
                                }

                                // The failure is only logged. The tag stays marked in
                                // activeContractClarificationsCache, so it is not requested again
                                // and never gets a row.
                                override fun onError(error: String) {
                                    logger.err("Contract clarification request failed at quote info and permission bottom sheet: $error")
                                }
                            })
                } else {
                    val clarificationItem = contractClarificationsCache.get(tag)
                    if (clarificationItem != null) {
                        contractClarificationItems.add(clarificationItem)
                    }
                }
            }
        }
    }

    /**
     * Wraps the response key in a row with a fresh random UUID id. It re-runs the clarification
     * refresh and publishes without a full applyRecordChanges, so every other row keeps its last
     * built value. A null key changes nothing.
     */
    private fun updateContractClarificationCache(
        response: ClarificationResult,
        contractClarification: String
    ) {
        val key = response.key
        if (key != null) {
            val clarificationItem = ContractClarificationItem(UUID.randomUUID().toString(), key)
            contractClarificationsCache[contractClarification] = clarificationItem
            refreshContractClarificationItems()
            _state.value =
                _state.value.withItems(fallbackPermissions)
        }
    }

    override fun getSubscriptionName(): String =
        "QuoteInfoPermissionBottomSheetDialogFragmentSubscription"

    /**
     * Always builds the trading-permission row, even when str is null. With symbol "ABC" and
     * company "Foo", the title reads "ABC - Foo" and the bold span covers characters 0 to 3. With
     * no company name, the title becomes "ABC " with a trailing space.
     */
    private fun updateTradingPermissions(str: String?) {
        val prefix = if (record.companyName().isNullOrEmpty()) "" else "- " + record.companyName()
        val tradingPermissionTitle = StringUtils.notNull(record.symbol())
        val title = StyledText(
            (tradingPermissionTitle + " " + prefix),
            StyledText.StyleList(
                spanStyles = listOf(
                    StyledText.ResolvableTypeFaceStyle(0, tradingPermissionTitle.length, Typeface.BOLD)
                )
            )
        )

        val exchange = record.exchange()
        // Joins secType and exchange when both are present, falls back to whichever one exists,
        // and uses an empty subtitle when neither does.
        val subtitle = when {
            StringUtils.isNotEmpty(record.secType()) && StringUtils.isNotEmpty(exchange) -> record.secType() + " - " + exchange
            StringUtils.isNotEmpty(exchange) -> exchange
            StringUtils.isNotEmpty(record.secType()) -> record.secType()
            else -> ""
        }
        val useIbForShorting = record.isTradeable() && TradingPermissionUtils.isEnabled(record) && StringUtils.hasContent(record.restrictionReasons())
        val account = Control.getInstance().selectedAccount
        val isAccountTypeAccount = account != null && account.allocationType() == AllocationDetailsHolder.AllocationType.ACCOUNT
        // BBO text is added only when a trading-permission request id exists, the record has no
        // restriction reasons, and the selected account's allocation type is ACCOUNT. Otherwise
        // the row carries no extra text.
        val additionalText = if (str != null && !TradingPermissionUtils.hasRestrictionReasons(
                record
            ) && isAccountTypeAccount
        ) QuoteInfoPermissions.getInstance()?.getBboText(useIbForShorting) else null

        this.permissionItem = PermissionItem(
            TradingPermissionId,
            record.countryFlag(),
            additionalText,
            null,
            title,
            android.R.attr.textColorPrimary,
            StyledText(subtitle),
            null,
            false
        )
    }

    /**
     * Adds one row per id that has a descriptor and silently skips unknown ids. If the registry is
     * absent, the list stays empty. Checkmark descriptors get BBO text requested with true.
     */
    private fun updateMarketDataItems(requests: List<String>) {
        marketDataItems.clear()
        val qip = QuoteInfoPermissions.getInstance()
        if (qip != null) {
            requests.forEach { id ->
                val requestInfo = qip.getDescriptor(id)
                if (requestInfo != null) {
                    val additionalText = if (requestInfo.isCheckmark) qip.getBboText(true) else null
                    val requestItem = PermissionItem(
                        id,
                        requestInfo.getIconUrl(TwsApp.getInstance().applicationContext),
                        additionalText,
                        null,
                        StyledText(buildSubtitle(requestInfo)),
                        android.R.attr.textColorPrimary,
                        StyledText(buildTitle(requestInfo)),
                        requestInfo.faqTag,
                        false,
                        requestInfo.tooltip
                    )
                    marketDataItems.add(requestItem)
                }
            }
        }
    }

    /**
     * Shows the upgrade row only when all of these hold: there is at least one market-data id, an
     * account session exists, some descriptor reports isUpgradeAvailable, and the record has a
     * non-blank upgrade URL. The loop stops at the first descriptor that qualifies.
     */
    private fun updateUpgradeMarketDataItem(bundlesRequests: List<String>, record: Record) {
        val item: PermissionItem?
        if (bundlesRequests.isNotEmpty() && AllowedFeatures.hasAccountSession()) {
            var upgradeAvailable = false
            for (request in bundlesRequests) {
                val descriptor: PermissionDescriptor? = findRequest(request)

                if (descriptor != null && descriptor.isUpgradeAvailable) {
                    upgradeAvailable = true
                    break
                }
            }
            if (upgradeAvailable && StringUtils.isNotBlank(record.upgradeMarketDataUrl())) {
                item = PermissionItem(
                    UpgradeMarketDataId,
                    null,
                    null,
                    R.drawable.dotted_square,
                    StyledText(StringResources.getString(R.string.UPGRADE_MARKET_DATA)),
                    R.attr.colorAccent,
                    StyledText(StringResources.getString(R.string.SEE_RECOMMENDED_BUNDLES)),
                    null,
                    true
                )
            } else {
                item = null
            }
        } else {
            item = null
        }
        upgradeMarketDataItem = item
    }

    /**
     * Unlike the market-data rows, an id with no descriptor still produces a row here. That row
     * has a null icon, texts, FAQ tag and tooltip.
     */
    private fun updateInfoItems(requests: List<String>) {
        otherInfoItems.clear()
        requests.forEach { id ->
            val request = findRequest(id)
            val requestItem = PermissionItem(
                id,
                request?.getIconUrl(TwsApp.getInstance().applicationContext),
                null,
                null,
                StyledText(buildSubtitle(request)),
                android.R.attr.textColorPrimary,
                StyledText(buildTitle(request)),
                request?.faqTag,
                false,
                request?.tooltip
            )
            otherInfoItems.add(requestItem)
        }
    }

    /**
     * Returns null when the registry instance is absent or has no descriptor for the id.
     */
    private fun findRequest(id: String): PermissionDescriptor? {
        val requests = QuoteInfoPermissions.getInstance() ?: return null
        return requests.getDescriptor(id)
    }

    fun getItemsFlow(): StateFlow2<ItemsState> = _state

    /**
     * Takes the descriptor's secondLine and replaces each {key} with its loaded value, ignoring
     * case. For example, "Fee: {FEE}" with loadedRequests {"fee" -> "1.00"} gives "Fee: 1.00".
     * Placeholders with no loaded value stay as literal text, and descriptors without placeholders
     * are returned untouched.
     */
    private fun buildTitle(requestInfo: PermissionDescriptor?): String? {
        var title = requestInfo?.secondLine
        if (requestInfo?.hasPlaceholders() == true) {
            loadedRequests.forEach { (key, value) ->
                title = title?.replace("{$key}", value, true)
            }
        }

        return title
    }

    /**
     * Applies the same placeholder substitution as buildTitle, but to topLine.
     */
    private fun buildSubtitle(requestInfo: PermissionDescriptor?): String? {
        var subtitle = requestInfo?.topLine
        if (requestInfo?.hasPlaceholders() == true) {
            loadedRequests.forEach { (key, value) ->
                subtitle = subtitle?.replace("{$key}", value, true)
            }
        }

        return subtitle
    }

    /**
     * Always returns the full PermissionSet, whatever flag getPermissionSet would be given.
     */
    override fun getContractInfo(): FlagSet = PermissionSet

    /**
     * Does nothing when there is no top activity to open the enable-trading flow from.
     */
    override fun onEnableTrading() {
        val topActivity = AppFacade.getTopActivity()
        if (topActivity != null) {
            TradingPermissionUtils.openEnableTradeForRecord(record, topActivity)
        }
    }

    /**
     * A records update is sent only when addListener reports that the listener was added.
     */
    override fun subscribeRecords() {
        if (record.addListener(this, true)) {
            Control.getInstance().sendRecordsUpdate(record)
        }
    }

    /**
     * Clearing both maps makes the next subscribeRecords request the placeholders again.
     */
    override fun unsubscribeRecords() {
        loadedRequests.clear()
        loadingRequests.clear()
        if (record.removeListener(this, true)) {
            Control.getInstance().sendRecordsUpdate(record)
        }
    }

    /**
     * Only the upgrade row reacts; clicks on any other id are ignored. The upgrade URL's query is
     * parsed into SSO parameters before the upgrade target is opened. A missing URL is logged, and
     * a missing top activity means nothing opens.
     */
    override fun onQuoteInfoClick(id: String) {
        if (id == UpgradeMarketDataId) {
            val upgradeMarketDataUrl = record.upgradeMarketDataUrl()
            if (upgradeMarketDataUrl != null) {
                val params = HashMap<String, String>()
                SsoAction.parseQuery(params, upgradeMarketDataUrl)
                val action = SsoAction(SsoAction.defaultType(), SsoAction.upgradeMarketDataTarget(), true, params)
                val context = AppFacade.getTopActivity()
                if (context != null) {
                    SsoAuthenticator.openSsoByType(context, action)
                }
            } else {
                logger.err("Failed to launch upgrade market data sso request.")
            }
        }
    }

    /**
     * A non-empty FAQ tag takes precedence over the tooltip. The tooltip is shown in a disclaimer
     * bottom sheet, and only when an activity is available.
     */
    override fun onInfoIconClick(faqTag: String?, tooltip: String?) {
        if (!faqTag.isNullOrEmpty()) {
            LinksUtils2.openFaq(faqTag, 0)
        } else if (!tooltip.isNullOrEmpty()) {
            val activity: FragmentActivity? = activity() as BaseActivity?
            if (activity != null) {
                AlertBottomSheetDialog.newInstance(tooltip, StringResources.getString(R.string.DISCLAIMER), true)
                    .show(activity.supportFragmentManager, "Alert-QuoteInfoPermissionsTooltip")
            }
        }
    }

    /**
     * Chooses between fetching placeholder values and rebuilding at once. A null request list, an
     * empty one, or ids that are all already loading lead straight to a rebuild.
     */
    override fun onRecordChanged(record: Record) {
        super<RecordListener>.onRecordChanged(record)
        val newRequests = record.quoteInfoRequests()
            ?.filterNotNull()
            ?.toTypedArray()

        if (newRequests != null) {
            if (needsToLoadPermission(newRequests)) {
                // Marks the ids as loading and sends them joined by ";", so ["a","b"] becomes
                // "a;b". It then arms the 1000 ms fallback. No rebuild happens here; the rows
                // update on the response, the error or the timeout.
                loadingRequests.addAll(newRequests)
                Control.getInstance().sendMessage(
                    QuoteInfoMessage.create(
                        record.conidEx,
                        newRequests.joinToString(";")
                    ),
                    permissionsManager
                )
                handler2.postDelayed(requestingRunnable, 1000L)
            } else {
                scheduleRecordUpdate(record)
            }
        } else {
            scheduleRecordUpdate(record)
        }
    }

    /**
     * Returns false when every id is already loading, including for an empty array, and when the
     * descriptor registry is absent. Ids are added to loadingRequests and removed only by
     * unsubscribeRecords, so each id set is requested at most once between resets.
     */
    private fun needsToLoadPermission(newRequests: Array<String>): Boolean {
        if (loadingRequests.containsAll(newRequests.toList())) {
            return false
        }

        QuoteInfoPermissions.getInstance()?.let { quoteInfoPermissions ->
            newRequests.forEach {
                val req = quoteInfoPermissions.getDescriptor(it)
                if (req?.hasPlaceholders() == true) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Classifies each id with independent checks, so one id can land in several categories. For
     * trading permission, margin and short availability, the last matching id wins. If the
     * registry or the request list is null, every category stays empty, but the
     * trading-permission, pending and restriction rows are still built from the record.
     */
    private fun applyRecordChanges(record: Record) {
        handler2.removeCallbacks(requestingRunnable)

        val recordRequests = record.quoteInfoRequests()
        // Replaced before classification so refreshContractClarificationItems sees only the
        // current record's clarification ids.
        this.requests = ArrayList()
        var quoteInfoPermissionRequest: String? = null
        var marginInfoRequest: String? = null
        var shortestAvailabilityRequest: String? = null
        val bundlesRequests: MutableList<String> = mutableListOf()
        val otherRequests: MutableList<String> = mutableListOf()
        val qip = QuoteInfoPermissions.getInstance()

        if (qip != null && recordRequests != null) {
            recordRequests.filterNotNull().forEach {
                if (qip.isTradingPermissions(it)) {
                    quoteInfoPermissionRequest = it
                }

                if (qip.isContractClarification(it)) {
                    requests.add(it)
                }

                if (qip.isMarketData(it)) {
                    bundlesRequests.add(it)
                }

                if (qip.isMarginInfo(it)) {
                    marginInfoRequest = it
                }

                if (qip.isShortAvailability(it)) {
                    shortestAvailabilityRequest = it
                }

                if (qip.isOtherInfo(it)) {
                    otherRequests.add(it)
                }
            }
        }

        updateTradingPermissions(quoteInfoPermissionRequest)

        // Shown when the record is tradeable, trading is not yet enabled, and an account session
        // exists. It gets a new random id on every rebuild.
        val pendingItem = if (record.isTradeable() && !TradingPermissionUtils.isEnabled(record) && AllowedFeatures.hasAccountSession()) {
            PendingRequestItem(UUID.randomUUID().toString())
        } else {
            null
        }
        this.pendingRequestItem = pendingItem
        // These calls only fill fields, and the displayed order comes from fallbackPermissions.
        // Only the final publish depends on all of them having run.
        refreshContractClarificationItems()
        updateMarketDataItems(bundlesRequests)
        updateUpgradeMarketDataItem(bundlesRequests, record)
        updateInfoItems(otherRequests)

        val restrictionItem: PermissionItem?
        if (TradingPermissionUtils.hasRestrictionReasons(record)) {
            val iconNotTradable = R.drawable.ic_not_tradable
            val tradingRestricted = StringResources.getString(R.string.TRADING_RESTRICTED)
            val title = StyledText(tradingRestricted)
            val restrictionText = TradingPermissionUtils.joinLines(record.restrictionReasons())
            val serverRestriction =
                StyledText(restrictionText, StyledText.StyleList(
                    htmlStyle = StyledText.HTMLStyle(
                        0,
                        restrictionText.length,
                        0
                    )
                ))
            restrictionItem = PermissionItem(
                TradingRestrictionId,
                null,
                null,
                iconNotTradable,
                title,
                android.R.attr.textColorPrimary,
                serverRestriction,
                null,
                false
            )
        } else {
            restrictionItem = null
        }
        ineligibilityItem = restrictionItem

        updateConfirmInfoItem(marginInfoRequest, record)
        updateShortestAvailabilityItem(shortestAvailabilityRequest, record)

        // Publishes every row at once, after all fields for this rebuild are set.
        _state.value =
            _state.value.withItems(fallbackPermissions)
    }

    /**
     * Builds the subtitle from the placeholder-filled title followed directly by the record's
     * short availability, with no separator. A null availability becomes "0", so a title of
     * "Shares: " yields "Shares: 0". A null or unknown id leaves the row out.
     */
    private fun updateShortestAvailabilityItem(str: String?, record: Record) {
        val item: PermissionItem?
        if (str != null) {
            val info: PermissionDescriptor? = findRequest(str)
            item = if (info != null) {
                val subtitle = StringBuilder("")
                val title = buildTitle(info)

                if (title != null) {
                    subtitle.append(title)
                }

                val description = record.shortAvailability()

                subtitle.append(description ?: "0")
                PermissionItem(
                    str,
                    info.getIconUrl(TwsApp.getInstance().applicationContext),
                    null,
                    null,
                    StyledText(buildSubtitle(info)),
                    android.R.attr.textColorPrimary,
                    StyledText(subtitle.toString()),
                    null,
                    false,
                    info.tooltip
                )
            } else {
                null
            }
        } else {
            item = null
        }
        shortAvailabilityItem = item
    }

    /**
     * Builds the row like short availability, but a missing marginInfo appends nothing instead of
     * "0". A null or unknown id leaves the row out.
     */
    private fun updateConfirmInfoItem(str: String?, record: Record) {
        val item: PermissionItem?
        if (str != null) {
            val info: PermissionDescriptor? = findRequest(str)
            item = if (info != null) {
                val subtitle = StringBuilder("")
                val title = buildTitle(info)
                if (title != null) {
                    subtitle.append(title)
                }

                val marginInfo = record.marginInfo()
                if (marginInfo != null) {
                    subtitle.append(marginInfo)
                }
                PermissionItem(
                    str,
                    info.getIconUrl(TwsApp.getInstance().applicationContext),
                    null,
                    null,
                    StyledText(buildSubtitle(info)),
                    android.R.attr.textColorPrimary,
                    StyledText(subtitle.toString()),
                    null,
                    false,
                    info.tooltip
                )
            } else {
                null
            }
        } else {
            item = null
        }
        marginInfoItem = item
    }

    /**
     * Clears the map first so keys from an earlier response do not survive. A null object leaves
     * the map empty, and each value is read with getString. A rebuild follows in every case.
     */
    private fun onPlaceholders(placeholders: JSONObject?) {
        loadedRequests.clear()
        if (placeholders != null) {
            val keys = placeholders.keys()
            if (keys != null) {
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = placeholders.getString(key)
                    loadedRequests.put(key, value)
                }
            }
        }

        scheduleRecordUpdate(record)
    }

    /**
     * PermissionSet is built once, from the listed fields merged with QuoteInfoFields.BASE_FIELDS.
     * getPermissionSet returns that merged set when enableTrading is true, and only the base
     * fields otherwise.
     */
    companion object {
        private const val LoggerName: String = "QuoteInfoPermissionBottomSheetDialogFragmentSubscription"
        private const val TradingPermissionId: String = "trading_permission_item_with_country_flag"
        /**
         * onQuoteInfoClick compares the clicked id against this value to detect a click on the
         * upgrade row.
         */
        private const val UpgradeMarketDataId: String = "UPGRADE_MARKET_DATA_ITEM_ID"
        private const val TradingRestrictionId: String = "trading_ineligibility_item"
        private val PermissionSet: FlagSet = FlagSet(
            MarketDataField.tag184,
            MarketDataField.tag469,
            MarketDataField.tag474,
            MarketDataField.tag475,
            MarketDataField.tag14,
            MarketDataField.tag183,
            MarketDataField.tag64,
            MarketDataField.tag97,
            MarketDataField.tag473
        ).apply {
            merge(
                QuoteInfoFields.BASE_FIELDS
            )
        }

        fun getPermissionSet(enableTrading: Boolean): FlagSet =
            if (enableTrading) PermissionSet else QuoteInfoFields.BASE_FIELDS
    }
}
