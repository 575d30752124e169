/*
 * Keeps the price panel of the contract details screen in step with one market-data Record. The
 * constructor looks up the panel's views, caches their default colors and wires the click
 * handlers. Each record update then runs through updateRecordWithState and the inherited
 * updateFields and updateValueViews hooks. These fill the last or mid price, the bid/ask/yield
 * rows, the titles, the market open state, today's range band, the bond, fund or event sections
 * and the snapshot buttons. Chart mode (viewModel.isChartEnabled) swaps the regular sections for
 * the event-contract section. A one-second Timer refreshes the till-open/close countdown, and the
 * inner AppBarOffsetListener fades the header price in and out as the big price block scrolls.
 */
package atws.activity.contractdetails4;

import app.logging.StringUtils;

import app.contracts.ContractDetails;
import app.contracts.ContractDescription2;
import app.contracts.SecurityType;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import atws.activity.base.SharedBaseFragment;
import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView;
import atws.app.R;
import atws.shared.fyi.TwsNotificationButton;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.CheckableImageView;
import atws.shared.ui.YesNoBand;
import atws.shared.ui.component.ContentState;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.RecordTextUpdater;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RecordUiUtils;

import column.WebAppColumnsDescriptorWrapper;

import com.google.android.material.appbar.AppBarLayout;

import control.Control;
import control.ExchangeUtils;
import control.Record;

import l10n.L10N;

import app.quoteinfo.ui.SnapshotDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import utils.NumberTextUtils;
import utils.NumberUtils;

/**
 * Contains logic for updating price related field of Contract Details fragment
 */
public class PricePanelViewModel extends RecordTextUpdater {

    /**
     * Title last written to descriptionHeader; updateTitles compares against it so the header is
     * rewritten only on change, and its initial null makes the first call always write.
     */
    public String lastDescription;
    /**
     * Starts as "" rather than null, so an empty position text on the first update is not written,
     * while a null one is.
     */
    public String lastPositionText = "";

    public final ContractDescription2 contractDescription;
    /**
     * Read once in the constructor from contractDescription, so later record updates never change
     * it; buildPriceSourceLabel returns null while it is true.
     */
    public final boolean tradable;

    /**
     * Set to null by release; the clock task checks it to stop touching views after release, and
     * removeOffsetListener needs it, so that call must come before release.
     */
    public AppBarLayout appBar;
    /**
     * Cleared by release; the privacy, event-info and snapshot handlers check it for null before
     * using the host.
     */
    public ContractDetailsFragment4 fragment;
    public final CheckableImageView privacyToggle;
    public final ContractDetails4Listener listener;

    /**
     * Optional; injected by setHighlighterAnimator and dropped by release, so every use checks for
     * null.
     */
    public HighlighterAnimator highlighterAnimator;

    /**
     * Only when this is true and the market is in the overnight state does updateOvernightState
     * make the open-state text accent-colored and clickable.
     */
    public boolean overnightEnabled;

    public final View pricePanelView;
    public final ViewGroup priceInHeaderLayout;
    public final ViewGroup bigPricesLayout;
    public final TextView priceBody;
    /**
     * The default text colors and backgrounds are captured at construction so
     * setTextColorAndBackground can restore them when it is passed null.
     */
    public final ColorStateList priceBodyColors;
    public final Drawable priceBodyBackground;
    public final TextView priceHeader;
    public final ColorStateList priceHeaderColors;
    public final Drawable priceHeaderBackground;
    public final TextView currencyBody;
    public final TextView currencyHeader;
    public final TextView priceChangeBody;
    public final TextView priceChangeHeader;
    public final TextView priceChangePercentBody;
    public final TextView priceChangePercentHeader;
    public final TextView descriptionHeader;
    public final TextView askPriceBody;
    public final View askXBody;
    public final TextView askVolumeBody;
    public final TextView bidPriceBody;
    public final View bidXBody;
    public final TextView bidVolumeBody;
    public final TextView lastYieldValue;
    public final TextView askYieldValue;
    public final TextView bidYieldValue;
    public final TextView yieldLabel;
    public final View lastYieldSlash;
    public final View askYieldSlash;
    public final TextView companyNameHeader;
    public final TextView spreadValue;
    public final View spreadImage;
    /**
     * The whole bid/ask block (prices, sizes, labels, separators, yields and spread), toggled as
     * one group by setYieldVisibility.
     */
    public final View[] yieldViews;
    public final TextView extPosHeader;
    public final View pageConfigHighlighter;
    public final View mktDataHolder;
    public final View mktExpandContainer;
    public final View mktExpandTapArea;
    public final ImageView mktDataExpand;
    public final View mktExpandHighlighter;
    public final QuoteInfoPermissionView quoteInfoPermissionView;
    public final TextView mktOpenState;
    public final TextView mktOpenState2;
    public final HighLowTodayBand4 highLowTodayBand;
    public final View bondReport;
    public final View fundLabels;
    public final View fundValues;
    public final TextView high52;
    public final TextView low52;
    public final TextView netExp;
    public final TextView fundDesc;
    public final View eventData;
    public final TextView eventCompanyName;
    public final TextView eventStrikeMonth;
    public final TextView eventYesBidPrice;
    public final TextView eventNoBidPrice;
    public final YesNoBand yesNoBand;
    public final View eventInfo;
    public final TwsNotificationButton notificationButton;
    public final View snapshotSeparator;
    public final View snapshotRefreshIcon;
    public final View snapshotDetailsIcon;
    public final AppBarOffsetListener offsetListener;
    public final View coordinatorLayout;
    public final ContractDetailsViewModel viewModel;
    /**
     * Replaced on every updateRecordWithState and read by the timer thread as well as by click
     * handlers, which therefore act on the latest record.
     */
    public Record record;
    public String lastCompanyName;

    /**
     * Created lazily by updateMarketOpenState only while null, so the countdown task is scheduled
     * at most once per panel.
     */
    public Timer timer;

    /**
     * Runs on the Timer's background thread, so every view change inside it is posted to
     * mktOpenState2's UI thread.
     */
    public TimerTask clockTask = new TimerTask() {
        @Override
        public void run() {
            // After release has nulled appBar the tick does nothing.
            if (appBar == null) {
                return;
            }

            // The pair holds whether the countdown runs to close (first) and the time text
            // (second); a null pair means no countdown applies.
            Pair<Boolean, String> timeToOpen = RecordUiUtils.getTimeToOpenStatus(record);
            if (timeToOpen != null) {
                final Boolean tillClose = timeToOpen.first;
                final String time = timeToOpen.second;
                if (StringUtils.isNotEmpty(time)) {
                    // A true flag picks the till-close string, false the till-open one; an empty
                    // time text leaves the current text as it is.
                    final int tillCloseTextRes = tillClose ? R.string.TILL_CLOSE : R.string.TILL_OPEN;
                    mktOpenState2.post(() -> updateTillText(tillCloseTextRes, time));
                }
            } else {
                // The timer field stays non-null after this cancel, so updateMarketOpenState does
                // not schedule the countdown again.
                mktOpenState2.post(this::cancelTimer);
            }
        }

        private void cancelTimer() {
            if (timer != null) {
                timer.cancel();
            }
        }

        private void updateTillText(int tillCloseTextRes, String time) {
            mktOpenState2.setText(L10N.formatString(tillCloseTextRes, time));
        }
    };

