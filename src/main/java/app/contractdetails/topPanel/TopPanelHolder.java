/*
 * Builds and refreshes the header panel of a contract details screen. The constructor first
 * inflates one of three layouts into a view stub, chosen by security type and a feature flag, and
 * then looks up the views that layout provides. Each market data update goes through bind, which
 * stores the record and runs one updater per field. Most updaters skip event contracts, while
 * updateEventFields runs only for them, so the isEventContract flag decides which half acts. A
 * global layout listener keeps the price panel's minimum height tied to a target view, and dispose
 * tears down the tooltip, the timer and that listener.
 */
package app.contractdetails.topPanel;

import app.contracts.ContractDescription2;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;
import app.locale.LanguageManager;
import app.logging.StringUtils;
import resources.StringResources;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Html;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.contractdetails.ContractDetailsColorBase;
import atws.activity.contractdetails.TradingPermissionUtils;
import atws.activity.contractdetails4.BaseEventContractInfoBottomSheetDialogFragment;
import atws.app.R;
import atws.shared.ui.YesNoBand;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderDisplayUtil;
import atws.shared.util.TimedTextUpdater;

import control.ExchangeUtils;
import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import utils.CommonUtils2;
import utils.DateUtils2;
import utils.FeaturesHelper;

/**
 * Holds the header's views and writes a record's fields into them; most fields are mirrored into a
 * plain view and an Alt view.
 */
public class TopPanelHolder extends ContractDetailsColorBase {
    /**
     * Day threshold for the expiry badge: more than this many days uses the "next week and later"
     * style, otherwise the "this week" style.
     */
    public static final int NEXT_WEEK_DAY = 5;
    public final Activity activity;
    public final ViewGroup rootView;
    public final ImageView companyLogo;
    public final TextView lastPrice;
    public final TextView lastPriceAlt;
    public final TextView currency;
    public final TextView currencyAlt;
    public final TextView symbolExchange;
    public final TextView symbolExchangeAlt;
    public final TextView companyName;
    public final TextView companyNameAlt;
    public final TextView changePrice;
    public final TextView changePriceAlt;
    public final TextView date;
    public final View partiallyRestrictedIndicator;
    public final ImageView marketDataIndicator;
    public final View iconsView;
    public final TextView extPosHolder;
    public final TextView extPosHolderAlt;
    public final ViewGroup containerView;
    public final TextView optExpireInDays;
    public final TextView fundsCloseTradeDate;
    /**
     * Last expiry day count drawn into the badge, so updateExpiry restyles only on change; -1
     * means nothing has been drawn yet.
     */
    public int expiryDays = -1;
    /**
     * Both watchlist button variants, added without a null check.
     */
    public final List watchlistButtons;
    public final List privacyToggles;
    /**
     * Only the feedback views the inflated layout actually contains.
     */
    public final List feedbackViews;
    public final View eventDataContainer;
    public final TextView eventCompanyName;
    public final TextView eventStrikeMonth;
    public final TextView eventUnderlyingLabel;
    public final TextView eventOpenInterest;
    public final TextView eventUnderlying;
    public final ImageView eventUnderlyingInfo;
    /**
     * Set by inflateTopPanel before anything else reads it; it selects event-only or regular
     * behaviour in every updater.
     */
    public boolean isEventContract = false;
    public final TextView eventYesBidPrice;
    public final TextView eventNoBidPrice;
    public final YesNoBand yesNoBand;
    public final View eventInfo;
    public final TimedTextUpdater marketClosesIn;
    /**
     * Record from the latest bind; the tooltip, the event info click and updateEventFields read it
     * instead of taking a parameter.
     */
    public Record currentRecord;
    public TooltipAnchor detailsController;
    public final int accentColor;
    public final View pricePanel;

