/*
 * Builds and launches the screens reached from a contract details view, and formats a few of its
 * labels. Order, exit-strategy and record-based launches pack the current selection and
 * subscription index into the intent through putContractDetailsExtras. They then either open
 * inside the host's table in multi-panel mode or start a plain activity. Conid gaps are reported
 * through logMissedConidEx, which both resolveConidEx and openOptionChain call before giving up.
 * The formatting helpers return spans or set a YesNoBand from percentage strings. They touch no
 * shared state.
 */
package atws.activity.contractdetails

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Pair

import app.combo.ComboPosition
import app.logging.Logger
import app.logging.StringUtils
import app.contracts.ComboContract
import app.contracts.SecurityType
import links.LinkInfo
import links.LinkType
import app.nav.AppFacade
import app.contract.selection.ContractSelectedParcelable
import app.sso.SsoAuthenticator

import atws.activity.combo.webapp.WebAppComboActivity
import atws.activity.orders.ExitStrategyActivity
import atws.impact.options.ImpactOptionChainActivity
import atws.shared.activity.base.ActivityStateMask
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.OrderUtils
import atws.shared.app.Analytics
import atws.shared.app.BaseClient
import atws.shared.options.OptionsUtils
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.YesNoBand
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil

import control.Control
import control.EventContract
import control.EventContractData
import control.LinksCache
import control.Record
import control.TradeAction

import portfolio.AccountSummaryData

import ssoserver.SsoAction

import utils.CommonUtils2
import utils.PrefixedLogger2

object ContractDetailsActUtils {
    @JvmField
    val log: PrefixedLogger2 = PrefixedLogger2("ContractDetailsActUtils")

    @JvmStatic
    fun putContractDetailsExtras(
        intent: Intent,
        cd: ContractDetailsHost,
        action: ContractSelectedParcelable?,
    ) {
        // The selection goes in even when null; the subscription index is added only when the host
        // has subscription callbacks, so a receiver must treat that extra as optional.
        intent.putExtra("atws.contractdetails.data", action)
        val cb: BaseSubscription.SubscriptionKey? = cd.getSubscriptionCallbacks()
        if (cb != null) {
            intent.putExtra("atws.contractdetails.index", cb.getIndex())
        }
    }

    @JvmStatic
    fun resolveConidEx(logger: Logger, record: Record, conId: Int?, isUnderlying: Boolean): Int? {
        // For an underlying lookup the conid is parsed out of the record's underlying conidEx
        // string; otherwise the caller's conId is passed through unchanged. Either path returns
        // null after logging when nothing is available.
        if (isUnderlying) {
            val underlyingConIdEx: String? = record.getUnderlyingConIdEx()
            return if (underlyingConIdEx != null) {
                ComboContract(underlyingConIdEx).conId
            } else {
                logMissedConidEx(logger, "Underlying missing ConidEx: " + record.getConIdEx() + " SEC Type: " + record.getSecType())
                null
            }
        } else {
            return if (conId == null) {
                logMissedConidEx(logger, "ConidEx: " + record.getConIdEx() + " SEC Type: " + record.getSecType())
                null
            } else {
                conId
            }
        }
    }

    @JvmStatic
    fun openBuyOrder(
        cd: ContractDetailsHost,
        eventContract: EventContract?,
        alSelection: ContractSelectedParcelable?,
        sameRecord: Boolean,
    ) {
        // Opens a fresh buy: no account summary is passed and the side is fixed to 'B', though
        // sameRecord true would still recompute the side from the event contract's position.
        startOrderActivity(
            cd, eventContract, null, alSelection, 'B', sameRecord
        )
    }

