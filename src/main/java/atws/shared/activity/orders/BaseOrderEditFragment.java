/*
 * Runs an order ticket screen by tying the fragment's order subscription (a BaseOrderFragment) to
 * a form data holder, the host activity and its intents. onCreateGuarded2 builds editState from
 * the arguments and a restart intent (resultIntent), initViews reads the launch extras and any
 * saved state, attachOrderHolder wires the holder, and onResumeGuarded applies order rules and
 * restores saved order data. Record callbacks arrive off the UI thread and are posted to it before
 * reaching applyRecord. Switching overnight trading or refreshing the contract rewrites the
 * restart intent and relaunches the activity. Many OrderActivityHolder callbacks are answered by
 * delegating to the holder, the subscription or editState.
 */
package atws.shared.activity.orders;

import app.oca.OcaGroupManager;
import app.oca.OcaOrder;

import app.contracts.ComboContract;
import app.contracts.SecurityType;

import app.nav.AppFacade;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.dialog3.CheckDialog;
import app.dialog3.ConfirmDialog;
import app.dialog3.MessageDialog;

import app.logging.StringUtils;

import resources.StringResources;

import app.recent.RecentRecordInserter;

import app.quote.QuotePersistentItem;

import app.marker.ECMultiExchangeSelection;

import app.contract.selection.ContractSelectedParcelable;

import control.RecordListener;

import app.sso.SsoAuthenticator;


import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.RequestCodeHost;
import atws.activity.contractdetails.TradingPermissionUtils;
import atws.activity.orders.ecselector.EventContractSelector;
import atws.shared.msg.ProspectusMandatoryAcceptanceManager;
import atws.shared.options.OptionsUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.persistent.ConfigStorage;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.AlertDialogFragment;
import atws.shared.ui.UnderlyingPricePanel;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;
import atws.shared.util.RecordUiUtils;
import atws.shared.util.SelectContractIntents;
import atws.shared.web.DownloadManagerMediator;

import com.google.android.material.appbar.AppBarLayout;

import control.AppType;
import control.Control;
import control.EventContractData;
import control.OrderEntryTelemetryManager;
import control.Record;
import control.TradeAction;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import orders.AttachOrderDisplayStatus;
import orders.OrderData;
import orders.OrderPresets;
import orders.OrderRecord;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusRecord;
import orders.RawOrdersListener;

import org.json.JSONObject;

import ssoserver.SsoAction;

import timing.AppState;

import utils.CommonUtils2;
import utils.DebugSettings;
import utils.FeaturesHelper;
import utils.PrefixedLogger;
import utils.TimerThread;

/**
 * Basic order entry UI fragment.
 * Owns controls and handles orders according to user input.
 */
