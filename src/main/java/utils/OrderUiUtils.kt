/*
 * Shared helpers for the order and trading screens, all held in one companion object whose only
 * mutable state is the enabled flag. Most helpers build styled text: they append pieces to a
 * SpannableStringBuilder, then set color, bold or image spans over ranges measured from the text
 * just appended. Other helpers pick resource ids by app brand, derive display names and routing
 * exchanges from a Record, and open links from the links cache or after loading them.
 * requestTimeZone and requestContractDescription answer at once when the Record already has the
 * field, else subscribe and call back once on the first update that brings it.
 */
package utils

import account.AccountAnnotateData
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.icu.util.Currency
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import atws.activity.orders.orderconditions.OrderConditionsMessage
import atws.activity.tradelaunchpad.TradeLaunchpadFormatter
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.ConfigStorage
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.ComplianceAnnotationUtil
import atws.shared.util.BaseUIUtil
import atws.shared.util.ScreenMetrics
import atws.shared.web.WebAppParams
import column.WebAppColumnsDescriptorWrapper
import app.contracts.ComboContract
import contracts.ContractDescription
import app.contracts.SecurityType
import control.AllowedFeatures
import control.AppType
import control.Control
import control.ContractProvider
import control.LinksCache
import control.Record
import control.SecurityState
import control.TradeAction
import lorvavia.platform.LorvaViaPlatformAccessor
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import links.LinkAvailabilityListener
import links.LinkInfo
import links.LinksDescriptor
import linkservice.LinksLoader
import resources.StringResources
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.action.BaseModel
import app.nav.AppFacade
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import app.sso.SsoAuthenticator
import app.xml.tags.AlertFieldIds
import app.logging.StringUtils

/**
 * Works only as a holder for its companion object; every helper lives there and none needs an
 * instance.
 */
abstract class OrderUiUtils {