    @JvmStatic
    fun openEventContractOrder(
        side: EventContractData.Side,
        cdData: ContractDetailsViewModel,
        cdProvider: ContractDetailsHost,
    ) {
        val record: Record = cdData.getRecord()
        // YES and NO are separate contracts on the record; the chosen one is looked up as its own
        // record so the order ticket quotes that side.
        val contractId: ComboContract? = if (side == EventContractData.Side.YES) record.getYesContract() else record.getNoContract()
        val alSelection: ContractSelectedParcelable = ContractSelectedParcelable.fromRecord(Control.getInstance().getRecord(contractId))
        // The originator is copied from the current details' quote item so the new selection is
        // attributed to the same source screen.
        alSelection.getQuoteItem().setOriginator(cdData.getContractDetailsData().getQuoteItem().getOriginator())
        // sameRecord is false, so startOrderActivity keeps side 'B' and an order size of 0.
        openBuyOrder(cdProvider, record, alSelection, false)
    }

    @JvmStatic
    fun startOrderActivity(
        cd: ContractDetailsHost,
        eventContract: EventContract?,
        details: AccountSummaryData?,
        act: ContractSelectedParcelable?,
        action: Char,
        sameRecord: Boolean,
    ) {
        var alSelection: ContractSelectedParcelable? = act
        var actionLocal = action
        var initPos = 0.0
        // When closing, the size comes from the account summary if given, else from the event
        // contract. Unparsable or missing text gives 0. For example, position "-3" gives initPos
        // -3.0 and side 'B', while "5" or "0" gives 'S'.
        if (sameRecord) {
            val position: String? = if (details != null) details.getPosition() else eventContract?.getPosition()
            initPos = BaseUIUtil.parseDoubleOrZero(position).toDouble()
            // closing: a short position is bought back, a long one is sold
            actionLocal = if (initPos < 0.0) 'B' else 'S'
        }
        // The intent's target class comes from AppFacade rather than being named here.
        val intent = Intent(cd.getContext(), AppFacade.instance().getLoginHelper())

        // Only a close with both an event contract and a selection is run through the forecast,
        // which may answer with a different contract and side for closing the position.
        if (sameRecord && eventContract != null && alSelection != null) {
            val pair = OrderUtils.closePositionForecast(eventContract, alSelection, actionLocal)

            // The returned contract replaces the selection, and its side replaces the computed
            // one, only when it differs from the current selection; otherwise both are kept.
            if (!StringUtils.isSameValue(pair.first, alSelection)) {
                val first = pair.first
                val second = pair.second as Char

                log.logWithFlag(
                    "createOrder::Forecast contract Close Position, switching " +
                            alSelection.getSymbolName() + " to opposite " + first?.displayName + " (" + second + ")", true
                )
                alSelection = first
                actionLocal = second
            }
        }

        // Extras are written after any swap, so the order screen receives the forecast contract
        // and side, with the size still taken from the original position.
        putContractDetailsExtras(intent, cd, alSelection)
        intent.putExtra("atws.act.contractdetails.orderSize", initPos)
        intent.putExtra("atws.act.contractdetails.orderSide", actionLocal)
        intent.putExtra("atws.act.contractdetails.orderClose", sameRecord)

        intent.putExtra("atws.activity.orders.sameRecord", true)
        intent.putExtra("atws.activity.transparent", true)

        if (details != null) {
            intent.putExtra("atws.pportfolio.partition.id", details.getPartitionId())
        }
        // The host is put into its loading state before the launch in both panel modes.
        cd.setLoading2(true)
        if (Control.getInstance().isMultiPanelMode()) {
            cd.getTable().openActivity(intent)
        } else {
            cd.startActivity(intent)
        }
    }


