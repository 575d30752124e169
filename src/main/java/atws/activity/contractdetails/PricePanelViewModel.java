/*
 * Binds a live market-data record to the contract details price header. The header shows last
 * price and change, high/low, bid/ask with sizes, exchanges and yields, and the contract
 * description line. Record updates come in through the RecordTextUpdater overrides, which store
 * the current record and hand it to the per-section update methods. The collapsed flag doubles as
 * snapshot mode: setSnapshotMode derives the exchange-row flags from it, and while collapsed
 * blinkHelper drives the refresh blink, calling back through snapshotRefresher. A nested
 * CollapsingButtonViewModel shows one decoration at a time, and a global layout listener hides
 * labels that overlap after each layout pass.
 */
package atws.activity.contractdetails;

import app.contracts.ComboContract;
import app.contracts.ContractDescription2;
import app.contracts.SecurityType;
import app.logging.StringUtils;
import app.quoteinfo.ui.BboExchangesDialog;
import resources.StringResources;

import android.app.Activity;
import android.content.Context;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.RecordTextUpdater;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.component.ProgressBarAnimation;
import atws.shared.ui.table.TableRowHolder;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.appbar.AppBarLayout;

import control.Control;
import control.ExchangeUtils;
import control.QsRecordManager;
import control.Record;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import utils.CommonUtils2;
import utils.PrefixedLogger2;

/**
 * Holds every header view, looked up once in the constructor, plus the mutable display state that
 * the update methods read and write. That state covers the collapsed, snapshot and exchange
 * visibility flags, the current record, and the cached description and extra-info texts. Most S
 * and T view pairs are fed identical values.
 */
public abstract class PricePanelViewModel extends RecordTextUpdater {
    /**
     * The prefix carries the instance's string form, so log lines from several panels can be told
     * apart.
     */
    public final PrefixedLogger2 log = new PrefixedLogger2("PricePanelViewModel " + this + ":");

    public final Activity activity;
    public final View rootView;

    public final TextView priceS;
    public final TextView priceT;

    public final TextView changeS;
    public final TextView changeT;

    public final TextView changePercentS;
    public final TextView changePercentT;

    /**
     * Starts true, so the first record without any price clears the exit-until-collapsed scroll
     * flag. A first record that has a price leaves the layout params untouched.
     */
    public boolean scrollFlagsSet = true;

    public final View highLowPanelS;
    public final TextView highPriceS;
    public final TextView lowPriceS;

    public final TextView bidPriceS;
    public final TextView bidPriceT;
    public final TextView bidVolumeS;
    public final TextView bidVolumeT;
    public final View bidXS;
    public final View bidXT;
    public final View bidLabelS;

    public final TextView askPriceS;
    public final TextView askPriceT;
    public final TextView askVolumeS;
    public final TextView askVolumeT;
    public final View askXS;
    public final View askXT;
    public final View askLabelS;

    public final ViewGroup lastYieldContainer;
    public final TextView lastYieldValue;
    public final ViewGroup askYieldContainer;
    public final TextView askYieldValue;
    public final View askYieldLabel;
    public final ViewGroup bidYieldContainer;
    public final TextView bidYieldValue;
    public final View bidYieldLabel;

    public final ViewGroup bidExchangeContainer;
    public final TextView bidExchangeText;

    public final ViewGroup askExchangeContainer;
    public final TextView askExchangeText;

    public final View infoIconS;
    public final View snapshotExchangesContainerS;
    public final TextView exchangeText;
    public final TextView timeText;

    public final CollapsingButtonViewModel collapsingButton;

    public final View snapshotRefreshText;
    public final View snapshotRefreshIconS;

    // Views shown only in snapshot mode.
    public final View[] snapshotViews;

    public final ViewGroup lastExchangeContainer;
    public final TextView lastExchangeText;
    public final TextView lastXText;
    public final TextView lastSizeText;

    public final ContractDescription2 contract;
    // Saved askLabelS layout rules, restored when the price row is shown again.
    public int savedAboveRule;
    /**
     * savedAboveRule holds the anchor of the BELOW rule and savedAlignBottomRule the anchor of the
     * ALIGN_BOTTOM rule, each a view id, or 0 when that rule was unset.
     */
    public int savedAlignBottomRule;

    public final TextView descriptionS;
    public final TextView extPosHolder;

    /**
     * Toggled as one block by setBidAskVisibility. Entries are null when the layout lacks an id,
     * which the constructor and setBidAskVisibility log rather than fail on.
     */
    public View[] bidAskViews;

    /**
     * True means the panel is in snapshot mode. It is assigned only in setSnapshotMode.
     */
    public boolean collapsed;
    /**
     * Once set by resetSnapshotState, nothing in this class clears it. It hides the info icon,
     * forces the snapshot decoration to GONE, and keeps lastExchangeVisible false on later
     * setSnapshotMode and setSnapshotEnabled calls.
     */
    public boolean snapshotDisabled = false;
    public boolean lastExchangeVisible;
    public boolean snapshotExchangesVisible;

    /**
     * The record last passed to updateRecordWithState. It is null until the first one arrives, so
     * the click handlers and the description code check it before use.
     */
    public Record currentRecord;
    public String exchange;
    public String symbol;

    public String lastDescription;
    /**
     * Caches that let updateDescriptionText touch views only on change. lastInfo starts as ""
     * rather than null, so a first record with null extra info still differs (Objects.equals("",
     * null) is false) and clears extPosHolder once.
     */
    public String lastInfo = "";

    /**
     * True when the last updateBidAskPanel call found both high and low prices and no triple
     * panel. adjustOverlap reads it before making highLowPanelS visible again.
     */
    public boolean bidAskVisible = false;

    /**
     * Animates the bid/ask backgrounds and texts listed in the constructor. tryRefreshSnapshot
     * starts it while collapsed, and updateSnapshotState checks isRunning to hide the refresh
     * items.
     */
    public ProgressBarAnimation blinkHelper;