    /**
     * The stub must be inflated first, because every later findViewById depends on the chosen
     * layout and setupIcons depends on isEventContract.
     */
    public TopPanelHolder(final Activity activity, final FragmentManager fm, ViewGroup rootView, ViewGroup containerView, SecurityType secType) {
        super(activity);
        this.activity = activity;
        this.rootView = rootView;
        this.containerView = containerView;

        inflateTopPanel(rootView, secType);

        // Event layouts have no icons row, so iconsView stays null; updateMarketDataIndicator
        // returns early for event contracts and never touches it.
        iconsView = isEventContract ? null : setupIcons(rootView);

        ImageView backNavigation = (ImageView) rootView.findViewById(R.id.back_navigation);
        backNavigation.setOnClickListener(this::onBackClicked);
        backNavigation.getDrawable().setAutoMirrored(true);
        BaseUIUtil.setContentDescriptionRes(backNavigation, R.string.BACK, "BACK");

        companyLogo = (ImageView) rootView.findViewById(R.id.company_logo);
        symbolExchange = (TextView) rootView.findViewById(R.id.symbol_exchange);
        symbolExchangeAlt = (TextView) rootView.findViewById(R.id.symbol_exchangeT);
        companyName = (TextView) rootView.findViewById(R.id.company_name);
        companyNameAlt = (TextView) rootView.findViewById(R.id.company_nameT);
        lastPrice = (TextView) rootView.findViewById(R.id.last_price);
        lastPriceAlt = (TextView) rootView.findViewById(R.id.last_priceT);
        currency = (TextView) rootView.findViewById(R.id.currency);
        currencyAlt = (TextView) rootView.findViewById(R.id.currencyT);
        changePrice = (TextView) rootView.findViewById(R.id.change_price);
        changePriceAlt = (TextView) rootView.findViewById(R.id.change_priceT);
        date = (TextView) rootView.findViewById(R.id.date);
        marketDataIndicator = (ImageView) rootView.findViewById(R.id.mkt_data_indicator);
        partiallyRestrictedIndicator = rootView.findViewById(R.id.partially_restricted_indicator);
        extPosHolder = (TextView) rootView.findViewById(R.id.ext_pos_holder);
        extPosHolderAlt = (TextView) rootView.findViewById(R.id.ext_pos_holderT);
        watchlistButtons = new ArrayList<>();
        watchlistButtons.add(rootView.findViewById(R.id.add_to_watchlist));
        watchlistButtons.add(rootView.findViewById(R.id.add_to_watchlistT));
        privacyToggles = new ArrayList<>();
        privacyToggles.add(rootView.findViewById(R.id.privacy_toggle));
        privacyToggles.add(rootView.findViewById(R.id.privacy_toggleT));
        feedbackViews = new ArrayList<>();
        View feedback = rootView.findViewById(R.id.feedback);
        View feedbackT = rootView.findViewById(R.id.feedbackT);
        // A layout may lack either feedback view, so only the views that were found are collected.
        if (feedback != null) feedbackViews.add(feedback);
        if (feedbackT != null) feedbackViews.add(feedbackT);
        optExpireInDays = (TextView) rootView.findViewById(R.id.optExpireInDays);
        fundsCloseTradeDate = (TextView) rootView.findViewById(R.id.fundsCloseTradeDate);

        eventDataContainer = rootView.findViewById(R.id.event_data_cd);
        eventCompanyName = rootView.findViewById(R.id.event_company_name);
        eventStrikeMonth = rootView.findViewById(R.id.event_strike_month);
        eventUnderlyingLabel = rootView.findViewById(R.id.event_underlying_label);
        eventOpenInterest = rootView.findViewById(R.id.event_open_interest);
        eventUnderlying = rootView.findViewById(R.id.event_underlying);
        eventUnderlyingInfo = rootView.findViewById(R.id.event_underlying_info);
        // requireViewById throws if the view is absent, so every layout variant must contain the
        // price panel.
        pricePanel = rootView.requireViewById(R.id.pricePanel);

        if (eventUnderlyingInfo != null) {
            eventUnderlyingInfo.setOnClickListener(TopPanelHolder::onUnderlyingInfoClicked);
        }


        eventYesBidPrice = rootView.findViewById(R.id.event_yes_bid_price);
        eventNoBidPrice = rootView.findViewById(R.id.event_no_bid_price);
        yesNoBand = rootView.findViewById(R.id.yes_no_band);
        eventInfo = rootView.findViewById(R.id.event_info);
        final TextView marketClosesInTextView = rootView.findViewById(R.id.market_closes_in);
        // The countdown exists only when the layout has a market_closes_in view; bind and dispose
        // both check for null.
        marketClosesIn = marketClosesInTextView != null ? new TimedTextUpdater(marketClosesInTextView, true) : null;

        if (eventInfo != null) {
            // The fragment manager is captured here because the info sheet is shown from the click
            // handler, long after construction.
            eventInfo.setOnClickListener(v -> onEventInfoClicked(fm, v));
        }
        accentColor = BaseUIUtil.getThemeColor(activity, R.attr.colorOnSurfaceTertiary);
        AccessibilityHelper.postSetPausedMarketDataDelegate(pricePanel);

        // Starts the minimum-height sync described at the listener.
        pricePanel.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    // Keeps the price panel at least as tall as the target view, re-checking after each layout pass.
    public final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed first because setting the minimum height triggers another layout pass, which
            // would otherwise call this listener again in a tight loop.
            pricePanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Posted so that the target's measured height is read after the current layout pass
            // has finished.
            pricePanel.post(this::applyMinimumHeight);

            // Re-attached 100 ms later so later size changes are still tracked, at most once per
            // interval.
            pricePanel.postDelayed(this::reattachLayoutListener, 100);
        }

