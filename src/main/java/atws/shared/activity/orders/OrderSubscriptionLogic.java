/*
 * Runs an order ticket's subscriptions and feeds the OrderEntryView. subscribeOrder requests the
 * order rules, subscribes the ticket's records through the primary, secondary and edited-record
 * listeners, starts the position data for the chosen account and listens to that account's
 * buying-power summary; unsubscribeOrder undoes this, and RefreshTask and RefreshRunnable call
 * subscribeOrder again once a refresh completes. When rules arrive, processOrderRules picks the
 * account from a preset, the rules or the persisted settings and installs a new order.
 * Snapshot-only records are refreshed by a timer whose state is guarded by snapshotLock. Ticket
 * events go to OrderEntryTelemetryManager, with open, abort and start events gated by flags that
 * the shown code only ever sets.
 */
package atws.shared.activity.orders;

import account.Account;
import account.AccountAnnotateData;
import account.AccountTask;
import account.AllocationDataHolder;
import account.AllocationMethods;

import android.app.Activity;
import android.widget.Toast;

import atws.activity.base.BaseFragmentHost;
import atws.activity.orders.ecselector.EventContractSelector;
import atws.shared.activity.alerts.AlertsUtility;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.DefaultAccountManager;
import atws.shared.app.WorkerSubsystem;
import atws.shared.orders.OrderStatus;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RecordUiUtils;

import contract.CrossMarketingController;

import app.contracts.ComboContract;
import app.contracts.SecurityType;

import control.AppType;
import control.ContractProvider;
import control.EventContractData;
import control.Control;
import control.ExchangeUtils;
import control.MarketDataEntry;
import control.OrderEntryTelemetryEvent;
import control.OrderEntryTelemetryManager;
import control.OrderTicket;
import control.Record;

import app.http2.CqeManager;
import app.http2.CqeResult;

import app.nav.AppFacade;

import app.impact.icons.FlagSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import orders.AccountRelatedData;
import orders.AccountRelatedDataCallback;
import orders.AccountRelatedDataListener;
import orders.AccountRelatedDataManager;
import orders.OrderData;
import orders.OrderDataCache;
import orders.OrderItem;
import orders.OrderMessage2;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderFailResponse;
import orders.OrderStatusRecord;
import orders.OrderTypeToken;
import orders.PositionDataHolder;
import orders.PositionSubscriber;
import orders.RawOrdersListener;

import org.json.JSONException;
import org.json.JSONObject;

import order.state.OrderPreviewCallback;
import order.state.OrderPreviewPresenter;
import order.state.OrderPreviewSession;
import order.state.OrderPreviewState;
import order.state.OrderStatusFlags;

import app.marker.EventContractMultiExchangeParams;

import records.OrderDraft;

import app.resources.StringIds;

import app.logging.StringUtils;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.OptionalValue;
import utils.StringCallback;

/**
 * Encapsulate order subscription logic related functionality.
 */
public class OrderSubscriptionLogic extends OrderHandlerBase implements OrderEntryEventListener {

    /**
     * Rule account ids that make selectDefaultAccount ignore the account named by the order rules,
     * just as advisor or shared allocation does; getAccountId() must match an entry exactly.
     */
    public static final List SPECIAL_ACCOUNT_TYPES = Arrays.asList(new String[]{"MobileOptionRoll"});

    /**
     * The progress states below are inner instances bound to this subscription, so it must be
     * assigned before they are created; it is also added to the subscription host.
     */
    public final OrderSubscription controller;
    /**
     * Each position it publishes goes to showOrderRules and from there to view.setOrderModel.
     */
    public final PositionSubscriber orderRules;

    /**
     * Must be set before onActivityPause, and before runWithRefresh on a ticket that is not record
     * based, because both call it without a null check.
     */
    public OrderDraft primaryListener;
    /**
     * May be null: getContractInfo then yields FlagSet.EMPTY and snapshots are not forwarded, but
     * runWithRefresh calls it unchecked when the ticket is record based.
     */
    public OrderDraft secondaryListener;

    public OrderEntryView view;
    /**
     * When true, every telemetry handler except onTextChanged returns before recording anything.
     */
    public final boolean readOnly;

    /**
     * Created only when getQuoteInfo returns parameters; otherwise it stays null.
     */
    public EventContractSelector ecSelector;

    public StateBoundSubscription.ProgressDialogState orderRecordSubscription;
    public AlertsUtility.MtaAlertTask alertsSubscription;
    /**
     * The builder's tooltip text, passed into each PresetOrderData that processOrderRules builds.
     */
    public String sourceId;
    /**
     * Created only when the session has refresh enabled; while it is null, resubscribeOrders calls
     * subscribeOrder directly instead of starting a refresh.
     */
    public StateBoundSubscription.ProgressDialogState refreshSubscription;
    /**
     * Progress state of the price-cap preset fetch; isPresetsActive compares the controller's
     * current state against this instance.
     */
    public StateBoundSubscription.FlaggedProgressState sourceSubscription;
    /**
     * resolveOrderRulesType picks INITIAL_LIMIT only for a LIMIT token that also has a usable
     * limit price.
     */
    public final OrderTypeToken orderTypeToken;

    // set when the order rules have to be requested again for the current order
    public boolean needsResubscribe;

    /**
     * The builder's text; when non-null, updateAccountRules uses it instead of the persisted
     * record's key.
     */
    public final String accountKey;

    /**
     * Deferred rules request that subscribeOrder creates while the session is pending;
     * clearOrderRules stops and drops it.
     */
    public AccountTask ordRulesTask;

    /**
     * True only inside startPreviewRefresh; while it is set, refreshOrderState skips the preview
     * request and unsubscribeOrder does not release the record.
     */
    public boolean reloading;

    /**
     * While set, onAccountChanged skips updateAccountRules but still moves the account-summary
     * listener to the new account.
     */
    public boolean suppressAccountUpdate;

    /**
     * Snapshot time that the pending timer was scheduled for, or null when no timer is pending;
     * read and written only under snapshotLock.
     */
    public Long snapshotTime;
    public Timer snapshotTimer;
    public final Object snapshotLock = new Object();
    /**
     * Set through setRefreshRequested, which also dismisses the view's progress on the UI thread.
     */
    public final AtomicBoolean refreshRequested = new AtomicBoolean(false);

    /**
     * Lets only one OCA preview run at a time: requestOcaPreview claims it with compareAndSet and
     * applyPreviewResult releases it.
     */
    public final AtomicBoolean ocaPreviewRunning = new AtomicBoolean(false);
    /**
     * Claimed by the first snapshot request in requestAccountPreview; the shown code never resets
     * it, so afterwards only a forced call requests another snapshot.
     */
    public final AtomicBoolean ocaValidationSent = new AtomicBoolean(false);

    public boolean openTelemetrySent = false;
    public boolean abortTelemetrySent = false;
    /**
     * Computed once by onRecordLoaded; it becomes the status of every telemetry ticket and the
     * subkey passed to onOrderChanged.
     */
    public String crossMarketingOrigin = null;
    /**
     * Until this is true, buildTelemetryEvent returns null, so no open, abort or submit event is
     * sent.
     */
    public boolean crossMarketingChecked = false;
    public boolean startTelemetrySent = false;
    public boolean touchTelemetrySent = false;
    /**
     * Last disclaimer result, written on the UI thread by the callback in showHsbcDisclaimer.
     */
    public CqeResult hsbcDisclaimer;

    /**
     * Listens to snapshot updates of the current record and forwards them to the secondary listener.
     */
    public class OrderRecordListener implements ContractProvider {
        /**
         * Set by requestAccountPreview just before it requests a snapshot, so that the snapshot's
         * arrival posts exactly one more view refresh.
         */
        public boolean refreshPending;