    /**
     * Field initializers such as infoClickListener and snapshotRefresher have already run when
     * this body starts. setSnapshotMode is called before contract and collapsingButton are
     * assigned and reads neither. Since collapsed still holds false at that point, starting
     * collapsed counts as a change, but the return value is ignored here.
     */
    public PricePanelViewModel(final Activity activity, final View rootView, final ContractDescription2 contract, boolean collapsed) {
        super(rootView);

        this.activity = activity;
        this.rootView = rootView;
        // Only priceS uses requireViewById, so a layout without it throws here. The other lookups
        // may leave null fields.
        priceS = rootView.requireViewById(R.id.priceS);
        BaseUIUtil.setContentDescriptionByMode(priceS, null, "PRICE_S");
        priceT = rootView.findViewById(R.id.priceT);
        BaseUIUtil.setContentDescriptionByMode(priceT, null, "PRICE_T");
        changeS = rootView.findViewById(R.id.changeS);
        BaseUIUtil.setContentDescriptionByMode(changeS, null, "CHANGE_S");
        changeT = rootView.findViewById(R.id.changeT);
        BaseUIUtil.setContentDescriptionByMode(changeT, null, "CHANGE_T");
        changePercentS = rootView.findViewById(R.id.changePercentS);
        BaseUIUtil.setContentDescriptionByMode(changePercentS, null, "CHANGE_PERCENT_S");
        changePercentT = rootView.findViewById(R.id.changePercentT);
        BaseUIUtil.setContentDescriptionByMode(changePercentT, null, "CHANGE_PERCENT_T");
        highLowPanelS = rootView.findViewById(R.id.highLowPanelS);
        BaseUIUtil.setContentDescriptionByMode(highLowPanelS, null, "HIGH_LOW_PANEL_S");
        highPriceS = rootView.findViewById(R.id.highPriceS);
        BaseUIUtil.setContentDescriptionByMode(highPriceS, null, "HIGH_PRICE_S");
        lowPriceS = rootView.findViewById(R.id.lowPriceS);
        BaseUIUtil.setContentDescriptionByMode(lowPriceS, null, "LOW_PRICE_S");
        bidPriceS = rootView.findViewById(R.id.bidPriceS);
        BaseUIUtil.setContentDescriptionByMode(bidPriceS, null, "BID_PRICE_S");
        bidPriceT = rootView.findViewById(R.id.bidPriceT);
        BaseUIUtil.setContentDescriptionByMode(bidPriceT, null, "BID_PRICE_T");
        bidVolumeS = rootView.findViewById(R.id.bidVolumeS);
        BaseUIUtil.setContentDescriptionByMode(bidVolumeS, null, "BID_VOLUME_S");
        bidVolumeT = rootView.findViewById(R.id.bidVolumeT);
        BaseUIUtil.setContentDescriptionByMode(bidVolumeT, null, "BID_VOLUME_T");
        bidXS = rootView.findViewById(R.id.bidXS);
        bidXT = rootView.findViewById(R.id.bidXT);
        bidLabelS = rootView.findViewById(R.id.bidLabelS);
        askPriceS = rootView.findViewById(R.id.askPriceS);
        BaseUIUtil.setContentDescriptionByMode(askPriceS, null, "ASK_PRICE_S");
        askPriceT = rootView.findViewById(R.id.askPriceT);
        BaseUIUtil.setContentDescriptionByMode(askPriceT, null, "ASK_PRICE_T");
        askVolumeS = rootView.findViewById(R.id.askVolumeS);
        BaseUIUtil.setContentDescriptionByMode(askVolumeS, null, "ASK_VOLUME_S");
        askVolumeT = rootView.findViewById(R.id.askVolumeT);
        BaseUIUtil.setContentDescriptionByMode(askVolumeT, null, "ASK_VOLUME_T");
        BaseUIUtil.setContentDescriptionByMode(bidXS, null, "BID_X_S");
        BaseUIUtil.setContentDescriptionByMode(bidXT, null, "BID_X_T");
        askXS = rootView.findViewById(R.id.askXS);
        BaseUIUtil.setContentDescriptionByMode(askXS, null, "ASK_X_S");
        askXT = rootView.findViewById(R.id.askXT);
        askLabelS = rootView.findViewById(R.id.askLabelS);

        lastYieldContainer = rootView.findViewById(R.id.lastYieldContainer);
        lastYieldValue = rootView.findViewById(R.id.lastYieldValue);
        BaseUIUtil.setContentDescriptionByMode(lastYieldValue, null, "LAST_YIELD");
        askYieldContainer = rootView.findViewById(R.id.askYieldContainer);
        askYieldValue = rootView.findViewById(R.id.askYieldValue);
        askYieldLabel = rootView.findViewById(R.id.askYieldLabel);
        BaseUIUtil.setContentDescriptionByMode(askYieldValue, null, "ASK_YIELD");
        bidYieldContainer = rootView.findViewById(R.id.bidYieldContainer);
        bidYieldValue = rootView.findViewById(R.id.bidYieldValue);
        bidYieldLabel = rootView.findViewById(R.id.bidYieldLabel);
        BaseUIUtil.setContentDescriptionByMode(bidYieldValue, null, "BID_YIELD");
        // The order here is only for logging. Whenever the bid/ask block changes,
        // setBidAskVisibility sets every entry, the yield containers included, to the same
        // visibility.
        bidAskViews = new View[]{
                bidPriceS,
                bidPriceT,
                bidLabelS,
                bidVolumeS,
                bidVolumeT,
                bidXS,
                bidXT,
                rootView.findViewById(R.id.bidBackgroundS),
                askPriceS,
                askPriceT,
                askLabelS,
                askVolumeS,
                askVolumeT,
                askXS,
                askXT,
                rootView.findViewById(R.id.askBackgroundS),
                lastYieldContainer,
                askYieldContainer,
                bidYieldContainer
        };
        BaseUIUtil.setContentDescriptionByMode(askXT, null, "ASK_X_T");

        lastExchangeContainer = rootView.findViewById(R.id.lastExchangeContainer);
        BaseUIUtil.setContentDescriptionByMode(lastExchangeContainer, null, "LAST_EXCHANGE_CONTAINER");
        // The last, bid and ask exchange containers reuse the same child ids (exchange, lastX,
        // lastSize). The lookups are therefore scoped to each container, so each field gets its
        // own instance.
        lastExchangeText = lastExchangeContainer.findViewById(R.id.exchange);
        BaseUIUtil.setContentDescriptionByMode(lastExchangeText, null, "LAST_EXCHANGE");
        lastXText = lastExchangeContainer.findViewById(R.id.lastX);
        BaseUIUtil.setContentDescriptionByMode(lastXText, null, "LAST_X");
        lastSizeText = lastExchangeContainer.findViewById(R.id.lastSize);
        BaseUIUtil.setContentDescriptionByMode(lastSizeText, null, "LAST_SIZE");

        bidExchangeContainer = rootView.findViewById(R.id.bidExchangeContainer);
        BaseUIUtil.setContentDescriptionByMode(bidExchangeContainer, null, "BID_EXCHANGE_CONTAINER");
        bidExchangeText = bidExchangeContainer.findViewById(R.id.exchange);
        BaseUIUtil.setContentDescriptionByMode(bidExchangeText, null, "BID_EXCHANGE");
        askExchangeContainer = rootView.findViewById(R.id.askExchangeContainer);
        BaseUIUtil.setContentDescriptionByMode(askExchangeContainer, null, "ASK_EXCHANGE_CONTAINER");
        askExchangeText = askExchangeContainer.findViewById(R.id.exchange);
        BaseUIUtil.setContentDescriptionByMode(askExchangeText, null, "ASK_EXCHANGE");

        bidExchangeContainer.setOnClickListener(this::onBidExchangeClick);
        askExchangeContainer.setOnClickListener(this::onAskExchangeClick);

        descriptionS = rootView.findViewById(R.id.descriptionS);
        extPosHolder = rootView.findViewById(R.id.ext_pos_holder);

        infoIconS = rootView.findViewById(R.id.infoIconS);
        snapshotExchangesContainerS = rootView.findViewById(R.id.snapshotExchangesContainerS);
        exchangeText = rootView.findViewById(R.id.exchange_text);
        timeText = rootView.findViewById(R.id.time_text);

        // Only derives flags from the collapsed state and the persistent settings; no view is
        // touched yet.
        setSnapshotMode(collapsed);

        lastExchangeContainer.setOnClickListener(this::onLastExchangeClick);

        collapsingButton = new CollapsingButtonViewModel(rootView.findViewById(R.id.collapsingButtonLabelS),
                rootView.findViewById(R.id.collapsingButtonLabelT),
                rootView.findViewById(R.id.collapsingButtonIconS),
                rootView.findViewById(R.id.collapsingButtonIconT));

        final ProgressBar progressBar = rootView.findViewById(R.id.snapshot_progress);
        snapshotRefreshText = rootView.findViewById(R.id.snapshot_refresh_text);
        snapshotRefreshIconS = rootView.findViewById(R.id.snapshot_refresh_iconS);

        snapshotViews = new View[]{
                rootView.findViewById(R.id.snapshot_progress_separator),
                snapshotRefreshIconS,
                snapshotRefreshText,
                progressBar,
                timeText,
                rootView.findViewById(R.id.snapshotRefreshIconT)
        };

        this.contract = contract;

        // contract must be assigned first, because with no record yet the description falls back
        // to the contract's symbol.
        updateDescription();

        // The listener is registered once and fires after every layout of the tree that priceS
        // belongs to.
        priceS.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutOverlapListener());