    /**
     * Throws IllegalStateException when the fragment is not attached to an activity. A non-null
     * savedInstanceState restores the header visibilities and the offset listener's state.
     */
    public PricePanelViewModel(View pricePanelView, AppBarLayout appBar, ContractDetailsFragment4 fragment, ContractDetailsViewModel viewModel,
                               Bundle savedInstanceState, ContractDetails4Listener listener) {
    // @formatter:on
        super(pricePanelView);
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment has no activity");
        }

        this.appBar = appBar;
        this.fragment = fragment;
        // The field holds the pricePanel child, but every lookup below uses the constructor
        // parameter, which shadows the field, so views are found under the whole passed root.
        this.pricePanelView = pricePanelView.requireViewById(R.id.pricePanel);
        this.viewModel = viewModel;
        this.record = viewModel.getRecord();
        contractDescription = viewModel.getDetailsModel();

        // Views fetched with findViewById may be missing from some layouts and are null-checked
        // before use; requireViewById throws when the id is absent.
        privacyToggle = pricePanelView.findViewById(R.id.privacy_mode_toggleS);

        priceInHeaderLayout = pricePanelView.findViewById(R.id.pricesLayout);
        bigPricesLayout = pricePanelView.requireViewById(R.id.pricesLayoutBig);

        priceBody = pricePanelView.requireViewById(R.id.priceBody);
        // Captured before any update recolors the views, so these are the layout defaults.
        priceBodyColors = priceBody.getTextColors();
        priceBodyBackground = priceBody.getBackground();
        priceHeader = pricePanelView.requireViewById(R.id.priceHeader);
        priceHeaderColors = priceHeader.getTextColors();
        priceHeaderBackground = priceHeader.getBackground();
        currencyBody = pricePanelView.findViewById(R.id.currencyBody);
        currencyHeader = pricePanelView.requireViewById(R.id.currencyHeader);
        priceChangeBody = pricePanelView.findViewById(R.id.priceChangeBody);
        priceChangeHeader = pricePanelView.requireViewById(R.id.priceChangeHeader);
        priceChangePercentBody = pricePanelView.findViewById(R.id.priceChangePercentBody);
        priceChangePercentHeader = pricePanelView.requireViewById(R.id.priceChangePercentHeader);
        descriptionHeader = pricePanelView.findViewById(R.id.descriptionHeader);
        View askLabelBody = pricePanelView.requireViewById(R.id.askLabelBody);
        askPriceBody = pricePanelView.requireViewById(R.id.askPriceBody);
        askXBody = pricePanelView.requireViewById(R.id.askXBody);
        askVolumeBody = pricePanelView.requireViewById(R.id.askVolumeBody);
        View bidLabelBody = pricePanelView.requireViewById(R.id.bidLabelBody);
        bidPriceBody = pricePanelView.requireViewById(R.id.bidPriceBody);
        bidXBody = pricePanelView.requireViewById(R.id.bidXBody);
        bidVolumeBody = pricePanelView.requireViewById(R.id.bidVolumeBody);
        lastYieldValue = pricePanelView.requireViewById(R.id.lastYieldValue);
        askYieldValue = pricePanelView.requireViewById(R.id.askYieldValue);
        bidYieldValue = pricePanelView.requireViewById(R.id.bidYieldValue);
        yieldLabel = pricePanelView.requireViewById(R.id.YieldLabel);
        lastYieldSlash = pricePanelView.requireViewById(R.id.lastYieldValueSlash);
        askYieldSlash = pricePanelView.requireViewById(R.id.askYieldValueSlash);
        companyNameHeader = pricePanelView.findViewById(R.id.companyNameHeader);
        spreadValue = pricePanelView.requireViewById(R.id.spreadValue);
        spreadImage = pricePanelView.requireViewById(R.id.spreadImg);

        // Includes the bid/ask prices, sizes, labels and separators as well as the yields, so
        // hiding yields hides the whole quote block.
        yieldViews = new View[]{
            yieldLabel,
            lastYieldValue,
            askYieldValue,
            bidYieldValue,
            askVolumeBody,
            bidVolumeBody,
            askPriceBody,
            bidPriceBody,
            askYieldSlash,
            lastYieldSlash,
            askLabelBody,
            bidLabelBody,
            askXBody,
            bidXBody,
            spreadValue,
            spreadImage
        };

        extPosHeader = pricePanelView.requireViewById(R.id.extPosHeader);
        pageConfigHighlighter = pricePanelView.requireViewById(R.id.page_config_menu_highlighter);
        mktDataHolder = pricePanelView.requireViewById(R.id.mkt_data_holder);
        mktExpandContainer = pricePanelView.requireViewById(R.id.mkt_expand_container);
        mktExpandTapArea = pricePanelView.requireViewById(R.id.mkt_expand_tap_area);
        mktDataExpand = pricePanelView.requireViewById(R.id.mkt_data_expand);
        mktExpandHighlighter = pricePanelView.requireViewById(R.id.mkt_expand_highlighter);
        // The same toggle handler serves the expand container, its tap area and, further down, the
        // high/low band's secondary click.
        View.OnClickListener expandClick = this::onExpandClicked;
        mktExpandContainer.setOnClickListener(expandClick);
        mktExpandTapArea.setOnClickListener(expandClick);
        // Runs before any HighlighterAnimator is injected, so the expand highlighter always starts
        // hidden here.
        updateMarketDataVisibility();

        quoteInfoPermissionView = new QuoteInfoPermissionView(pricePanelView, record, false, false);

        // Must be set before updateTitles, because buildPriceSourceLabel reads it.
        tradable = contractDescription.isTradable();
        updateTitles();

        mktOpenState = pricePanelView.requireViewById(R.id.mktOpenState);

        mktOpenState2 = pricePanelView.requireViewById(R.id.mktOpenState2);

        highLowTodayBand = pricePanelView.requireViewById(R.id.highLow_today);
        highLowTodayBand.setSecondaryClickListener(expandClick);

        bondReport = pricePanelView.requireViewById(R.id.bond_report);
        bondReport.setOnClickListener(this::onBondReportClicked);