public abstract class BaseOrderEditFragment<P extends OrderEntryView, T extends BaseOrderFragment, H extends BaseOrderEntryDataHolder>
        extends ContractOrdersFragment<T> implements RecordListener, OrderActivityHolder {
    /**
     * Quote item of the contract the screen was opened for, taken from editState's arguments in
     * initViews; getContractDetails, hasChanges and getSecType read it.
     */
    public QuotePersistentItem contractDetailsData;
    /**
     * Parsed launch arguments, created in onCreateGuarded2; most getters check it for null because
     * they can run before that.
     */
    public OrderIntentArgs editState;
    public String partitionId;
    /**
     * Client-side id of the order: restored from saved state, else the OCA child order id, else
     * the elapsed realtime as a string; saved again by saveOrderState.
     */
    public String localOrderId;
    /**
     * Order values saved across recreation; onStopGuarded applies them to the holder once and then
     * sets this back to null.
     */
    public OrderDataParcelable orderData;
    /**
     * Copy of the OCA child order's data, filled in initViews only in OCA child mode.
     */
    public OrderDataParcelable attachedOrderData;
    public String ocaGroupId;
    /**
     * Account values passed in the launch intent; setAccountData keeps the field, both intents and
     * the arguments in step.
     */
    public OrderValueKey accountData;
    public String ocaChildOrderId;
    public String taxOptimizerId;
    /**
     * Null until initViews runs; initViews stores false when the intent lacks the extra, so it is
     * non-null afterwards.
     */
    public Boolean orderClose;
    public Boolean orderCloseSide;
    public String orderOrigin;
    public BaseOrderEntryDataHolder orderHolder;
    public View contentView;
    /**
     * Intent that relaunches this screen with its current arguments; built last in
     * onCreateGuarded2 and returned by getIntent2.
     */
    public Intent resultIntent;
    public View contractDetailsContainer;
    public TextView contractDetailsText;
    public View linkContainer;
    public View inflatedView;
    public TextView statusTextView;
    public OrderEntryFileDownloadLogic webController;
    public LinkTextView linkText;
    /**
     * Remote symbol last written into the close link; updateLinkText compares against it to skip
     * rewriting the same text.
     */
    public String lastLinkText;
    /**
     * Pending-changes confirmation, created in onViewReady and handed out by createDialog for id
     * 20; its "yes" runs the subscription's pending action.
     */
    public CheckDialog actionDialog;
    /**
     * Forecast panel, made lazily by ensureInfoPanel and dropped by updateRecordInfo once the
     * forecast should no longer show.
     */
    public UnderlyingPricePanel infoPanel;
    public AppBarLayout appBarLayout;
    /**
     * Order side character from editState; attachOrderHolder replaces it with the edit state's key
     * code when that is not '\0'.
     */
    public char orderSide;
    /**
     * Saved in the bundle so markRecentlyAdded inserts the record into the recent list at most
     * once per screen, across recreation.
     */
    public boolean addedToRecent = false;
    /**
     * getTelemetryName runs during field initialisation, before any subclass constructor body, so
     * a subclass must not base it on its own instance fields.
     */
    public final PrefixedLogger logger = new PrefixedLogger(getTelemetryName());

    /**
     * Applies the submitted order to the holder and refreshes the screen.
     */
    public final Runnable submitRunnable = new Runnable() {
        // Runs on the UI thread via scheduleOrderSubmitted; only an order that is a RulesOrderData
        // with data is applied, so an empty or rules-less order leaves the screen as it is.
        @Override
        public void run() {
            // The runnable is posted, so the host activity may have gone before it runs.
            if (getHostActivity() == null) {
                getLog().err("OrderEditFragment.onOrderSubmitted ignored: activity is missing or dead");
                return;
            }
            BaseOrderFragment fragment = (BaseOrderFragment) getSubscription();
            OrderData od = (fragment != null) ? fragment.getOrder() : null;
            if (od instanceof OrderData.RulesOrderData && od.hasData()) {
                final Bundle bundle = requireArguments();
                // The order id is written into the arguments and the result intent, so a recreated
                // screen and the caller both see the submitted order.
                bundle.putLong("atws.act.order.orderId", fragment.getOrderId());
                // Once the order is active the screen leaves force-submit mode.
                if (od.isActive()) {
                    bundle.putBoolean("force_submit_mode", false);
                }
                getResultIntentOf(BaseOrderEditFragment.this).putExtra("atws.act.order.orderId", fragment.getOrderId());
                // The OCA group manager is reset before the holder takes the order, then the
                // hooks, status, state refresh and visibility run in that order; the holder was
                // hidden in attachOrderHolder and becomes visible here.
                OcaGroupManager.getInstance().reset();
                orderHolder.setOrderNoType(od);
                onOrderChanged2();
                updateOrderStatus();
                clearAll();
                orderHolder.refreshState();
                orderHolder.setVisible(true);
                orderHolder.scheduleVisibilityCheck();
            }
        }
    };

    /**
     * AndroidX requires registerForActivityResult before the fragment is created, hence the field
     * initialiser; results go to onActivityResult, which does nothing unless a subclass overrides
     * it.
     */
    public final ActivityResultLauncher activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onActivityResult);

    /**
     * A NamedRunnable, so it compares equal by name to the exit runnable of an earlier instance;
     * onResumeGuarded relies on that to swap a stale pending action for this one.
     */
    public final Runnable exitRunnable = new NamedRunnable("manual_exit_by_user_with_telemetry") {

        @Override
        public void run() {
            // The template records a manual exit only when the subscription holds a current
            // record; the activity finishes in every case.
            BaseOrderFragment subscription = (BaseOrderFragment) getSubscription();
            if (subscription != null) {
                Record record = subscription.getCurrentRecord();
                if (record != null) {
                    subscription.getOrderTemplate().onManualExit(record);
                }
            }
            finishFragment(BaseOrderEditFragment.this);
        }
    };

    /**
     * Re-applies the exchange choice whenever the multi-exchange selector changes; onResumeGuarded
     * registers it and onRefreshed removes it.
     */
    public final EventContractSelector.SelectionListener ecSelectorListener = new EventContractSelector.SelectionListener() {

        // Passes the selector's effective record and whether the "best" choice is selected to
        // applyExchangeSelection; nothing happens without a selector.
        public final void updateSelection() {
            EventContractSelector ecSelector = getEcSelector();
            if (ecSelector != null) {
                ECMultiExchangeSelection selection = ecSelector.getSelection();
                applyExchangeSelection(
                        ecSelector.getEffectiveRecord(),
                        selection.isBest());
            }
        }

        @Override
        public void onRecordChanged(Record record) {
            updateSelection();
        }

        @Override
        public void onSelectionFlagChanged(boolean isBest) {
            updateSelection();
        }

        @Override
        public boolean isSingleRecord() {
            return true;
        }

        // Loading alone changes nothing; only record, flag or reset events re-apply the selection.
        @Override
        public void onRecordLoaded(Record record) {
        }

        @Override
        public void onSelectionReset() {
            updateSelection();
        }
    };

    public final FullSearchRunnable fullSearchRunnable = new FullSearchRunnable();

    /**
     * The final listeners and runnables below are assigned in the constructor, and each refers to
     * this instance.
     */
    public final DialogInterface.OnDismissListener dismissListener;

    public final Runnable cancelRunnable;

    public final Runnable retryRunnable;

    public final Runnable closeRunnable;

    public final OrderMarketDataLogic orderTelemetry;

    public final AlertDialogFragment.AlertDialogListener alertListener;

    /**
     * createTelemetryHelper is overridable and runs here, before any subclass field is
     * initialised.
     */
    public BaseOrderEditFragment() {
        dismissListener = dialog -> onDialogDismissed(dialog);
        // Confirming dialog 12 runs updateHolderAccount, which cancels the order with the holder's
        // account.
        cancelRunnable = this::updateHolderAccount;
        retryRunnable = this::retry;
        closeRunnable = () -> closeOnDismiss();
        orderTelemetry = createTelemetryHelper();
        // Answers the two AlertDialogFragment prompts; onViewReady attaches it again to prompts
        // restored after recreation, so the buttons still reach this instance.
        alertListener = new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onDialogDismissed(int requestCode, DialogInterface dialog) {
            }

            @Override
            public void onDialogCancelled(int requestCode, DialogInterface dialog) {
            }

            @Override
            public void onDialogButtonClicked(final int requestCode, final DialogInterface dialogInterface, final int which) {
                // Request code 208 is the remove-conditions prompt from
                // showRemoveConditionsDialog; only the positive button resets the order
                // conditions.
                if (requestCode == 208) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        OrderConditionsController conditionsController = orderHolder.getConditionsController();
                        if (conditionsController != null) {
                            conditionsController.resetConditions();
                        }
                    }
                } else if (requestCode == 216 && which == DialogInterface.BUTTON_POSITIVE) {
                    // Request code 216 is the remove-OCA prompt from showRemoveOcaDialog; the
                    // positive button clears the orders staged in the OCA panel.
                    OneCancelsAnotherController ocaController = orderHolder.getAttachedPanel();
                    if (ocaController != null) {
                        ocaController.clearStagedOrders();
                    }
                }
            }
        };
    }

    /**
     * Builds the contract from the order's own fields, using the order's symbol both as underlying
     * and as symbol.
     */
    public static ContractSelectedParcelable toContractDetails(OrderRecord order) {
        return new ContractSelectedParcelable(
                new QuotePersistentItem.QuotePersistentItemBuilder(new ComboContract(order.getConidEx()))
                        .setUnderlying(order.getSymbol())
                        .setCompanyName(order.getCompanyName())
                        .setSecType(order.getSecType())
                        .setSymbol(order.getSymbol())
                        .setDescriptions(order.getDescription1(), order.getDescription2(), order.getDescription3(), order.getDescription4())
                        .setListingExchange(order.getListingExchange())
                        .build()
        );
    }

    /**
     * Opens a ticket for a record with sameRecord false, no initial price, side or origin, and the
     * record's market data availability as trading status.
     */
    public static Intent createIntentFromRecord(Context context, Record record, Long orderId) {
        return createLaunchIntent(
                context,
                Boolean.FALSE,
                null,
                new ContractSelectedParcelable(
                        new QuotePersistentItem.QuotePersistentItemBuilder(record.conidEx())
                                .setSecType(record.getSecType())
                                .build()
                ),
                null,
                orderId,
                null,
                record.getMktDataAvailability());
    }


    /**
     * The order's market data availability goes in as the trading status, and its side and id make
     * the ticket a modification.
     */
    public static Intent createIntentFromOrder(Context context, OrderRecord openOrder, Boolean sameRecord, Double initialDominantPrice) {
        Character orderSide = openOrder.side();
        Long orderId = openOrder.getOrderId();
        String conidEx = openOrder.getMktDataAvailability();
        return createLaunchIntent(context, sameRecord, initialDominantPrice, toContractDetails(openOrder), orderSide, orderId, null, conidEx);
    }

    /**
     * Builds the ticket intent for the activity class the AppFacade names; the contract and side
     * are always put, the other extras only when given.
     */
    public static Intent createLaunchIntent(final Context context, final Boolean sameRecord, final Double initialDominantPrice, ContractSelectedParcelable details, final Character orderSide, final Long orderId,
                                            String orderOrigin, String tradingStatus) {
        Intent res = new Intent(context, AppFacade.getInstance().getOrderEditActivityClass());
        res.putExtra("atws.contractdetails.data", details);
        res.putExtra("atws.act.contractdetails.orderSide", orderSide);

        // With an order id the price is the existing order's dominant price; without one it is the
        // initial price of a new order, the key isPriceValid checks. Example: orderId 42 with
        // price 10.5 stores orderId=42 and dominant_price=10.5; no id with 10.5 stores only
        // initial_dominant_price=10.5.
        if (orderId != null) {
            res.putExtra("atws.act.order.orderId", orderId);
            if (initialDominantPrice != null) {
                res.putExtra("atws.act.order.dominant_price", initialDominantPrice);
            }
        } else {
            if (initialDominantPrice != null) {
                res.putExtra("atws.act.order.initial_dominant_price", initialDominantPrice);
            }
        }

        // A non-null value is stored as given. Only a null sameRecord leaves the extra
        // out.
        if (sameRecord != null) {
            res.putExtra("atws.activity.orders.sameRecord", sameRecord.booleanValue());
        }

        // An empty origin or trading status is left out rather than stored as an empty string.
        if (StringUtils.isNotEmpty(orderOrigin)) {
            res.putExtra("atws.act.contractdetails.orderOrigin", orderOrigin);
        }

        if (StringUtils.isNotEmpty(tradingStatus)) {
            res.putExtra("atws.form.quotes.mktDataAvailability", tradingStatus);
        }

        return res;
    }

    /**
     * Static access to the restart intent, used where only a fragment reference is at hand.
     */
    public static Intent getResultIntentOf(BaseOrderEditFragment fragment) {
        return fragment.resultIntent;
    }

    @Override
    public Record getRecord() {
        return (editState != null) ? editState.getRecord() : null;
    }

    @Override
    public Record getSelectedRecord() {
        return (editState != null) ? editState.getSelectedRecord() : null;
    }

    /**
     * Used to restore fragment after some parameters are changed - to show/hide overnight trading e.g.
     */
    @Override
    public void setLoading4(boolean isOvernight) {
        // Acts only when the requested overnight flag differs from the current contract's; it
        // marks the relaunch as a different record, swaps the contract and restarts the activity.
        Intent intent = getIntent2();
        if (intent != null) {
            intent.putExtra("atws.activity.orders.sameRecord", false);
            ContractSelectedParcelable ucd = (ContractSelectedParcelable) intent.getParcelableExtra("atws.contractdetails.data");

            ComboContract conidEx = ucd.getConidEx();
            boolean current = conidEx.isOvernight();
            // XOR: true exactly when current and requested flags differ. Example: current false,
            // requested true gives true; false and false gives false, so nothing changes.
            if (current ^ isOvernight) {
                Parcelable ucdPrevious = intent.getParcelableExtra("atws.contractdetails.data.previous");
                // A stored previous contract means the screen already switched once, so the two
                // are swapped back, which restores the exact contract the user started with.
                if (ucdPrevious != null) {
                    intent.putExtra("atws.contractdetails.data", ucdPrevious);
                    intent.putExtra("atws.contractdetails.data.previous", ucd);
                } else {
                    // With no previous contract a new one is built on the same conId, directed to
                    // OVERNIGHT or SMART. Example: conId 123 with isOvernight true gives
                    // ComboContract(123, "OVERNIGHT") with listing and directed exchange
                    // OVERNIGHT; switching back later swaps to the saved original.
                    String newDirectedExch = isOvernight ? "OVERNIGHT" : "SMART";
                    ComboContract newConidEx = new ComboContract(conidEx.getConId(), newDirectedExch);
                    final QuotePersistentItem contractDetails = QuotePersistentItem.QuotePersistentItemBuilder
                            .copyOf(ucd.getQuoteItem())
                            .setConIdEx(newConidEx)
                            .setListingExchange(isOvernight ? "OVERNIGHT" : null)
                            .setDirectedExchange(isOvernight ? "OVERNIGHT" : null)
                            .build();
                    ContractSelectedParcelable newUcd = new ContractSelectedParcelable(contractDetails);
                    intent.putExtra("atws.contractdetails.data", newUcd);
                    intent.putExtra("atws.contractdetails.data.previous", ucd);
                }
                onIntentPrepared(intent);
                restartActivityWhenReady();
            }
        }
    }

    /**
     * Returns the restart intent built in onCreateGuarded2, not the activity's own intent; null
     * before that or when the side was unknown.
     */
    public Intent getIntent2() {
        return resultIntent;
    }

    /**
     * The contract the screen was opened for, as its intent carries it; null without one.
     */
    public ContractSelectedParcelable getContract() {
        // Reads the contract from the restart intent.
        Intent intent = getIntent2();
        return intent != null ? (ContractSelectedParcelable) intent.getParcelableExtra("atws.contractdetails.data") : null;
    }

    /**
     * Opens the screen again on the contract, so it is loaded anew. Nothing happens without an
     * intent or a contract.
     */
    public void refreshContract(ContractSelectedParcelable contract) {
        // The contract is written into the restart intent before the restart, so the relaunched
        // screen opens on it.
        Intent intent = getIntent2();
        if (intent != null && contract != null) {
            intent.putExtra("atws.contractdetails.data", contract);
            onIntentPrepared(intent);
            restartActivityWhenReady();
        }
    }

    /**
     * Hook run on the restart intent just before the activity restarts, for subclasses to add
     * extras.
     */
    public void onIntentPrepared(Intent intent) {
    }

    @Override
    public void clearAll() {
    }

    /**
     * After a preview the tax optimizer and account data are cleared in the field, both intents
     * and the arguments, so a restart does not bring them back.
     */
    @Override
    public void onPreviewReady() {
        setTaxOptimizerId(null);
        setAccountData(null);
    }

    /**
     * Height = root height − anchor top + extra height. Example: root top 0, bottom 1800, anchor
     * top 300, extra 0 gives 1500. Layout is only requested when the height changes, because this
     * runs from a global layout listener and an unconditional requestLayout would trigger another
     * pass each time.
     */
    public final void updateContainerHeight(View rootView, View anchor) {
        int newHeight = rootView.getBottom() - rootView.getTop() - anchor.getTop() + getExtraHeight();
        if (contentView.getLayoutParams().height != newHeight) {
            contentView.getLayoutParams().height = newHeight;
            contentView.requestLayout();
        }
    }

    public QuotePersistentItem getContractDetails() {
        return contractDetailsData;
    }

    public final void updateRecord(Record record) {
        // The view state is kept as saved once onSaveInstanceState has run or the view is gone.
        if (isStateSaved()) return;
        if (getView() == null)
            return;

        applyRecord(record);
    }

    /** The record's changes reach the screen's onRecordUpdate, on the UI thread. */
    @Override
    public void onRecordChanged(Record record) {
        postToUi(() -> onRecordUpdate(record));
    }

    /**
     * Record updates go through updateRecord, which drops them once state is saved or the view is
     * gone.
     */
    @Override
    public void onRecordUpdated(Record record) {
        postToUi(() -> updateRecord(record));
    }

    /**
     * Record info changes refresh or drop the forecast panel on the UI thread.
     */
    @Override
    public void onRecordInfoChanged(Record record) {
        postToUi(() -> updateRecordInfo(record));
    }

    /**
     * Needs the subscription; the order template gets the record first, then disclosures, info
     * panel, status notice, links and exchange links follow.
     */
    public void applyRecord(final Record record) {
        final OrderTemplate orderTemplate = ((BaseOrderFragment) requireSubscription()).getOrderTemplate();
        orderTemplate.setRecord(record);
        orderTemplate.updateRecord(record);

        // Trading disclosures show only when trading permission applies to the record and it has
        // disclosures; otherwise the container is hidden.
        if (TradingPermissionUtils.isEnabled(record)) {
            String[] tradingDisclosures = record.getTradingDisclosures();
            if (tradingDisclosures != null) {
                contractDetailsContainer.setVisibility(View.VISIBLE);
                contractDetailsText.setText(TradingPermissionUtils.toHtmlText(tradingDisclosures));
            } else {
                contractDetailsContainer.setVisibility(View.GONE);
            }
        } else {
            contractDetailsContainer.setVisibility(View.GONE);
        }

        ContractSelectedParcelable contract = (editState != null) ? editState.getArgs() : null;

        if ((contract == null || StringUtils.isEmpty(contract.getDetails().getContractDescription()) || StringUtils.isEmpty(contract.getDetails().getContractDescription())) && StringUtils.isNotEmpty(record.getDescription())) {
            final ContractSelectedParcelable newContract = ContractSelectedParcelable.fromRecord(record);
            final String originator = (contract != null) ? contract.getQuoteItem().getOriginator() : null;
            if (StringUtils.isNotEmpty(originator)) {
                newContract.getQuoteItem().setOriginator(originator);
            }
            logger.debug(String.format("Replaced contract data '%s' by '%s'", contract, newContract));
        }

        // The info panel and the panel refresh need a selected record that has a non-empty
        // description.
        final BaseOrderFragment fragment = (BaseOrderFragment) getSubscription();
        Record r = getSelectedRecord();
        if (r != null && fragment != null && StringUtils.isNotEmpty(RecordUiUtils.getRecordDescription(r))) {
            ensureInfoPanel();
            fragment.onPanelRefresh();
        }
        // The record notice line shows only for event contracts.
        BaseUIUtil.setVisibleOrGone(statusTextView, record.isEventContract());
        // Link views need the holder, so before attachOrderHolder they are not refreshed here.
        if (getOrderHolder() != null) {
            refreshLinkViews();
        }

        updateLinkText(record);
        showEcExchangeLinks(record);
    }

    /**
     * When the forecast no longer applies the panel is hidden and dropped, and ensureInfoPanel may
     * make a new one later.
     */
    public final void updateRecordInfo(Record record) {
        if (infoPanel != null) {
            if (shouldShowForecast()) {
                infoPanel.updateRecord(record);
            } else {
                infoPanel.hideAll();
                infoPanel = null;
            }
        }
    }

    /**
     * No forecast for FA orders, without a selected record, for bags or event contracts, or when
     * the record has no description.
     */
    public boolean shouldShowForecast() {
        if (isFaOrder()) {
            return false;
        }

        Record r = getSelectedRecord();
        if (r == null)
            return false;

        SecurityType secType = SecurityType.fromCode(r.getSecType());
        if (SecurityType.isBag(secType) || SecurityType.isEventContract(secType)) {
            return false;
        }

        return StringUtils.isNotEmpty(RecordUiUtils.getRecordDescription(r));
    }

    /**
     * Does nothing if a panel exists or the forecast does not apply, so it can be called on every
     * record change.
     */
    public void ensureInfoPanel() {
        if (infoPanel != null || !shouldShowForecast()) {
            return;
        }

        // createInfoPanel returns null unless a subclass overrides it, so by default no panel
        // appears.
        infoPanel = createInfoPanel();

        // The new panel is filled at once from the subscription's record, not left empty until the
        // next update.
        OrderSubscription subscription = (BaseOrderFragment) getSubscription();
        Record record = (subscription != null) ? subscription.createRecord() : null;
        if (record != null && infoPanel != null) {
            infoPanel.updateRecord(record);
        }
    }

    /**
     * Puts back the active flags saved by saveEditState; a flag only turns an item on, it never
     * turns an active one off.
     */
    public void restoreOrderEntryState() {
        OrderEntryState state = getEditState();

        if (state == null) {
            return;
        }

        boolean[] states = state.getBoolArray();
        BaseOrderEntryDataHolder holder = getOrderHolder();

        if (states == null || holder == null) {
            return;
        }

        // The saved array is indexed in holder order, so this relies on the holder having the same
        // items, in the same order, as when saveEditState ran.
        for (int i = 0; i < holder.size(); i++) {
            OrderParamItem item = holder.get(i);
            item.setActive(item.isActive() || states[i]);
            item.onReset();
        }

        // The array is cleared so the flags are restored once, not on every stop.
        state.setBoolArray(null);
    }

    /**
     * Shows the close-on-exchange link only for records that know whether their exchange is
     * simplified and have a remote symbol.
     */
    public final void updateLinkText(Record record) {
        final LinkTextView panel = linkText;
        if (panel != null) {
            String remoteSymbol = record.getRemoteSymbol();
            Boolean simplifiedExchange = record.getSimplifiedExchange();


            // An unknown (null) simplified-exchange flag hides the link regardless of the symbol.
            if (simplifiedExchange == null) {
                BaseUIUtil.setVisibleOrGone(panel, false);
                return;
            }

            BaseUIUtil.setVisibleOrGone(panel, StringUtils.isNotEmpty(remoteSymbol));
            // Same symbol as last time keeps the text already shown.
            if (StringUtils.equalsStrings(remoteSymbol, lastLinkText)) {
                return;
            }

            lastLinkText = remoteSymbol;

            // The FORECASTX symbol gets an HTML message and a pre-click action that opens a FAQ;
            // other symbols get a formatted message with the symbol and no pre-click action.
            if (StringUtils.equalsStrings(remoteSymbol, "FORECASTX")) {
                final int stringId = StringIds.forecast_trader_close_link;
                panel.setText(BaseUIUtil.htmlToSpanned(StringResources.getString(stringId)), TextView.BufferType.SPANNABLE);
                panel.setPreClickAction(() -> trackForecastTraderClose(), true);
            } else {
                // The simplified flag picks between two message texts, each formatted with the
                // remote symbol.
                final int stringId = simplifiedExchange ? StringIds.close_on_simplified_exchange : StringIds.close_on_exchange;
                panel.setText(StringResources.formatString(stringId, remoteSymbol));
                panel.setPreClickAction(null, false);
            }
        }
    }

    /**
     * Opens the FAQ entry with a message formatted with the forecast label from the feature
     * settings.
     */
    public static void trackForecastTraderClose() {
        String message = StringResources.formatString(
                StringIds.forecast_trader_close_message, FeaturesHelper.ABStrings.ForecastTraderLabels.FORECAST_LABEL.get());
        LinksUtils.openFaq("Forecast_Trader_Close_position", message);
    }

    /**
     * Clears the panel's busy flag before closing, so the panel is not left marked busy.
     */
    public final void closeWithoutSubmit() {
        ((BaseOrderFragment) requireSubscription()).setPanelBusy(false);
        closeScreen();
    }

    @Override
    public Runnable getCloseAction() {
        return () -> closeWithoutSubmit();
    }

    /**
     * The order values go both to outState and to the arguments, and are kept in orderData, so
     * onResumeGuarded and onStopGuarded can re-apply them after recreation.
     */
    public void saveOrderState(Bundle outState) {
        outState.putString("atws.act.order.localOrderId", localOrderId);
        outState.putBoolean("SAVED_STATE_ADDED_TO_RECENT", addedToRecent);

        OrderDataParcelable od = buildOrderData();
        if (od != null) {
            outState.putParcelable("atws.act.order.orderData", od);
            Bundle args = getArguments();
            if (args != null) {
                args.putParcelable("atws.act.order.orderData", od);
            }
            orderData = od;
        }

        // The order id is saved only when known; a new order has none.
        Long orderId = getOrderId();
        if (orderId != null) {
            outState.putLong("atws.act.order.orderId", orderId);
        }
    }

    /**
     * Creates the pending-changes dialog, binds views, re-attaches restored prompts, then starts
     * or keeps the telemetry session and hands the web-driven extras to the subscription.
     */
    @Override
    public void onViewReady(View rootView, Bundle savedInstanceState) {
        super.onViewReady(rootView, savedInstanceState);

        // Id 20 matches the case in createDialog that returns this dialog; "No" has no action
        // here, so the dismiss action set by setPendingAction decides what follows.
        actionDialog = new CheckDialog(getActivity(), 20) {
            public final void runPendingAction() {
                BaseOrderFragment fragment = (BaseOrderFragment) BaseOrderEditFragment.this.getSubscription();
                Runnable action = (fragment != null) ? fragment.getPendingAction() : null;
                if (action != null) {
                    action.run();
                }
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                setMessageRes(StringIds.pending_changes_message);
                setCancelButton(StringResources.getString(StringIds.no), null);
                setPositiveButton(StringResources.getString(StringIds.yes), () -> runPendingAction());
                super.onCreate(savedInstanceState);
            }
        };

        contractDetailsContainer = rootView.findViewById(ViewIds.disclosures_container);
        contractDetailsText = (TextView) rootView.findViewById(ViewIds.disclosures_text);

        // Dialogs restored by the fragment manager get the listener of this instance.
        final Fragment existedConditionsDialog = requireActivity().getSupportFragmentManager().findFragmentByTag("ORDER_CONDITIONS_REMOVE_DIALOG_TAG");
        // The tag is the one showRemoveConditionsDialog shows the prompt under; the OCA prompt
        // below is handled the same way.
        if (existedConditionsDialog != null) {
            ((AlertDialogFragment) existedConditionsDialog).setListener(alertListener);
        }

        final Fragment existedOcaDialog = requireActivity().getSupportFragmentManager().findFragmentByTag("OCA_REMOVE_DIALOG_TAG");
        if (existedOcaDialog != null) {
            ((AlertDialogFragment) existedOcaDialog).setListener(alertListener);
        }

        statusTextView = rootView.findViewById(ViewIds.record_notice);
        if (statusTextView != null) {
            RecordUiUtils.bindDisclosuresLink(statusTextView);
        }

        Bundle arguments = getArguments();

        // Only when the arguments ask to keep telemetry and a ticket exists is the running session
        // kept; otherwise a new template session starts, with a new order when not in modify mode.
        boolean keepTelemetry = arguments != null && arguments.getBoolean("atws.activity.order.entry.keep.telemetry", false);

        if (keepTelemetry && OrderEntryTelemetryManager.INSTANCE.getTicket() != null) {
            getLog().log("Multi-Exchange action, keep Login telemetry");
        } else {
            Record r = getSelectedRecord();
            final OrderTemplate orderTemplate = ((BaseOrderFragment) requireSubscription()).getOrderTemplate();
            orderTemplate.startSession(SecurityType.fromCode(r != null ? r.getSecType() : null), !isModifyMode(), orderClose);
            orderTemplate.markStarted();
            orderTemplate.setTicketType("classic_order_ticket");
        }

        BaseOrderFragment.OrderStatePair webDrivenExtras;

        // From API 33 the typed getSerializable is used; older versions use the untyped call with
        // a cast. Both give null when the extra is missing, and that null is set as the order key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            webDrivenExtras = requireArguments().getSerializable("atws.act.order.webDrivenExtras", BaseOrderFragment.OrderStatePair.class);
        } else {
            webDrivenExtras = (BaseOrderFragment.OrderStatePair) requireArguments().getSerializable("atws.act.order.webDrivenExtras");
        }

        ((BaseOrderFragment) requireSubscription()).setOrderKey(webDrivenExtras);

        ((BaseOrderFragment) requireSubscription()).setPanelEnabled(true);
    }

    /**
     * Overridable factory, called from the constructor.
     */
    public OrderMarketDataLogic createTelemetryHelper() {
        return new OrderMarketDataLogic(this);
    }

    /**
     * The selector listener is removed before the refresh; onResumeGuarded adds it again.
     */
    @Override
    public void onRefreshed() {
        EventContractSelector selector = getEcSelector();
        if (selector != null) {
            selector.removeListener(ecSelectorListener);
        }

        super.onRefreshed();
    }

    /**
     * On stop the panel is disabled and parameters reset, then saved order data is applied once,
     * or a new order whose rules arrived before its panel loaded is submitted without a rules
     * type.
     */
    @Override
    public void onStopGuarded() {
        super.onStopGuarded();

        BaseOrderEntryDataHolder holder = getOrderHolder();

        if (holder == null) {
            return;
        }

        BaseOrderFragment orderSubscription = (BaseOrderFragment) getSubscription();
        OrderRulesResponse rulesResponse = (orderSubscription != null) ? orderSubscription.getOrderRulesResponse() : null;

        ((BaseOrderFragment) requireSubscription()).setPanelEnabled(false);
        holder.resetParameters();
        // orderData is consumed here, so the same saved values are not applied twice.
        if (orderData != null) {
            applyOrderData(orderData);
            orderData = null;
        } else if (getOrderId() == null && rulesResponse != null && !orderSubscription.isPanelLoaded()) {
            submitWithoutType();
        }
        // Active flags go back after the order is applied, then submitRunnable is posted to
        // refresh the holder.
        restoreOrderEntryState();
        scheduleOrderSubmitted();
        clearAll();
    }

    @Override
    public void onDestroyGuarded() {
        // The dialog's dismiss action is cleared and the reference dropped before teardown; the
        // holder is destroyed after the superclass.
        CheckDialog dialog = actionDialog;
        if (dialog != null) {
            dialog.setDismissAction(null);
            actionDialog = null;
        }
        super.onDestroyGuarded();
        BaseOrderEntryDataHolder holder = getOrderHolder();
        if (holder != null) {
            holder.destroy();
        }
    }

    /**
     * The holder takes the saved values without an order type, then the change hook runs.
     */
    public void applyOrderData(OrderDataParcelable orderData) {
        orderHolder.setOrderWithoutType(orderData);
        onOrderChanged2();
    }

    /**
     * Submits with a null rules type.
     */
    public void submitWithoutType() {
        submitOrder(null);
    }

    @Override
    public void onResumeGuarded() {
        BaseOrderFragment orderSubscription = (BaseOrderFragment) getSubscription();
        OrderRulesResponse rulesResponse = (orderSubscription != null) ? orderSubscription.getOrderRulesResponse() : null;

        // Rules go to the holder only if it has none yet, so resuming does not apply them again.
        if (rulesResponse != null && !orderHolder.isRulesLoaded()) {
            orderHolder.applyOrderRules(rulesResponse, getOrderSide());
        }

        Bundle bundle = getArguments();
        // Saved order data comes from the arguments, where saveOrderState put it, unless a value
        // is already held; the tax optimizer id may then be read from it.
        if (orderData == null && bundle != null) {
            orderData = (OrderDataParcelable) bundle.getParcelable("atws.act.order.orderData");
            loadTaxOptimizerFromOrder();
        }

        // Restores the pending action of the subscription with this instance's runnables.
        if (orderSubscription != null) {
            Runnable pendingAction = orderSubscription.getPendingAction();
            // NamedRunnable equality by name makes a pending action from an earlier instance match
            // this one's runnable, which is then put in its place so it acts on the current
            // fragment.
            if (StringUtils.equalsObjects(pendingAction, exitRunnable)) {
                orderSubscription.setPendingAction(exitRunnable);
            } else if (StringUtils.equalsObjects(pendingAction, fullSearchRunnable)) {
                orderSubscription.setPendingAction(fullSearchRunnable);
            }

            // Mirrors the subscription's pending action onto this screen's dialog; a null action
            // becomes exitRunnable there.
            setPendingAction(orderSubscription.getPendingAction());
            EventContractSelector ecSelector = orderSubscription.getEcSelector();
            if (ecSelector != null) {
                ecSelector.addListener(ecSelectorListener);
            }
        }

        // Recurring investments are refreshed on every resume.
        RecurringInvestmentManager.getInstance().refreshInvestments(requireContext());
    }

    /**
     * Builds the holder's values for saving state.
     */
    public OrderDataParcelable buildOrderData() {
        return buildOrderDataFor(OrderDataParcelable.ParcelableContext.SAVE_STATE);
    }

    /**
     * Needs an attached holder; the context tells the holder what the values are for.
     */
    public OrderDataParcelable buildOrderDataFor(OrderDataParcelable.ParcelableContext context) {
        return getOrderHolder().createParcelable(context);
    }

    /**
     * Every dialog shown through this fragment gets the dismiss listener, which clears the panel's
     * busy flag.
     */
    @Override
    public boolean onDialogAction(final int id, final Dialog dialog, final Bundle bundle) {
        dialog.setOnDismissListener(dismissListener);
        return super.onDialogAction(id, dialog, bundle);
    }

    public final void onDialogDismissed(DialogInterface dialogInterface) {
        ((BaseOrderFragment) requireSubscription()).setPanelBusy(false);
    }

    /** Opens the contract selection for the given conidEx query (one or several picks). */
    public void openConidExchanges(String query, boolean multiple) {
        // Nothing opens while no activity is attached.
        Activity activity = getActivity();
        if (activity != null) {
            startActivity(atws.shared.util.SelectContractIntents.createSelectContractIntent(activity, true, null, query,
                    multiple ? atws.shared.options.OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION
                            : atws.shared.options.OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION));
        }
    }

    /**
     * Opens the event trader through SSO with the subscription's order id as the "order"
     * parameter, so an order id must exist.
     */
    public void openForecastTrader() {
        SsoAction ssoAction = SsoAction.createEventTrader();
        ssoAction.addParams(Collections.singletonMap("order", ((BaseOrderFragment) requireSubscription()).getOrderId().toString()));

        FragmentActivity activity = getActivity();
        if (activity != null) {
            SsoAuthenticator.openSsoByType(activity, ssoAction);
        } else {
            getLog().err("openForecastTrader. Can't open SSO action. Activity is null");
        }
    }

    /**
     * Hook run after the holder's order changes (submitRunnable, applyOrderData, submitOrder).
     */
    public void onOrderChanged2() {

    }

    /**
     * Added to the computed height in updateContainerHeight.
     */
    public int getExtraHeight() {
        return 0;
    }

    public void createOrModifyRecurringInvestment() {
        final Account account = getOrderHolder().getAccountModel();
        if (account != null) {
            // Needs an account; the hint is turned off before the request is sent.
            ConfigStorage.INSTANCE.setShowRecurringInvestmentHint(false);

            final FragmentActivity activity = getActivity();
            final Record record = getRecord();
            // The request carries the record's conId and the account id.
            if (activity != null && record != null) {
                RecurringInvestmentManager.sendConIdRequest(activity, record.conidEx().getConId(), account.getAccountId());
            } else {
                getLog().err("createOrModifyRecurringInvestment. Can't open SSO action. Activity is null");
            }
        }
    }

    @Override
    public DownloadManagerMediator getBrowserMediator() {
        return webController != null ? webController.getMediator() : null;
    }

    /**
     * Exit goes through the pending-changes check of runWithConfirmation.
     */
    @Override
    public void exitWithConfirmation() {
        runWithConfirmation(exitRunnable);
    }

    /**
     * Reads the launch extras and saved state into fields, picks the local order id, then sets up
     * the content view, link view and download logic.
     */
    public void initViews(final View rootView, Bundle savedState) {
        final ContractSelectedParcelable data = (editState != null) ? editState.getArgs() : null;
        contractDetailsData = (data != null) ? data.getQuoteItem() : null;

        appBarLayout = (AppBarLayout) rootView.findViewById(ViewIds.app_bar_layout);

        final Intent intent = (editState != null) ? editState.getIntent() : null;
        // Without an intent both close flags are false, never null.
        orderClose = (intent != null) && intent.getBooleanExtra("atws.act.contractdetails.orderClose", false);
        orderCloseSide = (intent != null) && intent.getBooleanExtra("atws.act.contractdetails.orderCloseSide", false);
        orderOrigin = (intent != null) ? intent.getStringExtra("atws.act.contractdetails.orderOrigin") : null;
        partitionId = (intent != null) ? intent.getStringExtra("atws.pportfolio.partition.id") : null;
        ocaGroupId = (intent != null) ? intent.getStringExtra("atws.act.order.oca_group_id") : null;
        ocaChildOrderId = (intent != null) ? intent.getStringExtra("atws.act.order.oca_child_order_id") : null;
        accountData = ((intent != null) && intent.hasExtra("atws.act.order.account.data")) ? (OrderValueKey) intent.getSerializableExtra("atws.act.order.account.data") : null;
        taxOptimizerId = (intent != null) ? intent.getStringExtra("atws.act.contractdetails.taxOptimizerId") : null;

        // Saved state restores the local id, order data and recent flag; the order id is taken
        // from it only when editState has none (null or 0).
        if (savedState != null) {
            localOrderId = savedState.getString("atws.act.order.localOrderId");
            orderData = (OrderDataParcelable) savedState.getParcelable("atws.act.order.orderData");
            if (editState != null) {
                if (CommonUtils2.valueOrDefaultLong(editState.getOrderId(), 0L) == 0L) {
                    editState.setOrderId(savedState.getLong("atws.act.order.orderId"));
                }
            }
            addedToRecent = savedState.getBoolean("SAVED_STATE_ADDED_TO_RECENT", false);
        }


        // In OCA child mode the attached order comes from the group manager by child id.
        if (isOcaChildMode()) {
            OcaOrder childOrder = OcaGroupManager.getInstance().getChild(ocaChildOrderId);
            attachedOrderData = childOrder != null ? OrderDataParcelable.fromOrderData(childOrder.getOrderData()) : null;

            if (orderData != null) {
                // The attach statuses of the saved order are copied to the attached order only
                // when they parse to a real status and an attached order exists.
                AttachOrderDisplayStatus orderDisplayStatus = AttachOrderDisplayStatus.parse(orderData.getAttachStatus());
                if (orderDisplayStatus != null && orderDisplayStatus.getStatus() != null && attachedOrderData != null) {
                    attachedOrderData.setAttachStatus(orderData.getAttachStatus());
                }

                AttachOrderDisplayStatus displayedAttachedOrderDisplayStatus = AttachOrderDisplayStatus.parse(orderData.getDisplayedAttachStatus());
                if (displayedAttachedOrderDisplayStatus != null && displayedAttachedOrderDisplayStatus.getStatus() != null && attachedOrderData != null) {
                    attachedOrderData.setDisplayedAttachStatus(orderData.getDisplayedAttachStatus());
                }

                loadTaxOptimizerFromOrder();
            }
        }

        // Example: no saved id, not an OCA child, elapsed realtime 123456 gives "123456"; an OCA
        // child uses its child order id.
        if (localOrderId == null) {
            localOrderId = isOcaChildMode() ? ocaChildOrderId : Long.toString(OrderUtils.getElapsedRealtime().longValue());
        }

        contentView = rootView.findViewById(ViewIds.order_content);

        inflateLinkView(rootView);

        webController = new OrderEntryFileDownloadLogic(rootView, this);
    }

    /**
     * Called again from refreshLinkViews; each stub is inflated at most once, guarded by its null
     * field.
     */
    public void inflateLinkView(View rootView) {
        if (!isRecordSupported()) {
            return;
        }

        // The extra layout is the subclass's getLayoutResId.
        if (inflatedView == null) {
            ViewStub vStub = (ViewStub) rootView.findViewById(ViewIds.order_extra_stub);
            if (vStub != null) {
                vStub.setLayoutResource(getLayoutResId());
                inflatedView = vStub.inflate();
            }
        }

        final Record r = getRecord();
        if (r == null) {
            return;
        }

        // The close link is inflated only for a closing order and needs a record, which is then
        // shown at once.
        if (linkContainer == null && CommonUtils2.valueOrDefaultBoolean(orderClose, false)) {
            ViewStub vStub = (ViewStub) rootView.findViewById(ViewIds.close_link_stub);
            if (vStub != null) {
                vStub.setLayoutResource(LayoutIds.close_link_layout);
                linkContainer = vStub.inflate();
                linkText = (LinkTextView) linkContainer.findViewById(ViewIds.close_link_text);
                updateLinkText(r);
            }
        }
    }

    /**
     * Re-runs the inflation on the content container, so views skipped earlier for lack of a
     * record can appear.
     */
    @Override
    public void refreshLinkViews() {
        final ViewGroup container = getContentContainer();
        if (container != null) {
            inflateLinkView(container);
        }
    }

    /**
     * Called from hideAndSuppressOvernightTradingAd after the overnight message is acknowledged.
     */
    public abstract void onOvernightSuppressed();

    /**
     * Receives results of activityLauncher; does nothing here.
     */
    public void onActivityResult(ActivityResult result) {

    }

    public abstract int getLayoutResId();

    /**
     * Called from onCreateGuarded2 with the saved state, before editState is built.
     */
    public abstract void restoreFromBundle(Bundle savedInstanceState);

    /** Closes the order screen: by default its activity finishes. */
    @Override
    public void closeScreen() {
        finishActivity();
    }

    /**
     * Called from handleOrderStatus with the status id once the order is done.
     */
    public abstract void onOrderDone(String status);

    /** The forecast info panel of the screen; none unless the screen makes one (ensureInfoPanel handles null). */
    public UnderlyingPricePanel createInfoPanel() {
        // Default is null, so ensureInfoPanel shows no panel.
        return null;
    }

    /**
     * Static path to finishActivity, used from exitRunnable.
     */
    public static void finishFragment(BaseOrderEditFragment order) {
        order.finishActivity();
    }

    /**
     * Supplies dialog 200, the overnight trading confirmation shown by switchToOvernightTrading.
     */
    public abstract AlertDialog createConfirmDialog(Bundle extras);

    /**
     * The closeRunnable of dialog 11; only clears the panel's busy flag.
     */
    private void closeOnDismiss() {
        ((BaseOrderFragment) requireSubscription()).setPanelBusy(false);
    }

    /**
     * Finishes the activity and starts the restart intent; without one, the activity's own intent
     * gets a new counter extra so it differs from the one just finished.
     */
    public final void restartActivity() {
        final Activity activity = getActivity();
        if (activity != null) {
            final Intent intent = getIntent2();
            if (intent != null) {
                activity.finish();
                activity.startActivity(intent);
            } else {
                final Intent currentIntent = activity.getIntent();
                currentIntent.putExtra("atws.intent.counter", RequestCodeHost.nextRequestCode());
                activity.finish();
                startActivity(currentIntent);
            }
        } else if (DebugSettings.instance().isLogEnabled()) {
            getLog().debug(".restartActivityWithRestartIntent not executed. Activity is null");
        }
    }

    /**
     * Called by the selector listener; isDefault is the selector's "best" flag.
     */
    public abstract void applyExchangeSelection(Record record, boolean isDefault);

    public void setSideChar(char side) {
        orderHolder.setSideChar(side);
    }

    /**
     * Order info comes from the subscription, which must exist.
     */
    @Override
    public RawOrdersListener getOrderDetails() {
        return ((BaseOrderFragment) requireSubscription()).getOrderInfo();
    }

    /**
     * The name of the order key pair the web-driven extras set; null without one.
     */
    @Override
    public String getPreviewText() {
        BaseOrderFragment.OrderStatePair stateWebPair = ((BaseOrderFragment) requireSubscription()).getOrderKey();
        return (stateWebPair != null) ? stateWebPair.getName() : null;
    }

    /**
     * The pair's flag wins; without a pair, a holder with a non-empty host counts as web driven;
     * otherwise null.
     */
    @Override
    public Boolean getWebDrivenFlag() {
        BaseOrderFragment.OrderStatePair stateWebPair = ((BaseOrderFragment) requireSubscription()).getOrderKey();
        if (stateWebPair != null) {
            return stateWebPair.getBooleanValue();
        } else {
            BaseOrderEntryDataHolder holder = getOrderHolder();
            if (holder != null && StringUtils.isNotEmpty(holder.getHost())) {
                return Boolean.TRUE;
            }
        }
        return null;
    }

    /**
     * A null flag counts as not web driven.
     */
    public boolean isWebDriven() {
        return CommonUtils2.valueOrDefaultBoolean(getWebDrivenFlag(), false);
    }

    @Override
    public void onBeforeCancel() {
        ((BaseOrderFragment) requireSubscription()).onPanelShow();
    }

    /**
     * Decided by OrderUtils from the screen's record.
     */
    public boolean isRecordSupported() {
        return OrderUtils.isOrderEntrySupported(getRecord());
    }

    /**
     * With a multi-exchange selector its effective record is used; otherwise editState's record
     * for the side.
     */
    @Override
    public Record getEffectiveRecord() {
        final BaseOrderFragment fragment = (BaseOrderFragment) getSubscription();
        if (fragment == null) {
            return null;
        }
        EventContractSelector ecSelector = fragment.getEcSelector();
        if (ecSelector != null) {
            return ecSelector.getEffectiveRecord();
        } else {
            return (editState != null) ? editState.getRecordForSide() : null;
        }
    }

    /**
     * Loading changes also reach the download logic.
     */
    @Override
    public void onLoadingChanged(boolean loading) {
        super.onLoadingChanged(loading);
        if (webController != null) {
            webController.onDownloadComplete(loading);
        }
    }

    /**
     * Runs the action, asking for confirmation first when the holder reports it.
     */
    public void runWithConfirmation(Runnable action) {
        // The panel is marked active first.
        BaseOrderFragment subscription = (BaseOrderFragment) getSubscription();

        if (subscription != null) {
            subscription.setPanelActive(true);
        }

        BaseOrderEntryDataHolder holder = getOrderHolder();
        boolean valid = (holder != null) && holder.validateDefault();

        // The dialog shows only when the holder reports a valid default and the dialog exists; its
        // "yes" runs the stored action. Otherwise the action runs at once.
        if (valid && actionDialog != null) {
            setPendingAction(action);
            actionDialog.show();
        } else {
            action.run();
        }
    }

    @Override
    public String getSymbolText() {
        return partitionId;
    }

    /**
     * Posted, so the holder refresh runs after the current UI work.
     */
    @Override
    public void scheduleOrderSubmitted() {
        postToUi(submitRunnable);
    }

    @Override
    public DialogInterface.OnDismissListener getDismissListener() {
        return dismissListener;
    }

    /**
     * Request code 216 routes the answer to alertListener; the tag check stops a second copy from
     * showing if one is already up.
     */
    @Override
    public void showRemoveOcaDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                new AlertDialogFragment.AlertDialogArgs()
                        .setRequestCode(216)
                        .setTitle(StringResources.getString(StringIds.remove_oca_title))
                        .setMessage(StringResources.getString(StringIds.remove_oca_message))
                        .setPositiveButtonText(StringResources.getString(StringIds.remove_oca_confirm))
                        .setNegativeButtonText(StringResources.getString(StringIds.cancel))
                        .setUseAltTheme(true)
        );
        dialog.setListener(alertListener);
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("OCA_REMOVE_DIALOG_TAG") == null) {
            dialog.show(fragmentManager, "OCA_REMOVE_DIALOG_TAG");
        }
    }

    /**
     * Request code 208, same pattern as the OCA prompt.
     */
    @Override
    public void showRemoveConditionsDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                new AlertDialogFragment.AlertDialogArgs()
                        .setRequestCode(208)
                        .setTitle(StringResources.getString(StringIds.remove_conditions_title))
                        .setMessage(StringResources.getString(StringIds.remove_conditions_message))
                        .setPositiveButtonText(StringResources.getString(StringIds.remove_conditions_confirm))
                        .setNegativeButtonText(StringResources.getString(StringIds.cancel))
                        .setUseAltTheme(true)
        );
        dialog.setListener(alertListener);
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("ORDER_CONDITIONS_REMOVE_DIALOG_TAG") == null) {
            dialog.show(fragmentManager, "ORDER_CONDITIONS_REMOVE_DIALOG_TAG");
        }
    }

    /**
     * Informational only; no listener is set, so pressing OK does nothing further here.
     */
    @Override
    public void showAccountNotSelectedDialog() {
        DialogFragment dialog = AlertDialogFragment.newInstance(
                new AlertDialogFragment.AlertDialogArgs()
                        .setRequestCode(209)
                        .setMessage(StringResources.getString(StringIds.account_not_selected))
                        .setPositiveButtonText(StringResources.getString(StringIds.ok))
        );
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("ACCOUNT_NOT_SELECTED_DIALOG_TAG") == null) {
            dialog.show(fragmentManager, "ACCOUNT_NOT_SELECTED_DIALOG_TAG");
        }
    }

    /**
     * Unboxes orderClose, so it needs initViews to have run.
     */
    @Override
    public boolean isCloseOrder() {
        return orderClose;
    }

    /**
     * A null flag counts as false.
     */
    @Override
    public boolean isCloseSide() {
        return orderCloseSide != null && orderCloseSide;
    }

    /**
     * Restarts at once on the main thread, otherwise posts the restart to it.
     */
    public void restartActivityWhenReady() {
        final Runnable runnable = () -> restartActivity();
        if (AppState.isMainThread()) {
            runnable.run();
        } else {
            postToUi(runnable);
        }
    }

    /**
     * Example: id 42 means modifying an existing order; null or 0 means a new order.
     */
    @Override
    public boolean isModifyMode() {
        Long orderId = getOrderId();
        return orderId != null && !CommonUtils2.isZero(orderId.longValue());
    }

    /**
     * Any non-empty OCA group id puts the ticket in OCA mode.
     */
    @Override
    public boolean isOcaMode() {
        return !StringUtils.isEmpty(ocaGroupId);
    }

    /**
     * Pending means a modified order whose data has arrived.
     */
    public boolean isOrderPending() {
        OrderData od = ((BaseOrderFragment) requireSubscription()).getOrder();
        return od != null && od.hasData() && isModifyMode();
    }

    /**
     * True for a new order with contract and arguments, when the contract is not overnight or a
     * previous contract is stored, i.e. an overnight switch can still be made or undone.
     */
    @Override
    public boolean hasChanges() {
        QuotePersistentItem c = getContractDetails();
        final Bundle b = getArguments();
        return !isModifyMode()
                && c != null
                && b != null
                && (
                !c.getConidEx().isOvernight()
                        || b.getParcelable("atws.contractdetails.data.previous") != null);
    }

    /**
     * Reads the effective conidEx of the quote item.
     */
    @Override
    public boolean canSwitchOvernight() {
        QuotePersistentItem c = contractDetailsData;
        return c != null && c.getEffectiveConidEx().isOvernight();
    }

    @Override
    public boolean isFaOrder() {
        return editState != null && editState.isFaOrder();
    }

    @Override
    public boolean isConditionalOrder() {
        return editState != null && editState.isConditionalOrder();
    }

    /**
     * Needs contract details, which initViews sets.
     */
    @Override
    public String getSecType() {
        return getContractDetails().getSecType();
    }

    /**
     * Passes the subscription order's status to handleOrderStatus; nothing happens without an
     * order.
     */
    public void updateOrderStatus() {
        OrderData od = ((BaseOrderFragment) requireSubscription()).getOrder();
        if (od != null) {
            handleOrderStatus(od.getStatus());
        }
    }

    public void setOrderId(Long orderId) {
        if (editState != null) {
            editState.setOrderId(orderId);
        }
    }

    /**
     * Read from the global control settings, not per screen.
     */
    public boolean isPreviewAllowed() {
        return Control.getInstance().getSettings().isPreviewEnabled();
    }

    @Override
    public String getLocalOrderId() {
        return localOrderId;
    }

    @Override
    public boolean isAccountPlaceholder() {
        return editState != null && editState.isAccountPlaceholder();
    }

    @Override
    public RecordListener getTelemetryListener() {
        return orderTelemetry.getListener();
    }

    /**
     * Restores saved state, or on a fresh start clears tracked prospectus URLs; then builds
     * editState and the restart intent.
     */
    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreFromBundle(savedInstanceState);
        } else {
            ProspectusMandatoryAcceptanceManager.INSTANCE.clearTrackedUrls();
        }

        editState = createOrderState(getArguments());
        orderSide = editState.getOrderSide();

        // An unknown side shows a message and finishes the activity; returning here leaves
        // resultIntent null.
        if (TradeAction.UNKNOWN.getCode() == orderSide) {
            Toast.makeText(getContext(), StringIds.unknown_order_side, Toast.LENGTH_LONG).show();
            final Activity activity = getBaseActivity();
            if (activity != null) {
                activity.finish();
            }
            return;
        }

        // An event-contract side from the arguments is applied to editState and the subscription.
        final EventContractData.Side state = editState.getEventSide();
        if (state != null) {
            setSide(state);
        }

        // Built last, from the arguments as they are now.
        resultIntent = buildRestartIntent();
    }

    /**
     * Creates the order state from the fragment arguments.
     */
    public OrderIntentArgs createOrderState(Bundle arguments) {
        // Overridable factory, called once per create.
        return new OrderIntentArgs(arguments);
    }

    /**
     * Copies the launch arguments into an intent for the same activity class, so a restart reopens
     * the same ticket.
     */
    public Intent buildRestartIntent() {
        Intent intent = new Intent(getContext(), getActivity().getClass());
        // The arguments are copied into a new bundle, so reading them here does not change the
        // fragment's own.
        Bundle bundle = new Bundle(getArguments());
        // A fresh counter makes each restart intent distinct.
        intent.putExtra("atws.intent.counter", RequestCodeHost.nextRequestCode());
        intent.putExtra("atws.contractdetails.data", (ContractSelectedParcelable) bundle.getParcelable("atws.contractdetails.data"));
        intent.putExtra("atws.contractdetails.data.previous",
                (ContractSelectedParcelable) bundle.getParcelable("atws.contractdetails.data.previous"));
        intent.putExtra("atws.act.contractdetails.orderSize", bundle.getDouble("atws.act.contractdetails.orderSize"));
        intent.putExtra("atws.act.contractdetails.orderSide", bundle.getChar("atws.act.contractdetails.orderSide"));
        if (bundle.containsKey("atws.act.contractdetails.orderEventSide")) {
            intent.putExtra("atws.act.contractdetails.orderEventSide",
                    bundle.getString("atws.act.contractdetails.orderEventSide"));
        }
        intent.putExtra("atws.act.contractdetails.orderClose", bundle.getBoolean("atws.act.contractdetails.orderClose"));
        // A restart keeps the same record, unlike setLoading4, which sets this false before
        // restarting.
        intent.putExtra("atws.activity.orders.sameRecord", true);
        intent.putExtra("atws.form.quotes.mktDataAvailability",
                bundle.getString("atws.form.quotes.mktDataAvailability"));
        intent.putExtra("atws.act.contractdetails.orderOrigin",
                bundle.getString("atws.act.contractdetails.orderOrigin"));
        // Missing order id becomes 0, which isModifyMode treats as a new order.
        intent.putExtra("atws.act.order.orderId", bundle.getLong("atws.act.order.orderId", 0L));
        intent.putExtra("atws.act.order.oca_group_id", bundle.getString("atws.act.order.oca_group_id"));
        intent.putExtra("atws.act.order.oca_child_order_id", bundle.getString("atws.act.order.oca_child_order_id"));
        intent.putExtra("atws.act.order.account.data", bundle.getSerializable("atws.act.order.account.data"));
        intent.putExtra("atws.act.contractdetails.taxOptimizerId",
                bundle.getString("atws.act.contractdetails.taxOptimizerId"));
        // Combo conid and partition id are added only when non-empty.
        String comboConid = bundle.getString("atws.activity.order.open.combo.conid");
        if (StringUtils.isNotEmpty(comboConid)) {
            intent.putExtra("atws.activity.order.open.combo.conid", comboConid);
        }
        String partition = bundle.getString("atws.pportfolio.partition.id");
        if (StringUtils.isNotEmpty(partition)) {
            intent.putExtra("atws.pportfolio.partition.id", partition);
        }
        return intent;
    }

    /**
     * Subclasses hold the edit state that saveEditState writes and restoreOrderEntryState reads.
     */
    public abstract OrderEntryState getEditState();

    /**
     * Stores one active flag per holder item, in holder order; needs an attached holder.
     */
    public void saveEditState() {
        OrderEntryState extras = getEditState();

        if (extras == null) {
            return;
        }

        BaseOrderEntryDataHolder holder = getOrderHolder();
        boolean[] states = new boolean[holder.size()];

        for (int i = 0; i < holder.size(); i++) {
            OrderParamItem item = holder.get(i);
            states[i] = item.isActive();
        }

        extras.setBoolArray(states);
    }

    /**
     * A missing state is logged and returned as null.
     */
    public OrderEntryState restoreEditState(Bundle bundle) {
        final OrderEntryState result = (OrderEntryState) bundle.getParcelable("atws.act.order.edit_state");
        if (result == null) {
            getLog().err(getClass().getSimpleName() + ".onCreateGuarded atws.act.order.edit_state was not found in bundle");
        }
        return result;
    }

    /**
     * The title is the holder's host, else the order key pair's value, else the record's display
     * name.
     */
    public String getOrderTitle(Record record) {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        String title = (holder != null) ? holder.getHost() : null;

        if (StringUtils.isNotEmpty(title)) {
            return title;
        }

        title = getOrderTitleFromState();
        if (StringUtils.isNotEmpty(title)) {
            return title;
        }

        return record.getDisplayName();
    }

    /**
     * Only a non-overnight contract that hasChanges allows can switch; the confirmation shows when
     * the holder reports a valid default and message 200 is not acknowledged, otherwise the switch
     * happens at once.
     */
    @Override
    public void switchToOvernightTrading() {
        QuotePersistentItem c = getContractDetails();
        if (c != null && !c.getConidEx().isOvernight() && hasChanges()) {
            final BaseOrderEntryDataHolder holder = getOrderHolder();
            if (holder != null && holder.validateDefault() && !MessageDialog.isAcknowledgedId(200)) {
                final Bundle bundle = new Bundle();
                bundle.putBoolean("atws.act.order.overnight_trading_enable_or_disable", true);
                showDialogWithBundle(200, bundle);
            } else {
                setLoading4(true);
            }
        }
    }

    /**
     * Acknowledging id 201 suppresses the overnight trading message before the subclass hides it.
     */
    @Override
    public void hideAndSuppressOvernightTradingAd() {
        MessageDialog.acknowledgeId(201);
        onOvernightSuppressed();
    }

    /**
     * Maps dialog ids to dialogs; unknown ids and cases that yield null fall through to the
     * superclass.
     */
    @Override
    public Dialog createDialog(int id, Bundle extras, Activity activity) {
        Dialog res = null;
        switch (id) {
            case 16:
                res = ((BaseOrderFragment) requireSubscription()).warningState.createDialog(activity);
                break;
            // The pending-changes dialog made in onViewReady.
            case 20:
                res = actionDialog;
                break;
            // Id 124 is the rules error shown by showRulesError, built from its bundle.
            case 124:
                res = InvalidPresetsDialog.create(activity, extras);
                break;
            // Formats the warning from the currency and price coefficient in the extras and offers
            // only OK.
            case 165: {
                final String currency = extras.getString("atws.order.rule.trading.currency");
                final String priceCoefficient = extras.getString("atws.order.rule.price.magnifier");
                final String message = StringResources.formatString(StringIds.price_magnifier_warning, currency, priceCoefficient);
                final ConfirmDialog dialog = new ConfirmDialog(activity, 165,
                        null, null, message);
                dialog.setCancelButton(null, null);
                dialog.setPositiveButton(StringResources.getString(StringIds.ok), null);
                res = dialog;
                break;
            }
            case 200:
                res = createConfirmDialog(extras);
                break;
            // Retry or close; the close runs closeOnDismiss, and the dialog can be cancelled.
            case 11:
                res = BaseUIUtil.createDialogWithStringRes(this.getContext(), StringIds.retry_question, this.retryRunnable, this.closeRunnable);
                res.setCancelable(true);
                break;
            // Cancel-order question; confirming runs cancelRunnable, and the impact app type uses
            // its own dialog.
            case 12:
                if (AppType.impact()) {
                    res = new app.orders.ui.ConfirmDialog(activity, 12, this.cancelRunnable);
                } else {
                    res = BaseUIUtil.createDialog(this.getActivity(), StringResources.getString(StringIds.cancel_order_question), StringIds.yes, StringIds.no, this.cancelRunnable, null);
                }
                break;
            case 13:
                res = ((BaseOrderFragment) requireSubscription()).messageState.createDialog(activity);
                break;
            default:
                break;
        }
        return (res != null) ? res : super.createDialog(id, extras, activity);
    }

    /**
     * Nothing happens before contentView is bound.
     */
    public void setContainerHeight(int newHeight) {
        if (contentView != null) {
            contentView.getLayoutParams().height = newHeight;
            contentView.requestLayout();
        }
    }

    public void bindLayoutHeight(final View rootView, final View anchor) {
        if (contentView != null) {
            // Adds a listener that recomputes the height on every global layout pass; each call
            // adds another listener.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> updateContainerHeight(rootView, anchor));
        }
    }

    /**
     * Set submitting order flag.
     *
     * @param submittingMode - is order submitting
     */
    public void setOrderSubmitting(boolean submittingMode) {
        // Telemetry records whether an order is being submitted.
        orderTelemetry.setSubmitting(submittingMode);
    }

    /**
     * Opens the contract search from the ticket; being a NamedRunnable it compares equal across
     * instances.
     */
    public class FullSearchRunnable extends NamedRunnable {

        /**
         * Passed as the search text when the search opens.
         */
        public String symbol;

        public FullSearchRunnable() {
            super("full_search");
        }

        @Override
        public void run() {
            char side = orderSide;
            // Any side other than B or S opens the search as a buy.
            if (side != 'B' && side != 'S') {
                side = 'B';
            }
            final FragmentActivity hostActivity = getHostActivity();
            if (hostActivity != null) {
                final Intent intent = SelectContractIntents.createOrderEditIntent(hostActivity, side, symbol,
                        true, OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION);
                BaseOrderEditFragment.this.startActivity(intent);
            }
        }
    }

    /**
     * Null without a subscription or without a multi-exchange selector.
     */
    public EventContractSelector getEcSelector() {
        final BaseOrderFragment fragment = (BaseOrderFragment) getSubscription();
        if (fragment == null) {
            return null;
        }
        return fragment.getEcSelector();
    }

    /**
     * Read from the arguments; false when there are none.
     */
    @Override
    public boolean isOcaSecondaryEditMode() {
        final Bundle args = getArguments();
        if (args == null) {
            return false;
        }
        return args.getBoolean("atws.activity.intent.is_in_oca_secondary_order_edit_mode", false);
    }

    public void handleOrderStatus(final String id) {
        // A done status starts the holder's submit state and calls onOrderDone.
        if (OrderStatus.orderDone(id)) {
            orderHolder.startSubmit();
            onOrderDone(id);
        }
        // A cancelled order, outside the hsbc app type, finishes the screen 2000 ms later via a
        // one-shot timer thread.
        if (OrderStatus.CANCELLED.getId().equals(id) && !AppType.hsbc()) {
            TimerThread.startOnce("SelfDestructor", 2000L, () -> scheduleFinish());
        }
    }

    /**
     * The timer fires off the UI thread, so finishing is posted to it.
     */
    public final void scheduleFinish() {
        postToUi(() -> finishActivity());
    }

    public final void finishActivity() {
        final Activity activity = getActivity();
        // Skips an activity already finishing, so the result is set at most once; RESULT_OK only
        // when the holder's order is active.
        if (activity != null && !activity.isFinishing()) {
            BaseOrderEntryDataHolder holder = getOrderHolder();
            if (holder != null && holder.isActiveOrder()) {
                activity.setResult(Activity.RESULT_OK);
            }
            activity.finish();
        }
    }

    /**
     * The holder takes the subscription's order with the given rules type, then rules errors are
     * checked and the change hook runs.
     */
    public void submitOrder(OrderRulesType orderRulesType) {
        orderHolder.setOrderInternal(((BaseOrderFragment) requireSubscription()).getOrder(), true, orderRulesType);
        checkOrderRules();
        onOrderChanged2();
    }

    public void checkOrderRules() {
        OrderRulesResponse rulesResponse = ((BaseOrderFragment) requireSubscription()).getOrderRulesResponse();
        OrderPresets rules = (rulesResponse != null) ? rulesResponse.getRuleData() : null;

        // Rules delivered with type ON_RESUME never show an error dialog.
        if (rules != null && rulesResponse.getType() != OrderRulesType.ON_RESUME) {
            showRulesError(rules);
        }
    }

    public void showRulesError(OrderPresets rules) {
        String ruleError = (rules != null) ? rules.getError() : null;
        // Only new orders outside OCA secondary editing show the error, in dialog 124 with the
        // message under ERROR_MESSAGE.
        if (StringUtils.isNotEmpty(ruleError) && !isModifyMode() && !isOcaSecondaryEditMode()) {
            final Bundle bundle = new Bundle();
            bundle.putString("ERROR_MESSAGE", ruleError);
            showDialogWithBundle(124, bundle);
        }
    }

    /**
     * Hidden until submitRunnable shows it; a new order (id null or 0) clears the id and calls
     * onOrderReady, an existing one starts editing.
     */
    public void attachOrderHolder(final BaseOrderEntryDataHolder holder) {
        this.orderHolder = holder;
        holder.setVisible(false);

        final boolean isNewOrderMode = CommonUtils2.isZero(CommonUtils2.valueOrDefaultLong(getOrderId(), 0L));
        if (isNewOrderMode) {
            setOrderId(null);

            onOrderReady();
        } else {
            resetHolder();
        }

        OrderEntryState extras = getEditState();

        // A key code other than '\0' replaces the side and is written into the restart intent, so
        // a restart keeps the chosen side.
        char key = extras.getKeyCode();
        if (key != '\0') {
            orderSide = key;

            Intent intent = resultIntent;
            if (intent != null) {
                intent.putExtra("atws.act.contractdetails.orderSide", key);
            }
        }

        // Needs getEditState to return a state; an event side from it is applied.
        EventContractData.Side side = extras.getSide();

        if (side != null) {
            setSide(side);
        }

        ContractSelectedParcelable details = (editState != null) ? editState.getArgs() : null;

        logger.log(String.format(" (for %s). Side: %s",
                (details != null) ? details.getDetails() : "No contract found", Character.valueOf(orderSide)),
                true);

        // The holder is linked back to this screen last, after side and id are settled.
        if (this.orderHolder != null) {
            this.orderHolder.setOrderFragment(this);
        }
    }

    /**
     * Hook for a new order; by default clears the form.
     */
    public void onOrderReady() {
        clearAll();
    }

    /**
     * Puts the holder in editing mode for an existing order.
     */
    public void resetHolder() {
        orderHolder.startEditing();
    }

    /**
     * Needs cancel permission, an order with data, and a status that allows cancelling; needs the
     * subscription.
     */
    @Override
    public boolean canCancelOrder() {
        return Control.getInstance().canCancelOrders()
                && ((BaseOrderFragment) requireSubscription()).getOrder().hasData()
                && OrderStatus.cancellationAllowed(((BaseOrderFragment) getSubscription()).getOrder().getStatus());
    }

    /**
     * The value of the order key pair; null without one.
     */
    public String getOrderTitleFromState() {
        BaseOrderFragment.OrderStatePair stateWebPair = ((BaseOrderFragment) requireSubscription()).getOrderKey();
        return (stateWebPair != null) ? stateWebPair.getValue() : null;
    }

    @Override
    public String getOrderOrigin() {
        return orderOrigin;
    }

    @Override
    public OrderParams getOrderParams() {
        BaseOrderFragment fragment = (BaseOrderFragment) getSubscription();
        return fragment != null ? fragment.getOrder() : null;
    }

    /** The order the presets of the rules make for the contract; null before the rules arrived. */
    @Override
    public OrderParams getDefaultOrderParams() {
        BaseOrderFragment fragment = (BaseOrderFragment) getSubscription();
        OrderRulesResponse rules = fragment != null ? fragment.getOrderRulesResponse() : null;
        if (rules == null) {
            return null;
        }
        // A preset size of 0 is passed as null so the rules' default size applies. Example: preset
        // 100 gives 100; preset 0 gives null.
        double size = editState != null ? editState.getPresetSize() : 0;
        return new OrderData.PresetOrderData(rules, size != 0 ? size : null, getOrderSide(), isCloseOrder(), fragment.getAccountOrDefault(), getOrderOrigin(), null, false);
    }

    /**
     * The arguments are ignored; the rules' preset order is returned.
     */
    @Override
    public OrderParams createOrderParams(Object... args) {
        return getDefaultOrderParams();
    }

    @Override
    public Long getOrderId() {
        return (editState != null) ? editState.getOrderId() : null;
    }

    @Override
    public String getTaxOptimizerId() {
        return taxOptimizerId;
    }

    /**
     * Fills the id from the saved order only when none is set, so an id from the intent wins.
     */
    public final void loadTaxOptimizerFromOrder() {
        if (taxOptimizerId == null) {
            if (orderData != null && orderData.getTaxOptimizerId() != null) {
                taxOptimizerId = orderData.getTaxOptimizerId();
            }
        }
    }

    /**
     * Written to the field, the activity's intent, the restart intent and the arguments, so a
     * recreation or restart keeps it; needs the restart intent.
     */
    public void setTaxOptimizerId(final String taxOptimizerId) {
        this.taxOptimizerId = taxOptimizerId;
        final Intent intent = requireActivity().getIntent();
        if (intent != null) {
            intent.putExtra("atws.act.contractdetails.taxOptimizerId", taxOptimizerId);
        }
        getIntent2().putExtra("atws.act.contractdetails.taxOptimizerId", taxOptimizerId);
        requireArguments().putString("atws.act.contractdetails.taxOptimizerId", taxOptimizerId);
    }

    public OrderValueKey getAccountData() {
        return accountData;
    }

    /**
     * Same pattern as setTaxOptimizerId, for the account data.
     */
    public void setAccountData(final OrderValueKey accountData) {
        this.accountData = accountData;

        final Intent intent = requireActivity().getIntent();
        if (intent != null) {
            intent.putExtra("atws.act.order.account.data", accountData);
        }

        getIntent2().putExtra("atws.act.order.account.data", accountData);
        requireArguments().putSerializable("atws.act.order.account.data", accountData);
    }

    @Override
    public void resetLocalOrderId() {
        // A new local id is made only when one existed; clearing the order id returns the ticket
        // to new-order mode.
        if (localOrderId != null) {
            localOrderId = Long.toString(OrderUtils.getElapsedRealtime().longValue());
        }
        setOrderId(null);
    }

    public Record getParentRecord() {
        return (editState != null) ? editState.getParentRecord() : null;
    }

    /**
     * The side goes to editState and to the subscription, each when present.
     */
    public void setSide(EventContractData.Side side) {
        if (editState != null) {
            editState.setEventSide(side);
        }
        BaseOrderFragment orderFragment = (BaseOrderFragment) getSubscription();
        if (orderFragment != null) {
            orderFragment.setOrderSide(side);
        }
    }

    @Override
    public char getOrderSide() {
        return orderSide;
    }

    /**
     * Direct when the record is an event contract or editState carries an event side.
     */
    public boolean isDirectOrder() {
        Record r = getRecord();
        return ((r != null) && r.isEventContract()) || (getSideFromState() != null);
    }

    public EventContractData.Side getSideFromState() {
        return (editState != null) ? editState.getEventSide() : null;
    }

    /**
     * editState's side first, else the record's side, stored via setSide; the result is read back
     * from editState, so without an editState it is null.
     */
    public EventContractData.Side resolveSide(Record r) {
        EventContractData.Side side = getSideFromState();
        if (side == null) {
            side = (r != null) ? r.getEventSide() : null;
            if (side != null) {
                setSide(side);
            }
        }
        side = (editState != null) ? editState.getEventSide() : null;
        return side;
    }

    /**
     * Telemetry switches to snapshot mode.
     */
    public void endTelemetrySession() {
        orderTelemetry.switchToSnapshot();
    }

    /**
     * Once inserted the flag stays true; a refused insert leaves it false for a later try.
     */
    public void markRecentlyAdded(final Record record) {
        if (!addedToRecent) {
            addedToRecent = RecentRecordInserter.insertIfAllowed(AppFacade.getPlatformAccess().getContext(), record, getLog());
        }
    }

    public boolean isOcaChildMode() {
        return isOcaMode() && !StringUtils.isEmpty(ocaChildOrderId);
    }

    /**
     * Never pending for the hsbc app type.
     */
    public boolean isRecurringInvestmentPending(Record r) {
        if (AppType.hsbc()) {
            return false;
        }

        final boolean recurringInvestment = ConfigStorage.INSTANCE.showRecurringInvestmentHint();
        // Once investments exist the hint is turned off for good and nothing is pending.
        if (recurringInvestment && RecurringInvestmentManager.getInstance().getInvestmentCount() > 0) {
            ConfigStorage.INSTANCE.setShowRecurringInvestmentHint(false);
            return false;
        }

        // Pending needs the hint, a record that supports recurring investment, a holder with a
        // supported account, and no request already running.
        return recurringInvestment && r.supportsRecurringInvestment() && orderHolder != null && RecurringInvestmentManager.getInstance().isAccountSupported(orderHolder.getAccountModel()) && !RecurringInvestmentManager.getInstance().isRequestInProgress();
    }

    @Override
    public String getDescriptionText() {
        final BaseOrderEntryDataHolder holder = getOrderHolder();
        return (holder != null) ? holder.getDescriptionText() : null;
    }

    /**
     * A null action becomes exitRunnable; the action goes to the subscription and becomes the
     * dialog's dismiss action, so it needs the dialog from onViewReady.
     */
    public void setPendingAction(Runnable action) {
        if (action == null) {
            action = exitRunnable;
        }

        BaseOrderFragment subscription = ((BaseOrderFragment) getSubscription());
        if (subscription != null) {
            subscription.setPendingAction(action);
        }

        actionDialog.setDismissAction(action);
    }

    /**
     * Unchecked cast to the subclass's holder type; null before attachOrderHolder.
     */
    @SuppressWarnings("unchecked")
    public H getOrderHolder() {
        return (H) orderHolder;
    }

    @Override
    public OrderStatusRecord getOrderStatusRecord() {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        OrderData orderData = (holder != null) ? holder.getOrder() : null;

        // Only a rules order carries a status record; other orders give null.
        if (orderData instanceof OrderData.RulesOrderData) {
            return ((OrderData.RulesOrderData) orderData).statusRecord();
        }

        return null;
    }

    public abstract String getTelemetryName();

    /**
     * The holder's order JSON goes to the subscription; nothing is sent without a holder or JSON.
     */
    @Override
    public void sendOrderRules(final OrderRulesType rulesType, final boolean explicit) {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        JSONObject orderData = (holder != null) ? holder.toOrderJson(rulesType, explicit) : null;

        if (orderData != null) {
            ((OrderSubscription) requireSubscription()).onRulesUpdate(rulesType, orderData);
        }
    }

    @Override
    public void launchForResult(final Intent intent) {
        activityLauncher.launch(intent);
    }

    @Override
    public void refreshWeb() {
        if (webController != null) {
            webController.refresh();
        }
    }

    /**
     * For direct orders with the event-contract exchange feature, opens the contract selection on
     * the order's exchanges.
     */
    public void showEcExchangeLinks(Record record) {
        if (isDirectOrder() && FeaturesHelper.instance().isEventContractExchangesEnabled()) {
            BaseOrderFragment fragment = (BaseOrderFragment) getSubscription();
            if (fragment == null) {
                return;
            }
            EventContractSelector ecSelector = getEcSelector();
            ExchangeList exchanges = (ecSelector != null) ? ecSelector.getExchanges() : fragment.getExchanges();
            List<String> conidExs;
            // The full exchange list is used only for a new, non-closing order with more than one
            // exchange; otherwise the record's trading conidEx alone.
            if (exchanges != null && !isModifyMode() && !isCloseOrder() && !exchanges.isSingleExchange()) {
                conidExs = exchanges.getConidExs();
            } else {
                ComboContract conidEx = record.getTradingConidEx();
                if (conidEx == null) {
                    return;
                }
                conidExs = Collections.singletonList(conidEx.toConidExString());
            }
            // Each conidEx is URI-encoded, so a comma inside one is escaped and the joining commas
            // stay literal. Example: two conidExs A and B give "conidExs=A,B" and multiple
            // selection; one gives single selection.
            openConidExchanges(String.format("%s=%s", "conidExs", conidExs.stream().map(Uri::encode).collect(Collectors.joining(","))),
                    conidExs.size() > 1);
        }
    }

    /**
     * Two named runnables are equal when their names are equal, which lets onResumeGuarded match
     * runnables across fragment instances.
     */
    public abstract static class NamedRunnable implements Runnable {

        public final String name;

        public NamedRunnable(final String name) {
            this.name = name;
        }


        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            } else if (obj instanceof NamedRunnable) {
                final NamedRunnable runnable = (NamedRunnable) obj;
                return StringUtils.equalsStrings(runnable.name, name);
            }
            return false;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The cancelRunnable: cancels the subscription's order with the holder's account, when both
     * exist.
     */
    public void updateHolderAccount() {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        if (holder != null && getSubscription() != null) {
            ((BaseOrderFragment) getSubscription()).cancelOrder(holder.getAccountModel());
        }
    }

    // Hooks of the order editor screens; the defaults keep this screen's behaviour.
    public void checkButtons() {
    }

    public void refreshRecord() {
    }

    /**
     * Default false; isEditing returns this.
     */
    public boolean isModifyingOrder() {
        return false;
    }

    public void refreshEstimate() {
    }

    public int getContentPadding() {
        return 0;
    }

    public atws.activity.base.SharedBaseFragment asSharedFragment() {
        return this;
    }

    public void processIbalgoParameters() {
    }

    public void processIbalgoConfig() {
    }

    public void updateRecurringInvestmentAds(Record record) {
    }

    public Activity getOrderActivity() {
        return getActivity();
    }

    /** The rules reach the form's fields, and the order the subscription made from them fills the fields. */
    public void processOrderRules(OrderRulesResponse response, char side) {
        // Needs an attached holder; the rules' type becomes the submit rules type.
        getOrderHolder().applyOrderRules(response, side);
        submitOrder(response.getType());
    }

    public void onBuyingPowerChanged(BuyingPowerDisplay bpdState) {
    }

    public orders.OrderTypeSpec getOrderTypeItem() {
        return null;
    }

    public boolean allowPriceEdit() {
        return true;
    }

    public void updateContractClarification() {
    }

    public void showHsbcDisclaimer(portfolio.AccountSummary summary) {
    }

    public void resetSubmitControl() {
    }

    public void onBottomPanelInflated(View view) {
    }

    public boolean isImpactStyle() {
        return false;
    }

    public void setPosition(orders.PositionDataHolder position) {
    }

    public void setTotalEstimate(String totalEstimate) {
    }

    public orders.NewOrderRequest createNewOrder() {
        return null;
    }

    public orders.NewOrderRequest createOrder(OrderRequestSource source) {
        return createNewOrder();
    }

    public atws.shared.ui.PricePanelUpdater createPricePanelUpdater() {
        return null;
    }

    public void applyTopInset() {
    }

    public atws.shared.activity.base.ActivityStateHandler getActivityStateHandler() {
        return null;
    }

    public boolean isSharedSubscription() {
        return false;
    }

    public void setEventContractOutcome(String outcome, boolean selected) {
    }

    public int getTitleResource() {
        return -1;
    }

    /** A new order (not a modification): only new orders take part in the order event flow feature. */
    public boolean isNewOrderWhichNeedsFeature() {
        return !isModifyMode();
    }

    /** Snapshot market data that comes with a real-time permission, so the user is not charged for it. */
    public boolean isFreeSnapshot() {
        Record record = getRecord();
        String availability = record != null ? record.getMarketDataAvailability() : null;
        return control.MarketDataAvailability.isSnapshot(availability) && !control.MarketDataAvailability.isPaidSnapshot(availability);
    }

    // ---- the order entry callbacks, answered from the holder, the subscription and the screen's state

    /** The screen's advanced section is open (toggleAdvanced). */
    public boolean advancedMode;

    /**
     * Resets the holder's controls, if attached.
     */
    @Override
    public void resetOrder() {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        if (holder != null) {
            holder.resetControls();
        }
    }

    @Override
    public void dismissKeyboard() {
        Activity activity = getActivity();
        View focus = activity != null ? activity.getCurrentFocus() : null;
        if (focus != null) {
            BaseUIUtil.hideKeyboard(activity, focus.getWindowToken());
        }
    }

    @Override
    public void showProgress() {
        setLoading(true);
    }

    @Override
    public void hideProgress() {
        setLoading(false);
    }

    @Override
    public String getSymbol() {
        Record record = getRecord();
        return record != null ? record.getSymbol() : null;
    }

    @Override
    public String getTitleText() {
        Activity activity = getActivity();
        return activity != null && activity.getTitle() != null ? activity.getTitle().toString() : null;
    }

    @Override
    public DownloadManagerMediator getWebHelper() {
        return getBrowserMediator();
    }

    @Override
    public boolean isDirty() {
        return hasChanges();
    }

    @Override
    public boolean isRulesLoaded() {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        return holder != null && holder.isRulesLoaded();
    }

    @Override
    public Record getOrderRecord() {
        return getRecord();
    }

    /**
     * Falls back to the screen's record while the subscription holds none.
     */
    @Override
    public Record getLastRecord() {
        BaseOrderFragment subscription = (BaseOrderFragment) getSubscription();
        Record current = subscription != null ? subscription.getCurrentRecord() : null;
        // before the order panel holds it (the fields are made then), the screen's contract
        return current != null ? current : getRecord();
    }

    @Override
    public orders.OrderItem getOrderTemplate() {
        return getPositionDetail();
    }

    /**
     * The order the form's rows hold (account, quantity, order type, limit price, time in force)
     * for the screen's contract and side; null before the rules came or without a quantity.
     */
    @Override
    public orders.OrderItem buildOrderItem(OrderFlags flags) {
        // Built from the holder's values for the order record and side.
        BaseOrderEntryDataHolder holder = getOrderHolder();
        Record record = getOrderRecord();
        if (holder == null || record == null || !holder.isRulesLoaded()) {
            return null;
        }
        // The TRANSMIT context holds the values as they are sent.
        OrderDataParcelable data = holder.createParcelable(OrderDataParcelable.ParcelableContext.TRANSMIT);
        Double quantity = utils.NumberUtils.parseDoubleOrNull(data.getQuantity());
        Double limit = utils.NumberUtils.parseDoubleOrNull(data.getLimitPrice());
        // A missing or unparsable quantity, or no order type, gives null.
        if (quantity == null || data.getOrderType() == null) {
            return null;
        }
        // An absent limit price is passed as Double.MAX_VALUE, as is the next price argument; the
        // current time in milliseconds is passed as text, and closing uses orderClose with null as
        // false.
        orders.OrderItem item = orders.OrderItem.createOrder(data.getAccountId(), record.getKey(), quantity, null, null, null,
                orders.OrderTypeToken.fromCode(data.getOrderType()), getSideCode(), limit != null ? limit : Double.MAX_VALUE,
                Double.MAX_VALUE, Long.toString(System.currentTimeMillis()), null, data.getTif(),
                utils.CommonUtils2.toBoolean(orderClose, false), null, null, null, data.isInCash(), null);
        // a modified order goes out under its order id (OrderFields writes it from the item's timestamp)
        item.setTimestamp(isModifyMode() ? getOrderId() : null);
        // the conditions row's value ({"condition_list":{...}}) goes out in the order's JSON payload
        OrderConditionsController conditions = holder.getConditionsController();
        Object conditionsJson = conditions != null ? conditions.getRawValue() : null;
        // Example: a raw value {"condition_list":{"a":1}} adds {"a":1} as metadata.
        if (conditionsJson != null) {
            item.addMetadata(com.google.gson.JsonParser.parseString(conditionsJson.toString()).getAsJsonObject().get("condition_list").toString());
        }
        // the orders staged in the ticket's OCA group go with it, under the group's type
        OneCancelsAnotherController oca = holder.getAttachedPanel();
        // Attachments go only when the flags ask for them, the ticket is not itself in OCA mode
        // and the OCA panel is active.
        if (flags != null && flags.withAttachedOrders() && !isOcaMode() && oca != null && oca.isActive()) {
            item.setAttachments(oca.getStagedOrderRequests());
            item.setGroupKey(oca.getGroupTypeCodeName());
        }
        return item;
    }

    /** The submitted order opens in the post-trade screen. */
    @Override
    public void showOrderDialog(Activity activity, Long orderId, String orderWarning) {
        // The post-trade screen opens with the order id, side and record key.
        Record record = getOrderRecord();
        app.impact.OrderFactory.instance.openOrderDialog(activity, this, orderId, getSideCode(), record != null ? record.getKey() : null);
    }

    @Override
    public String getWarning() {
        return getWarningText();
    }

    @Override
    public boolean isEditing() {
        return isModifyingOrder();
    }

    /**
     * The holder enters its submit state and telemetry marks submitting.
     */
    @Override
    public void onSubmit() {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        if (holder != null) {
            holder.startSubmit();
        }
        setOrderSubmitting(true);
    }

    /**
     * Status is refreshed only while a subscription exists.
     */
    @Override
    public void onPostSubmit() {
        if (getSubscription() != null) {
            updateOrderStatus();
        }
    }

    /**
     * Sending means the subscription is loading.
     */
    @Override
    public boolean isSending() {
        BaseOrderFragment subscription = (BaseOrderFragment) getSubscription();
        return subscription != null && subscription.isLoading();
    }

    /**
     * Submit needs a valid order and a holder that is not read only.
     */
    @Override
    public boolean isSubmitEnabled() {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        return holder != null && holder.isOrderValid() && !isReadOnly();
    }

    /** Sent without a confirmation step. */
    @Override
    public boolean isAutoSubmit() {
        // No subscription means not auto-submitted.
        BaseOrderFragment subscription = (BaseOrderFragment) getSubscription();
        return subscription != null && !subscription.needsConfirmation();
    }

    @Override
    public orders.OrderTypeSpec getOrderType() {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        return holder != null ? holder.getOrderTypeItem() : null;
    }

    /** The opener handed the new order a price (createLaunchIntent's initial price); null without an intent. */
    @Override
    public Boolean isPriceValid() {
        // Null when there is no restart intent, otherwise whether the arguments hold the initial
        // price key.
        Intent intent = getIntent2();
        Bundle args = getArguments();
        return intent != null ? (args != null && args.containsKey("atws.act.order.initial_dominant_price")) : null;
    }

    @Override
    public void setPreset(orders.PositionDataHolder presetHolder) {
        setPosition(presetHolder);
    }

    /** The order panel's account, else the selected one (not the holder's, which asks this screen). */
    @Override
    public Account getAccount() {
        // A null subscription gives no account.
        BaseOrderFragment subscription = (BaseOrderFragment) getSubscription();
        return subscription != null ? subscription.getAccountOrDefault() : null;
    }

    /**
     * Needs a subscription and a pending modified order.
     */
    @Override
    public boolean isPending() {
        return getSubscription() != null && isOrderPending();
    }

    @Override
    public boolean isSubmitting() {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        return holder != null && holder.isSubmitting();
    }

    @Override
    public boolean isReadOnly() {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        return holder != null && holder.isReadOnly();
    }

    @Override
    public boolean isAdvanced() {
        return advancedMode;
    }

    @Override
    public void toggleAdvanced() {
        // Flips the flag and refreshes the holder's controls so they show or hide the advanced
        // rows.
        advancedMode = !advancedMode;
        BaseOrderEntryDataHolder holder = getOrderHolder();
        if (holder != null) {
            holder.refreshControls();
        }
    }

    @Override
    public char getSideCode() {
        return getOrderSide();
    }

    /**
     * Controls refresh on each start.
     */
    @Override
    public void onStart2() {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        if (holder != null) {
            holder.refreshControls();
        }
    }

    @Override
    public void applyRules(OrderRulesResponse response, char sideCode) {
        processOrderRules(response, sideCode);
    }

    @Override
    public String getLabel() {
        return getPreviewText();
    }

    @Override
    public void setAccount(String accountId, account.AccountAnnotateData annotateData) {
        // The account is looked up by id and given to the subscription; the annotate data is not
        // passed on.
        BaseOrderFragment subscription = (BaseOrderFragment) getSubscription();
        if (subscription != null) {
            subscription.updateAccount(Account.find(accountId));
        }
    }

    @Override
    public void setOrderListener(BuyingPowerDisplay buyingPowerDisplay) {
        onBuyingPowerChanged(buyingPowerDisplay);
    }

    @Override
    public void refreshView() {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        if (holder != null) {
            holder.refreshControls();
        }
        checkButtons();
    }

    @Override
    public void setRulesType(OrderRulesType type, boolean explicit) {
        sendOrderRules(type, explicit);
    }

    @Override
    public void onSubmitDone() {
        BaseOrderFragment subscription = (BaseOrderFragment) getSubscription();
        if (subscription != null) {
            subscription.notifyDone();
        }
    }

    @Override
    public String getExchange() {
        Record record = getRecord();
        return record != null ? record.getExchange() : null;
    }

    @Override
    public void onRefreshOrders() {
        if (getSubscription() != null) {
            updateOrderStatus();
        }
    }

    @Override
    public void setPrice(Double price) {
        OrderSubscription subscription = (BaseOrderFragment) getSubscription();
        // A non-null price is formatted as the subscription's price text; the hook still runs,
        // even with null.
        if (subscription != null && price != null) {
            subscription.setPriceText(utils.NumberUtils.format(price));
        }
        onPriceChanged(null, price);
    }

    /** The order's price was set (setPrice); no order record comes with it there. */
    public void onPriceChanged(OrderRecord order, Double price) {
    }

    /** The order this one is attached to (a conditional order); null for a plain order. */
    public Long getParentOrderId() {
        // Null without saved order data.
        return orderData != null ? orderData.getParentOrderId() : null;
    }

    /** The ticket was opened on a portfolio position: its contract carries the position's source tag. */
    public boolean isFromPortfolio() {
        // Any non-empty position source tag counts.
        QuotePersistentItem contract = getContractDetails();
        return contract != null && StringUtils.isNotEmpty(contract.extPosHolder);
    }

    /** Where the order's values come from, as the intent gives it; null when the screen's arguments have none. */
    public OrderValueKey getOrderSourceTag() {
        // Only an editState of the OrderEntryPresets type carries a value key.
        return editState instanceof app.orders.ui.OrderEntryPresets ? ((app.orders.ui.OrderEntryPresets) editState).getOrderValueKey() : null;
    }

    /** The holder shows the screen's side (buy or sell) and its quantity fields again. */
    public void showSideAndQuantity() {
        BaseOrderEntryDataHolder holder = getOrderHolder();
        if (holder != null) {
            // Only B or S is passed to the holder; other sides just refresh controls.
            if (orderSide == 'B' || orderSide == 'S') {
                holder.setSideChar(orderSide);
            }
            holder.refreshControls();
        }
    }

    /** The warnings that came with the order rules are shown as the screen's message; none, nothing. */
    public void showOrderRulesWarnings(String warnings) {
        // Nothing shows without a subscription or with empty warnings.
        OrderSubscription subscription = (BaseOrderFragment) getSubscription();
        if (subscription != null && StringUtils.isNotEmpty(warnings)) {
            subscription.showMessage(warnings);
        }
    }
}