    companion object helper {
        /**
         * Set through setEnabled and read through isEnabled; shouldShowTip uses it to choose the
         * unit of the tip timer. It is shared by every caller in the process.
         */
        private var enabled = false

        /**
         * Resource ids are chosen by brand on every read: the HSBC build gets its own variant,
         * every other build gets the default one.
         */
        @JvmStatic
        val primaryTitleRes: Int
            get() = if (AppType.hsbc()) {
                 ResourceIds.primaryTitleHsbc
            } else {
                 ResourceIds.primaryTitle
            }

        /**
         * Plays the system click sound on the view (when sounds are enabled for it).
         */
        fun playClickSound(view: View) {
            view.playSoundEffect(android.view.SoundEffectConstants.CLICK)
        }

        /**
         * Both arguments are optional and are handled on their own, so a caller may pass either
         * one, both or neither; with neither the call does nothing.
         */
        fun clearFocusOf(activity: Activity? = null, optional: View? = null) {
            if (activity != null) {
                BaseUIUtil.hideKeyboard(activity)
                val focusedView = activity.currentFocus
                if (focusedView != null) {
                    focusedView.clearFocus()
                }
            }

            // Covers a view that may hold focus outside the activity's current focus, such as one
            // inside a dialog, by hiding the keyboard from that view and clearing whatever focused
            // child it has.
            if (optional != null) {
                BaseUIUtil.hideKeyboardFromView(optional)
                val focusedView = optional.findFocus()
                if (focusedView != null) {
                    focusedView.clearFocus()
                }
            }
        }

        val subtitleRes: Int
            get() = if (AppType.hsbc()) {
                 ResourceIds.subtitleHsbc
            } else {
                 ResourceIds.subtitle
            }

        val detailRes: Int
            get() = if (AppType.hsbc()) {
                 ResourceIds.detailHsbc
            } else {
                 ResourceIds.detail
            }

        /**
         * Three-way brand choice: HSBC is checked first, then Global Trader, and any other build
         * falls back to the default badge.
         */
        val badgeRes: Int
            get() = if (AppType.hsbc()) {
                 ResourceIds.badgeHsbc
            } else if (AppType.globalTrader()) {
                 ResourceIds.badgeGlobalTrader
            } else {
                 ResourceIds.badge
            }

        /**
         * Compact means portrait on a phone layout; a tablet layout is never compact, even in
         * portrait.
         */
        fun isCompactLayout(context: Context): Boolean =
            ScreenMetrics.isPortrait(context) && !BaseUIUtil.isTabletLayout()

        @JvmStatic
        fun handleLinkDescriptor(linksDescriptor: LinksDescriptor) {
            // Without a link type or a non-empty type key there is nothing to look up, so the call
            // returns quietly.
            val linkType = linksDescriptor.linkType() ?: return
            val typeId = linkType.key()
            if (StringUtils.isNullOrEmpty(typeId)) {
                return
            }

            // The cache maps a link type key to that type's list of links; a missing entry means
            // the type was never loaded.
            @Suppress("UNCHECKED_CAST")
            val links = LinksCache.getInstance().links[typeId]
            if (links == null) {
                LinksLoader.requestLinks(linkType, object : LinkAvailabilityListener {
                    override fun onLinksLoaded(links: Map<String, List<LinkInfo>>) {
                        BaseTwsPlatform.post {
                            // Only the entry for the requested type is used from the loaded map; a
                            // missing entry becomes an empty list, so nothing opens.
                            applyLinks(linksDescriptor, links[typeId] ?: emptyList())
                        }
                    }

                    override fun onError(error: String?) {
                        LogUtils.logError("Failed to get links for $typeId. Reason: ${StringUtils.notNull(error)}")
                    }
                })
            } else {
                applyLinks(linksDescriptor, links)
            }
        }

        /**
         * Opens every link whose id equals the descriptor's id. If the list holds two links with
         * that id, both open.
         */
        private fun applyLinks(linksDescriptor: LinksDescriptor, links: List<LinkInfo>) {
            val descriptorId = linksDescriptor.linkId() ?: return
            for (linkInfo in links) {
                val linkInfoId = linkInfo.id() ?: continue
                if (linkInfoId == descriptorId) {
                    openLink(linkInfo)
                }
            }
        }

        /**
         * Needs a url, a title and a top activity, and returns silently when any of them is null.
         * An https url opens in the in-app web view with SSO skipped, and any other scheme goes
         * through the SSO link handling.
         */
        fun openLink(linkData: LinkInfo) {
            val url = linkData.url() ?: return
            val title = linkData.title() ?: return
            val topActivity = AppFacade.getTopActivity() ?: return

            if (UrlSchemeChecks.isHttpsUrl(Uri.parse(linkData.url()).scheme)) {
                val webAppParams = WebAppParams().setTitle(title).setBaseUrl(url).setSkipSsoAuthentication(true)
                LogUtils.logWithFlag("BaseLinksLogic.openInternalBrowser: $url", true)
                topActivity.startActivity(AppFacade.getAccountIntents().createWebAppIntent(topActivity, webAppParams))
            } else {
                SsoAuthenticator.processSsoLinkClick(topActivity, url, title)
            }
        }

        /**
         * Replaces one character of the first match of iconPlaceholder with the tinted drawable,
         * scaled to maxHeight times multiplier while keeping its aspect ratio. The builder is
         * changed in place and also returned.
         */
        fun insertIconSpan(
            spannableStringBuilder: SpannableStringBuilder,
            maxHeight: Int,
            multiplier: Float,
            iconPlaceholder: String,
            iconResId: Int,
            iconColor: Int,
            context: Context
        ): SpannableStringBuilder {
            // When the drawable cannot be loaded, the text is returned unchanged.
            val iconDrawable = AppCompatResources.getDrawable(context, iconResId)
                ?: return spannableStringBuilder
            val iconStart = spannableStringBuilder.indexOf(iconPlaceholder)

            if (iconStart != -1) {
                iconDrawable.setTint(iconColor)
                // Example: a 48 by 24 drawable has a ratio of 2.0; with maxHeight 40 and
                // multiplier 0.5 the height is 20 and the width is 10.
                val aspectRatio = iconDrawable.intrinsicHeight.toFloat() / iconDrawable.intrinsicWidth.toFloat()
                val height = maxHeight * multiplier
                val width = (height / aspectRatio).toInt()
                iconDrawable.setBounds(0, 0, width, height.toInt())
                // The span covers the character one past the start of the match, so the
                // placeholder must have at least two characters for the span to stay inside the
                // text.
                spannableStringBuilder.setSpan(
                    ImageSpan(iconDrawable, ImageSpan.ALIGN_BASELINE),
                    iconStart + 1,
                    iconStart + 2,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            return spannableStringBuilder
        }

        @JvmStatic
        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }

        /**
         * Does nothing unless both views are given. The icon shows and the target is clickable
         * only when the accessor has at least one annotation. The click listener and the icon are
         * still set for any non-null accessor, even when the count is zero.
         */
        fun bindAccountButton(
            icon: ImageView?,
            clickTarget: View?,
            accessor: AccountAnnotateData?,
            screen: String = "Portfolio"
        ) {
            if (icon != null && clickTarget != null) {
                val isValueChanged = accessor != null && accessor.annotationCount() > 0

                icon.setVisibility(if (isValueChanged) View.VISIBLE else View.GONE)
                clickTarget.setClickable(isValueChanged)

                if (accessor != null) {
                    clickTarget.setOnClickListener {
                        ComplianceAnnotationUtil.showAnnotation(accessor, screen, "")
                    }

                    ComplianceAnnotationUtil.setIcon(icon, accessor.annotationCount())
                }
            }
        }

        @JvmStatic
        fun shouldShowTip(errorContext: Boolean): Boolean {
            if (!AllowedFeatures.isChartTimeZoneAllowed()) {
                return false
            }
            val settings = UserPersistentStorage.instance() ?: return false
            // While enabled the elapsed time is counted in seconds instead of days
            val isValueChanged = settings.isTipTimerStarted() &&
                    (ZonedDateTime.of(
                LocalDateTime.now(),
                ZoneId.of("UTC")
            ).toEpochSecond() * 1000 - settings.tipTimerStart()) / (if (isEnabled()) 1000L else 24 * 60 * 60 * 1000L) >= 40L
            return !errorContext && settings.isTipAllowed() && !settings.isTipDismissed() && !settings.isTipSuppressed() && !isValueChanged
                    && !settings.isTipShown()
        }

        @JvmStatic
        fun buildOrderDescription(
            orderDescriptionList: List<String>,
            context: Context
        ): SpannableStringBuilder {
            val builder = SpannableStringBuilder("")
            orderDescriptionList.forEachIndexed { index, item ->
                builder.append(item)
                if (index != orderDescriptionList.size - 1) {
                    builder.append("\n")
                    val resValue = StringResources.getString(StringIds.orderDescriptionSeparator)
                    builder.append(resValue)
                    builder.append(" ")
                    // Start index example: after "Buy" with separator "or" the text is "Buy\nor "
                    // with length 7, so the start is 7 - 1 - 2 = 4. The span therefore covers "or
                    // " and leaves the newline out.
                    builder.setSpan(
                        ForegroundColorSpan(BaseUIUtil.getThemeColor(context, ColorIds.orderSeparator)),
                        builder.length - 1 - resValue.length,
                        builder.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            return builder
        }

        @JvmStatic
        fun buildItemLabel(
            itemName: String,
            detail: String?,
            hasQuantity: Boolean,
            context: Context
        ): SpannableStringBuilder {
            val builder = SpannableStringBuilder()
            builder.append(itemName)
            if (detail != null) {
                builder.append(" ")
                val index = builder.length
                builder.append("(").append(detail).append(")")
                // Only "(detail)" is colored, and only when hasQuantity is true; the space before
                // it is left unstyled because index is taken after appending it.
                if (hasQuantity) {
                    builder.setSpan(
                        ForegroundColorSpan(BaseUIUtil.getThemeColor(context, ColorIds.itemDetail)),
                        index,
                        builder.length,
                        0
                    )
                }
            }
            return builder
        }

        /**
         * The price is formatted with a forced sign and no currency, and is colored according to
         * the raw price string. A non-blank fx price follows in parentheses and is colored in the
         * same way.
         */
        fun buildPriceSpan(
            context: Context,
            price: String?,
            fxPrice: String?
        ): SpannableStringBuilder {
            val builder = SpannableStringBuilder("")
            if (price != null) {
                // Because the currency id is null, formatCurrency falls back to the signed amount
                // alone when Currency.getInstance throws on it.
                val formattedText = formatCurrency(null, price, true)
                builder.append(formattedText)
                builder.setSpan(
                    ForegroundColorSpan(
                        BaseUIUtil.getColorByString(price, context)
                    ), 0, formattedText.length, 0
                )
            }
            if (fxPrice != null && fxPrice.trim().isNotEmpty()) {
                val currentLength = builder.toString().length
                builder.append(" ")
                builder.append("(" + formatCurrency(null, fxPrice, true) + ")")
                // The span starts one past the old length, so the separating space stays
                // uncolored; for example "+5" then " (-3)" colors the range 3 to 7, which is
                // "(-3)".
                builder.setSpan(
                    ForegroundColorSpan(
                        BaseUIUtil.getColorByString(fxPrice, context)
                    ), currentLength + 1, builder.toString().length, 0
                )
            }
            return builder
        }

        @JvmStatic
        fun getColorForCode(character: Char?, context: Context): Int {
            return BaseUIUtil.getThemeColor(context, getColorResForCode(character))
        }

        fun getColorResForCode(character: Char?): Int {
            return when (character) {
                'B', 'I' -> ColorIds.buySide
                'D', 'S' -> ColorIds.sellSide
                else -> ColorIds.neutralSide
            }
        }

        /**
         * Ids are truncated with toInt, so 3.7 looks up column 3. Unknown ids and descriptors
         * without an hmds id are logged and skipped. The LinkedHashSet keeps the input order and
         * drops repeated descriptors.
         */
        fun collectColumnDescriptors(colIdSet: List<Number>): MutableSet<WebAppColumnsDescriptorWrapper.ColumnDescriptor> {
            val result = LinkedHashSet<WebAppColumnsDescriptorWrapper.ColumnDescriptor>()
            colIdSet.forEach { item ->
                val id = item.toInt()
                val descriptor = WebAppColumnsDescriptorWrapper.getColumnDescriptor(id)
                when {
                    descriptor == null -> LogUtils.logError("Could not find ColumnDescriptor for id: $id")
                    descriptor.hmdsId() == null -> LogUtils.logError("Could not find hmds id for column descriptor with id: $id")
                    else -> result.add(descriptor)
                }
            }
            return result
        }

        /**
         * Passes the record's contract fields to ContractDescription.create and returns its text
         * form.
         */
        fun getContractDescription(record: Record): String {
            return ContractDescription.create(
                record.contract(),
                record.conid(),
                record.underlying(),
                record.symbol(),
                record.localSymbol(),
                record.expiry(),
                record.companyName(),
                record.isEventContract()
            ).toString()
        }

        /**
         * Returns null for a null or blank input, JSON that does not parse, a message without
         * conditions, or an empty condition list. Otherwise it returns the localized cancel or
         * order label, a space and the number of conditions, with left-to-right direction forced.
         */
        fun getConditionSummary(creator: String?): String? {
            if (creator == null || creator.isBlank()) {
                return null
            }
            val orderConditionsMessage = creator.fromJsonOrNull(
                OrderConditionsMessage::class.java
            ) ?: return null
            val parcelable = orderConditionsMessage.orderConditions ?: return null
            val conditions = parcelable.conditionList
            if (conditions.isEmpty()) {
                return null
            }

            val itemsCount = conditions.size
            return BaseUIUtil.forceLTRTextDirection(
                StringResources.getString(
                    if (parcelable.isCancelOrder) {
                        StringIds.cancelOrderConditions
                    } else {
                        StringIds.orderConditions
                    }
                ) + " " + itemsCount).toString()
        }

        /**
         * The first matching case decides the name. Event contracts use their title, and multi-leg
         * contracts use the HTML description as plain text. Untradable types have no name. Every
         * other record uses its local symbol, then its symbol, with the routing exchange appended
         * when that setting is on.
         */
        private fun getRecordDisplayName(record: Record): String? {
            if (record.isEventContract()) {
                return record.eventContractData()?.title
            }
            if (record.contract().hasLegs()) {
                return HtmlToText.htmlToText(record.htmlDescription())
            }
            if (SecurityType.isUntradable(record.secTypeObj())) {
                return null
            }

            var displayName = record.localSymbol()
            if (StringUtils.isNullOrEmpty(displayName)) {
                displayName = record.symbol()
            }
            if (StringUtils.isNullOrEmpty(displayName)) {
                return null
            }
            // The record's effective routing exchange is passed as the preferred value and its
            // primary routing exchange as the fallback, with no SMART default.
            val routingExchange = getExchangeName(record.contract(), record.primaryRoutingExchange(), record.effectiveRoutingExchange(), false)
            if (!StringUtils.isNullOrEmpty(routingExchange)) {
                val showRoutingExchangeSetting =
                    Control.instance().getAuthStore().showRoutingExchange()
                // The exchange is appended only when the name does not already end with it, so
                // "AAPL" with "NASDAQ" becomes "AAPL@NASDAQ" and is not suffixed twice.
                if (showRoutingExchangeSetting && !displayName!!.endsWith(routingExchange)) {
                    displayName += "@$routingExchange"
                }
            }

            return displayName
        }

        fun getDisplayNameOrFallback(record: Record): String? {
            val displayName = getRecordDisplayName(record)
            // Falls back to the company name only when no display name was derived and the config
            // allows the fallback; the company name itself may still be null.
            return if (StringUtils.isNullOrEmpty(displayName) && ConfigStorage.instance.useCompanyNameFallback()) {
                record.companyName()
            } else {
                displayName
            }
        }

        @JvmStatic
        fun isEnabled(): Boolean = enabled

        fun dashIfEmpty(value: String?): String? {
            // Both null and "" become an em dash, so this returns null only when given null is
            // impossible; any non-empty value passes through.
            return if (StringUtils.isNullOrEmpty(value)) "—" else value
        }

        @JvmStatic
        fun getExchangeName(
            contract: ComboContract?,
            localExchange: String?,
            primary: String?,
            defaultIfNone: Boolean
        ): String {
            if (StringUtils.isNotEmpty(primary)) {
                return primary!!
            }

            val optExchange = contract?.getExchange() ?: ""
            val exchange = localExchange ?: ""
            val defVal = if (StringUtils.isNotEmpty(exchange)) {
                exchange
            } else if (defaultIfNone) {
                "SMART"
            } else ""

            return SecurityState.firstNonBlank(optExchange, defVal)
        }

        /**
         * Forex and crypto always give "". A non-blank effective exchange is returned as it is.
         * Otherwise the user's exchange, then the primary one, is used; null, "ZERO" and "SMART"
         * all give "".
         */
        fun getRoutingExchange(record: Record): String {
            val secType = record.secTypeObj()
            val userRoutingExchange = record.contract().getExchange()
            val primaryRoutingExchange = record.primaryRoutingExchange()
            val effectiveRoutingExchange = record.effectiveRoutingExchange()

            if (secType == SecurityType.FOREX || secType == SecurityType.CRYPTO) {
                return ""
            }
            if (!effectiveRoutingExchange.isNullOrBlank()) {
                return effectiveRoutingExchange
            }

            val routingExchange = when {
                !userRoutingExchange.isNullOrBlank() -> userRoutingExchange
                !primaryRoutingExchange.isNullOrBlank() -> primaryRoutingExchange
                else -> null
            }
            if (routingExchange == null || routingExchange == "ZERO" || routingExchange == "SMART") return ""
            return routingExchange
        }

        /**
         * Gives the contract's time zone to the callback: at once when the record has it, else on
         * the first record update that brings it.
         */
        fun requestTimeZone(conIdEx: String, callback: (String) -> Unit) {
            // The callback may run before this method returns, or later on a record update.
            val record: Record = Control.instance().getRecord(conIdEx)
            val timeZone = record.getTimeZone()
            if (timeZone != null) {
                callback(timeZone)
                return
            }
            // The subscription asks for the time zone field. The record is requested only when
            // subscribe returns true.
            if (record.subscribe(object : ContractProvider {
                    override fun getContractInfo(): FlagSet = FlagSet(AlertFieldIds.TIME_ZONE.getId())

                    override fun onRecordChanged(record: Record) {
                        val value = record.getTimeZone()
                        if (value != null) {
                            // Unsubscribes before calling back, so the callback runs at most once
                            // even if later updates carry the field again.
                            record.unsubscribe(this)
                            callback(value)
                        }
                    }
                }, true)) {
                Control.instance().requestRecord(record)
            }
        }

        /**
         * Works like requestTimeZone, but for the contract description field: it answers at once
         * when the value is present, else it answers once on the first update that carries it.
         */
        fun requestContractDescription(conIdEx: String, callback: (String) -> Unit) {
            val record: Record = Control.instance().getRecord(conIdEx)
            val description = record.contractDescription()
            if (description == null) {
                // Waits for the description to arrive with the next record update
                if (record.subscribe(object : ContractProvider {
                        override fun getContractInfo(): FlagSet = FlagSet(MarketDataField.CONTRACT_DESCRIPTION)

                        override fun onRecordChanged(record: Record) {
                            val value = record.contractDescription()
                            if (value != null) {
                                record.unsubscribe(this)
                                callback(value)
                            }
                        }
                    }, true)) {
                    Control.instance().requestRecord(record)
                }
            } else {
                callback(description)
            }
        }

        /**
         * The position is found in wholeMsg but applied to the builder, so the builder's text must
         * line up with wholeMsg. Only the first occurrence is bolded, and nothing happens when the
         * part is absent.
         */
        fun applyBoldSpan(
            spannableStringBuilder: SpannableStringBuilder,
            wholeMsg: String,
            boldPartOfMsg: String
        ) {
            val start = wholeMsg.indexOf(boldPartOfMsg)
            if (start != -1) {
                spannableStringBuilder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + boldPartOfMsg.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        /**
         * Builds up to three parts in order: the last price, then the ask price with pips styling,
         * then the status text in parentheses. Each part is colored over its own range, and a null
         * record gives empty text.
         */
        fun buildRecordLabel(record: Record?, context: Context): SpannableStringBuilder {
            val builder = SpannableStringBuilder("")
            if (record == null) {
                return builder
            }
            val lastPrice = TradeLaunchpadFormatter.formatLastPrice(record)
            if (StringUtils.isNotEmpty(lastPrice)) {
                builder.append(lastPrice)
                val mktShowMode = BaseUIUtil.getMktDataShowModeForRecord(record, record.marketDataFlags(), false)
                val lastPriceColor = BaseUIUtil.getColorForQuantity(mktShowMode, -1, true, context)
                // A value of -1 from the color helpers means no color, so no span is set; the
                // background follows the same rule.
                if (lastPriceColor != -1) {
                    builder.setSpan(ForegroundColorSpan(lastPriceColor), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                val lastPriceBackground = BaseUIUtil.getColorForOrderType(mktShowMode, -1, true, context)
                if (lastPriceBackground != -1) {
                    builder.setSpan(BackgroundColorSpan(lastPriceBackground), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            val askPrice = record.askPrice()
            if (askPrice != null && askPrice.isNotEmpty()) {
                builder.append(" ")
                val sppanableForSuperscriptPips = BaseUIUtil.buildPipsSpan(askPrice, record.pipsPrecision(), false)
                val bidWithBidi: CharSequence = BaseUIUtil.forceLTRTextDirection(sppanableForSuperscriptPips)
                builder.append(bidWithBidi)
                val askColor = BaseUIUtil.getColorForTrendAndText(record.trend(), askPrice, context)
                // The range is measured back from the end by the appended text's length, which
                // takes in any direction marks that forceLTRTextDirection added.
                builder.setSpan(ForegroundColorSpan(askColor), builder.length - bidWithBidi.length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            val label = TradeLaunchpadFormatter.formatStatusText(record, context, true)
            if (label == null || label.isEmpty()) {
                return builder
            }
            // The label color covers the whole " (label)" piece, including the leading space and
            // the parentheses.
            val priceWithSize = " (" + BaseUIUtil.forceLTRTextDirection(label) + ")"
            builder.append(priceWithSize)
            val labelColor = BaseUIUtil.getColorForTrendAndText(record.trend(), label, context)
            builder.setSpan(ForegroundColorSpan(labelColor), builder.length - priceWithSize.length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return builder
        }

        @JvmStatic
        fun formatPriceText(currencyId: String?, amount: String?): CharSequence {
            return formatCurrency(currencyId, amount)
        }

        /**
         * The amount formatted as formatCurrency does, as plain text (so that callers can append to it).
         */
        fun formatCurrencyText(currencyId: String?, amount: String?, isPositiveMaybe: Boolean = false): String {
            return formatCurrency(currencyId, amount, isPositiveMaybe).toString()
        }

        // Adds the sign and the currency symbol, a one-character symbol goes before the amount
        private fun formatCurrency(currencyId: String?, amount: String?, isPositiveMaybe: Boolean = false): CharSequence {
            var localAmount = amount
            if (localAmount == null) {
                return BaseUIUtil.forceLTRTextDirection("")
            }
            if (localAmount.isEmpty()) {
                return BaseUIUtil.forceLTRTextDirection(localAmount)
            }
            if (StringUtils.areEqual(localAmount, StringResources.getString(StringIds.amountPlaceholder))) {
                return BaseUIUtil.forceLTRTextDirection(localAmount)
            }

            val digitWithoutDotBuilder = StringBuilder()
            for (char in localAmount) {
                if (char.isDigit()) {
                    digitWithoutDotBuilder.append(char)
                }
            }
            // Any amount whose digits are all zero, or that has no digits at all, gets no sign, so
            // "-0.00" becomes "0.00" even with isPositiveMaybe.
            val isZero = digitWithoutDotBuilder.all { it == '0' }
            val isNegative = localAmount[0] == '-'
            if (isNegative) {
                // The minus sign is stripped here and added back through signSymbol, so it can sit
                // before a one-character currency symbol.
                localAmount = localAmount.substring(1)
            }
            val signSymbol = when {
                isZero -> ""
                isNegative -> "-"
                isPositiveMaybe -> "+"
                else -> ""
            }
            try {
                val currency = Currency.getInstance(currencyId)
                var symbol = currency.getSymbol(Locale.getDefault(Locale.Category.FORMAT))
                if (symbol == null) {
                    symbol = signSymbol + localAmount
                }
                val result = if (symbol.length == 1) {
                    signSymbol + symbol + localAmount
                } else {
                    signSymbol + localAmount + " " + symbol
                }
                return BaseUIUtil.forceLTRTextDirection(result)
            } catch (_: Exception) {
                return BaseUIUtil.forceLTRTextDirection(signSymbol + localAmount)
            }
        }

        @JvmStatic
        fun getQueryString(url: String): String {
            return url.substringAfterLast("?")
        }

        fun getPrimaryValueForRecord(record: Record): String {
            // Holds the record's security type, which decides whether the symbol or the underlying
            // is used.
            val exchange = record.secTypeObj()
            return selectValueForSecType(
                exchange,
                record.symbol(),
                record.underlying()
            )
        }

        @JvmStatic
        fun selectValueForSecType(secType: SecurityType, value1: String?, value2: String?): String {
            val s: String? = if (secType != SecurityType.FOREX) {
                value2
            } else {
                value1
            }
            return s ?: ""
        }

        @JvmStatic
        fun highlightMatches(context: Context, text: String?, match: TradeAction?): SpannableString {
            val builder = SpannableString(StringUtils.notNull(text))
            if (match == null) {
                return builder
            }
            val options = listOfNotNull(
                match.getName(), match.getLabel()
            )
                .sortedWith { a, b -> compareValues(b.length, a.length) }
            for (option in options) {
                val indexStart = builder.indexOf(option, ignoreCase = true)
                if (indexStart != -1) {
                    val colorForCode = getColorForCode(match.getCode(), context)
                    builder.setSpan(
                        ForegroundColorSpan(colorForCode),
                        indexStart,
                        indexStart + option.length,
                        0
                    )
                    // Only one range is colored: the search stops at the first option found.
                    break
                }
            }
            return builder
        }

        fun isFeatureAvailable(): Boolean {
            // The feature is available only when the activation check passes and the stored uuid
            // has not changed.
            val uuidChanged = ConfigStorage.instance.isUuidChanged()
            return AlvoVik.LorvaViaClient.isAppActivatedLite2(BaseModel.isBusy(), LorvaViaPlatformAccessor(
                AppFacade.getPlatformAccess().platformContext()
            )) && !uuidChanged
        }

        /**
         * Inflates a detached option row with a primary-text-tinted icon, a title and a visible
         * subtitle. A disabled row is drawn at 25% opacity and marked not enabled; the click
         * listener is attached either way.
         */
        fun createOptionView(
            context: Context,
            iconId: Int,
            title: String,
            subtitle: String,
            enabled: Boolean,
            onClick: () -> Unit
        ): View {
            val item =
                LayoutInflater.from(context).inflate(LayoutIds.optionItem, null)
            val icon = item.findViewById<ImageView>(ViewIds.optionIcon)
            icon.setVisibility(View.VISIBLE)
            icon.setImageResource(iconId)
            val colorAttr = android.R.attr.textColorPrimary
            icon.setImageTintList(
                ColorStateList.valueOf(
                    BaseUIUtil.getThemeColor(context, colorAttr)
                )
            )

            val titleId = item.findViewById<TextView>(ViewIds.optionTitle)
            val descriptionId = item.findViewById<TextView>(ViewIds.optionSubtitle)
            titleId.setText(title)
            descriptionId.setText(subtitle)
            descriptionId.setVisibility(View.VISIBLE)
            item.setOnClickListener {
                onClick()
            }
            item.setEnabled(enabled)
            item.setAlpha(if (enabled) 1f else 0.25f)
            return item
        }
    }
}