    @JvmStatic
    fun formatPercentSpan(
        line: String?,
        prefixString: String?,
        percentString: String?,
        reversed: Boolean,
    ): CharSequence {
        // An empty prefix falls back to "-" and an empty percent to "-%", so both halves always
        // have text.
        val prefix: String? = if (!StringUtils.isNotEmpty(prefixString)) "-" else prefixString
        val text: String = OrderUtils.formatCurrencyAmount(line, true, prefix!!, "")
        val percent: String = "(" + (if (!StringUtils.isNotEmpty(percentString)) "-%" else percentString) + ")"
        val result: Spannable

        // Reversed puts the percent first. For example, text "12.50" and percent "3%" give "12.50
        // (3%)" with the small span from index 5 to 10. That covers the separating space and the
        // bracketed percent. Reversed gives "(3%) 12.50" with the span over the first 4
        // characters.
        if (reversed) {
            result = SpannableString("$percent $text")
        } else {
            result = SpannableString("$text $percent")
        }
        // the percent part is drawn smaller
        result.setSpan(
            RelativeSizeSpan(.66f),
            (if (reversed) 0 else text.length),
            (if (reversed) percent.length else result.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return result
    }


    @JvmStatic
    fun setYesNoPercentage(view: YesNoBand, v1: String?, v2: String?) {
        // v1 is read as the YES share directly; only when v1 is empty is v2 used as the NO share.
        // For example, "40%" gives 60. With both empty the band stays at 50.
        var value: Float
        var yes = 50.0f
        try {
            if (!v1.isNullOrEmpty()) {
                value = v1.replace("%", "")
                    .toFloat()
                yes = value
            } else if (!v2.isNullOrEmpty()) {
                value = v2.replace("%", "")
                    .toFloat()
                yes = 100 - value
            }
        } catch (_: NumberFormatException) {
            yes = 50.0f
        }

        view.percentage = yes
    }


    @JvmStatic
    fun openExitStrategy(cd: ContractDetailsHost, record: Record?, act: ContractSelectedParcelable?, allocationId: String?) {
        val state: ActivityStateMask = cd.getModel2()
        CommonUtils2.logWithFlag("CD.openExitStrategy(allocationId=$allocationId) states: $state", true)
        // A paused host does not open the exit-strategy screen; the call is logged and dropped.
        if (state.isPaused()) {
            CommonUtils2.logWarning("ignored showExitStrategyTool: OrderEditActivity is paused")
            return
        }
        try {
            // The position text decides the direction: empty or "0" stops with an error log, and a
            // leading "-" (a short position) opens the tool with SELL, anything else with BUY. For
            // example, "-100" gives SELL and "25" gives BUY.
            val description: String? = ContractDetailsPositionSectionBase.resolveDescription(record, allocationId)
            if (StringUtils.isNotEmpty(description)) {
                if (!StringUtils.isSameText(description, "0")) {
                    val action = if (description!!.startsWith("-")) TradeAction.SELL else TradeAction.BUY
                    val intent: Intent = ExitStrategyActivity.createIntent(cd.getContext(), action.code)
                    if (StringUtils.isNotEmpty(allocationId)) {
                        intent.putExtra("atws.pportfolio.partition.id", allocationId)
                    }
                    putContractDetailsExtras(intent, cd, act)
                    if (Control.getInstance().isMultiPanelMode()) {
                        // The screen is started for a result under the EXIT_STRATEGY request code
                        // in both panel modes, so the host's result handling must recognise that
                        // code.
                        cd.getTable().openActivityForResult(intent, ActivityRequestCodes.EXIT_STRATEGY)
                    } else {
                        cd.startActivityForResult(intent, ActivityRequestCodes.EXIT_STRATEGY)
                    }
                } else {
                    CommonUtils2.logError("openExitStrategy ignored: position is zero")
                }
            } else {
                CommonUtils2.logError("openExitStrategy ignored: position is null")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            CommonUtils2.logErrorWithCause("showExitStrategyTool error: $e", e)
        }
    }

    @JvmStatic
    fun logMissedConidEx(logger: Logger, issueDetails: String) {
        // The same issue text goes to the local log and, wrapped in an Exception, to Analytics.
        // The sanitized user name is sent under the METHOD parameter and the issue text under
        // ERROR.
        val issue = "MP-7795: Conid was not found. $issueDetails"
        logger.info("-> ContractDetailsActUtils.logMissedConidEx $issue")

        Analytics.logEvent(
            Analytics.Event.EXCEPTION,
            Exception(issue),
            mapOf(
                Analytics.Param.METHOD.id() to Analytics.sanitize(ConfigStorage.instance.uname),
                Analytics.Param.ERROR.id() to issue
            )
        )
    }

    @JvmStatic
    fun openActivityForRecord(
        cd: ContractDetailsHost,
        rec: Record?,
        alSelection: ContractSelectedParcelable?,
        clazz: Class<*>,
        allocationId: String?,
    ) {
        // A plain, non-transparent launch of startActivityForRecord.
        startActivityForRecord(cd, rec, alSelection, clazz, allocationId, false)
    }

    @JvmStatic
    fun startActivityForRecord(
        cd: ContractDetailsHost,
        rec: Record?,
        alSelection: ContractSelectedParcelable?,
        clazz: Class<*>,
        allocationId: String?,
        transparent: Boolean,
    ) {
        // Every launch carries the selection, transparency flag, conidEx and security type code. A
        // null record gives a null conidEx and whatever type SecurityType.fromCode returns for
        // null.
        val intent = Intent(cd.getContext(), clazz)
        intent.putExtra("atws.contractdetails.data", alSelection)
        intent.putExtra("atws.activity.transparent", transparent)
        val conIdExchange: String? = rec?.getConIdEx()
        val secType: SecurityType = SecurityType.fromCode(rec?.getSecType())
        intent.putExtra("atws.activity.conidExchange", conIdExchange)
        intent.putExtra("atws.activity.secType", secType.getCode())

        var symbol: String? = rec?.getContractDetails()?.getUnderlying()
        var exchange: String? = rec?.getExchange()
        var description1: String? = rec?.getDescription1()
        var description2: String? = rec?.getDescription2()
        var description3: String? = rec?.getDescription3()
        var eventTrading: Boolean? = rec?.isEventTrading()
        // When the record gives no underlying symbol, including when the record itself is null,
        // all descriptive fields are taken from the selection's quote item instead.
        if (symbol == null) {
            val quoteItem = alSelection?.getQuoteItem()
            symbol = quoteItem?.getDisplayNameFor(false)
            // If the quote item's display name is just the security type code, the symbol from the
            // selection's details is used instead.
            if (StringUtils.isSameValue(symbol, secType.getCode())) {
                symbol = alSelection?.getDetails()?.getSymbol()
            }
            description1 = quoteItem?.description1
            description2 = quoteItem?.description2
            // The third description is filled from the quote item's description4, and the exchange
            // from its quote key.
            description3 = quoteItem?.description4
            exchange = quoteItem?.quoteKey
            eventTrading= quoteItem?.isEventTrading
        }
        intent.putExtra(
            "atws.activity.symbol",
            BaseUIUtil.buildDescription(conIdExchange, secType, symbol, description1, description2, description3, eventTrading ?: false)
        )
        intent.putExtra("atws.activity.exchange", exchange)
        intent.putExtra("atws.activity.underlying.secType", secType.getCode())
        intent.putExtra("atws.activity.ext_pos_holder", rec?.getExtPosHolder())
        // The allocation id travels under the "misc" key and only when present.
        if (allocationId != null) {
            intent.putExtra("atws.contractdetails.misc", allocationId)
        }
        if (Control.getInstance().isMultiPanelMode()) {
            cd.getTable().openActivity(intent)
        } else {
            cd.startActivity(intent)
        }
    }

    @JvmStatic
    fun openEventTraderOrder(context: Context?, conId: Int, isClose: Boolean) {
        // Without a context nothing is opened; only an error is logged.
        if (context == null) {
            CommonUtils2.logError(".openEventTraderOrder ")
            return
        }
        // The same word, "close" or "buy", is sent as both the side and the intent parameter of
        // the SSO action.
        val side = if (isClose) "close" else "buy"
        SsoAuthenticator.openSsoByType(
            context,
            SsoAction.createEventTrader()
                .addParams(
                    mutableMapOf(
                        "conid" to "$conId",
                        "side" to side,
                        "intent" to side
                    )
                )
        )
    }


    @JvmStatic
    fun openPortfolio() {
        val linkType: LinkType = LinkType.PORTFOLIO
        // The portfolio link must already be in LinksCache; when it is absent nothing is opened
        // and only an info line is logged.
        val link: LinkInfo? = LinksCache.getInstance().findLink(linkType)
        if (link != null) {
            BaseClient.getInstance().sendSso(link.url)
        } else {
            log.info("Failed to get $linkType. It is not clear how we achieved this point")
        }
    }

    @JvmStatic
    fun openOptionChain(
        cd: ContractDetailsHost,
        cdData: ContractDetailsViewModel,
        isRollover: Boolean,
        logger: Logger,
    ) {
        val record: Record = cdData.getRecord()
        // Listed symbols use the record's rollover conidEx and others its regular one. This choice
        // does not depend on isRollover, which only selects the chain parameters.
        val conIdExchange: String? = if (cdData.getSymbolInfo().isListed()) record.getRolloverConIdEx() else record.getConIdEx()
        if (conIdExchange == null) {
            logMissedConidEx(
                logger,
                "ConidEx: " + record.getConIdEx() + " SEC Type: " + cdData.getSymbolInfo() + " Rollover mode: " + isRollover
            )
            return
        }
        val chainArgs: OptionsUtils.ChainParams
        if (isRollover) {
            // Rollover chains also carry the current contract paired with its parsed position (0
            // when unparsable) and the record's auto-roll flag.
            chainArgs = OptionsUtils.ChainParams.forRollover(
                ComboContract(conIdExchange), cdData.getCurrency(),
                Pair.create(record.contract(), BaseUIUtil.parseDoubleOrZero(record.getPosition())),
                record.isAutoRoll()
            )
        } else {
            chainArgs = OptionsUtils.ChainParams.create(ComboContract(conIdExchange), cdData.getCurrency(), false)
        }
        val ctx: Context? = cd.getContext()
        // With no context the chain is silently not opened; otherwise its result comes back under
        // the CHAIN request code.
        if (ctx != null) {
            cd.startActivityForResult(
                ImpactOptionChainActivity.createIntent(ctx, chainArgs),
                ActivityRequestCodes.CHAIN
            )
        }
    }

    @JvmStatic
    fun openComboWebApp(cd: ContractDetailsHost, rec: Record?, isRollover: Boolean) {
        val underlyingSymbol: String? = rec?.getContractDetails()?.getUnderlying()
        val context = cd.getContext()
        // Nothing happens when either the record or the context is missing.
        if (rec != null && context != null) {
            val exchangeId: ComboContract = rec.contract()
            val secType = SecurityType.fromCode(rec.getSecType())
            val underlyingConidEx: String?
            if (SecurityType.isOptionOrFop(secType)) {
                underlyingConidEx = rec.getUnderlyingConIdEx()
            } else {
                underlyingConidEx = exchangeId.spec
            }
            // The position text is parsed with a fallback of 0.
            val initialPositionSize: Double = BaseUIUtil.parseDoubleOrZero(rec.getPosition()).toDouble()
            val positions: MutableList<ComboPosition> = ArrayList()
            val comboArgs: OptionsUtils.WebAppStartParams
            if (isRollover) {
                positions.add(ComboPosition(exchangeId, initialPositionSize))
            }
            if (underlyingConidEx != null) {
                if (underlyingSymbol != null) {
                    val underlyingContract = ComboContract(underlyingConidEx)
                    // Rollover starts the web app with the record's contract and position as the
                    // starting leg; otherwise it starts in REGULAR mode with no leg.
                    comboArgs = if (isRollover) {
                        OptionsUtils.WebAppStartParams.forPositions(
                            underlyingContract,
                            underlyingSymbol,
                            secType,
                            Pair.create(exchangeId, initialPositionSize),
                            true
                        )
                    } else {
                        OptionsUtils.WebAppStartParams.create(
                            OptionsUtils.ComboWebAppStartupMode.REGULAR,
                            underlyingContract,
                            underlyingSymbol,
                            secType,
                            null,
                            true
                        )
                    }
                    cd.startActivityForResult(
                        WebAppComboActivity.createIntent(context, comboArgs, false),
                        ActivityRequestCodes.CHAIN
                    )
                } else {
                    // Unlike the null record or context case, a missing underlying symbol or conid
                    // throws IllegalStateException to the caller.
                    throw IllegalStateException("Underlying symbol is not found")
                }
            } else {
                throw IllegalStateException("Underlying conid is not found")
            }
        }
    }
}