        fundLabels = pricePanelView.requireViewById(R.id.fund_labels);
        fundValues = pricePanelView.requireViewById(R.id.fund_values);
        high52 = pricePanelView.requireViewById(R.id.high_52);
        low52 = pricePanelView.requireViewById(R.id.low_52);
        netExp = pricePanelView.requireViewById(R.id.net_exp);
        fundDesc = pricePanelView.requireViewById(R.id.fund_desc);

        //region EventTrading

        eventData = pricePanelView.requireViewById(R.id.event_data);

        eventCompanyName = pricePanelView.requireViewById(R.id.event_company_name);
        eventStrikeMonth = pricePanelView.requireViewById(R.id.event_strike_month);
        eventYesBidPrice = pricePanelView.requireViewById(R.id.event_yes_bid_price);
        eventNoBidPrice = pricePanelView.requireViewById(R.id.event_no_bid_price);
        yesNoBand = pricePanelView.requireViewById(R.id.yes_no_band);

        eventInfo = pricePanelView.requireViewById(R.id.event_info);
        eventInfo.setOnClickListener(this::onEventInfoClicked);

        //endregion

        notificationButton = pricePanelView.requireViewById(R.id.notification_button);
        notificationButton.refreshDrawable();

        snapshotSeparator = pricePanelView.requireViewById(R.id.snapshot_separator);
        snapshotRefreshIcon = pricePanelView.requireViewById(R.id.snapshot_refresh_icon);
        snapshotDetailsIcon = pricePanelView.requireViewById(R.id.snapshot_details_icon);

        // The listener captures the constructor's activity, which onSnapshotClicked uses to show
        // the dialog.
        View.OnClickListener snapshotListener = v -> onSnapshotClicked(activity, v);
        snapshotRefreshIcon.setOnClickListener(snapshotListener);
        snapshotDetailsIcon.setOnClickListener(snapshotListener);

        // Created here but registered with the app bar only in restoreExpandState.
        offsetListener = new AppBarOffsetListener(savedInstanceState);
        // The defaults (header price INVISIBLE, company name VISIBLE) equal the state
        // applyPriceVisibility(false) leaves behind.
        if (savedInstanceState != null) {
            if (priceInHeaderLayout != null) {
                priceInHeaderLayout.setVisibility(savedInstanceState.getInt("PricePanelViewModel4.priceInHeaderVisibility", View.INVISIBLE));
            }
            if (companyNameHeader != null) {
                companyNameHeader.setVisibility(savedInstanceState.getInt("PricePanelViewModel4.companyInHeaderVisibility", View.VISIBLE));
            }
        }