        @Override
        public void onRecordChanged(Record rec) {
            // A snapshot time marks snapshot data; scheduleSnapshotTimer only acts when this time
            // is newer than the one already timed, and then refreshes the view once the snapshot
            // goes stale.
            if (rec.getSnapshotTime() != null) {
                scheduleSnapshotTimer();
            }
            if (refreshPending) {
                refreshPending = false;
                postSnapshotRefresh();
            }
            // Forwarding comes last, so the timer and the pending refresh are already handled when
            // the listener sees the record.
            if (secondaryListener != null) {
                secondaryListener.onRecordChanged(rec);
            }
        }

        public void setPendingRefresh() {
            refreshPending = true;
        }

        @Override
        public FlagSet getContractInfo() {
            return secondaryListener == null ? FlagSet.EMPTY : secondaryListener.getContractInfo();
        }
    }

    /**
     * Passed to requestSnapshot as the provider, so each snapshot reply comes through
     * onRecordChanged above.
     */
    public OrderRecordListener orderRecordListener = new OrderRecordListener();

    /**
     * Listener for getRecord(), the record being edited. It asks for the common column ids,
     * wrapped in a new list on every call.
     */
    public final OrderDraft secondaryRecordListener = new OrderDraft() {
        @Override
        public FlagSet getContractInfo() {
            return new FlagSet((Integer[]) getRequestedFlags().toArray(new Integer[0]));
        }
    };
    /**
     * The DepositOnCreditHold value from the account summary, shown by view.showError; onFailure
     * resets it to "".
     */
    public String lastAccountSelection = "";
    public boolean modifyPending;
    public boolean cancelPending;
    public boolean listeningToAccount = false;
    public boolean closePending;
    public AccountAnnotateData lastAllocation = null;
    /**
     * Unit name taken from the latest rules response; ensureAccountListener registers with the
     * data manager only while it is non-null, and onRulesFailed clears it.
     */
    public String defaultAccountId = null;
    /**
     * Once it is set, loadPriceCapPreset only hides the keyboard and does not fetch again.
     */
    public PriceCapGetPresetResponse presetResponse;

    /**
     * Stale means older than one ping interval: with a 5000 ms interval, a record aged 6000 ms is
     * stale and one aged 5000 ms is not.
     */
    public static boolean isRecordStale(Record rec) {
        return rec.getDataAge() > BaseOrderSubscriptionLogic.getControlInstance().getPingIntervalMs();
    }

    /**
     * Both allocation helpers filter the rules' allocation ranges through AllocationDataHolder,
     * passing null ranges when the response is null; they differ only in the filter value.
     */
    public static List<Account> getSharedAllocations(OrderRulesResponse or) {
        return AllocationDataHolder.filterAccounts(209L, or != null ? or.getAllocationRanges() : null);
    }

    public static List getAdvisorAllocations(OrderRulesResponse or) {
        return AllocationDataHolder.filterAccounts(2L, or != null ? or.getAllocationRanges() : null);
    }

    /**
     * Chooses the account for a new order. A null defaultAcc is first replaced by the persisted
     * account. With advisor or shared allocation, or a special rule account, the rules' account is
     * ignored: defaultAcc is kept if it is in positions, else the persisted one is used. Otherwise
     * a non-null rules account wins without a positions check. For example, with neither
     * allocation allowed, rules giving B and default A in positions, the result is B.
     */
    public static Account selectDefaultAccount(List positions, Account defaultAcc, Account defaultByOrderRules, boolean isAdvisorAllowed, boolean isSharedAllowed, String accountIdFromRules) {
        Account newDefaultAccount;
        if (defaultAcc == null) {
            defaultAcc = getPersistedAccount(positions);
        }
        if (isAdvisorAllowed || isSharedAllowed || (StringUtils.isNotEmpty(accountIdFromRules) && SPECIAL_ACCOUNT_TYPES.contains(accountIdFromRules))) {
            newDefaultAccount = positions.contains(defaultAcc) ? defaultAcc : getPersistedAccount(positions);
        } else {
            if (defaultByOrderRules != null) {
                newDefaultAccount = defaultByOrderRules;
            } else {
                newDefaultAccount = positions.contains(defaultAcc) ? defaultAcc : getPersistedAccount(positions);
            }
        }
        return newDefaultAccount;
    }

    /**
     * Milliseconds until the snapshot goes stale, plus a 2000 ms margin. Snapshot 100000, time
     * difference 0, ping 5000 and now 103000 give 100000 - 0 + 5000 - 103000 + 2000 = 4000. With
     * no snapshot time, the flag set, or an unknown difference (Long.MAX_VALUE), the delay is ping
     * + 2000. The result can be zero or negative, and scheduleSnapshotTimer then skips scheduling.
     */
    public static long computeSnapshotDelay(Long snapshotTime, boolean hasDestination) {
        long serverTimeDiff = Control.getInstance().getServerTimeDiff();

        long delay;
        if (snapshotTime == null || hasDestination || serverTimeDiff == Long.MAX_VALUE) {
            delay = Control.getInstance().getPingIntervalMs();
        } else {
            delay = snapshotTime - serverTimeDiff + Control.getInstance().getPingIntervalMs() - System.currentTimeMillis();
        }
        return delay + 2000L;
    }

    /**
     * Returns the last account stored in the user settings only if it is among positions; without
     * settings, or when the account is missing or not allowed, it returns Account.DEFAULT.
     */
    public static Account getPersistedAccount(List positions) {
        PersistentSettings settings = UserPersistentStorage.getSettings();
        if (settings != null) {
            Account account = AllocationDataHolder.findAccount(settings.getLastAccountId());
            if (account != null && positions.contains(account)) {
                return account;
            }
        }
        return Account.DEFAULT;
    }

    /**
     * Wires the ticket from the builder; nothing is subscribed until subscribeOrder runs.
     */
    public OrderSubscriptionLogic(OrderFormBuilder builder,
                                  OrderEntryView view,
                                  boolean readOnly) {
        super(builder);
        controller = builder.getOrderSubscription();
        this.view = view;
        this.readOnly = readOnly;
        orderRecordSubscription = controller.new DefaultProgressState();
        this.alertsSubscription = new AlertsUtility.MtaAlertTask(controller);

        sourceId = builder.getTooltipText();

        // Without session refresh, refreshSubscription stays null.
        if (Control.getInstance().getSessionState().isRefreshEnabled()) {
            refreshSubscription = new RefreshTask(this, controller);
        }
        sourceSubscription = controller.new FlaggedProgressState();

        accountKey = builder.getText();
        orderTypeToken = builder.getOrderType();

        // Each position that orderRules publishes is pushed straight to the view.
        orderRules = new PositionSubscriber(position -> showOrderRules(position));

        AppFacade.getSubscriptionHost().addSubscription(controller);

        EventContractMultiExchangeParams params = getQuoteInfo();
        if (params != null) {
            ecSelector = new EventContractSelector(params);
        }
    }

    public EventContractSelector getEcSelector() {
        return ecSelector;
    }

    @Override
    public void onToggled(boolean isChecked) {
        if (readOnly) {
            return;
        }
        OrderEntryTelemetryManager.INSTANCE.setSimpleFlag(isChecked);
    }

    @Override
    public void onSelected(Record rec1) {
        if (readOnly) {
            return;
        }
        // The abort event goes out at most once, and the flag is set only after a ticket was
        // built, so a call made before buildTelemetryEvent's preconditions hold can be retried
        // later.
        if (abortTelemetrySent) {
            return;
        }
        OrderTicket ticket = buildTelemetryEvent(rec1, OrderEntryTelemetryEvent.ORDER_SUBMIT_ABORT);
        if (ticket == null) {
            return;
        }
        abortTelemetrySent = true;
        OrderEntryTelemetryManager.INSTANCE.sendTicket(ticket);
    }