        private void applyMinimumHeight() {
            // Throws if the layout has no target view.
            int targetHeight = rootView.requireViewById(R.id.target).getMeasuredHeight();
            pricePanel.setMinimumHeight(targetHeight);
        }

        private void reattachLayoutListener() {
            pricePanel.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    };

    /**
     * Without an accessibility service the whole icons row opens the details tooltip on tap; with
     * one, no click listener is set.
     */
    public final View setupIcons(ViewGroup rootView) {
        View iconsView = rootView.findViewById(R.id.icons);
        iconsView.addOnLayoutChangeListener(TopPanelHolder::expandTouchTarget);
        if (!AccessibilityHelper.isAccessibilityServiceActive(rootView.getContext())) {
            iconsView.setOnClickListener(this::onIconsClicked);
        }
        return iconsView;
    }

    /**
     * Runs on every layout change of the icons row and rebuilds the parent's touch delegate from
     * the row's current bounds. The negative margin makes inset grow the rectangle: a 12 px
     * extension turns a 100x40 hit rect into 124x64. A parent holds a single TouchDelegate, so
     * each call replaces the previous one.
     */
    public static void expandTouchTarget(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        Rect hitRect = new Rect();
        v.getHitRect(hitRect);
        View parent = (View) v.getParent();
        int margin = v.getResources().getDimensionPixelSize(R.dimen.impact_logo_touch_extension) * -1;
        hitRect.inset(margin, margin);
        parent.setTouchDelegate(new TouchDelegate(hitRect, v));
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    private static void onUnderlyingInfoClicked(View anchor) {
        final String message = StringResources.getString(R.string.EC_CD_UNDERLYING_TOOLTIP);
        BaseUIUtil.showTooltip(anchor, message);
    }

    public final void onIconsClicked(View view) {
        showDetails();
    }

    /**
     * Does nothing until a record has been bound. Otherwise a new tooltip anchored on the icons
     * row is created each time, and it replaces the one kept for dispose and hasActiveTask.
     */
    public void showDetails() {
        if (currentRecord != null) {
            detailsController = new TooltipAnchor(containerView, iconsView);
            detailsController.show(currentRecord);
        }
    }

    /**
     * Funds always show the "not available" text in the accent colour and hide the date. Other
     * types show the change only when the record has a change value, with the date reading "prior
     * session" or "today" from the change date.
     */
    public final void updateChange(Record rec) {
        if (!isEventContract) {
            if (SecurityType.isFund(rec.getSecType())) {
                changePrice.setText(R.string.CD_TODAYS_CHANGE_NOT_AVAILABLE);
                changePrice.setTextColor(accentColor);
                // The Alt view is blanked so it does not keep a stale change value.
                changePriceAlt.setText("");
                BaseUIUtil.setVisibleOrGone(date, false);
            } else {
                final boolean isShouldShowChange = StringUtils.isNotEmpty(rec.getChangeValue());
                if (isShouldShowChange) {
                    bindText(changePrice, rec);
                    bindText(changePriceAlt, rec);
                    if (date != null) {
                        final boolean isPriorSession = ExchangeUtils.isPriorSession(rec.getChangeDate());
                        date.setText(isPriorSession ? R.string.PRIOR_SESSION : R.string.TODAY_LOWERCASE);
                    }
                } else {
                    changePrice.setText(R.string.CD_TODAYS_CHANGE_NOT_AVAILABLE);
                    changePrice.setTextColor(accentColor);
                    changePriceAlt.setText("");
                }
                BaseUIUtil.setVisibleOrGone(date, isShouldShowChange);
            }
        }
    }

    /**
     * The contract details' company name wins over the passed name when it is non-empty. Funds and
     * event contracts leave the name views unchanged.
     */
    public final void updateCompanyName(Record rec, String recordName) {
        if (SecurityType.isFund(rec.getSecType()) || isEventContract) {
            return;
        }
        final ContractDetails cd = rec.getContractDetails();
        String symbolNew = cd.getCompanyName();
        if (StringUtils.isNotEmpty(symbolNew)) {
            recordName = symbolNew;
        }
        if (companyName != null) companyName.setText(recordName);
        if (companyNameAlt != null) companyNameAlt.setText(recordName);
    }

    /**
     * Parses the record's expiry day count and restyles the badge only when the count differs from
     * the cached one. For example, "3" becomes 3, which is not above 5, so it gets the this-week
     * background and strong foreground; "12" gets the next-week background and accent colour; "0"
     * reads "expires today".
     */
    public final void updateExpiry(Record rec) {
        if (isEventContract) {
            return;
        }
        final String days = rec.getExpiryDays();
        // The badge is considered only when the record reports expiry days, the text is non-empty
        // and the view exists in this layout.
        boolean optionHasExpiration = rec.hasExpiryDays() && StringUtils.isNotEmpty(days) && optExpireInDays != null;
        if (optionHasExpiration) {
            try {
                final int expDays = Integer.parseInt(days);
                if (expDays != expiryDays) {
                    expiryDays = expDays;
                    String sExpInDays;
                    if (expDays == 0) {
                        sExpInDays = StringResources.getString(R.string.OPTION_CD_PRICE_PANEL_EXP_TODAY);
                    } else if (LanguageManager.isDefaultLanguage()) {
                        sExpInDays = StringResources.getFormattedString(R.string.OPTION_CD_PRICE_PANEL_EXP_DAYS,
                                BaseUIUtil.wrapWithBidi(Integer.toString(expDays)));
                    } else {
                        sExpInDays = StringResources.getFormattedString(R.string.OPTION_CD_PRICE_PANEL_EXP_DAYS_NON_ENGLISH,
                                BaseUIUtil.wrapWithBidi(Integer.toString(expDays)));
                    }
                    optExpireInDays.setText(sExpInDays);
                    int backgroundRes = expDays > NEXT_WEEK_DAY ? R.drawable.impact_expires_next_week_and_later : R.drawable.impact_expires_this_week;
                    int textColor = BaseUIUtil.getThemeColor(optExpireInDays.getContext(), expDays > NEXT_WEEK_DAY ? R.attr.impact_accent : R.attr.impact_fg_strong);
                    optExpireInDays.setBackgroundResource(backgroundRes);
                    optExpireInDays.setTextColor(textColor);
                }
                // Evaluated even when the count is unchanged, so a negative count hides the badge.
                optionHasExpiration = expDays > -1;
            } catch (NumberFormatException e) {
                CommonUtils2.logError("TopPanelHolder.updateUiFromRecord. Can't parse string '" + days + "' to int");
                // Unparsable text is logged and hides the badge.
                optionHasExpiration = false;
            }
        }
        if (BaseUIUtil.isVisibilityMatching(optExpireInDays, optionHasExpiration)) {
            BaseUIUtil.setVisibleOrGone(optExpireInDays, optionHasExpiration);
        }
    }


    public void updateExtPosHolder(Record rec) {
        if (isEventContract) {
            return;
        }
        BaseUIUtil.setTextWithColorTag(extPosHolder, rec.getColorTagText());
        BaseUIUtil.setTextWithColorTag(extPosHolderAlt, rec.getColorTagText());
    }

    /**
     * Uses the record's own display name as the fallback company name.
     */
    public void update(Record rec) {
        bind(rec, rec.getDisplayName());
    }

    public void bind(Record rec, String name) {
        // Must be assigned before the updaters run, because updateEventFields reads currentRecord
        // rather than its argument.
        currentRecord = rec;

        updateCompanyName(rec, name);
        updateLastPrice(rec);
        updateChange(rec);
        updateMarketDataIndicator(rec);
        updateExtPosHolder(rec);
        updateExpiry(rec);
        updateFundsCloseDate(rec);
        updateEventFields();

        if (marketClosesIn != null) {
            marketClosesIn.showRecord(rec, false);
        }
    }

    /**
     * Shows a close-trade date only for fund-type records whose type starts with "C" and that have
     * an expiry date. The compact date is parsed, reformatted as month-day-year, put into an HTML
     * format string and bidi-wrapped.
     */
    public final void updateFundsCloseDate(Record rec) {
        if (isEventContract) {
            return;
        }
        String expiryDate = rec.getExpiryDate();
        String type = rec.getType();
        boolean isFundCallOption = StringUtils.isNotEmpty(expiryDate) &&
                rec.getSecurityType().isFundType() && StringUtils.hasText(type) && type.startsWith("C");
        if (BaseUIUtil.isVisibilityMatching(fundsCloseTradeDate, isFundCallOption)) {
            if (isFundCallOption) {
                try {
                    CharSequence sCloseTradeOn = BaseUIUtil.wrapWithBidi(
                            Html.fromHtml(StringResources.getFormattedString(R.string.FUNDS_CLOSE_TRADE_DATE,
                                    DateUtils2.getMonthDayYearFormat().format(Objects.requireNonNull(DateUtils2.compactDateFormat.parse(expiryDate))))
                                    ,Html.FROM_HTML_MODE_LEGACY));
                    fundsCloseTradeDate.setText(sCloseTradeOn);
                } catch (Exception ignored) {}
            }
            BaseUIUtil.setVisibleOrGone(fundsCloseTradeDate, isFundCallOption);
        }
    }

    /**
     * The combined symbol-and-name text is written only when both name views exist; exchangeName
     * goes to symbolExchange alone.
     */
    public void setSymbolAndName(final String symbol, String exchangeName, CharSequence companyName) {
        if (this.companyName != null && this.companyNameAlt != null) {
            CharSequence name = BaseUIUtil.wrapWithBidi(OrderDisplayUtil.formatWithRelativeSize(this.companyName.getContext(), symbol, companyName));
            this.companyName.setText(name);
            this.companyNameAlt.setText(name);
        }
        if (symbolExchange != null) {
            symbolExchange.setText(exchangeName);
        }
    }

    /**
     * Derives an icon type from the market data mode, maps it to an icon and an accessibility
     * description, and hides the icon when the mapped resource is 0. The icons row stays visible
     * while either the data icon or the restriction marker is shown.
     */
    public final void updateMarketDataIndicator(Record rec) {
        if (isEventContract) {
            return;
        }
        final String mktMode = rec.getMktDataMode();
        final int iconType = BaseUIUtil.getMktDataShowModeForRecord(rec, mktMode, true);
        final int iconRes = BaseUIUtil.getImpactIconResByType(iconType);
        marketDataIndicator.setImageResource(iconRes);

        final int statusResId = BaseUIUtil.getOrderStatusRes(iconType);
        marketDataIndicator.setContentDescription(StringResources.getString(statusResId));

        final boolean marketDataAvailable = iconRes != 0;
        final boolean hasRestriction = TradingPermissionUtils.hasRestrictionReasons(rec);

        BaseUIUtil.setVisibleOrGone(marketDataIndicator, marketDataAvailable);
        BaseUIUtil.setVisibleOrGone(partiallyRestrictedIndicator, hasRestriction);

        // Visibility is changed only when it differs from what is needed, so an unchanged state
        // causes no view update.
        if (iconsView.getVisibility() == View.VISIBLE != (marketDataAvailable || hasRestriction)) {
            BaseUIUtil.setVisibleOrGone(iconsView, marketDataAvailable || hasRestriction);
        }
    }

    /**
     * Formats the price with pip styling and hides both price views when the result is empty. The
     * content description uses the same text for screen readers.
     */
    public final void updateLastPrice(Record rec) {
        if (isEventContract) {
            return;
        }
        CharSequence last = BaseUIUtil.formatPipsSpan(rec.getType(), rec.getPriceValue());
        BaseUIUtil.setVisibleOrGone(this.lastPrice, StringUtils.hasText(last));
        BaseUIUtil.setVisibleOrGone(lastPriceAlt, StringUtils.hasText(last));
        this.lastPrice.setText(BaseUIUtil.wrapWithBidi(last));
        lastPriceAlt.setText(BaseUIUtil.wrapWithBidi(last));
        this.lastPrice.setContentDescription(StringResources.getFormattedString(R.string.LAST_PRICE_FORMAT, last));
        lastPriceAlt.setContentDescription(StringResources.getFormattedString(R.string.LAST_PRICE_FORMAT, last));

        // A currency override takes precedence over the record's currency.
        final String curlStr = rec.getCurrencyOverride() != null ? rec.getCurrencyOverride() : rec.getCurrency();
        // With no price or no currency, the currency views keep their earlier text and visibility.
        if (curlStr != null && StringUtils.hasText(last)) {
            BaseUIUtil.setVisibleOrGone(currency, StringUtils.hasText(curlStr));
            BaseUIUtil.setVisibleOrGone(currencyAlt, StringUtils.hasText(curlStr));
            currency.setText(BaseUIUtil.wrapWithBidi(curlStr));
            currencyAlt.setText(BaseUIUtil.wrapWithBidi(curlStr));
        }
    }

    /**
     * Funds take their symbol and name from the contract details through setSymbolAndName. Other
     * types build a one-line description from the local symbol (or the passed symbol when the
     * local one is empty), the exchange, expiry and strike, then append extra record info.
     */
    public void updateSymbolExchange(Record rec, SecurityType secType, String symbol, CharSequence companyName) {
        if (SecurityType.isFund(secType)) {

            final ContractDetails contractDetails = rec.getContractDetails();
            setSymbolAndName(contractDetails.getSymbol(), contractDetails.getCompanyName(), companyName);

        } else {

            String localSymbolName = StringUtils.isNotEmpty(rec.getLocalSymbol()) ? rec.getLocalSymbol() : symbol;

            CharSequence symbolWithExch = ContractDescription2.describeContractSimple(
                    rec.getContract(),
                    secType.getCode(),
                    localSymbolName, rec.getExchangeName(), rec.getExpiryText(), rec.getStrikeText(), rec.isDerived()).toString();

            symbolWithExch = OrderDisplayUtil.appendRecordInfo(symbolWithExch.toString(), rec, activity);

            if (symbolExchange != null) symbolExchange.setText(symbolWithExch);
            if (symbolExchangeAlt != null) symbolExchangeAlt.setText(symbolWithExch);
        }
    }

    public List getWatchlistViews() {
        return watchlistButtons;
    }

    /**
     * Call when the screen goes away: it closes any open details tooltip, stops the countdown
     * timer and detaches the layout listener from the price panel.
     */
    public void dispose() {
        if (detailsController != null) {
            detailsController.hideTooltip();
            detailsController = null;
        }
        if (marketClosesIn != null) {
            marketClosesIn.stop();
        }
        pricePanel.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }

    public List getFeedbackViews() {
        return feedbackViews;
    }

    /**
     * Event contracts get their own layout only when the event contracts feature is enabled;
     * otherwise they fall through to the fund or regular layout. A ViewStub can be inflated only
     * once, so this must run exactly once per root view.
     */
    public final void inflateTopPanel(View rootView, SecurityType secType) {
        ViewStub topPanelStub = rootView.findViewById(R.id.topPanelStub);
        isEventContract = SecurityType.isEventContract(secType) &&  FeaturesHelper.instance().isEventContractsEnabled();
        topPanelStub.setLayoutResource(isEventContract ? R.layout.contract_details_3_top_event
                : SecurityType.isFund(secType) ?
                R.layout.contract_details_3_top_funds : R.layout.contract_details_3_top);
        topPanelStub.inflate();
    }

    /**
     * Reads currentRecord, so bind must have run before the info view is tapped.
     */
    public final void onEventInfoClicked(FragmentManager fm, View view) {
        BaseEventContractInfoBottomSheetDialogFragment.launcher.show(fm, currentRecord.getEventTitle(),
                currentRecord.getCurrency(), currentRecord.getYesBid(), currentRecord.getNoBid(),
                currentRecord.getEventCurrency());
    }

    @SuppressWarnings("unused")
    public boolean hasActiveTask() {
        // True only when a details tooltip exists and hideIfShowing reports true.
        return detailsController != null && detailsController.hideIfShowing();
    }

    public List<atws.shared.ui.CheckableImageView> getPrivacyToggles() {
        return privacyToggles;
    }

    /**
     * Fills the event-contract header from currentRecord, falling back to record values wherever
     * the contract details lack a company name, category or subcategory.
     */
    public final void updateEventFields() {
        if (!isEventContract) {
            return;
        }

        String ccyIso = currentRecord.getCurrency();
        eventDataContainer.setVisibility(View.VISIBLE);

        ContractDetails cd = currentRecord.getContractDetails();
        eventCompanyName.setText(cd.getCompanyName() != null ? cd.getCompanyName(): currentRecord.getBaseName());

        String cat = cd.getCategory() != null ? cd.getCategory(): currentRecord.getCategoryFallback();
        String subCat = cd.getSubCategory() != null ? cd.getSubCategory(): currentRecord.getSubCategoryFallback();
        if (StringUtils.isNotEmpty(cat) || StringUtils.isNotEmpty(subCat)) {
            // Category and subcategory are joined with a bullet; for example, "Economics" and
            // "CPI" give "Economics • CPI", and with no category only the subcategory is shown.
            String catPrefix = StringUtils.isNotEmpty(cat) ? cat + " • " : "";
            eventStrikeMonth.setText(catPrefix + subCat);
        }

        String openInterest = currentRecord.getOpenInterest();
        String underlying = currentRecord.getUnderlyingName();
        if (eventOpenInterest != null) {
            // An em dash is the placeholder when open interest is empty.
            eventOpenInterest.setText(StringUtils.isNotEmpty(openInterest) ? openInterest : "\u2014");
        }

        // The underlying value, its label and its info icon appear or disappear together,
        // depending on whether the record names an underlying.
        if (StringUtils.isNotEmpty(underlying)) {
            if (eventUnderlying != null) {
                eventUnderlying.setText(BaseUIUtil.wrapWithBidi(underlying));
            }
            BaseUIUtil.setVisibleOrGone(eventUnderlying, true);

            BaseUIUtil.setVisibleOrGone(eventUnderlyingLabel, true);
            BaseUIUtil.setVisibleOrGone(eventUnderlyingInfo, true);
        } else {
            BaseUIUtil.setVisibleOrGone(eventUnderlying, false);

            BaseUIUtil.setVisibleOrGone(eventUnderlyingLabel, false);
            BaseUIUtil.setVisibleOrGone(eventUnderlyingInfo, false);
        }

        String yesBidBaseRaw = currentRecord.getYesBid();
        String yesBidPowerRaw = currentRecord.getYesAsk();
        String noBidBaseRaw = currentRecord.getNoBid();
        String noBidPowerRaw = currentRecord.getNoAsk();

        try {
            // The bid and ask strings for each side go to formatPercentSpan; the last argument is
            // false for the yes side and true for the no side.
            CharSequence yesBidPercent = ContractDetailsActUtils.formatPercentSpan(ccyIso, yesBidBaseRaw, yesBidPowerRaw, false);
            eventYesBidPrice.setText(yesBidPercent);
        } catch (NumberFormatException ignored) {
        }

        try {
            CharSequence noBidPercent = ContractDetailsActUtils.formatPercentSpan(ccyIso, noBidBaseRaw, noBidPowerRaw, true);
            eventNoBidPrice.setText(noBidPercent);
        } catch (NumberFormatException ignored) {
        }

        // The band is sized from the two ask values only.
        ContractDetailsActUtils.setYesNoPercentage(yesNoBand, yesBidPowerRaw, noBidPowerRaw);

        BaseUIUtil.setVisibleOrGone(eventInfo, currentRecord.isEventInfoVisible());
    }

    /**
     * Event layouts show no logo. The bitmap is scaled to the view, the view is made visible, and
     * a layout is requested so the panel is measured again with the logo in place.
     */
    public void setCompanyLogo(final Bitmap companyLogoBitmap) {
        if (isEventContract) {
            return;
        }
        companyLogo.setImageBitmap(BaseUIUtil.scaleCompanyLogo(companyLogoBitmap, companyLogo));
        BaseUIUtil.setVisibleOrGone(companyLogo, true);
        rootView.requestLayout();
    }
}