        // Nearest CoordinatorLayout ancestor, used as the transition root when expanding market
        // data; it may be null, and then the change is not animated.
        coordinatorLayout = BaseUIUtil.findAncestorByClass(pricePanelView, CoordinatorLayout.class);
        this.listener = listener;
    }

    @Override
    public String getLogTag() {
        return "PricePanelViewModel4";
    }

    /**
     * Does nothing when the layout has no privacy toggle.
     */
    public void setupPrivacyToggle() {
        if (privacyToggle != null) {
            privacyToggle.setOnClickListener((View privacyToggleView) -> {
                onPrivacyToggleClicked(privacyToggle, privacyToggleView);
            });
            updatePrivacyToggleVisibility();
        }
    }

    /**
     * Update the state of the privacy mode toggle button.
     */
    public void updatePrivacyToggleVisibility() {
        if (privacyToggle != null) {
            if (ConfigStorage.INSTANCE.isPrivacyModeAvailable()) {
                // The checked state mirrors the hosting activity's empty flag via isContentEmpty.
                privacyToggle.setChecked(isContentEmpty());
                privacyToggle.setVisibility(View.VISIBLE);
            } else {
                privacyToggle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handle clicks on privacy toggle buttons.
     */
    public final void onPrivacyToggleClicked(@NonNull CheckableImageView privacyToggle, @SuppressWarnings("unused") View unused) {
        // Inverts the current state: when content is shown, the toggle is checked and the activity
        // set busy; the broadcast then lets privacy-aware text views react.
        boolean hide = !isContentEmpty();
        this.privacyToggle.setChecked(hide);
        setFragmentLoading(hide);

        PrivacyModeTextView.sendPrivacyBroadcast(privacyToggle.getContext());
    }

    /**
     * Passes the toggle state to the activity hosting the fragment.
     */
    public final void setFragmentLoading(boolean hide) {
        // A released fragment, a detached fragment or an activity that is not a ContentState makes
        // this a no-op.
        Fragment fragment = this.fragment;
        FragmentActivity activity = fragment != null ? fragment.getActivity() : null;
        if (activity instanceof ContentState) {
            ContentState content = (ContentState) activity;
            content.setBusy(hide);
        }
    }

    /**
     * Returns the toggle state kept by the activity hosting the fragment.
     */
    public final boolean isContentEmpty() {
        final Fragment fragment = this.fragment;
        FragmentActivity activity = fragment != null ? fragment.getActivity() : null;
        // Reports false when there is no fragment, no activity, or the activity is not a
        // ContentState.
        return activity instanceof ContentState && ((ContentState) activity).isEmpty2();
    }

    @Override
    public void updateFields(@NonNull Record record, int updateKind) {
        // The base class updates the standard fields first; the bid/ask rows are refreshed
        // afterwards from the same record.
        super.updateFields(record, updateKind);
        updateBidAskRows(record);
    }

    private void updateBidAskRows(@NonNull Record record) {
        // Hides the block only when the ask is empty and either the record is a fund or the bid is
        // empty. For example, a stock with bid 1.20 and no ask still shows the rows, a fund with
        // the same quote hides them, and any record with an ask shows them.
        if ((SecurityType.isFund(record.getSecType()) || !StringUtils.isNotEmpty(record.getBidPrice())) &&
            !StringUtils.isNotEmpty(record.getAskPrice())) {
            setYieldVisibility(View.GONE);
            return;
        }

        setYieldVisibility(View.VISIBLE);

        CharSequence bidPrice = BaseUIUtil.buildPriceSpan(record.getBidPrice(), record.getPriceFormat());
        String bidVolume = record.getBidSize();
        bidPriceBody.setText(bidPrice);
        bidVolumeBody.setText(bidVolume);
        boolean hasBid = StringUtils.isNotEmpty(bidPrice) || StringUtils.isNotEmpty(bidVolume);
        // The X separator turns INVISIBLE rather than GONE, so the row keeps its width when a side
        // has neither price nor size.
        BaseUIUtil.setVisibleOrInvisible(bidXBody, hasBid);

        CharSequence askPrice = BaseUIUtil.buildPriceSpan(record.getAskPrice(), record.getPriceFormat());
        String askVolume = record.getAskSize();
        askPriceBody.setText(askPrice);
        askVolumeBody.setText(askVolume);
        int askVisibility = StringUtils.isNotEmpty(askPrice) || StringUtils.isNotEmpty(askVolume) ? View.VISIBLE : View.INVISIBLE;
        askXBody.setVisibility(askVisibility);

        // Tradability is judged from this.record's symbol, the record stored by the last
        // updateRecordWithState, not from the parameter.
        boolean isTradable = ContractDetailsViewModel.isTradable(this.record.getSymbol());
        BaseUIUtil.setVisibleOrGone(lastYieldValue, isTradable);
        BaseUIUtil.setVisibleOrGone(bidYieldValue, isTradable);
        BaseUIUtil.setVisibleOrGone(askYieldValue, isTradable);
        BaseUIUtil.setVisibleOrGone(yieldLabel, isTradable);
        BaseUIUtil.setVisibleOrGone(lastYieldSlash, isTradable);
        BaseUIUtil.setVisibleOrGone(askYieldSlash, isTradable);

        if (isTradable) {
            lastYieldValue.setText(record.getLastYield());
            // The slash after the last yield appears only when a last yield exists; the ask slash
            // follows the ask yield the same way.
            BaseUIUtil.setVisibleOrGone(lastYieldSlash, StringUtils.isNotEmpty(record.getLastYield()));
            bidYieldValue.setText(record.getBidYield());
            askYieldValue.setText(record.getAskYield());
            BaseUIUtil.setVisibleOrGone(askYieldSlash, StringUtils.isNotEmpty(record.getAskYield()));
            // Yields and spread are exclusive: the tradable branch hides the spread, the other
            // branch shows the spread only for non-fund records.
            spreadImage.setVisibility(View.GONE);
            spreadValue.setVisibility(View.GONE);
        } else {
            if (!SecurityType.isFund(this.record.getSecType())) {
                spreadValue.setVisibility(View.VISIBLE);
                String spread = this.record.getSpread();
                // The spread value stays visible even when empty, but its icon appears only when a
                // spread exists.
                BaseUIUtil.setVisibleOrGone(spreadImage, StringUtils.isNotEmpty(spread));
                spreadValue.setText(BaseUIUtil.buildPriceSpan(spread, record.getPriceFormat()));
            } else {
                spreadImage.setVisibility(View.GONE);
                spreadValue.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setTextColorAndBackground(ColorStateList textColor, Drawable background) {
        // A null color or background restores the defaults captured in the constructor.
        priceBody.setTextColor(textColor != null ? textColor : priceBodyColors);
        priceBody.setBackground(background != null ? background : priceBodyBackground);
        priceHeader.setTextColor(textColor != null ? textColor : priceHeaderColors);
        // The header gets a fresh Drawable from the background's constant state so the two views
        // do not share one Drawable instance.
        priceHeader.setBackground(background != null ? background.getConstantState().newDrawable() : priceHeaderBackground);
    }

    // @formatter:off
    @Override
    public void updateValueViews(@NonNull Record record, int updateKind) {
        // Falls back to the mid price when there is no last price; useAlt then makes setPriceText
        // add a small superscript "Mid" marker.
        String lastPrice = record.getLastPrice();
        boolean useAlt = false;
        if (StringUtils.isEmpty(lastPrice)) {
            lastPrice = record.getMidPrice();
            useAlt = true;
        }

        Iterable<TextView> priceViews = getValueViews();
        Iterable<TextView> currencyViews = getCurrencyViews();

        // Price and currency are hidden only when there is neither a last nor a mid price and no
        // price status; a status alone still shows the price views.
        if (lastPrice == null && record.getPriceStatus() == null) {
            priceViews.forEach(PricePanelViewModel::hideView);
            currencyViews.forEach(PricePanelViewModel::concealView);
        } else {
            final CharSequence priceText = formatValue(updateKind, lastPrice);
            final boolean finalUseAlt = useAlt;
            // Texts are set first, then the currency label, and only then are the views made
            // visible, so a view never appears with stale text.
            priceViews.forEach(textView -> setPriceText(priceText, record, finalUseAlt, textView));
            currencyViews.forEach((TextView view) -> PricePanelViewModel.setRecordTitle(record, view));
            priceViews.forEach(PricePanelViewModel::revealView);
            currencyViews.forEach(PricePanelViewModel::showView);
        }
    }
    // @formatter:on

    public final void setPriceText(CharSequence priceText, Record record, boolean altFlag, TextView textView) {
        // Pip spans are applied first so they survive the concatenation below.
        priceText = BaseUIUtil.formatPipsSpan(priceText, record.getPriceFormat());
        if (altFlag) {
            // For a mid price of 1.2345 the text becomes "1.2345Mid", with superscript and
            // half-size spans covering characters 6 to 9, the three marker letters.
            String append = "Mid";

            priceText = TextUtils.concat(priceText, append);
            SpannableStringBuilder spannable = new SpannableStringBuilder(priceText);
            spannable.setSpan(new SuperscriptSpan(), priceText.length() - append.length(), priceText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.5f), priceText.length() - append.length(), priceText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            priceText = spannable;
            setTextIfChanged(textView, priceText);
        } else {
            setTextIfChanged(textView, priceText);
        }
    }

    @Override
    public void setTextOnly(TextView field, CharSequence priceText) {
        boolean show;
        // Non-empty text goes through the base class. Empty text shows the not-available string in
        // the fallback color, except on priceChangeHeader, which is hidden instead.
        if (StringUtils.isNotEmpty(priceText)) {
            super.setTextOnly(field, priceText);
            show = true;
        } else {
            if (field != priceChangeHeader) {
                field.setText(R.string.CD_TODAYS_CHANGE_NOT_AVAILABLE);
                field.setTextColor(getFallbackColor());
                show = true;
            } else {
                show = false;
            }
        }
        BaseUIUtil.setVisibleOrGone(field, show);
    }

    /**
     * revealView/showView and hideView/concealView behave alike (VISIBLE or GONE); value views use
     * the first pair, currency views the second.
     */
    public static void revealView(TextView view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void showView(TextView view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void concealView(TextView view) {
        view.setVisibility(View.GONE);
    }

    public static void hideView(TextView view) {
        view.setVisibility(View.GONE);
    }

    public static void setRecordTitle(Record record, TextView view) {
        // The currency label is preferred, and the plain currency code is used when there is none.
        view.setText(record.getCurrencyLabel() != null ? record.getCurrencyLabel() : record.getCurrency());
    }

    private void updateTitles() {
        String description = ContractDescription2.describeRecord(record);
        String recordSymbol = record.getSymbol();
        String symbol = BaseUIUtil.getSymbolForDisplay(description, recordSymbol);
        String positionText = record.getPositionText();
        String companyName = record.getContractDetails().getCompanyName();

        // When no display symbol can be built from the record, the contract description's
        // formatted symbol is used; for a CFD it is prefixed with the underlying symbol, so symbol
        // ABC and formatted text T give "ABC T".
        if (StringUtils.isEmpty(symbol)) {
            symbol = BaseUIUtil.getFormattedSymbol(contractDescription);
            if (StringUtils.equals(SecurityType.CFD.getCode(), contractDescription.getSecType()) &&
                StringUtils.isNotEmpty(contractDescription.getSymbol())) {
                symbol = contractDescription.getSymbol() + " " + symbol;
            }
        }

        if (descriptionHeader != null) {
            CharSequence secondaryPart = buildPriceSourceLabel(descriptionHeader.getContext());
            String primaryPart = StringUtils.notNull(symbol);
            CharSequence complete = primaryPart;
            if (StringUtils.isNotEmpty(secondaryPart)) {
                // avoid repeating the label when the symbol already ends with it
                if (primaryPart.endsWith(secondaryPart.toString())) {
                    // When the symbol already ends with the label, for example "ABC X" with label
                    // "X", the tail is cut to "ABC " so appendLabel adds the label only once.
                    primaryPart = primaryPart.substring(0, primaryPart.length() - secondaryPart.length());
                }
                complete = BaseUIUtil.appendLabel(primaryPart, secondaryPart);
            }

            String newTitle = complete.toString();
            if (!newTitle.equals(lastDescription)) {
                lastDescription = newTitle;
                descriptionHeader.setText(complete);
            }
        }

        // Position text may carry color tags, which setTextWithColorTag interprets.
        if (!Objects.equals(lastPositionText, positionText)) {
            lastPositionText = positionText;
            BaseUIUtil.setTextWithColorTag(extPosHeader, positionText);
        }

        if (!Objects.equals(lastCompanyName, companyName)) {
            lastCompanyName = companyName;
            if (companyNameHeader != null) {
                companyNameHeader.setText(companyName);
            }
        }
    }

    /**
     * Returns the label shown after the description, or null for tradable contracts.
     */
    public CharSequence buildPriceSourceLabel(Context context) {
        // Tradability comes from the field fixed at construction, so a later record cannot switch
        // the label on or off.
        if (tradable) {
            return null;
        }
        // non-tradable contracts show a price source label
        CharSequence priceSourceLabelStr = BaseUIUtil.buildRecordLabelWithSpans(context, record);
        return priceSourceLabelStr;
    }

    @Override
    public List<TextView> getPrimaryViews() {
        // The base updater treats the primary and secondary lists as the change and change-percent
        // fields; the offset listener also reads the primary list.
        return toNonNullList(priceChangeBody, priceChangeHeader);
    }

    @Override
    public List<TextView> getSecondaryViews() {
        return toNonNullList(priceChangePercentBody, priceChangePercentHeader);
    }

    @Override
    public TextView getStatusView() {
        // Only the body price acts as the status view; the header copy is not included.
        return priceBody;
    }

    @Override
    public List<TextView> getValueViews() {
        return toNonNullList(priceBody, priceHeader);
    }

    /**
     * Not part of the base updater's contract; updateValueViews shows or hides these together with
     * the price.
     */
    public List<TextView> getCurrencyViews() {
        return toNonNullList(currencyBody, currencyHeader);
    }

    // @formatter:off
    public final void updateMarketOpenState() {
        // Open-state lines are hidden for tradable symbols, crypto and funds.
        SecurityType sec_type = SecurityType.fromCode(record.getSecType());
        if (ContractDetailsViewModel.isTradable(record.getSymbol()) || SecurityType.isCrypto(sec_type) || SecurityType.isFund(sec_type)) {
            mktOpenState.setVisibility(View.GONE);
            mktOpenState2.setVisibility(View.GONE);
        } else {
            Record.MktOpenStatus status = record.getMktOpenStatus();
            if (status != null) {
                mktOpenState.setVisibility(View.VISIBLE);
                mktOpenState.setText(status.displayName());
                // Overnight styling is refreshed only when a status exists; with no status the
                // line is hidden and keeps its last styling.
                updateOvernightState();
            } else {
                mktOpenState.setVisibility(View.GONE);
            }

            // The countdown line shows when either the open or the close time is known. The first
            // call starts the timer, which ticks at once and then every 1000 ms.
            if (record.getOpenTime() != null || record.getCloseTime() != null) {
                mktOpenState2.setVisibility(View.VISIBLE);

                if (timer == null) {
                    timer = new Timer();
                    timer.scheduleAtFixedRate(clockTask, 0 , 1000);
                }
            } else {
                mktOpenState2.setVisibility(View.GONE);
            }
        }
    }
    // @formatter:on

    public final void updateOvernightState() {
        // Outside the enabled overnight state the listener is removed as well, so the status text
        // stops being clickable.
        if (record.getMktOpenStatus() == Record.MktOpenStatus.OVERNIGHT && overnightEnabled) {
            mktOpenState.setTextColor(BaseUIUtil.getThemeColor(mktOpenState.getContext(), R.attr.colorAccent));
            mktOpenState.setOnClickListener(this::onOvernightClicked);
        } else {
            mktOpenState.setTextColor(BaseUIUtil.getThemeColor(mktOpenState.getContext(), R.attr.fg_primary));
            mktOpenState.setOnClickListener(null);
        }
    }

    public final void onOvernightClicked(View view) {
        listener.openOvernightLink();
    }

    /**
     * Applies the new flag at once instead of waiting for the next record update.
     */
    public void setOvernightEnabled(boolean enabled) {
        overnightEnabled = enabled;
        updateOvernightState();
    }

    @Override
    public void updateRecordWithState(@NonNull Record record, int updateKind) {
        // Stored first, because every step below reads this.record.
        this.record = record;
        // In chart mode the inherited price update is skipped, so the price, change and currency
        // views are not refreshed.
        if (!viewModel.isChartEnabled()) {
            super.updateRecordWithState(record, updateKind);
        }
        quoteInfoPermissionView.refresh(record);
        updateTitles();
        updateMarketOpenState();
        if (!viewModel.isChartEnabled()) {
            updateHighLowBand();
            updateBondReport();
            updateFundData();
        } else {
            // While the event section is hidden, the quote-info bar is re-anchored: its top and
            // start constraints are dropped, its end is pinned to end_guideline and its bottom is
            // aligned with mktOpenState2. The check sees the visibility left by the previous
            // update, because updateEventData runs afterwards.
            if (eventData.getVisibility() == View.GONE && (pricePanelView instanceof ConstraintLayout)) {
                ConstraintSet set = new ConstraintSet();
                set.clone((ConstraintLayout) pricePanelView);

                set.clear(R.id.quote_info_and_permission_bar_holder, ConstraintSet.TOP);
                set.clear(R.id.quote_info_and_permission_bar_holder, ConstraintSet.START);

                set.connect(R.id.quote_info_and_permission_bar_holder, ConstraintSet.END, R.id.end_guideline, ConstraintSet.START);
                set.connect(R.id.quote_info_and_permission_bar_holder, ConstraintSet.BOTTOM, R.id.mktOpenState2, ConstraintSet.BOTTOM);

                set.applyTo((ConstraintLayout) pricePanelView);

            }
            updateEventData();
        }

        // Snapshot buttons are refreshed in both modes.
        updateSnapshotButtons(record);
    }

    // @formatter:off
    public final void updateHighLowBand() {
        // The band is hidden for tradable symbols, crypto, funds, multi-leg records and chart
        // mode, and otherwise needs daily low, daily high and last to be non-empty.
        SecurityType sec_type = SecurityType.fromCode(record.getSecType());
        if (ContractDetailsViewModel.isTradable(record.getSymbol()) ||
                SecurityType.isCrypto(sec_type) ||
                SecurityType.isFund(sec_type) ||
                !record.getLegs().isEmpty() ||
                viewModel.isChartEnabled()) {
            highLowTodayBand.setVisibility(View.GONE);
        } else {
            String dailyLowStr = record.getDailyLow();
            String dailyHighStr = record.getDailyHigh();
            String lastStr = record.getLastPrice();
            if (StringUtils.isNotEmpty(dailyLowStr) &&
                    StringUtils.isNotEmpty(dailyHighStr) &&
                    StringUtils.isNotEmpty(lastStr)) {
                highLowTodayBand.setVisibility(View.VISIBLE);

                String openStr = record.getOpenPrice();
                // The open price is not required above; when empty, parsePrice turns it into
                // Double.MAX_VALUE.
                double open = parsePrice(openStr);
                double last = parsePrice(lastStr);
                double dailyHigh = parsePrice(dailyHighStr);
                double dailyLow = parsePrice(dailyLowStr);

                CharSequence dailyHighCS = BaseUIUtil.formatPipsSpan(dailyHighStr, record.getPriceFormat());
                CharSequence dailyLowCS = BaseUIUtil.formatPipsSpan(dailyLowStr, record.getPriceFormat());
                CharSequence lastCS = buildImpactLabel(R.string.IMPACT_LAST_0, lastStr, record.getPriceFormat());
                CharSequence openCS = buildImpactLabel(R.string.IMPACT_OPEN_0, openStr, record.getPriceFormat());

                // Last and open are each passed twice: once as a bare value and once paired with
                // their formatted label.
                highLowTodayBand.setBandData(
                        dailyHigh, dailyHighCS,
                        dailyLow, dailyLowCS,
                        open,
                        last,
                        last, lastCS,
                        open, openCS,
                        false,
                        L10N.getString(R.string.TODAYS_RANGE)
                );
            } else {
                highLowTodayBand.setVisibility(View.GONE);
            }
        }
    }
    // @formatter:on

    public final double parsePrice(String priceStr) {
        // An empty string, or text neither parser accepts, yields Double.MAX_VALUE. The extracted
        // number is tried with Double.parseDouble first, and on failure the whole original string
        // goes to NumberUtils.parseNumber.
        if (StringUtils.isEmpty(priceStr)) {
            return Double.MAX_VALUE;
        }
        Double res;
        String numberString = NumberTextUtils.extractNumber(priceStr);
        try {
            res = Double.parseDouble(numberString);
        } catch (NumberFormatException e) {
            // fall back to the lenient parser
            res = NumberUtils.parseNumber(priceStr);
        }
        return res != null ? res : Double.MAX_VALUE;
    }

    // @formatter:off
    public final void updateBondReport() {
        if (record.getBondReportUrl() != null) {
            // Any URL starting with "http" qualifies, which covers https as well; other non-null
            // values are logged and hidden.
            if (record.getBondReportUrl().startsWith("http")) {
                bondReport.setVisibility(View.VISIBLE);
            } else { // Show link when we have a valid simple web URL only.
                getLogger().warning(".setBondReport bond report link is invalid");
                bondReport.setVisibility(View.GONE);
            }
        } else {
            bondReport.setVisibility(View.GONE);
        }
    }
    //  @formatter:on

    private void onBondReportClicked(View view) {
        // The URL is read from the current record at click time, not from the record present when
        // the button was shown.
        BaseUIUtil.openLinkOrDocument(view.getContext(), record.getBondReportUrl());
    }

    public final void updateFundData() {
        final SecurityType secType = SecurityType.fromCode(record.getSecType());
        // Missing 52-week high, low or net expense values show as "-".
        if (SecurityType.isFund(secType)) {
            fundLabels.setVisibility(View.VISIBLE);
            fundValues.setVisibility(View.VISIBLE);
            fundDesc.setVisibility(View.VISIBLE);

            final String hi52 = record.getHigh52Week();
            high52.setText(StringUtils.isEmpty(hi52) ? "-" : hi52);

            final String lo52 = record.getLow52Week();
            low52.setText(StringUtils.isEmpty(lo52) ? "-" : lo52);

            final String exp = record.getNetExpense();
            netExp.setText(StringUtils.isEmpty(exp) ? "-" : exp);

            // Set as is, without the "-" fallback used above.
            fundDesc.setText(record.getIxleLia());
        } else {
            fundLabels.setVisibility(View.GONE);
            fundValues.setVisibility(View.GONE);
            fundDesc.setVisibility(View.GONE);
        }
    }

    public final void updateEventData() {
        // The event section appears only in chart mode.
        if (viewModel.isChartEnabled()) {
            ContractDetails details = record.getContractDetails();
            eventData.setVisibility(View.VISIBLE);
            // Contract-details values win, and the record's own fields are the fallback; the same
            // order applies to category and subcategory below.
            eventCompanyName.setText(details.getCompanyName() != null ? details.getCompanyName() : record.getLongName());

            String subCategory = details.getSubCategory() != null ? details.getSubCategory() : record.getEventSubCategory();
            String category = details.getCategory() != null ? details.getCategory() : record.getEventCategory();
            // Subcategory A and category B give "A • B", and with no subcategory just "B". When
            // both are empty the previous text stays.
            if (StringUtils.isNotEmpty(subCategory) || StringUtils.isNotEmpty(category)) {
                String subCategoryExpDateSep = StringUtils.isNotEmpty(subCategory) ? subCategory + " • " : "";
                eventStrikeMonth.setText(subCategoryExpDateSep + category);
            }

            String currency = record.getCurrency();
            String yesBid = record.getYesBid();
            String yesLast = record.getYesLast();

            String noBid = record.getNoBid();
            String noLast = record.getNoLast();

            // Each side is formatted in its own try block, so a bad number on one side does not
            // stop the other side or the band update below.
            try {
                eventYesBidPrice.setText(ContractDetailsActUtils.formatPercentSpan(currency, yesBid, yesLast, false));
            } catch (NumberFormatException e) {
                // Will leave the price field empty.
            }

            try {
                eventNoBidPrice.setText(ContractDetailsActUtils.formatPercentSpan(currency, noBid, noLast, true));
            } catch (NumberFormatException e) {
                // Will leave the price field empty.
            }
            // The band uses the yes/no last prices, while the texts above show the bids.
            ContractDetailsActUtils.setYesNoPercentage(yesNoBand, yesLast, noLast);

            // The info button shows only when the record has event info.
            BaseUIUtil.setVisibleOrGone(eventInfo, record.hasEventInfo());
        } else {
            eventData.setVisibility(View.GONE);
        }
    }

    private void onEventInfoClicked(View view) {
        // A local copy guards against release nulling the field; all sheet values are read from
        // the current record at click time.
        final Fragment host = fragment;
        if (host != null) {
            BaseEventContractInfoBottomSheetDialogFragment.launcher.show(
                    host.getChildFragmentManager(),
                    record.getEventContractName(),
                    record.getCurrency(),
                    record.getYesBid(),
                    record.getNoBid(),
                    record.getEventDescription());
        }
    }

    public View getMktExpandHighlighter() {
        return mktExpandHighlighter;
    }

    public View getPageConfigHighlighter() {
        return pageConfigHighlighter;
    }

    public final void setYieldVisibility(int visibility) {
        // bidPriceBody belongs to yieldViews and is never toggled on its own, so its visibility
        // stands for the group, and a repeated call with the same value skips the loop.
        if (bidPriceBody.getVisibility() == visibility) {
            return;
        }

        for (View view : yieldViews) {
            view.setVisibility(visibility);
        }
    }

    /**
     * L10N.formatString yields a plain String, so the pip spans would be lost. When the formatted
     * value is spanned, its first occurrence in the result, such as "1.2345", is located and
     * replaced with the spanned copy.
     */
    public final CharSequence buildImpactLabel(int formatStringResId, CharSequence valueInBasePoints, int instP) {
        CharSequence ret = BaseUIUtil.formatPipsSpan(valueInBasePoints, instP);
        String res = L10N.formatString(formatStringResId, ret);

        if (ret instanceof SpannableString) {
            SpannableStringBuilder sb = new SpannableStringBuilder(res);
            int start = res.indexOf(ret.toString());
            sb.replace(start, start + ret.length(), ret);
            return sb;
        }

        return res;
    }

    private void onExpandClicked(View view) {
        // The arrow's activated state doubles as the expanded flag, so each click inverts it.
        setMarketDataExpanded(!mktDataExpand.isActivated());
    }

    public void collapseMarketData() {
        setMarketDataExpanded(false);
    }

    public final void setMarketDataExpanded(boolean isExpanded) {
        mktDataExpand.setActivated(isExpanded);
        // Rotation 0 means expanded and 180 collapsed; restoreExpandState uses the same mapping.
        mktDataExpand.setRotation(isExpanded ? 0 : 180);

        if (highlighterAnimator != null) {
            highlighterAnimator.restartHighlight(mktExpandHighlighter);
        }

        if (coordinatorLayout != null) {
            // Must start before the visibility change below, so the bounds change is animated.
            TransitionManager.beginDelayedTransition((ViewGroup) coordinatorLayout, new ChangeBounds());
        }

        BaseUIUtil.setVisibleOrGone(mktDataHolder, isExpanded);

        // The choice is persisted so restoreExpandState can reapply it; without user storage it is
        // simply not saved.
        PersistentSettings persistWrap = UserPersistentStorage.getInstance();
        if (persistWrap != null) {
            persistWrap.setMarketDataExpanded(isExpanded);
        }
    }

    public void updateMarketDataVisibility() {
        // Market data is offered only outside chart mode and when the columns descriptor supports
        // the record's security type.
        boolean visible = !viewModel.isChartEnabled() && WebAppColumnsDescriptorWrapper.supportsSecType(record.getSecType());

        BaseUIUtil.setVisibleOrGone(mktDataHolder, visible);
        BaseUIUtil.setVisibleOrGone(mktExpandContainer, visible);
        BaseUIUtil.setVisibleOrGone(mktExpandTapArea, visible);
        // The highlighter animates only when an animator is present and the section is visible;
        // otherwise it is hidden.
        if (highlighterAnimator != null && visible) {
            highlighterAnimator.showHighlighter(mktExpandHighlighter);
        } else {
            BaseUIUtil.setVisibleOrGone(mktExpandHighlighter, false);
        }
    }

    public void setHighlighterAnimator(HighlighterAnimator highlighterAnimator) {
        this.highlighterAnimator = highlighterAnimator;
    }

    public void removeOffsetListener() {
        AppBarLayout appBar = this.appBar;
        if (appBar != null) {
            appBar.removeOnOffsetChangedListener(offsetListener);
        }
    }

    /**
     * Reapplies the persisted expand state without animation and without writing it back, then
     * registers the offset listener with the app bar, if one is still set.
     */
    public void restoreExpandState() {
        PersistentSettings persistWrap = UserPersistentStorage.getInstance();
        if (persistWrap != null) {
            boolean isExpanded = persistWrap.isMarketDataExpanded();
            mktDataExpand.setActivated(isExpanded);
            mktDataExpand.setRotation(mktDataExpand.isActivated() ? 0 : 180);
            BaseUIUtil.setVisibleOrGone(mktDataHolder, isExpanded);
        }

        if (appBar != null) {
            appBar.addOnOffsetChangedListener(offsetListener);
        }
    }

    public View getQuoteTitle() {
        return null;
    }

    public View getNotificationButton() {
        return notificationButton;
    }

    /**
     * Cancelling the timer and dropping the task stops the countdown. Nulling fragment and appBar
     * makes the remaining handlers and the clock task no-ops, and the offset listener must be
     * removed before this call, because removeOffsetListener needs appBar.
     */
    public void release() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            clockTask = null;
        }

        fragment = null;
        appBar = null;

        highlighterAnimator = null;

        snapshotRefreshIcon.setOnClickListener(null);
        snapshotDetailsIcon.setOnClickListener(null);
    }

    /**
     * The keys match those read in the constructor, and the offset listener adds its own.
     */
    public void saveState(@NonNull Bundle outState) {
        if (priceInHeaderLayout != null) {
            outState.putInt("PricePanelViewModel4.priceInHeaderVisibility", priceInHeaderLayout.getVisibility());
        }
        if (companyNameHeader != null) {
            outState.putInt("PricePanelViewModel4.companyInHeaderVisibility", companyNameHeader.getVisibility());
        }
        offsetListener.saveState(outState);
    }

    public void onResume() {
    }

    public final void updateSnapshotButtons(Record record) {
        // Snapshot buttons need the auth flag and a contract id. A refresh exchange shows the
        // refresh icon; a snapshot exchange that is not real-time shows the details icon; every
        // other case hides all three views.
        if (Control.getInstance().getAuthStore().isSnapshotEnabled() && StringUtils.isNotEmpty(record.getContractId())) {
            String exchangeCode = record.getExchange();

            if (ExchangeUtils.isSnapshotRefreshExchange(exchangeCode)) {
                snapshotSeparator.setVisibility(View.VISIBLE);
                snapshotRefreshIcon.setVisibility(View.VISIBLE);
                snapshotDetailsIcon.setVisibility(View.GONE);
            } else if (!ExchangeUtils.isRealTimeExchange(exchangeCode) && ExchangeUtils.isSnapshotExchange(exchangeCode)) {
                snapshotSeparator.setVisibility(View.VISIBLE);
                snapshotRefreshIcon.setVisibility(View.GONE);
                snapshotDetailsIcon.setVisibility(View.VISIBLE);
            } else {
                snapshotSeparator.setVisibility(View.GONE);
                snapshotRefreshIcon.setVisibility(View.GONE);
                snapshotDetailsIcon.setVisibility(View.GONE);
            }
        } else {
            snapshotSeparator.setVisibility(View.GONE);
            snapshotRefreshIcon.setVisibility(View.GONE);
            snapshotDetailsIcon.setVisibility(View.GONE);
        }
    }

    public final void onSnapshotClicked(FragmentActivity activity, View view) {
        SharedBaseFragment host = fragment;
        // Shows the dialog only while the fragment is attached to a host activity, using the
        // activity captured in the constructor.
        if ((host != null ? host.getHostActivity() : null) != null) {
            SnapshotDialog.showSnapshot(activity, record);
        }
    }

    /**
     * Turns app bar scrolling into a fade between the big price block and the compact header
     * price, with hysteresis around the half-visible point.
     */
    public class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {

        /**
         * Last measured visible fraction of the big price layout, where 1.0 means fully visible.
         */
        public float visibilityRatio = 1.0f;
        /**
         * True while the header price is hidden, allowing the next switch to show it;
         * applyPriceVisibility flips it so each direction fires once per crossing.
         */
        public boolean allowForwardAnimation = true;
        /**
         * Last offset handled, so repeated callbacks with the same offset are ignored.
         */
        public int lastOffset = 0;
        /**
         * Buffer reused on each callback to hold the big layout's visible rect; it is also saved
         * in the state bundle.
         */
        public Rect visibleRect = new Rect();

        public AppBarOffsetListener(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                // Missing keys fall back to the initial field values, fully visible with forward
                // animation allowed.
                visibilityRatio = savedInstanceState.getFloat("AppbarOffsetChangeListener.visibilityRatio", 1.0f);
                allowForwardAnimation = savedInstanceState.getBoolean("AppbarOffsetChangeListener.allowForwardAnimation", true);
                Rect restoredRect = savedInstanceState.getParcelable("AppbarOffsetChangeListener.visibleRect");
                visibleRect = restoredRect != null ? restoredRect : new Rect();
            }
        }

        public void saveState(Bundle state) {
            state.putFloat("AppbarOffsetChangeListener.visibilityRatio", visibilityRatio);
            state.putBoolean("AppbarOffsetChangeListener.allowForwardAnimation", allowForwardAnimation);
            state.putParcelable("AppbarOffsetChangeListener.visibleRect", visibleRect);
        }

        /**
         * Returns true to show the header price, false to hide it, and null to keep the current
         * state.
         */
        public final Boolean computeVisibilityChange(Rect rect) {
            // If all affected text fields are empty, no visibility change will be applied.
            List<TextView> textViews = new ArrayList<>(getValueViews());
            textViews.addAll(getPrimaryViews());
            // When every value and primary view is empty, nothing is changed and the stored ratio
            // is left as it is.
            if (textViews.stream().noneMatch(AppBarOffsetListener::hasText)) {
                return null;
            }

            // A zero bottom counts as scrolled fully out of view.
            if (rect.bottom == 0) {
                return true;
            }

            // Visible height over bottom, or 0 when top is negative. With top 60 and bottom 100
            // the ratio is 0.4. Coming from 1.0 the difference is -0.6, so with forward animation
            // allowed the result is true. Scrolling back to 0.8 with forward animation blocked
            // gives false.
            float lastRatio = rect.top >= 0 ? (float) (rect.bottom - rect.top) / rect.bottom : 0f;
            float ratioDiff = lastRatio - visibilityRatio;

            Boolean ret = null;
            if (lastRatio < 0.5f && ratioDiff < 0f && allowForwardAnimation) {
                ret = true;
            } else if (lastRatio > 0.5f && ratioDiff > 0f && !allowForwardAnimation) {
                ret = false;
            }

            // The ratio is stored even when no change fires, so the next call compares against the
            // latest measurement.
            visibilityRatio = lastRatio;
            return ret;
        }

        public static boolean hasText(@NonNull TextView textView) {
            return StringUtils.isNotEmpty(textView.getText());
        }

        /**
        * Apply change in visibility of field to the UI.
        */
        public final void applyPriceVisibility(boolean hide) {
            // Flipping the flag here makes computeVisibilityChange wait for the opposite crossing
            // before firing again.
            allowForwardAnimation = !hide;
            if (priceInHeaderLayout != null && !viewModel.isChartEnabled()) {
                // The two views fade in opposite directions over 350 ms: the header price goes
                // from 0 to 1 when hide is true, the company name from 1 to 0. Both are made
                // VISIBLE at animation start so the fade can be seen, and they end INVISIBLE when
                // faded out. Chart mode skips both.
                priceInHeaderLayout.setAlpha(hide ? 0.f : 1.f);
                priceInHeaderLayout.animate().alpha(hide ? 1.f : 0.f).setDuration(350).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        priceInHeaderLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        priceInHeaderLayout.setVisibility(hide ? View.VISIBLE : View.INVISIBLE);
                    }
                });
            }

            if (companyNameHeader != null && !viewModel.isChartEnabled()) {
                companyNameHeader.setAlpha(hide ? 1.f : 0.f);
                companyNameHeader.animate().alpha(hide ? 0.f : 1.f).setDuration(350).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        companyNameHeader.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        companyNameHeader.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
                    }
                });
            }

        }

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            if (offset == lastOffset) {
                return;
            }

            lastOffset = offset;
            // Measures how much of the big price layout is on screen, in its own coordinates.
            bigPricesLayout.getLocalVisibleRect(visibleRect);
            Boolean hide = computeVisibilityChange(visibleRect);
            if (hide != null) {
                applyPriceVisibility(hide);
            }
        }
    }
}