    @Override
    public void onTextChanged(String text) {
        OrderEntryTelemetryManager.INSTANCE.setTimeInForce(text);
    }

    @Override
    public void onRecord(Record rec) {
        if (readOnly) {
            return;
        }
        // Same once-only rule as the abort event: when no ticket can be built yet, the flag stays
        // false and a later record may send the event.
        if (openTelemetrySent) {
            return;
        }
        OrderTicket ticket = buildTelemetryEvent(rec, OrderEntryTelemetryEvent.ORDER_ENTRY_OPENED);
        if (ticket == null) {
            return;
        }
        openTelemetrySent = true;
        OrderEntryTelemetryManager.INSTANCE.sendTicket(ticket);
    }

    @Override
    public void onStart() {
        if (readOnly) {
            return;
        }
        if (startTelemetrySent) {
            return;
        }
        // The flag is set before the call, so the start time is recorded once per instance.
        startTelemetrySent = true;
        OrderEntryTelemetryManager.INSTANCE.setConid(System.currentTimeMillis());
    }

    @Override
    public void onTouched(OrderEntryTelemetryManager.TouchedBy motionEvent) {
        if (readOnly) {
            return;
        }
        OrderEntryTelemetryManager.INSTANCE.touchField(OrderEntryTelemetryManager.InputId.Size, motionEvent);
    }

    @Override
    public void onTouchedAgain(OrderEntryTelemetryManager.TouchedBy motionEvent) {
        if (readOnly) {
            return;
        }
        OrderEntryTelemetryManager.INSTANCE.touchField(OrderEntryTelemetryManager.InputId.Limit, motionEvent);
    }

    @Override
    public void onPriceChanged(SecurityType securityType, boolean isOptionsMatrix, boolean isTriangulationChart) {
        // The flag is checked before readOnly, and a read-only ticket never sets it.
        if (touchTelemetrySent) {
            return;
        }
        if (readOnly) {
            return;
        }
        touchTelemetrySent = true;
        // Creates the telemetry ticket, then seeds its exchange default: best default when the
        // quote parameters name no specific conid-ex, else the exchange parsed from that conid-ex,
        // ignored if it parses to empty.
        OrderEntryTelemetryManager.INSTANCE.createTicket(securityType, isOptionsMatrix, isTriangulationChart, getOrderCharacter());
        OrderTicket ticket = OrderEntryTelemetryManager.INSTANCE.getTicket();
        OrderTicket.ExchangeInfo exInfo = null;
        if (ticket != null) {
            exInfo = ticket.getExchangeInfo();
        }
        EventContractMultiExchangeParams params = getQuoteInfo();
        if (exInfo != null && params != null) {
            if (params.hasNoSpecificConIdEx()) {
                exInfo.useBestDefault();
            } else {
                String exch = ComboContract.parseExchange(params.getSpecificConIdEx());
                if (StringUtils.isNotEmpty(exch)) {
                    exInfo.setDefaultValue(exch);
                }
            }
        }
    }

    @Override
    public void onOrderChanged(OrderItem orderItem, Record rec, String subkey) {
        if (readOnly) {
            return;
        }
        OrderEntryTelemetryManager.INSTANCE.fillTicket(orderItem, rec, subkey);
    }

    /**
     * The ticket screen drives the telemetry session under the order template's names; each step is
     * the event handler above that does that work.
     */
    @Override
    public void startSession(SecurityType securityType, boolean newOrder, Boolean closeOrder) {
        // A null closeOrder counts as false.
        onPriceChanged(securityType, newOrder, closeOrder != null && closeOrder);
    }

    @Override
    public void markStarted() {
        onStart();
    }

    @Override
    public void setTicketType(String ticketType) {
        onTextChanged(ticketType);
    }

    @Override
    public void setRecord(Record record) {
        onRecord(record);
    }

    @Override
    public void updateRecord(Record record) {
        onRecordLoaded(record);
    }

    @Override
    public void onManualExit(Record record) {
        onSelected(record);
    }

    /**
     * Unlike the open and abort events, submissions have no once-only flag: every submit that can
     * build a ticket sends one.
     */
    @Override
    public void onOrderSubmitted(Record record) {
        if (readOnly) {
            return;
        }
        OrderTicket ticket = buildTelemetryEvent(record, OrderEntryTelemetryEvent.ORDER_TICKET_SUBMITTED);
        if (ticket == null) {
            return;
        }
        OrderEntryTelemetryManager.INSTANCE.sendTicket(ticket);
    }

    @Override
    public void onOrderIdsReceived(Long orderId, Long parentId, String status) {
        super.onOrderIdsReceived(orderId, parentId, status);
        // After the base handling, the rules are requested again with a forced preview, but only
        // when refreshOrderRulesIfNeeded's conditions hold.
        refreshOrderRulesIfNeeded(true);
    }

    @Override
    public void onOrderIdChanged(Long orderId, Long parentId, boolean flag) {
        // A different order id means the rules no longer describe this order, so they must be
        // requested again.
        if (!StringUtils.areEqual(getOrderId(), orderId)) {
            needsResubscribe = true;
        }
        // With no order id yet and a distinct parent id, the status subscription uses the parent:
        // current id null, orderId 12 and parentId 10 subscribe 10.
        if (getOrderId() == null && parentId != null && !StringUtils.areEqual(parentId, orderId)) {
            CommonUtils2.logWithFlag("Status Subscription is starting with Parent ID=" + parentId + " instead of Order ID=" + orderId, true);
            orderId = parentId;
        }
        subscribeOrderStatus(orderId, flag);
    }

    /**
     * Requests a fresh snapshot only while the view is offline and the stored record is stale. The
     * compareAndSet runs before force is checked, so even a forced first call claims the flag;
     * later unforced calls do nothing. The pending flag is set before the request so its reply
     * posts a refresh, and one refresh is also posted at once. Returns true when a snapshot was
     * requested.
     */
    public final boolean requestAccountPreview(boolean force) {
        boolean resendRequest = false;
        String key = getCurrentRecord().getKey();
        if (view.isOffline() && isRecordStale(findCurrentRecord()) &&
                (ocaValidationSent.compareAndSet(false, true) || force)
        ) {
            orderRecordListener.setPendingRefresh();
            Control.getInstance().requestSnapshot(key, orderRecordListener, ExchangeUtils.SNAPSHOT_FLAGS);
            postSnapshotRefresh();
            resendRequest = true;
        }
        return resendRequest;
    }

    public final void postSnapshotRefresh() {
        if (view != null) {
            // refreshViewOnUi resets the view on the UI thread; with no view nothing is posted.
            BaseUIUtil.runOnUiThread(this::refreshViewOnUi);
        }
    }

    public final Record findCurrentRecord() {
        // Looks up the record the control currently holds under the ticket record's key, which may
        // be a newer instance than getCurrentRecord().
        return BaseOrderSubscriptionLogic.getControlInstance().getRecordByKey(getCurrentRecord().getKey());
    }

    public static DefaultAccountManager.DefaultAccount lookupAccountRules(OrderRulesResponse or, DefaultAccountManager manager) {
        return manager.resolveAccount(OptionalValue.ofNullable(or));
    }