        // Diagnostic only: logs the array and view tree once, on the first missing view, then
        // stops.
        for (final View view : bidAskViews) {
            if (view == null) {
                log.info("Some view not found! Views:" + Arrays.toString(bidAskViews));
                logViewTree(this.rootView);
                break;
            }
        }
        blinkHelper = new ProgressBarAnimation(rootView, R.id.bidBackgroundS, R.id.askBackgroundS, R.id.bidPriceS, R.id.bidVolumeS,
                R.id.bidXS, R.id.bidLabelS, R.id.bidPriceT, R.id.askPriceS, R.id.askVolumeS, R.id.askXS, R.id.askLabelS, R.id.askPriceT);
    }

    private void onLastExchangeClick(View unused) {
        // exchange and currentRecord stay null until the first record arrives, and then null is
        // passed to the dialog.
        BboExchangesDialog.show16(activity, exchange, currentRecord != null ? currentRecord.getLastExchange() : null);
    }

    @Override
    public String getLogTag() {
        return "PricePanelViewModel";
    }

    public View getRootView() {
        return rootView;
    }

    public void resetSnapshotState() {
        // Also hides the last-exchange row on the next layout update. snapshotDisabled then blocks
        // lastExchangeVisible in setSnapshotMode and setSnapshotEnabled.
        snapshotDisabled = true;
        lastExchangeVisible = false;
    }

    // Update High / Low fields
    public void updateBidAskPanel(Record rec, boolean triplePanelVisible) {
        // The panel shows only when both high and low are non-empty and no triple panel is shown.
        // For example, high "10.5" with an empty low hides it. INVISIBLE keeps the panel's space
        // in the layout.
        bidAskVisible = StringUtils.isNotEmpty(rec.getHighPrice()) && StringUtils.isNotEmpty(rec.getLowPrice()) && !triplePanelVisible;
        if (!bidAskVisible) {
            highLowPanelS.setVisibility(View.INVISIBLE);
        } else {
            highLowPanelS.setVisibility(View.VISIBLE);
            CharSequence text;

            // Uses the record's own pips precision, not a caller-supplied one.
            text = BaseUIUtil.formatPipsSpan(rec.getHighPrice(), rec.getPipsPrecision());
            highPriceS.setText(text);

            text = BaseUIUtil.formatPipsSpan(rec.getLowPrice(), rec.getPipsPrecision());
            lowPriceS.setText(text);
        }
    }

    public void updateInfoIcon(final Record r) {
        // In snapshot mode or after resetSnapshotState the icon is always hidden, whatever the
        // market data mode.
        if (collapsed || snapshotDisabled) {
            setInfoIconVisible(false);
            return;
        }
        final int marketDataMode = r.getMarketDataMode();
        final int curMode = BaseUIUtil.getMktDataShowModeForRecord(r, marketDataMode, false);
        // The icon appears only when BaseUIUtil.getMktDataShowModeForRecord returns 8 for the
        // record's mode.
        setInfoIconVisible(curMode == 8);
    }

    public void setInfoIconVisible(final boolean isVisible) {
        BaseUIUtil.setVisibleOrGone(infoIconS, isVisible);
        // The click listener is detached whenever the icon is hidden, so a hidden icon never
        // reacts to taps.
        infoIconS.setOnClickListener(isVisible ? infoClickListener : null);
    }

    /**
     * Shows the price row when not suppressed and the record has a last or snapshot price;
     * otherwise hides it. Both branches act on askLabelS only on a visibility transition of
     * priceS. This keeps the re-anchored rules written by the hide branch from overwriting the
     * saved originals on repeated hides.
     */
    public void updateLayoutForRecord(Record r, final int pipsPrecision, boolean isSuppressed) {

        String lastPrice = r.getLastPrice();

        if (!isSuppressed && (lastPrice != null || r.getSnapshotPrice() != null)) {
            // Calls the base implementation directly, because this class's updateValueViews
            // override routes back into this method and would recurse.
            super.updateValueViews(r, pipsPrecision);
            if (priceS != null && priceS.getVisibility() != View.VISIBLE) {
                priceS.setVisibility(View.VISIBLE);
                priceT.setVisibility(View.VISIBLE);

                // Restores the askLabelS anchors captured by the hide branch below.
                RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) askLabelS.getLayoutParams();
                l.addRule(RelativeLayout.ALIGN_BOTTOM, savedAlignBottomRule);
                l.addRule(RelativeLayout.BELOW, savedAboveRule);
            }
            if (lastExchangeVisible) {
                lastExchangeContainer.setVisibility(View.VISIBLE);
                // A null last exchange formats as an empty string, not "null".
                lastExchangeText.setText(String.format(exchangesFormat, StringUtils.nullToEmpty(r.getLastExchange())));
                String lastSize = r.getLastSize();
                // The X separator and size appear only with a non-empty last size; GONE removes
                // them from the row.
                if (StringUtils.isNotEmpty(lastSize)) {
                    lastSizeText.setText(lastSize);
                    lastSizeText.setVisibility(View.VISIBLE);
                    lastXText.setVisibility(View.VISIBLE);
                } else {
                    lastSizeText.setVisibility(View.GONE);
                    lastXText.setVisibility(View.GONE);
                }
            } else {
                lastExchangeContainer.setVisibility(View.GONE);
            }
            // snapshotExchangesVisible mirrors collapsed, so the exchange and time links show only
            // in snapshot mode.
            if (snapshotExchangesVisible) {
                snapshotExchangesContainerS.setVisibility(View.VISIBLE);
                BaseUIUtil.bindRecordLinks(activity, exchangeText, timeText, r);
            } else {
                snapshotExchangesContainerS.setVisibility(View.GONE);
            }
        } else {
            if (priceS != null && priceS.getVisibility() != View.GONE) {
                priceS.setVisibility(View.GONE);
                priceT.setVisibility(View.GONE);

                // Diagnostic only: logs a fresh lookup and the view tree before the layout params
                // are read.
                if (askLabelS == null) {
                    View newAskLabelS = rootView.findViewById(R.id.askLabelS);
                    log.info("askLabelS is null, additional search:" + newAskLabelS);
                    logViewTree(rootView);
                }

                RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) askLabelS.getLayoutParams();
                // getRules() is indexed by verb, and each value is the anchor id, or 0 when that
                // rule is unset.
                savedAlignBottomRule = l.getRules()[RelativeLayout.ALIGN_BOTTOM];
                savedAboveRule = l.getRules()[RelativeLayout.BELOW];

                // Passing 0 clears ALIGN_BOTTOM. The label then hangs below the yield container
                // and fills the gap left by the hidden price row.
                l.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                l.addRule(RelativeLayout.BELOW, R.id.lastYieldContainer);
            }
            // The last-exchange row is hidden with the price row, whatever lastExchangeVisible
            // says.
            lastExchangeContainer.setVisibility(View.GONE);
        }
    }

    public final void onBidExchangeClick(View unused) {
        BboExchangesDialog.show16(activity, exchange, currentRecord != null ? currentRecord.getBidExchange() : null);
    }

    public final void onAskExchangeClick(View unused) {
        BboExchangesDialog.show16(activity, exchange, currentRecord != null ? currentRecord.getAskExchange() : null);
    }

    public final View.OnClickListener infoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Opens the activity's managed dialog with id 162. This listener is attached only
            // while the info icon is visible.
            activity.showDialog(162);
        }
    };

    @Override
    public void updateValueViews(Record rec, int pipsPrecision) {
        // Routes every base-class value refresh through the layout logic, never suppressed.
        updateLayoutForRecord(rec, pipsPrecision, false);
    }

    // Change RefreshButton state and related fields
    public final void updateSnapshotState(final boolean isSnapshotRefreshVisible) {
        // First shows or hides all snapshot views together. While blinking, the refresh icon and
        // text just made visible are hidden again. A refresh is then attempted. Passing true
        // requires currentRecord to be set, since getCurrentRecord reads its symbol.
        BaseUIUtil.setVisibleOrGoneAll(isSnapshotRefreshVisible, snapshotViews);
        if (isSnapshotRefreshVisible) {
            if (blinkHelper.isRunning()) {
                // Hide refresh items while blinking.
                BaseUIUtil.setVisibleOrGone(snapshotRefreshIconS, false);
                BaseUIUtil.setVisibleOrGone(snapshotRefreshText, false);
            }
            tryRefreshSnapshot(getCurrentRecord());
        }
    }

    public boolean setSnapshotMode(boolean isCollapsed) {
        // Returns whether the collapsed state flipped. It only recomputes flags; views change on
        // the next record update.
        final boolean isCollapseChanged = isCollapsed != this.collapsed;
        this.collapsed = isCollapsed;

        PersistentSettings persistentSettings = UserPersistentStorage.getSettings();
        // Needs loaded settings with last exchange enabled, a non-disabled snapshot and an
        // expanded panel. A null settings object means false.
        lastExchangeVisible = !snapshotDisabled && !this.collapsed && persistentSettings != null && persistentSettings.isLastExchangeEnabled();
        snapshotExchangesVisible = this.collapsed;
        return isCollapseChanged;
    }

    public void setRefreshListener(View.OnClickListener listener) {
        // One listener serves the refresh text and the button's SNAPSHOT and DETAILS modes.
        snapshotRefreshText.setOnClickListener(listener);
        collapsingButton.setSnapshotClickListener(listener);
    }

    @Override
    public void updateStateAndHighlight(Record r, int pipsPrecision) {
        // Base highlighting runs first, then the collapsing button (which may start a snapshot
        // refresh), then the scroll flags.
        super.updateStateAndHighlight(r, pipsPrecision);

        updateCollapsingButton(r);
        updateScrollFlags(r);
    }

    public void setCollapsingState(boolean needCollapse, boolean isMktDataAvailable) {
        ((TwsCollapsingLayout) rootView).setCollapsing(needCollapse, isMktDataAvailable);
    }

    public void setSnapshotEnabled(boolean enabled) {
        // Unlike setSnapshotMode, this takes the last-exchange setting from the caller rather than
        // from persistent settings. It then re-pushes the current record through the base
        // updateRecord, so the row redraws at once.
        lastExchangeVisible = !snapshotDisabled && !this.collapsed && enabled;
        if (currentRecord != null) {
            updateRecord(currentRecord);
        }
    }

    public void setRootVisible(final boolean isVisible) {
        BaseUIUtil.setVisibleOrGone(rootView, isVisible);
    }

    @Override
    public void updateRecordWithState(Record r, int pipsPrecision) {
        // Stored before the base update, so anything reading currentRecord during that update sees
        // this record.
        this.currentRecord = r;

        // A quote-service record arriving while collapsed schedules a snapshot refresh on the UI
        // thread.
        if (collapsed && QsRecordManager.isQsRecord(r)) {
            refreshSnapshotOnUiThread();
        }

        // symbol and exchange are captured before the base update; buildSubtitle and the exchange
        // dialogs read them.
        symbol = r.getSymbol();
        exchange = r.getExchange();

        super.updateRecordWithState(r, pipsPrecision);

        updateDescription();
    }

    public void refreshSnapshotOnUiThread() {
        // Posted through the activity, so callers on any thread (such as blinkHelper via
        // snapshotRefresher) reach the views on the UI thread.
        activity.runOnUiThread(this::refreshSnapshotState);
    }

    public final void refreshSnapshotState() {
        // With no record yet the snapshot button stays enabled. Otherwise the result of
        // tryRefreshSnapshot decides.
        boolean enabled = true;
        if (currentRecord != null) {
            enabled = tryRefreshSnapshot(getCurrentRecord());
        }
        // Takes effect only if the button is currently in SNAPSHOT mode; otherwise
        // setEnabledForMode logs a warning.
        collapsingButton.setEnabledForMode(enabled, CollapsingButtonViewModel.Mode.SNAPSHOT);
    }

    // Starts the snapshot blink for the record while the panel is collapsed.
    public final boolean tryRefreshSnapshot(Record realTimeRecord) {
        if (collapsed) {
            // Not collapsed means nothing is started and true is reported. Collapsed means the
            // result of startForRecord is returned, with snapshotRefresher as its callback.
            return blinkHelper.startForRecord(realTimeRecord, snapshotRefresher);
        }
        return true;
    }

    public final CollapsingButtonViewModel.Mode getBondReportMode(Record record) {
        // Three outcomes. No link gives null. A link starting with "http" (https included) gives
        // BOND_REPORT. Any other link is logged as an error and gives GONE, which is non-null.
        // Every path reports the availability to onBondReportChanged.
        if (record.getBondReportLink() != null) {
            if (record.getBondReportLink().startsWith("http")) {
                onBondReportChanged(true);
                return CollapsingButtonViewModel.Mode.BOND_REPORT;
            } else {
                CommonUtils2.logError("bond report link is invalid");
                onBondReportChanged(false);
                return CollapsingButtonViewModel.Mode.GONE;
            }
        }
        onBondReportChanged(false);
        return null;
    }

    // Hook for subclasses, called when the bond report link availability is evaluated.
    public void onBondReportChanged(boolean isShow) {
    }

    public void setBondReportListener(View.OnClickListener blockingBondReportClickListener) {
        collapsingButton.setBondReportClickListener(blockingBondReportClickListener);
    }

    public final void updateCollapsingButton(Record record) {
        // Both resolvers always run for their side effects (snapshot views, bond report hook),
        // then the snapshot decoration wins. resolveSnapshotMode returns GONE, which is non-null,
        // when collapsed or disabled. For example, collapsed with a valid bond link gives GONE and
        // BOND_REPORT, so the error is logged and the button goes GONE.
        CollapsingButtonViewModel.Mode snapshotMode = resolveSnapshotMode(record);
        CollapsingButtonViewModel.Mode bondReportMode = getBondReportMode(record);

        if (snapshotMode != null && bondReportMode != null) {
            CommonUtils2.logError("We could not have Snapshot and BondRecord decorations in PricePanel in the same time, " +
                    "because both represented in the same CollapsingButtonViewHolder. Fallback to Snapshot decoration.");
            collapsingButton.setMode(snapshotMode);
        } else if (snapshotMode != null) {
            collapsingButton.setMode(snapshotMode);
        } else if (bondReportMode != null) {
            collapsingButton.setMode(bondReportMode);
        } else {
            collapsingButton.setMode(CollapsingButtonViewModel.Mode.GONE);
        }
    }

    public final CollapsingButtonViewModel.Mode resolveSnapshotMode(Record record) {
        // Collapsed shows the snapshot views and hides the button. In every other case the
        // snapshot views are hidden first.
        if (collapsed) {
            updateSnapshotState(true);
            return CollapsingButtonViewModel.Mode.GONE;
        }
        updateSnapshotState(false);
        if (snapshotDisabled) {
            return CollapsingButtonViewModel.Mode.GONE;
        }
        // Decoration needs the config switch and a known symbol. symbol is null before the first
        // record, so no decoration is chosen then.
        if (Control.getInstance().getConfig().isSnapshotButtonAllowed() && StringUtils.isNotEmpty(symbol)) {
            String availability = record.getMarketDataAvailability();
            // A non-null availability shorter than two characters means no decoration. A null
            // availability skips this check and goes to ExchangeUtils as is.
            if (availability != null && availability.length() < 2) {
                return null;
            }
            if (ExchangeUtils.hasNoDecoration(availability)) {
                return null;
            }
            if (ExchangeUtils.isSnapshotMode(availability)) {
                return CollapsingButtonViewModel.Mode.SNAPSHOT;
            }
            if (ExchangeUtils.isDetailsMode(availability)) {
                return CollapsingButtonViewModel.Mode.DETAILS;
            }
        }
        // null means no snapshot decoration, which lets a bond report decoration through in
        // updateCollapsingButton.
        return null;
    }

    @Override
    public void updateFields(Record r, int pipsPrecision) {
        super.updateFields(r, pipsPrecision);

        // Neither the high/low panel nor the bid/ask views are ever suppressed on this path.
        updateBidAskPanel(r, false);

        updateBidAskViews(r, false);

        updateInfoIcon(r);
    }

    @Override
    public List getValueViews() {
        // The base updater gets the price pair as value views, the change pair as primary and the
        // percent pair as secondary.
        return toNonNullList(priceS, priceT);
    }

    @Override
    public List getSecondaryViews() {
        return toNonNullList(changePercentS, changePercentT);
    }

    @Override
    public List getPrimaryViews() {
        return toNonNullList(changeS, changeT);
    }

    public void setLastExchangeVisible(boolean isVisible) {
        // Sets the flag directly, bypassing the collapsed and snapshotDisabled checks. The next
        // updateLayoutForRecord follows it.
        lastExchangeVisible = isVisible;
        BaseUIUtil.setVisibleOrGone(lastExchangeContainer, isVisible);
    }

    public final void updateScrollFlags(Record record) {
        // With forecast enabled the price counts as unavailable, even if last, bid or ask are
        // present, so the panel stops collapsing on scroll.
        boolean forecastEnabled = OrderUtils.isForecastEnabled(record);

        // check if bid, ask or last are present in the record
        boolean priceAvailable = !forecastEnabled && (record.getLastPrice() != null || record.getBidPrice() != null || record.getAskPrice() != null);

        if (priceAvailable) {
            // The flag changes and requestLayout runs only on a transition tracked by
            // scrollFlagsSet. The cast requires the root's layout params to be
            // AppBarLayout.LayoutParams.
            if (!scrollFlagsSet) {
                scrollFlagsSet = true;

                // enable scrolling for PricePanel
                AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) rootView.getLayoutParams();
                int flags = lp.getScrollFlags();
                flags |= AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED;
                lp.setScrollFlags(flags);

                rootView.requestLayout();
            } // If flags are set already, prevent unnecessary laying out
        } else {
            if (scrollFlagsSet) {
                scrollFlagsSet = false;

                // disable scrolling for PricePanel
                AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) rootView.getLayoutParams();
                int flags = lp.getScrollFlags();
                flags &= ~AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED;
                lp.setScrollFlags(flags);

                rootView.requestLayout();
            } // If flags are cleaned already, prevent unnecessary laying out
        }
    }

    @Override
    public TextView getStatusView() {
        // priceS doubles as the status view of the base updater.
        return priceS;
    }

    // Updates bid and ask prices, sizes, exchanges and yields.
    public void updateBidAskViews(Record rec, boolean isSuppressed) {
        // Shown only when not suppressed and at least one of bid or ask price is non-null.
        // setExchangesVisibility runs before either branch, so the else branch needs no exchange
        // handling.
        final boolean showBidAsk = !isSuppressed && (rec.getBidPrice() != null || rec.getAskPrice() != null);
        setExchangesVisibility(showBidAsk);
        if (showBidAsk) {
            setBidAskVisibility(View.VISIBLE);

            final CharSequence bidPrice = BaseUIUtil.buildPriceSpan(rec.getBidPrice(), rec.getPipsPrecision());
            final String bidSize = rec.getBidSize();

            bidPriceS.setText(bidPrice);
            bidPriceT.setText(bidPrice);
            bidVolumeS.setText(bidSize);
            bidVolumeT.setText(bidSize);
            String bidExchange = rec.getBidExchange();
            bidExchangeText.setText(String.format(exchangesFormat, StringUtils.nullToEmpty(bidExchange)));

            // The X separator uses INVISIBLE, not GONE, so the row keeps its spacing. It shows
            // when either the price span or the size is non-empty.
            final boolean bidSizePresent = StringUtils.isNotEmpty(bidPrice) || StringUtils.isNotEmpty(bidSize);
            BaseUIUtil.setVisibleOrInvisible(bidXS, bidSizePresent);
            BaseUIUtil.setVisibleOrInvisible(bidXT, bidSizePresent);

            final CharSequence askPrice = BaseUIUtil.buildPriceSpan(rec.getAskPrice(), rec.getPipsPrecision());
            final String askSize = rec.getAskSize();

            askPriceS.setText(askPrice);
            askPriceT.setText(askPrice);
            askVolumeS.setText(askSize);
            askVolumeT.setText(askSize);
            String askExchange = rec.getAskExchange();
            askExchangeText.setText(String.format(exchangesFormat, StringUtils.nullToEmpty(askExchange)));

            // True hides the containers, replacing what setExchangesVisibility set above. They
            // show only when lastExchangeVisible is on and at least one side has a non-empty
            // exchange. For example, a non-empty bid exchange with a null ask exchange shows both
            // containers.
            boolean showExchangeNames = !lastExchangeVisible || (!StringUtils.isNotEmpty(bidExchange) && !StringUtils.isNotEmpty(askExchange));
            int exchangeViewVisibility = showExchangeNames ? View.GONE : View.VISIBLE;
            bidExchangeContainer.setVisibility(exchangeViewVisibility);
            askExchangeContainer.setVisibility(exchangeViewVisibility);

            final boolean askSizePresent = StringUtils.isNotEmpty(askPrice) || StringUtils.isNotEmpty(askSize);
            int askSizeXViewVisibility = askSizePresent ? View.VISIBLE : View.INVISIBLE;
            askXS.setVisibility(askSizeXViewVisibility);
            askXT.setVisibility(askSizeXViewVisibility);

            // Reads the security type from currentRecord, not from rec, and passes null before any
            // record. Yield containers show only when ContractDetailsViewModel.isTradable accepts
            // it.
            boolean tradable = ContractDetailsViewModel.isTradable(currentRecord != null ? currentRecord.getSecType() : null);
            BaseUIUtil.setVisibleOrGone(lastYieldContainer, tradable);
            BaseUIUtil.setVisibleOrGone(bidYieldContainer, tradable);
            BaseUIUtil.setVisibleOrGone(askYieldContainer, tradable);
            if (tradable) {
                lastYieldValue.setText(rec.getLastYield());
                bidYieldValue.setText(rec.getBidYield());
                askYieldValue.setText(rec.getAskYield());
            }

        } else {
            setBidAskVisibility(View.GONE);
        }
    }

    // Give full control over bidAskViews visibility.
    public final boolean setBidAskVisibility(int newVisibility) {
        // bidPriceS stands in for the whole block. If it already has the target visibility,
        // nothing is changed, even if other entries differ. Returns whether a change was applied.
        boolean isBAVisibilityChanged = bidPriceS.getVisibility() != newVisibility;

        if (isBAVisibilityChanged) {
            for (int i = 0; i < bidAskViews.length; i++) {
                // A missing view is logged with the tree and skipped, so the rest of the block
                // still updates.
                if (bidAskViews[i] == null) {
                    log.info("bidAskViews[" + i + "]" + " is null");
                    logViewTree(rootView);
                    continue;
                }
                bidAskViews[i].setVisibility(newVisibility);
            }
        }

        return isBAVisibilityChanged;
    }

    /** Shows the panel as it starts: the contract's description, before any market data. */
    public void initPanel() {
        updateDescription();
    }

    public void updateDescription() {
        // Uses currentRecord, so before the first record the contract fallback applies.
        updateDescriptionText(currentRecord);
    }

    /**
     * Builds the title from the record's name shaped for its security type, else from the
     * contract. WITH_PREFIX contracts with a prefix get "prefix symbol", other contracts just the
     * symbol, and with neither the title is "". A subtitle that already ends the title is cut off
     * and re-added as a span. For example, title "ABC DEF" with subtitle "DEF" becomes "ABC " plus
     * the subtitle span.
     */
    public void updateDescriptionText(Record r) {
        String baseString = "";
        String extInfo = null;

        if (r != null) {
            baseString = getContractName(r);
            baseString = BaseUIUtil.getSymbolForDisplay(baseString, r.getSecType());

            extInfo = r.getExtPosInfo();
        }

        // Covers both no record and a record whose name comes out empty.
        if (StringUtils.isEmpty(baseString)) {
            if (contract != null) {
                if (StringUtils.equals(SecurityType.WITH_PREFIX.getCode(), contract.getSecType())
                        && StringUtils.isNotEmpty(contract.getDescriptionPrefix())) {
                    baseString = contract.getDescriptionPrefix() + " " + BaseUIUtil.formatContractSymbol(contract);
                } else {
                    baseString = BaseUIUtil.formatContractSymbol(contract);
                }
            } else {
                baseString = "";
            }
        }

        CharSequence subtitle = buildSubtitle(descriptionS.getContext(), r);
        String baseStringNoSub = StringUtils.nullToEmpty(baseString);
        CharSequence baseStringSpan = baseStringNoSub;
        if (StringUtils.isNotEmpty(subtitle)) {
            if (baseStringNoSub.endsWith(subtitle.toString())) {
                baseStringNoSub = baseStringNoSub.substring(0, baseStringNoSub.length() - subtitle.length());
                baseStringSpan = baseStringNoSub;
            }
            baseStringSpan = BaseUIUtil.buildSubtitleSpan(baseStringNoSub, subtitle);
        }
        // The change check uses plain text, so a difference only in spans does not reset the view
        // or its content description.
        String baseStrFull = baseStringSpan.toString();

        if (!baseStrFull.equals(lastDescription)) {
            lastDescription = baseStrFull;
            descriptionS.setText(baseStringSpan);
            BaseUIUtil.setContentDescriptionByMode(descriptionS, baseStrFull, "CONTRACT_DESC");
        }

        // extInfo is null when there is no record. The holder is updated only when the value
        // differs from the last one applied.
        if (!Objects.equals(lastInfo, extInfo)) {
            lastInfo = extInfo;
            BaseUIUtil.setTextWithColorTag(extPosHolder, extInfo);
        }
    }

    public final void setExchangesVisibility(boolean visible) {
        // Both the caller's flag and lastExchangeVisible must be true. For example, bid/ask shown
        // with the last exchange disabled gives GONE.
        int visibility = (lastExchangeVisible && visible) ? View.VISIBLE : View.GONE;

        bidExchangeContainer.setVisibility(visibility);
        askExchangeContainer.setVisibility(visibility);
    }

    // Logs the view hierarchy below the given view.
    public final void logViewTree(View view) {
        // Leaf views are logged only through their parent's child lines. Recursion depth equals
        // the depth of the tree.
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        log.info(view + "getChildCount() == " + group.getChildCount());
        for (int i = 0; i < group.getChildCount(); i++) {
            View childAt = group.getChildAt(i);
            log.info("childAt[" + i + "] == " + childAt);
            logViewTree(childAt);
        }
    }

    public String getContractName(Record r) {
        // Overridable hook used by updateDescriptionText for the title text.
        return ContractDescription2.describeRecord(r);
    }

    public TextView getDescriptionView() {
        return descriptionS;
    }

    public TextView getExtPosHolderView() {
        return extPosHolder;
    }

    public CharSequence buildSubtitle(Context context, Record r) {
        // Combos get no subtitle: either the record's type is BAG, or the symbol parses as a
        // ComboContract with legs. The symbol test also works on a record whose type does not mark
        // it.
        if ((r != null && SecurityType.BAG.equals(SecurityType.fromCode(r.getSecType()))) || (symbol != null && new ComboContract(symbol).hasLegs())) {
            return null;
        }

        // Records with extra position info get no subtitle; that text goes to extPosHolder
        // instead.
        if (r != null && r.getExtPosInfo() != null) {
            return null;
        }

        if (r != null) {
            return BaseUIUtil.buildRecordLabelWithSpans(context, r);
        }

        if (contract != null) {
            return BaseUIUtil.buildLabelWithSuffix(context, contract);
        }

        return null;
    }

    public final Record getCurrentRecord() {
        // Looks up the record again in Control by the current record's symbol, so the result may
        // be a different instance than currentRecord. currentRecord must be non-null.
        return Control.getInstance().getRecordByKey(currentRecord.getSymbol());
    }

    /**
     * A single Runnable instance, created by a field initializer before the constructor body runs,
     * so blinkHelper is always handed the same callback.
     */
    public final Runnable snapshotRefresher = this::refreshSnapshotOnUiThread;

    /**
     * Drives one label/icon pair per S and T side from a single Mode. The mode decides text, icon
     * and which stored listener is wired. Only the S views ever receive listeners and enabled
     * state.
     */
    public static class CollapsingButtonViewModel {

        /**
         * GONE has null text and icon 0, so setupViews hides all four views. The other modes show
         * them only if both their text and icon are set.
         */
        public enum Mode {
            GONE,
            SNAPSHOT(TableRowHolder.emptyLabel, R.drawable.refresh),
            DETAILS(TableRowHolder.unavailableLabel, R.drawable.help_vec),
            /**
             * Label text is read from string resources once, when the enum is initialized.
             */
            BOND_REPORT(StringResources.getString(R.string.BOND_REPORT), 2131231018);

            private final String m_text;
            private final int m_iconId;

            Mode() {
                this(null, 0);
            }

            Mode(String text, int iconId) {
                m_text = text;
                m_iconId = iconId;
            }

            public static void applyMode(Mode mode, TextView labelS, TextView labelT, ImageView iconS, ImageView iconT) {
                mode.setupViews(labelS, labelT, iconS, iconT);
            }

            private void setupViews(TextView labelS, TextView labelT, ImageView iconS, ImageView iconT) {
                // Both a non-null text and a non-zero icon are required. Missing either hides all
                // four views, not just one.
                if (m_text != null && m_iconId != 0) {
                    labelS.setVisibility(View.VISIBLE);
                    labelT.setVisibility(View.VISIBLE);

                    labelS.setText(m_text);
                    labelT.setText(m_text);

                    iconS.setVisibility(View.VISIBLE);
                    iconT.setVisibility(View.VISIBLE);

                    iconS.setImageResource(m_iconId);
                    iconT.setImageResource(m_iconId);
                } else {
                    labelS.setVisibility(View.GONE);
                    labelT.setVisibility(View.GONE);

                    iconS.setVisibility(View.GONE);
                    iconT.setVisibility(View.GONE);
                }
            }
        }

        public final TextView labelS;
        public final TextView labelT;
        public final ImageView iconS;
        public final ImageView iconT;

        // Listeners are applied according to the current mode.

        public Mode mode;

        /**
         * Kept so they can be wired again whenever the mode changes.
         */
        public View.OnClickListener snapshotListener;
        public View.OnClickListener bondReportListener;

        public CollapsingButtonViewModel(TextView labelS, TextView labelT, ImageView iconS, ImageView iconT) {
            this.labelS = labelS;
            this.labelT = labelT;
            this.iconS = iconS;
            this.iconT = iconT;

            // mode is still null here, so setMode passes its inequality check and really applies
            // GONE. This also means mode is never null afterwards, which applyClickListener's
            // switch needs.
            setMode(Mode.GONE);
        }

        public void setSnapshotClickListener(View.OnClickListener listener) {
            this.snapshotListener = listener;
            // Re-applies for the current mode, so a listener set after the mode takes effect at
            // once.
            applyClickListener(mode);
        }

        public void setBondReportClickListener(View.OnClickListener listener) {
            this.bondReportListener = listener;
            applyClickListener(mode);
        }

        public void setEnabledForMode(boolean isEnabled, Mode mode) {
            // Only acts when the caller's mode is the current one; otherwise it logs a warning and
            // changes nothing. The T views are never enabled or disabled.
            if (this.mode == mode) {
                labelS.setEnabled(isEnabled);
                iconS.setEnabled(isEnabled);
            } else {
                CommonUtils2.logWarning("CollapsingButtonViewModel.setEnabled(...) is skipped, because current Mode != incoming Mode parameter.");
            }
        }

        public void setMode(Mode mode) {
            // Repeating the same mode is a no-op, so enabled state from setEnabledForMode
            // survives. A real mode change re-enables the S views before redrawing.
            if (this.mode != mode) {
                this.mode = mode;

                labelS.setEnabled(true);
                iconS.setEnabled(true);

                Mode.applyMode(this.mode, labelS, labelT, iconS, iconT);

                applyClickListener(mode);
            }
        }

        public final void applyClickListener(Mode mode) {
            switch (mode) {
                // DETAILS reuses the snapshot listener. GONE and any other mode clear the
                // listeners.
                case SNAPSHOT:
                case DETAILS:
                    labelS.setOnClickListener(snapshotListener);
                    iconS.setOnClickListener(snapshotListener);
                    break;

                case BOND_REPORT:
                    labelS.setOnClickListener(bondReportListener);
                    iconS.setOnClickListener(bondReportListener);
                    break;

                default:
                    labelS.setOnClickListener(null);
                    iconS.setOnClickListener(null);
            }
        }
    }

    // Hides price panel views that overlap neighbouring views after layout.
    public class LayoutOverlapListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            adjustOverlap();
            updateTags();
        }

        public final void adjustOverlap() {
            // LTR: overlap when highLowPanelS starts left of the farther right edge of the two
            // change views. For example, left 300 against right edges 280 and 320 gives max 320 >
            // 300, so the panel is hidden. RTL mirrors this with left edges and min.
            boolean isRtl = BaseUIUtil.isRtlLayout();

            boolean overlapHigLowVsChange;
            if (isRtl) {
                int highLowPanelR = highLowPanelS.getRight();
                int changeSCanvasL = changeS.getLeft();
                int percentChangeSCanvasL = changePercentS.getLeft();
                overlapHigLowVsChange = highLowPanelR > Math.min(changeSCanvasL, percentChangeSCanvasL);
            } else {
                overlapHigLowVsChange = highLowPanelS.getLeft() < Math.max(changeS.getRight(), changePercentS.getRight());
            }

            if (overlapHigLowVsChange) {
                highLowPanelS.setVisibility(View.INVISIBLE);
            } else {
                // Reshown only if the last record called for the panel, so a panel hidden for
                // missing prices stays hidden.
                if (bidAskVisible) {
                    highLowPanelS.setVisibility(View.VISIBLE);
                }
            }

            // Skipped while the bid/ask block is hidden. The drawn width is the first text line's
            // width, or 0 before the text has a Layout.
            if (askLabelS.getVisibility() != View.GONE) {
                // Ask label hiding logic.
                Layout sLayout = askVolumeS.getLayout();
                int askVolumeSDrawnWidth = 0;
                if (sLayout != null) {
                    askVolumeSDrawnWidth = Math.round(sLayout.getLineWidth(0));
                }

                boolean fAskOverlap;
                if (BaseUIUtil.isRtlLayout()) {
                    int askVolumeSR = askVolumeS.getRight();
                    int askLabelSR = askLabelS.getRight();
                    int askVolumeDrawnSL = askVolumeSR - askVolumeSDrawnWidth;
                    // LTR: volume left 100 plus drawn width 60 gives 160, and a label left edge of
                    // 150 overlaps, so both ask labels turn INVISIBLE.
                    fAskOverlap = askVolumeDrawnSL < askLabelSR;
                } else {
                    int askVolumeSL = askVolumeS.getLeft();
                    int askLabelSL = askLabelS.getLeft();
                    int askVolumeDrawnSR = askVolumeSL + askVolumeSDrawnWidth;
                    fAskOverlap = askVolumeDrawnSR > askLabelSL;
                }
                askLabelS.setVisibility(fAskOverlap ? View.INVISIBLE : View.VISIBLE);
                askYieldLabel.setVisibility(fAskOverlap ? View.INVISIBLE : View.VISIBLE);

                // Bid label hiding logic.
                sLayout = bidVolumeS.getLayout();
                int bidVolumeSDrawnWidth = 0;
                if (sLayout != null) {
                    bidVolumeSDrawnWidth = Math.round(sLayout.getLineWidth(0));
                }

                // The bid side measures from the volume's right edge inward in LTR. For example,
                // right 200 minus drawn 80 gives 120, which is below a label right edge of 130, so
                // both bid labels hide.
                boolean fBidOverlap;
                if (BaseUIUtil.isRtlLayout()) {
                    int bidVolumeSL = bidVolumeS.getLeft();
                    int bidVolumeDrawnSL = bidVolumeSL + bidVolumeSDrawnWidth;
                    int bidLabelSL = bidLabelS.getLeft();
                    fBidOverlap = bidVolumeDrawnSL > bidLabelSL;
                } else {
                    int bidVolumeSR = bidVolumeS.getRight();
                    int bidVolumeDrawnSR = bidVolumeSR - bidVolumeSDrawnWidth;
                    int bidLabelSR = bidLabelS.getRight();
                    fBidOverlap = bidVolumeDrawnSR < bidLabelSR;
                }
                bidLabelS.setVisibility(fBidOverlap ? View.INVISIBLE : View.VISIBLE);
                bidYieldLabel.setVisibility(fBidOverlap ? View.INVISIBLE : View.VISIBLE);
            }
        }

        public final void updateTags() {
            // When bidPriceT horizontally overlaps changePercentT, the S bid and ask prices are
            // tagged "transparent"; otherwise they copy their T counterparts' tags. bidPriceS must
            // carry a non-null tag.
            boolean clFlag;
            if (BaseUIUtil.isRtlLayout()) {
                clFlag = changePercentT.getLeft() < bidPriceT.getRight();
            } else {
                clFlag = bidPriceT.getLeft() < changePercentT.getRight();
            }

            if (clFlag) {
                // Tags and requestLayout change only on a real difference. Requesting layout on
                // every pass would fire this listener again.
                if (bidPriceS.getTag().equals(bidPriceT.getTag())) {
                    bidPriceS.setTag("transparent");
                    askPriceS.setTag("transparent");
                    bidPriceS.requestLayout();
                    askPriceS.requestLayout();
                }
            } else {
                if (!bidPriceS.getTag().equals(bidPriceT.getTag())) {
                    bidPriceS.setTag(bidPriceT.getTag());
                    askPriceS.setTag(askPriceT.getTag());
                    bidPriceS.requestLayout();
                    askPriceS.requestLayout();
                }
            }
        }
    }

    /**
     * Resolved once at class load. Each use formats it with a single exchange string, null
     * replaced by "".
     */
    public static final String exchangesFormat = StringResources.getString(R.string.EXCHANGES_SHORT);

}