    /**
     * Builds a new PresetOrderData from the current rules response and installs it with setOrder.
     * The account comes from the builder's preset when it is usable and allowed, else from
     * selectDefaultAccount. A preset also supplies the allocation method and the price override.
     */
    public final void processOrderRules() {
        Account defaultAcc = BaseOrderSubscriptionLogic.getControlInstance().getSelectedAccount();
        OrderRulesResponse or = getRulesResponse();
        boolean isEditing = view.isLocked();

        // The manager lookup is optional; when there is no manager instance or it resolves no
        // account, the rules' account is null.
        OptionalValue accountFromRules = DefaultAccountManager.getInstance()
                .map((Function<DefaultAccountManager, DefaultAccountManager.DefaultAccount>) manager -> lookupAccountRules(or, manager))
                .map((Function<DefaultAccountManager.DefaultAccount, Account>) DefaultAccountManager.DefaultAccount::getAccount);
        Account defaultByOrderRules = (Account) accountFromRules.orElse(null);

        List positions = getAllocationsForRules(or);

        OrderValueKey accountToSelect = formBuilder.getResponseHandler();

        // A null required flag counts as false.
        boolean useDefaultAccountForPreset = CommonUtils2.valueOrDefaultBoolean(formBuilder.getRequired(), false);

        // the preset account is only used for new orders
        if (accountToSelect == null || (!accountToSelect.getEnabled() && !useDefaultAccountForPreset) || isEditing) {
            accountToSelect = null;
        }

        Account accFromPreset = accountToSelect != null ? AllocationDataHolder.findAccount(accountToSelect.getLabel()) : null;

        // The preset account is used only when it is non-empty and among the allowed allocations.
        Account acctForOrder = Account.isNullOrEmpty(accFromPreset) || !positions.contains(accFromPreset)
                ? selectDefaultAccount(positions, defaultAcc, defaultByOrderRules, isAdvisorAllowed(), isSharedAllowed(), getAccountId())
                : accFromPreset;

        if (!StringUtils.areEqual(defaultAcc, acctForOrder)) {
            CommonUtils2.logWithFlag(String.format("OrderSubscriptionLogic.processOrderRules: ignoring default account %s since is of range %s, selecting %s", defaultAcc, positions, acctForOrder), true);
        }

        // Errors of the last preview are shown before the new order replaces the current one.
        showPreviewErrorDialog();

        OrderData.PresetOrderData newOrder = new OrderData.PresetOrderData(or, amount, getOrderCharacter(), isAdvisorAllowed(), acctForOrder, sourceId, view.getText(), isEditing);

        if (accountToSelect != null) {
            String methodStr = accountToSelect.getDetail();
            AllocationMethods method = null;
            if (StringUtils.isNotEmpty(methodStr)) {
                // Only the first character of the preset detail selects the allocation method; an
                // unknown key leaves the method unset.
                char methodKey = methodStr.charAt(0);
                method = AllocationMethods.findByKey(methodKey);
            }

            if (method != null) {
                newOrder.setAllocationMethod(method);
            }

            Double overrideBand = accountToSelect.getAmount();
            // Null, zero or maximum values mean no override.
            if (!CommonUtils2.isNullOrZeroOrMax(overrideBand)) {
                newOrder.setPriceOverride(overrideBand);
            }
        }

        setOrder(newOrder);
    }

    public void loadPriceCapPreset() {
        // Presets already loaded are reused; the fetch runs at most until one succeeds.
        if (presetResponse != null) {
            view.hideKeyboard();
            return;
        }
        try {
            sourceSubscription.start();

            PriceCapGetPresetRequest presets = new PriceCapGetPresetRequest(getCurrentRecord().getContract().getConid(), getOrderCharacter());
            Control.getInstance().sendMessage(presets, new PriceCapPresetCallback(new StringCallback() {
                @Override
                public void onError2(String failReason) {
                    controller.clearStateSync(sourceSubscription);
                }

                @Override
                public void onSuccess(Object result) {
                    onPresetLoaded((PriceCapGetPresetResponse) result);
                }

                public void onPresetLoaded(final PriceCapGetPresetResponse response) {
                    // A progress state that already finished, for example one that was cancelled,
                    // means the result arrives too late and is dropped.
                    if (sourceSubscription.isFinished()) {
                        // Ignore success if process was canceled
                        return;
                    }
                    controller.clearStateSync(sourceSubscription);

                    // presetResponse is stored on the worker thread, not the callback thread.
                    WorkerSubsystem.getInstance().post(new Runnable() {

                        @Override
                        public void run() {
                            presetResponse = response;
                            view.hideKeyboard();
                        }
                    });
                }
            }));
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("Error creating PriceCapGetPresetRequest: " + e.getMessage(), e);
            Toast.makeText(AppFacade.getPlatformAccess().getContext(), StringIds.request_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the cap with the contract id and order side; the reply goes to
     * PriceCapSavePresetCommand and the shown code does not wait for it.
     */
    public void savePriceCapPreset(PriceRangeKey cap) {
        try {
            SetPresetRequest presets = new SetPresetRequest(cap, getCurrentRecord().getContract().getConid(), getOrderCharacter());
            Control.getInstance().sendMessage(presets, new PriceCapSavePresetCommand());
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(AppFacade.getPlatformAccess().getContext(), StringIds.request_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void sendPriceCapChange(PriceRangeKey rangeItem, boolean savePreset) {
        try {
            JSONObject fields = new JSONObject();
            // The cap fields go under "FLDS" in a rules request, and savePreset selects the rules
            // type that also saves the cap.
            fields.put("FLDS", SetPresetRequest.priceCapFields(rangeItem));
            OrderRulesType rulesType = savePreset ?
                    OrderRulesType.PRICE_CAP_CHANGE_AND_SAVE : OrderRulesType.PRICE_CAP_CHANGE;
            requestOrderRules(getCurrentRecord(), getOrderCharacter(), rulesType, fields, null);
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(AppFacade.getPlatformAccess().getContext(), StringIds.request_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void reloadOrderRules() {
        view.updateAll();
    }

    /**
     * The primary and secondary records are resubscribed first. Record-based tickets then request
     * a preview, unless a reload is running; other tickets subscribe their records if they are not
     * subscribed yet.
     */
    public void refreshOrderState() {
        persistPrimaryRecord();
        if (isRecordBased()) {
            if (!reloading) {
                requestPreview();
            }
        } else {
            persistRecordIfChanged();
        }
    }

    public void persistCurrentRecord() {
        Record record = getRecord();
        // A records update is sent only when subscribe reports true.
        if (record != null && record.subscribe(secondaryRecordListener, true)) {
            Control.getInstance().sendRecordsUpdate(record);
        }
    }

    public void persistPrimaryRecord() {
        Record record = getCurrentRecord();
        // resubscribe rebinds primaryListener, and an update is sent only when it reports true;
        // the edited record is handled the same way afterwards.
        if (record != null && record.resubscribe(primaryListener, true)) {
            Control.getInstance().sendRecordsUpdate(record);
        }
        persistSecondaryRecord();
    }

    public void persistSecondaryRecord() {
        Record record = getRecord();
        if (record != null && record.resubscribe(secondaryRecordListener, true)) {
            Control.getInstance().sendRecordsUpdate(record);
        }
    }

    public void persistRecordIfChanged() {
        Record c = getCurrentRecord();
        // Uses subscribe rather than resubscribe, for the primary record and then for the edited
        // one.
        if (c != null && c.subscribe(primaryListener, true)) {
            Control.getInstance().sendRecordsUpdate(c);
        }
        persistCurrentRecord();
    }

    public void refreshAndPreview() {
        persistPrimaryRecord();
        requestPreview();
    }

    public boolean requestPreview() {
        return requestAccountPreview(false);
    }

    @Override
    public boolean isSubmitDisabled() {
        return true;
    }

    public void notifyViewReset() {
        view.refreshLayout();
    }

    public void updateViewLayout() {
        view.updateUi();
    }

    public void replaceView(OrderEntryView newView) {
        // The order context switches to the new view before the field does.
        setOrderContext(newView);
        this.view = newView;
    }

    @Override
    public void refreshAccountRules() {
        updateAccountRules(view.getAccount());
    }

    public boolean forceRequestPreview() {
        return requestAccountPreview(true);
    }

    public PositionDataHolder loadOrderRulesResult() {
        return orderRules.getPosition();
    }

    public void refreshAlerts() {
        alertsSubscription.start();
    }

    @Override
    public void initialize(BaseFragmentHost host) {
        // The base initialization runs inside runWithRefresh, after the listeners are fed the
        // current record and before the position is published.
        runWithRefresh(() -> superInitialize(host));
    }

    public final void superInitialize(BaseFragmentHost host) {
        super.initialize(host);
    }

    public RawOrdersListener getCancelOrderCallback() {
        return cancelOrderCallback;
    }

    public void refreshPriceSubscription() {
        orderRecordSubscription.start();
    }

    public final void runWithRefresh(Runnable callback) {
        // Snapshot-only tickets feed the secondary listener with the control's record; others feed
        // the primary listener with the ticket's own record. The account summary is pushed next,
        // then the callback runs, then the position is published, and finally the edited-record
        // listener is bound to the quote source and fed the edited record when one exists.
        if (isRecordBased()) {
            secondaryListener.setSource(view.getPriceSource());
            secondaryListener.onRecordChanged(findCurrentRecord());
        } else {
            primaryListener.setSource(view.getPriceProvider());
            primaryListener.onRecordChanged(getCurrentRecord());
        }
        pushOrderStateToView();
        callback.run();
        orderRules.publishPosition();
        secondaryRecordListener.setSource(view.getQuoteSource());
        Record record = getRecord();
        if (record != null) {
            secondaryRecordListener.onRecordChanged(record);
        }
    }

    public void setPrimaryListener(OrderDraft listener) {
        this.primaryListener = listener;
    }

    public OrderDraft getPrimaryListener() {
        return primaryListener;
    }

    public OrderDraft getSecondaryListener() {
        return secondaryListener;
    }

    public void setSecondaryListener(OrderDraft listener) {
        this.secondaryListener = listener;
    }

    @Override
    public void onActivityPause(Activity act) {
        // Detaches the price sources, then cancels any pending snapshot timer under the lock; with
        // snapshotTime null, the next snapshot counts as newer and schedules again.
        primaryListener.setSource(null);
        if (secondaryListener != null) {
            secondaryListener.setSource(null);
        }
        synchronized (snapshotLock) {
            if (snapshotTimer != null) {
                snapshotTimer.cancel();
            }
            snapshotTime = null;
        }
        super.onActivityPause(act);
    }

    public boolean isLocked() {
        // A ticket on a snapshot-only record is what isRecordBased calls record based.
        return ExchangeUtils.isSnapshotOnly(getCurrentRecord());
    }

    public boolean isRecordBased() {
        return isLocked();
    }

    public boolean isRefreshRequested() {
        return refreshRequested.get();
    }

    public CqeResult getHsbcDisclaimer() {
        return hsbcDisclaimer;
    }

    public void setRefreshRequested(boolean refreshRequested) {
        this.refreshRequested.set(refreshRequested);
        postRefreshView();
    }

    @Override
    public void onRecordLoaded(Record rec) {
        // Runs once, on the first record with a conid-ex; records without one return early and
        // leave the check for later.
        if (!crossMarketingChecked) {
            String conid = rec.getConidEx();
            if (StringUtils.isEmpty(conid)) {
                return;
            }
            crossMarketingChecked = true;
            String brokerCode = getAccountId();
            String crossMktOrigin = CrossMarketingController.INSTANCE.getCrossMarketingOrigin(conid, rec.getListingExchange());
            // Falls back to the account id when no cross-marketing origin is found.
            crossMarketingOrigin = StringUtils.isNotEmpty(crossMktOrigin) ? crossMktOrigin : brokerCode;
        }
    }

    /**
     * Needs a non-empty current account. It registers only once defaultAccountId is known, but
     * marks listening either way; a later registration therefore needs removeAccountListener
     * first, which onOrderRulesReceived does after it sets defaultAccountId.
     */
    public void ensureAccountListener() {
        Account acc = currentAccount;
        if (!listeningToAccount && !Account.isNullOrEmpty(acc)) {
            if (defaultAccountId != null) {
                registerAccountListener();
            }
            listeningToAccount = true;
        }
    }

    public final void registerAccountListener() {
        // A missing current account registers under a null account id.
        String account = currentAccount != null ? currentAccount.getId() : null;
        AccountRelatedDataManager.INSTANCE.addListener(account, defaultAccountId, accountSummarySubscription);
    }

    @Override
    public void onRulesUpdate(OrderSubmissionHolder.ChangeTracker context) {
        // A changed context on an unfinished order marks the rules for another request; a done
        // order clears that mark. No refresh is made while the view is transmitting.
        boolean isDone = isOrderDone();
        if (context != null && context.hasChanged() && !isDone) {
            needsResubscribe = true;
        } else if (isDone) {
            needsResubscribe = false;
        }
        if (!view.isTransmitting()) {
            refreshOrderRulesIfNeeded(false);
        }
    }

    public final void refreshOrderRulesIfNeeded(boolean forcePreview) {
        // Requests rules when there are none yet, or when a pending order has been marked for
        // another request; done orders never trigger one. The mark is cleared before the request
        // is sent.
        if (!isOrderDone() && (getRulesResponse() == null || (hasPendingOrder() && needsResubscribe))) {
            needsResubscribe = false;
            requestOrderRulesWithFlag(getCurrentRecord(), getOrderCharacter(), resolveOrderRulesType(), forcePreview);
        }
    }

    public final boolean hasPendingOrder() {
        // True when the rules' status record carries an order, whatever its state.
        OrderStatusRecord orderStatusRec = getRulesOrder();
        return orderStatusRec != null && orderStatusRec.hasOrder();
    }

    public final boolean isOrderDone() {
        OrderStatusRecord orderStatusRec = getRulesOrder();
        // True only for an order whose status is done or cancelled.
        return orderStatusRec != null && orderStatusRec.hasOrder() && OrderStatus.doneOrCancelled(orderStatusRec.getOrdStatus());
    }

    @Override
    public void resetRulesRequest() {
        // unsubscribeOrder closes the view, so it is run on the UI thread.
        BaseUIUtil.runOnUiThread(this::unsubscribeOrder);
    }

    public void resyncMissingRecord() {
        Record editing = getRecord();

        Record current;
        if (isRecordBased()) {
            current = findCurrentRecord();
        } else {
            current = getCurrentRecord();
        }

        // Runs only when there is no edited record: the current record's linked conid, if any,
        // becomes the target record and is subscribed.
        if (editing == null && current != null) {
            String conid = current.getLinkedConid();
            if (StringUtils.isNotEmpty(conid)) {
                formBuilder.setTargetRecord(Control.getInstance().getRecordByConid(conid));
                persistCurrentRecord();
            }
        }
    }

    public void startPreviewRefresh() {
        // The reloading flag brackets the unsubscribe and resubscribe, so the record is not
        // released and no preview is requested in between.
        reloading = true;
        resetRulesRequest();
        resubscribeOrders();
        reloading = false;
    }

    public void resubscribeOrders() {
        // The control learns about the order subscription for this record's key before anything
        // else.
        Control.getInstance().addOrderSubscription(getCurrentRecord().getKey());
        if (Control.getInstance().getSessionState().isRefreshEnabled()) {
            // With refresh enabled and a task in place, only the refresh progress starts; its
            // completion reaches subscribeOrder through RefreshRunnable.
            StateBoundSubscription.ProgressDialogState refresh = refreshSubscription;
            if (refresh != null) {
                refresh.start();
                return;
            }
        }
        subscribeOrder();
    }

    public List getAllocationsForRules(OrderRulesResponse or) {
        return getSharedAllocations(or);
    }

    public final void updateAccountRules(Account account) {
        // A null account is ignored; otherwise the position data is asked for under accountKey, or
        // else under the persisted record's key.
        if (account == null) {
            return;
        }
        MarketDataEntry persisted = findPersistedRecord();
        String key = persisted != null ? persisted.getKey() : null;
        orderRules.updateAccount(account, accountKey != null ? accountKey : key, false);
    }

    public Record findPersistedRecord() {
        Record record = getCurrentRecord();
        // A derived record is replaced by its base record from the quote context, and stays itself
        // when none is found.
        if (!OrderRecordUtils.isDerived(record)) {
            return record;
        }
        Record baseRecord = OrderRecordUtils.findBaseRecord(record, getQuoteContext());
        return baseRecord != null ? baseRecord : record;
    }

    /**
     * Keeps one pending timer for the newest snapshot. The record is read outside the lock;
     * scheduling, replacing the old timer and clearing state on failure happen under it. The task
     * clears the state under the lock and posts the view refresh after leaving it; each
     * java.util.Timer runs its tasks on its own background thread.
     */
    public void scheduleSnapshotTimer() {
        Record record = findCurrentRecord();
        synchronized (snapshotLock) {
            if (!isSnapshotNewer(record)) {
                return;
            }
            Long destination = record.getSnapshotTime();
            long delay = computeSnapshotDelay(destination, record.getRealtimeFlag().get());
            // A snapshot that is already past its staleness point gets no timer.
            if (delay <= 0) {
                return;
            }
            snapshotTime = destination;
            if (snapshotTimer != null) {
                snapshotTimer.cancel();
            }
            try {
                snapshotTimer = new Timer();
                snapshotTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        synchronized (snapshotLock) {
                            snapshotTime = null;
                            snapshotTimer = null;
                        }
                        postSnapshotRefresh();
                    }
                }, delay);
            } catch (Exception e) {
                // Resets the state, so the next snapshot can schedule again.
                CommonUtils2.logErrorWithCause("Failed to schedule snapshot timer: " + e.getMessage(), e);
                if (snapshotTimer != null) {
                    snapshotTimer.cancel();
                }
                snapshotTime = null;
                snapshotTimer = null;
            }
        }
    }

    public final boolean isSnapshotNewer(Record record) {
        Long snapshot = record.getSnapshotTime();
        // A snapshot counts as newer when none is timed or its time is later: with 1000 timed,
        // 1000 is not newer and 1500 is.
        return snapshot != null && (snapshotTime == null || snapshot > snapshotTime);
    }

    public boolean isOcaPreviewRunning() {
        return ocaPreviewRunning.get();
    }

    public Account getAccountOrDefault() {
        // Without an account chosen on the ticket, the control's selected account is used.
        if (currentAccount == null) {
            return BaseOrderSubscriptionLogic.getControlInstance().getSelectedAccount();
        }
        return currentAccount;
    }

    @Override
    public void sendOrderCostReport(OrderItem order, OrderSubmitHandler handler) {
        super.sendOrderCostReport(order, handler);
        Record record = getCurrentRecord();
        // Telemetry gets the order with crossMarketingOrigin as subkey; without a current record,
        // it uses the record looked up by the conid that order.getAccountName() returns.
        onOrderChanged(order, record == null ? Control.getInstance().getRecordByConid(order.getAccountName()) : record, crossMarketingOrigin);
    }

    public void recordTelemetryCancel() {
        if (readOnly) {
            return;
        }
        // Ends the manager's telemetry ticket; onOrderRulesReceived calls this when the rules show
        // no block and no invalid fields.
        OrderEntryTelemetryManager.INSTANCE.endTicket();
    }

    /**
     * Returns null until the cross-marketing check has run, the record has a conid-ex and a known
     * security type, and the manager holds a ticket. Otherwise it copies that ticket's fields into
     * a new ticket, which also gets the event, the market, the record key as reason, the conid-ex
     * as route and the cross-marketing origin as status.
     */
    public final OrderTicket buildTelemetryEvent(Record record, OrderEntryTelemetryEvent event) {
        String route = record.getConidEx();
        SecurityType secType = record.getSecurityType();
        if (!crossMarketingChecked || StringUtils.isEmpty(route) || secType == SecurityType.UNKNOWN) {
            return null;
        }
        OrderTicket copyTicket = OrderEntryTelemetryManager.INSTANCE.getTicket();
        if (copyTicket == null) {
            return null;
        }
        OrderTicket entryTicket = new OrderTicket();
        entryTicket.setTelemetry(event);
        entryTicket.setMarket(secType);
        entryTicket.setLive(copyTicket.getLive());
        entryTicket.setEnabled(copyTicket.getEnabled());
        entryTicket.setModified(copyTicket.getModified());
        entryTicket.setDone(copyTicket.isDone());
        entryTicket.setOrderId(copyTicket.getOrderId());
        entryTicket.setLabel(copyTicket.getLabel());
        entryTicket.setStatus(crossMarketingOrigin);
        entryTicket.setReason(record.getKey());
        entryTicket.setRoute(route);
        entryTicket.setCode(copyTicket.getCode());
        entryTicket.setKind(copyTicket.getKind());
        return entryTicket;
    }

    public String getCrossMarketingOrigin() {
        return crossMarketingOrigin;
    }

    public void pushOrderStateOnly() {
        // Pushes only the account summary, without the error line that pushOrderStateToView also
        // shows.
        view.setListener(accountSummaryState);
    }

    public void pushErrorState() {
        view.showError(lastAccountSelection, lastAllocation);
    }

    public void releaseOrderRules() {
        // Publishes the current position again, so showOrderRules passes it to the view.
        orderRules.publishPosition();
    }

    public void showHsbcDisclaimer() {
        // Requested only for that AppType and while the view has an activity; the result is stored
        // and shown on the UI thread, and a failure is only logged.
        if (AppType.hsbc()) {
            final Activity activity = view.getActivity();
            if (activity != null) {
                final StringCallback callback = new StringCallback() {

                    @Override
                    public void onError2(String error_message) {
                        CommonUtils2.logError("HSBC Order Disclaimer request fail: " + error_message);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        postDisclaimer((CqeResult) result);
                    }

                    public void postDisclaimer(CqeResult r) {
                        BaseTwsPlatform.runOnUiThread(() -> applyDisclaimer(r));
                    }

                    public final void applyDisclaimer(CqeResult r) {
                        if (CommonUtils2.isLogEnabled()) {
                            CommonUtils2.logDebug("Received HSBC Disclaimer: " + r.getText());
                        }
                        hsbcDisclaimer = r;
                        view.setQuote(r);
                    }

                };
                CqeManager.getCqeManager().request(activity, "hsbc_disclaimer", null, null, null, callback);
            }
        }
    }

    public void requestOcaPreview(final OrderItem order) {
        // The order is serialized before the running flag is checked, so a call made while a
        // preview runs builds the request and then drops it.
        OrderPreviewSession request = new OrderPreviewSession();
        order.serializeTo(request);

        if (ocaPreviewRunning.compareAndSet(false, true)) {
            // An empty id from sendMessage means nothing was sent: the preview state is reset and
            // the flag is released at once.
            if (StringUtils.isEmpty(Control.getInstance().sendMessage(request, new OrderPreviewPresenter(new OrderPreviewCallback() {
                @Override
                public void showPreview(final OrderPreviewState previewResult) {
                    OrderPreviewSession.ImpactPreviewResponse response = previewResult.resolveOrder();
                    List errors = response.getErrors();
                    // Errors are shown through the controller before the response reaches the
                    // view.
                    if (!errors.isEmpty()) {
                        controller.previewMessages(errors, response.getOrderInfo(), true);
                    }

                    if (Control.isDebugEnabled()) {
                        CommonUtils2.logWithFlag("requestOrderPreviewForOCAValidation data:" + response, true);
                    }

                    applyPreviewResult(response);
                }

                @Override
                public void onSubmit(String message, OrderFailResponse stage) {
                    controller.preview(message, stage);
                    CommonUtils2.logError(String.format("requestOrderPreviewForOCAValidation failed due '%s'", message));
                    applyPreviewResult(null);
                }

                @Override
                public void onFailure(String message) {
                    onSubmit(message, null);
                    applyPreviewResult(null);
                }
            })))) {
                getOrderContext().setPreviewState(OrderPreviewState.createInstance());
                CommonUtils2.logWithFlag("requestOrderPreviewForOCAValidation failed to send, probably not connected yet.", true);
                applyPreviewResult(null);
            }
        }
    }

    public final void applyPreviewResult(OrderPreviewSession.ImpactPreviewResponse section) {
        // Releases the running flag before updating the view; null clears the view's preview.
        ocaPreviewRunning.set(false);
        view.setFilter(section);
    }

    public final void showOrderRules(PositionDataHolder position) {
        view.setOrderModel(position);
    }

    public final RawOrdersListener cancelOrderCallback = new RawOrdersListener() {
        @Override
        public void onData(OrderMessage2 msg) {
            // A non-empty value from getMessageText is passed to onCancelFailed. Otherwise the
            // progress finishes.
            final String failureList = msg.getMessageText();
            String extraData = msg.getClientOrderId();

            String text = "requestCancelOrder OK: " + failureList + ", failureList=" + extraData;
            if (CommonUtils2.isDebugEnabled()) {
                CommonUtils2.logInfo(text);
            }

            // A non-empty message text is shown in an error dialog and the progress is left as it
            // is; an empty text ends the progress.
            if (StringUtils.isNotEmpty(failureList)) {
                controller.showErrorWithDialog(failureList);
                return;
            }

            controller.clearStateSync(null);
        }

        @Override
        public void onError(String errorMessage) {
            CommonUtils2.logError("Order cancel failed: " + errorMessage);
            controller.showErrorWithDialog(errorMessage);
        }
    };


    // ----------------------- account summary handling -------------------------------

    public final AccountRelatedDataCallback accountSummaryCallback = new AccountRelatedDataCallback() {
        @Override
        public void onSuccess(final AccountRelatedData forAccount) {
            String acctName = forAccount.getRequestedAccount();

            // ignore messages for other accounts
            if (acctName == null || (currentAccount != null && StringUtils.stringsEqual(currentAccount.getName(), acctName))) {
                Map values = forAccount.getAccountRelatedDataMap();

                String bp = null;
                String av = null;
                String dh = null;

                // Empty or missing values leave the previous texts in place, while the base
                // currency and the note are always overwritten.
                if (values != null) {
                    bp = (String) values.get("BuyingPower");
                    av = (String) values.get("AvailableFunds");
                    dh = (String) values.get("DepositOnCreditHold");
                }

                Boolean curr_deposit = forAccount.isCashAccount();
                if (curr_deposit != null) {
                    accountSummaryState.setUseSecondary(curr_deposit);
                }

                if (StringUtils.isNotEmpty(bp)) {
                    accountSummaryState.setPrimaryText(bp);
                }
                if (StringUtils.isNotEmpty(av)) {
                    accountSummaryState.setSecondaryText(av);
                }

                accountSummaryState.setSuffix(forAccount.getAccountBaseCurrency());
                accountSummaryState.setNote(forAccount.getAvailableCashBalance());

                AccountAnnotateData annotateData = forAccount.getAnnotateData();
                if (annotateData != null) {
                    lastAllocation = annotateData;
                }

                if (StringUtils.isNotEmpty(dh)) {
                    lastAccountSelection = dh;
                }

                String quantity = forAccount.getAccountBaseSettledCash();
                if (StringUtils.isNotEmpty(quantity)) {
                    accountSummaryState.setQuantity(quantity);
                }

                Boolean enabled = forAccount.isAvailableCashEstimated();
                if (enabled != null) {
                    accountSummaryState.setEnabled(enabled);
                }

                // refresh view
                pushOrderStateToView();
            }
        }

        @Override
        public void onFailure(String updateType) {
            // Resets the summary and the error line, then pushes the cleared state to the view.
            clearAccountSummaryState();

            lastAccountSelection = "";
            lastAllocation = null;

            pushOrderStateToView();
        }
    };

    /**
     * Leaves the suffix and the note as they were.
     */
    public final void clearAccountSummaryState() {
        accountSummaryState.setPrimaryText("");
        accountSummaryState.setSecondaryText("");
        accountSummaryState.setUseSecondary(false);
        accountSummaryState.setEnabled(null);
        accountSummaryState.setQuantity(null);
    }

    /**
     * Update the view with the new state.
     */
    public final void pushOrderStateToView() {
        view.setListener(accountSummaryState);
        view.showError(lastAccountSelection, lastAllocation);
    }

    // only accepts updates of the buying power related fields
    public final AccountRelatedDataListener accountSummarySubscription = new AccountRelatedDataListener(
            new HashSet(Arrays.asList(new String[]{"BuyingPower", "AvailableFunds", "DepositOnCreditHold"})), accountSummaryCallback, true);

    /**
     * Summary shown by the view; filled by accountSummaryCallback and cleared by
     * clearAccountSummaryState.
     */
    public final BuyingPowerDisplay accountSummaryState = new BuyingPowerDisplay(false);

    /**
     * Set from the view by subscribeOrder and by onAccountChanged; removeAccountListener uses its
     * id, so it must change only after the old listener is removed.
     */
    public Account currentAccount;

    public final OrderRulesType resolveOrderRulesType() {
        // A LIMIT token with price 10.5 gives INITIAL_LIMIT, while a null, zero or maximum price,
        // or any other token, gives INITIAL.
        return CommonUtils2.isNullOrZeroOrMax(getLimitPrice()) || !OrderTypeToken.LIMIT.equals(orderTypeToken) ?
                OrderRulesType.INITIAL : OrderRulesType.INITIAL_LIMIT;
    }

    public String getAccountSummaryKey() {
        return accountSummaryState.selectValue();
    }

    public BuyingPowerDisplay getBuyingPowerDisplay() {
        return accountSummaryState;
    }

    public PriceCapGetPresetResponse getPresetResponse() {
        return presetResponse;
    }

    public void setCancelPending(boolean cancelPending) {
        this.cancelPending = cancelPending;
    }

    public void setModifyPending(boolean modifyPending) {
        this.modifyPending = modifyPending;
    }

    public List getRequestedFlags() {
        return new ArrayList<>(Arrays.asList(RecordUiUtils.commonColumnIds));
    }

    public final void subscribeOrder() {
        // Rules are requested only if none are held; while the session is pending, the request
        // waits for the account task.
        if (getRulesResponse() == null) {
            if (!BaseOrderSubscriptionLogic.getControlInstance().getSessionState().isPending()) {
                requestRulesIfNeeded(getCurrentRecord(), getOrderCharacter(), resolveOrderRulesType());
            } else {
                clearOrderRules();
                // requests the order rules once the task fires
                ordRulesTask = new AccountTask("OrderSubscriptionLogic-OrdRules") {
                    public final AtomicBoolean started = new AtomicBoolean();

                    @Override
                    public void onReady() {
                        // The started flag stops the task from requesting more than once if
                        // onReady fires again.
                        if (!started.getAndSet(true)) {
                            requestRulesIfNeeded(getCurrentRecord(), getOrderCharacter(), resolveOrderRulesType());
                        }
                    }
                };
                ordRulesTask.start();
            }
        }

        // Record subscriptions are brought up to date whether or not rules were requested.
        refreshOrderState();

        // The rules manager subscribes only while the order has no status or one that is not done.
        if (getRulesManager() != null && (!getOrder().hasOrderStatus() || !OrderStatus.orderDone(getOrder().getStatus()))) {
            getRulesManager().subscribe(false);
        }

        // The account comes from the view, and its position data starts before the summary
        // listener is added.
        currentAccount = view.getAccount();
        updateAccountRules(currentAccount);
        orderRules.activate();

        ensureAccountListener();

        // The view refreshes once the features are ready.
        FeaturesHelper.getInstance().runWhenReady(this::notifyOrderStateChanged);

        showHsbcDisclaimer();

        AppFacade.getSubscriptionHost().addSubscription(controller);

        CommonUtils2.logWithFlag("OrderSubscription  subscribed", true);
    }

    public final void notifyOrderStateChanged() {
        view.refreshView();
    }

    /**
     * Unsubscribe order related market data.
     */
    public final void unsubscribeOrder() {
        view.close();

        // Records stay subscribed while both a modify and a cancel are pending, or while a close
        // is pending.
        boolean keepSubscribed = (modifyPending && cancelPending) || closePending;
        getCurrentRecord().unsubscribeImpl(primaryListener, keepSubscribed, true);

        Record editRec = getRecord();
        if (editRec != null) {
            editRec.unsubscribeImpl(secondaryRecordListener, keepSubscribed, true);
        }

        removeAccountListener();

        // Only the modify and close flags are reset here; cancelPending keeps its value.
        modifyPending = false;
        closePending = false;

        if (getRulesManager() != null) {
            getRulesManager().unsubscribe();
        }

        clearOrderRules();

        // Record-based tickets release their record, except during startPreviewRefresh.
        if (isRecordBased() && !reloading) {
            Control.getInstance().releaseRecord(getCurrentRecord().getKey());
        }

        orderRules.deactivate();
        Control.getInstance().removeOrderSubscription(getCurrentRecord().getKey());

        CommonUtils2.logWithFlag("OrderSubscription  unsubscribed", true);
    }

    public final void clearOrderRules() {
        if (ordRulesTask != null) {
            ordRulesTask.stop();
            ordRulesTask = null;
        }
    }

    public void removeAccountListener() {
        // Uses the current account id, so it must run before currentAccount changes.
        if (listeningToAccount) {
            String account = currentAccount != null ? currentAccount.getId() : null;
            AccountRelatedDataManager.INSTANCE.removeListener(account, accountSummarySubscription);
            listeningToAccount = false;
        }
    }

    public final void refreshViewOnUi() {
        view.reset();
    }

    public void setSuppressAccountUpdate(boolean noUpdate) {
        suppressAccountUpdate = noUpdate;
    }

    /**
     * Post back to UI thread and notify about refresh.
     */
    public void postRefreshView() {
        BaseUIUtil.runOnUiThread(this::notifyViewRefresh);
    }

    public final void notifyViewRefresh() {
        view.dismissProgress();
    }

    /**
     * Update related account. Invoke listener if changed.
     */
    public void onAccountChanged(Account newAccount) {
        if (!suppressAccountUpdate) {
            updateAccountRules(newAccount);
        }

        // The summary listener moves only when the account really changes; with the reset option
        // on, the old account's figures are cleared from the view first.
        if (!StringUtils.areEqual(newAccount, currentAccount)) {
            removeAccountListener();

            if (ConfigStorage.instance.isResetOnAccountChange()) {
                clearAccountSummaryState();
                pushOrderStateToView();
            }

            currentAccount = newAccount;

            ensureAccountListener();
        }
    }

    @Override
    public void onOrderRulesReceived(OrderRulesResponse response) {
        OrderData order = getOrder();
        // An order that takes rules is updated in place; otherwise a new order is built from the
        // rules.
        if (order instanceof OrderData.RulesOrderData) {
            ((OrderData.RulesOrderData) order).setRules(response);
        } else {
            processOrderRules();
        }

        String accountId = response.getUnitName();
        if (StringUtils.isNotEmpty(accountId)) {
            // A new unit name re-registers the summary listener; removing it first is needed
            // because ensureAccountListener may already be marked as listening without having
            // registered.
            if (StringUtils.isEmpty(defaultAccountId) || !StringUtils.stringsEqual(defaultAccountId, accountId)) {
                defaultAccountId = accountId;

                removeAccountListener();
                ensureAccountListener();
            }
        }

        OrderPresets rulesData = response.getRuleData();

        // Rules that are not blocked and list no invalid fields end the telemetry ticket.
        if (rulesData != null && !CommonUtils2.valueOrDefaultBoolean(rulesData.getBlocked(), false) && CommonUtils2.isCollectionEmpty(rulesData.getInvalidFields())) {
            recordTelemetryCancel();
        }
    }

    @Override
    public void onRulesFailed() {
        // Progress is dismissed on the controller's runnable queue, and only while a host activity
        // exists.
        controller.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (controller.hostActivity() != null) {
                    view.dismissProgress();
                }
            }
        });
        defaultAccountId = null;
        removeAccountListener();
    }

    @Override
    public void onRulesManagerReady() {
        // The rules manager builds the order from the current rules response.
        setOrder(getRulesManager().createOrder(getRulesResponse()));
    }

    /** The preview whose errors were shown last, so each failed preview is shown once. */
    public OrderPreviewState previewErrorShown;

    /**
     * Errors that the last preview of the ticket gave are shown in the screen's message dialog, as
     * a failed OCA preview shows them.
     */
    public void showPreviewErrorDialog() {
        OrderPreviewState last = getPreviewState().getCurrentOrder();
        // Compared by identity, so one preview state shows its errors once, even across several
        // calls.
        if (last != null && last != previewErrorShown && last.hasErrors()) {
            previewErrorShown = last;
            OrderPreviewSession.ImpactPreviewResponse response = last.resolveOrder();
            if (!CommonUtils2.isCollectionEmpty(response.getErrors())) {
                controller.previewMessages(response.getErrors(), response.getOrderInfo(), false);
            }
        }
    }

    /** What the cost reports of the ticket went through (save and view attempts, failures). */
    public final OrderStatusFlags costReportStats = new OrderStatusFlags();

    public OrderStatusFlags getCostReportStatsHolder() {
        return costReportStats;
    }

    /** The algo strategies of the order's contract as OrderDataCache holds them; null before they are loaded. */
    public Collection getAlgoConfigs() {
        Record record = getCurrentRecord();
        // Keyed by the record's conid-ex; without a current record there is nothing to look up.
        return record != null ? (Collection) OrderDataCache.getInstance().collectionCache.get(record.conidEx()) : null;
    }

    /**
     * The event contract's side (yes or no) was chosen: the ticket works on that side's contract
     * record, as resyncMissingRecord sets it.
     */
    public void setSide(EventContractData.Side side) {
        Record record = getCurrentRecord();
        // Nothing changes without a record or a side, or when the record has no contract for that
        // side.
        ComboContract contract = record == null || side == null ? null
                : side == EventContractData.Side.YES ? record.getYesContract() : record.getNoContract();
        if (contract != null) {
            formBuilder.setTargetRecord(Control.getInstance().getRecord(contract));
            persistCurrentRecord();
        }
    }

    /**
     * The ticket works on the record now: its data is subscribed and the position data of the
     * account is asked for under the key.
     */
    public void updateRecordWithKey(Record record, String key) {
        formBuilder.setTargetRecord(record);
        persistCurrentRecord();
        // Uses the ticket's account, or the control's selected one when none is chosen.
        orderRules.updateAccount(getAccountOrDefault(), key, false);
    }

    /** The price cap presets are being fetched (their progress is the state to show). */
    public boolean isPresetsActive() {
        // Identity check against the preset-fetch progress state.
        return controller.currentState == sourceSubscription;
    }

    /** Publishes an empty preview, so the shown preview goes. */
    public void clearOrderPreview() {
        // The null result stands for "no preview".
        onPreviewResult(null);
    }

    /** The contract of the order's record. */
    public ComboContract getBestCost() {
        Record record = getCurrentRecord();
        return record != null ? record.getContract() : null;
    }
}
