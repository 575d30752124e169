/*
 * Shows the account's live orders in a list and lets the user open, filter and cancel them. A
 * JaltaVioSubscription created with the fragment owns the table model. onViewReady binds that
 * model to a JaltaVioAdapter, and onResumeGuarded pushes the column layout into the table logic
 * before reloading rows. Cancelling goes through confirmation steps: a menu or context-menu action
 * opens a confirm or OCA warning dialog. Where an account requires it, a manual cancel time dialog
 * follows, and then an OrderMessage2 is sent through Control with one of the subscription's cancel
 * processors. A single-order cancel carries its order through the subscription's pending intent,
 * and the order waiting for a cancel time is kept across recreation through saveState.
 */
package atws.activity.jaltavio;

import app.contracts.ComboContract;
import app.contracts.SecurityType;
import app.nav.AppFacade;
import app.activity.base.OrderDisplayUtils;
import resources.StringResources;
import app.logging.StringUtils;

import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.BaseActivity;
import atws.activity.sydalio.WebAppColumnsChooserActivity;
import atws.activity.futuredelivery.DeliveryIntentActivity;
import atws.app.R;
import atws.impact.transactionhistory.UnsupportedOrderBottomSheetFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.ManualCancelTimeDialog;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.persistent.ConfigStorage;
import atws.shared.transactionhistory.TransactionHistoryUtils;
import atws.shared.ui.table.BoundTableView;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.RowLayout;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;
import atws.ui.table.TableListFragment;

import control.AppType;
import control.Control;

import jaltavio.LiveOrderRow;
import jaltavio.JaltaVioAdapter;
import jaltavio.OrdersTableRow;

import app.base3.JaltaVioTableModel;
import app.base3.UpperCaseKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import orders.OrderMessage2;
import orders.OrderRecord;
import orders.OrdersStatusFilter;

import utils.CommonUtils2;
import utils.dialog.TwsDialogFragment;
import utils.dialog.TwsDialogFragmentParams;

import orders.view.JaltaVioSubscription;

public class OrdersFragment extends TableListFragment<JaltaVioSubscription> implements ConfigMenuSupport {
    /**
     * Created in onViewReady and set there as the table model's listener; it is null before then,
     * so the methods that use it need the view to exist.
     */
    public JaltaVioAdapter m_adapter;
    /**
     * Set from outside; the next onResumeGuarded refreshes the subscription once and clears the
     * flag.
     */
    public boolean m_refreshPending;
    /**
     * Order waiting for a manual cancel time: set when its time dialog opens, cleared after the
     * cancel is sent, and written to saved state so onViewReady can restore it.
     */
    public Long pendingCancelOrderId;

    /**
     * Runs when dialog 134 is confirmed.
     */
    public final Runnable cancelAllAction = () -> onCancelAllOrders();

    /** The orders list creates its subscription (its table of the account's orders) with the screen. */
    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        getOrCreateSubscription();
    }


    public void setRefreshPending(boolean refreshPending) {
        m_refreshPending = refreshPending;
    }

    public void setConidExchange(ComboContract conidExchange) {
        JaltaVioSubscription subscription = getSubscription();
        subscription.onConidChanged(conidExchange);
    }

    /**
     * Factory method for the orders list adapter; subclasses may override it.
     *
     * @param model - table model the adapter is bound to
     * @return - JaltaVioAdapter instance.
     */
    public JaltaVioAdapter createAdapter(OrdersTableRow model) {
        return new JaltaVioAdapter(this, model);
    }

    /** The subscription took this fragment as its host: its table binds to this fragment's adapter, which then shows its rows. */
    public void bindSubscription() {
        getSubscription().getTableModel().setListener(m_adapter);
        m_adapter.onDataReset();
    }

    /** The subscription let this fragment go: its table no longer reports to the adapter. */
    public void unbindSubscription() {
        getSubscription().getTableModel().setListener(null);
    }

    @Override
    public JaltaVioSubscription createSubscription(BaseSubscription.SubscriptionKey prevSubscriptionId, Object... args) {
        // The contract comes from the fragment arguments; a missing or empty string leaves it
        // null, so the subscription is built without a contract.
        String conidExchStr = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            conidExchStr = arguments.getString("atws.activity.conidExchange");
        }

        ComboContract conidEx = null;
        if (StringUtils.isNotEmpty(conidExchStr)) {
            conidEx = new ComboContract(conidExchStr);
        }
        return new JaltaVioSubscription(conidEx, prevSubscriptionId);
    }

    @Override
    public void onResumeGuarded() {
        // Header columns are the subscription's defaults followed by the layout's column ids, and
        // the layout's extra ids go separately as common columns. Example: defaults [A,B], layout
        // [C] and extras [D] give header [A,B,C] and common [D].
        List commonColumns = new ArrayList<>();
        List headerColumns = new ArrayList<>(JaltaVioSubscription.buildDefaultColumns());
        List layoutColumns = m_adapter.getLayout().getColumnIds();
        if (!CommonUtils2.isCollectionEmpty(layoutColumns)) {
            headerColumns.addAll(layoutColumns);
        }

        List layoutExtraColumns = m_adapter.getLayout().getExtraColumnIds();
        if (!CommonUtils2.isCollectionEmpty(layoutExtraColumns)) {
            commonColumns.addAll(layoutExtraColumns);
        }
        // replaceRows gets the header list before addRows gets the extras, and both run before the
        // base resume.
        JaltaVioTableModel logic = (JaltaVioTableModel) getSubscription().getTableModel().getSubscription();
        logic.replaceRows(headerColumns);
        logic.addRows(commonColumns);

        super.onResumeGuarded();

        // The flag is cleared before the refresh, so one request causes one refresh; the adapter
        // reloads its rows on every resume either way.
        if (m_refreshPending) {
            m_refreshPending = false;
            JaltaVioSubscription subscription = getSubscription();
            subscription.refresh();
        }
        m_adapter.reloadRows();
    }

    public UpperCaseKey getOrderFilter() {
        JaltaVioSubscription tableWithSymbol = getSubscription();
        return tableWithSymbol.getFilter();
    }

    @Override
    public void saveState(Bundle outState) {
        // The pending order id is written only while a time dialog is waiting for one, under the
        // key onViewReady reads back.
        outState.putBoolean("ACTIVITY_STORED", true);
        if (pendingCancelOrderId != null) {
            outState.putLong("pendingCancelOrder", pendingCancelOrderId);
        }
        super.saveState(outState);
    }

    public boolean applyOrderFilter(UpperCaseKey filterText, boolean dodgeTextFilter) {
        JaltaVioSubscription tableWithSymbol = getSubscription();
        return tableWithSymbol.applyFilter(filterText, dodgeTextFilter);
    }

    @Override
    public void onViewReady(View view, Bundle savedState) {
        // The shared table header wrapper is hidden when the layout has one.
        View header = findViewById(R.id.table_header_wrapper);
        if (header != null) {
            header.setVisibility(View.GONE);
        }

        OrdersTableRow tableModel = getSubscription().getTableModel();

        ListView listView = getListView();

        // The adapter is created and made the table model's listener in one step, so m_adapter is
        // set before the list and the empty-view setup use it.
        tableModel.setListener(m_adapter = createAdapter(tableModel));
        listView.setNestedScrollingEnabled(true);
        listView.setAdapter(m_adapter);
        listView.setOnItemClickListener(m_listItemClick);
        BaseUIUtil.setupEmptyView(view, listView, m_adapter);
        // Applies the stored status filter without subscribing yet.
        updateStatusFilter(false);

        registerForContextMenu(listView);

        // The empty-list text is stretched to the full screen width.
        View emptyView = view.findViewById(R.id.empty_list_view_text);
        if (emptyView != null) {
            emptyView.getLayoutParams().width = ScreenMetrics.getWidth(getActivity());
        }

        // Time dialogs that the child fragment manager kept across recreation get their actions
        // attached again here. Each tag matches the one used when that dialog was shown, and the
        // single-order dialog also needs saved state for its order id.
        FragmentManager fm = getChildFragmentManager();
        ManualCancelTimeDialog dialog = (ManualCancelTimeDialog) fm.findFragmentByTag("manualCancelTime");
        if (dialog != null && savedState != null) {
            pendingCancelOrderId = savedState.getLong("pendingCancelOrder");
            setupManualCancelDialog(dialog, createCancelOrderTimeAction(dialog, pendingCancelOrderId));
        }

        dialog = (ManualCancelTimeDialog) fm.findFragmentByTag("manualCancelAllTime");
        if (dialog != null) {
            setupManualCancelDialog(dialog, createCancelAllTimeAction(dialog));
        }

        dialog = (ManualCancelTimeDialog) fm.findFragmentByTag("manualCancelAllOrderTime");
        if (dialog != null) {
            setupManualCancelDialog(dialog, createCancelAllOrderTimeAction(dialog));
        }

        // The OCA warning dialog reports back through a fragment result; onOcaWarningResult
        // cancels the pending order only on result code 1.
        fm.setFragmentResultListener("OCA_CANCEL_WARNING_DIALOG_FRAGMENT_TAG", this, (requestKey, bundle) -> onOcaWarningResult(requestKey, bundle));
    }

    public final AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
            JaltaVioAdapter adapter = m_adapter;
            // Rows can change between the tap and its handling, so a position beyond the current
            // count is only logged.
            if (adapter.getCount() > position) {
                final LiveOrderRow rowObj = (LiveOrderRow) adapter.getItem(position);
                // Special rows ignore taps.
                if (!rowObj.isSpecial()) {
                    onOrderItemClick(view, rowObj);
                }
            } else {
                getLog().warning(".m_listItemClick.onItemClick Adapter size changed since click event");
            }
        }
    };

    /**
     * Collects each distinct account that owns a row whose order status still allows cancelling.
     * Rows without an order, and account codes that Account.find doesn't resolve, are skipped; no
     * rows give an empty set.
     */
    public final Set<Account> getCancellableAccounts() {
        Set<Account> cancelableAccounts = new HashSet<>();
        for (Object item : m_adapter.getRows()) {
            LiveOrderRow row = (LiveOrderRow) item;
            OrderRecord order = row != null ? row.getOrder() : null;
            if (order != null && OrderStatus.cancellationAllowed(order.getOrderStatus())) {
                Account rowAccount = Account.find(row.getAccount());
                if (rowAccount != null) {
                    cancelableAccounts.add(rowAccount);
                }
            }
        }
        return cancelableAccounts;
    }

    /**
     * True when at least one account needs a manual cancel time; an empty collection gives false.
     */
    public final boolean hasCancellableAccount(Collection<Account> accounts) {
        for (Account alloc : accounts) {
            if (alloc.isManualCancelTimeRequired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Impact-app mode for the transaction-history screen, decided by the fragment arguments. It
     * changes the cancel-all dialog, the menu and the status filter.
     */
    public boolean isImpactTransactionHistory() {
        return AppType.impact() && TransactionHistoryUtils.isTransactionHistory(getArguments());
    }

    /**
     * Follow-up of dialog 134. If any account with cancellable orders needs a manual cancel time,
     * the time dialog comes first; otherwise all orders of the selected account are cancelled with
     * no time. Example: two accounts, one of them requiring a time, show the dialog.
     */
    private void onCancelAllOrders() {
        Set<Account> cancelable = getCancellableAccounts();
        if (!cancelable.isEmpty() && hasCancellableAccount(cancelable)) {
            showCancelAllOrderTimeDialog();
        } else {
            cancelAllAccountOrders(null);
        }
    }

    /**
     * Shown under the tag that onViewReady uses to attach its action again after recreation.
     */
    public final void showCancelAllOrderTimeDialog() {
        ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        setupManualCancelDialog(dialog, createCancelAllOrderTimeAction(dialog));
        dialog.show(getChildFragmentManager(), "manualCancelAllOrderTime");
    }

    public final void cancelAllOrdersFromDialog(ManualCancelTimeDialog dialog) {
        cancelAllAccountOrders(dialog.getTimeMillis());
    }

    /**
     * Entry point of the Cancel All menu item, and it does nothing without table logic. When
     * allCancellable is true it asks for confirmation, with dialog 31 on the Impact
     * transaction-history screen that has a layout and dialog 134 elsewhere. Otherwise a toast
     * says there is nothing to cancel.
     */
    public final void onCancelAllOrdersClick() {
        JaltaVioSubscription sub = getSubscription();
        OrdersTableRow tableRow = sub.getTableModel();
        app.base3.JaltaVioSubscription tableModel = (app.base3.JaltaVioSubscription) tableRow.getSubscription();
        if (tableModel == null) {
            return;
        }
        if (tableModel.allCancellable()) {
            if (isImpactTransactionHistory() && tableRow.getSubscriptionLayout() != null) {
                getTable().showDialog(31);
            } else {
                getTable().showDialog(134);
            }
        } else {
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, StringResources.getString(R.string.NO_LIVE_ORDERS_TO_CANCEL), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public Dialog createDialog(int id, Bundle data, final Activity activity) {
        Dialog dialog;
        // 31 and 134 confirm a cancel-all request, 12 confirms cancelling a single order
        switch (id) {
            case 31:
                dialog = BaseUIUtil.createDefaultDialog(this::onCancelAllOrdersConfirmed, activity);
                break;
            case 134:
                dialog = BaseUIUtil.createDefaultDialog(cancelAllAction, activity);
                break;

            case 12:
                // Yes cancels the order held in the subscription's pending intent; No drops that
                // intent.
                dialog = BaseUIUtil.createDialog(activity, StringResources.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER), R.string.YES, R.string.NO, this::cancelOrderFromIntent, () -> clearPendingCancel(activity));
                break;
            default:
                dialog = super.createDialog(id, data, activity);
        }
        return dialog;
    }

    /**
     * Drops the pending order intent so a later confirmation can't cancel that order, then removes
     * dialog 12 so it is built again next time.
     */
    public final void clearPendingCancel(Activity activity) {
        JaltaVioSubscription subscription = subscription();
        if (subscription != null) {
            subscription.setPendingIntent(null);
        }
        activity.removeDialog(12);
    }

    /**
     * Only result code 1 cancels the pending order; any other result leaves the pending intent in
     * place.
     */
    public final void onOcaWarningResult(String requestKey, Bundle bundle) {
        int resultCode = bundle.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE");
        if (resultCode == 1) {
            cancelOrderFromIntent();
        }
    }

    /**
     * Turns on the OCA group check before a single-order cancel; subclasses can override it.
     */
    public boolean isOcaCheckEnabled() {
        return true;
    }

    /**
     * Takes the order from the pending intent and clears the intent at once, so the request goes
     * out at most once. If countMatching is not negative, a request goes to the table with
     * order_id and account_allocation_id, the keys that launchRequestedActivity reads. A missing
     * model counts as -1 and shows the not-found toast.
     */
    private void cancelOrderFromIntent() {
        JaltaVioSubscription tableWithSymbol = subscription();
        if (tableWithSymbol == null) {
            return;
        }
        Intent intent = tableWithSymbol.getPendingIntent();
        tableWithSymbol.setPendingIntent(null);
        Bundle bundle = intent != null ? intent.getExtras() : null;
        Long orderId = bundle != null ? bundle.getLong("atws.act.order.orderId") : null;

        if (orderId != null) {
            app.base3.JaltaVioSubscription tableModel = (JaltaVioTableModel) tableWithSymbol.getTableModel().getSubscription();
            if ((tableModel != null ? tableModel.countMatching(orderId) : -1) >= 0) {
                String accountAlloc = bundle.getString("atws.act.order.account");
                Bundle cancelOrderBundle = new Bundle();
                cancelOrderBundle.putLong("order_id", orderId);
                cancelOrderBundle.putString("account_allocation_id", accountAlloc);
                getTable().requestWithData(cancelOrderBundle);
            } else {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.ORDER_NEEDS_TO_BE_CANCELLED_NOT_FOUND, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Cancels every order of the selected account. The message carries its allocation id, order id
     * -1 and no layout, and uses the subscription's cancel processor; nothing is sent when no
     * account is selected.
     */
    public final void cancelAllAccountOrders(Long orderTime) {
        Control model = Control.getInstance();
        Account account = model.getSelectedAccount();
        if (account != null) {
            OrderMessage2 orderMessage = OrderMessage2.create(account.getAllocationId(), -1L, null, orderTime);
            Control.getInstance().cancelOrder(orderMessage, getSubscription().getCancelProcessor());
        }
    }

    private void showCancelAllTimeDialog() {
        ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        setupManualCancelDialog(dialog, createCancelAllTimeAction(dialog));
        dialog.show(getChildFragmentManager(), "manualCancelAllTime");
    }

    /**
     * Follow-up of dialog 31. It picks between the time dialog and an immediate cancel the same
     * way onCancelAllOrders does, but ends in cancelAllOrdersByAccount.
     */
    private void onCancelAllOrdersConfirmed() {
        Set<Account> cancelable = getCancellableAccounts();
        if (!cancelable.isEmpty() && hasCancellableAccount(cancelable)) {
            showCancelAllTimeDialog();
        } else {
            cancelAllOrdersByAccount(null);
        }
    }

    public final void cancelAllByAccountFromDialog(ManualCancelTimeDialog dialog) {
        cancelAllOrdersByAccount(dialog.getTimeMillis());
    }

    /**
     * Cancel-all used after dialog 31: the message carries the account code, no order id and the
     * table's subscription layout, and goes to the cancel-all processor.
     */
    private void cancelAllOrdersByAccount(Long orderTime) {
        Control model = Control.getInstance();
        Account account = model.getSelectedAccount();
        if (account != null) {
            OrderMessage2 orderMessage = OrderMessage2.create(account.getAccountCode(), null, getSubscription().getTableModel().getSubscriptionLayout(), orderTime);
            Control.getInstance().cancelOrder(orderMessage, getSubscription().getCancelProcessorForAll());
        }
    }

    /**
     * The id is recorded before the dialog opens, so saveState can keep it if the screen is
     * recreated while the dialog is up.
     */
    public final void showManualCancelTimeDialog(Long orderId) {
        ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        pendingCancelOrderId = orderId;
        setupManualCancelDialog(dialog, createCancelOrderTimeAction(dialog, orderId));
        dialog.show(getChildFragmentManager(), "manualCancelTime");
    }

    /**
     * The listener is set before prepareArguments; the same setup serves new dialogs and those
     * restored in onViewReady.
     */
    private void setupManualCancelDialog(ManualCancelTimeDialog dialog, Runnable action) {
        dialog.setListener(ManualCancelTimeDialog.createDialogListener(action, null, null));
        dialog.prepareArguments();
    }

    /**
     * Each factory captures its dialog, so the action reads the time the user picked only when it
     * runs.
     */
    public final Runnable createCancelAllTimeAction(final ManualCancelTimeDialog dialog) {
        return () -> cancelAllByAccountFromDialog(dialog);
    }

    public final Runnable createCancelOrderTimeAction(final ManualCancelTimeDialog dialog, final Long orderId) {
        return () -> cancelOrderFromDialog(orderId, dialog);
    }

    public final Runnable createCancelAllOrderTimeAction(final ManualCancelTimeDialog dialog) {
        return () -> cancelAllOrdersFromDialog(dialog);
    }

    /**
     * The pending id is cleared only after the cancel is sent.
     */
    public final void cancelOrderFromDialog(Long orderId, ManualCancelTimeDialog dialog) {
        sendCancelOrder(orderId, dialog.getTimeMillis());
        pendingCancelOrderId = null;
    }

    /**
     * A null time sends the cancel without a manual cancel time.
     */
    public final void sendCancelOrder(Long orderId, Long orderTime) {
        OrderMessage2 orderMessage2 = OrderMessage2.create(null, orderId, null, orderTime);
        Control.getInstance().cancelOrder(orderMessage2, getSubscription().getCancelProcessor());
    }

    @Override
    public RoRwSwitchLogic createSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override
            public String getLogTag() {
                return "OrdersFragment.RoRwSwitchLogic";
            }

            @Override
            public boolean launchRequestedActivity(Activity activity, Intent intent) {
                if (super.launchRequestedActivity(activity, intent)) {
                    return true;
                }

                Long orderId = intent.getLongExtra("order_id", Long.MIN_VALUE);
                String accountAlloc = intent.getStringExtra("account_allocation_id");

                if (Account.needsManualCancelTime(Account.find(accountAlloc))) {
                    showManualCancelTimeDialog(orderId);
                } else {
                    sendCancelOrder(orderId, null);
                }
                return true;
            }
        };
    }

    /** The adapter made with the table model when the view was set up (null before). */
    @Override
    public JaltaVioAdapter createAdapter() {
        return m_adapter;
    }

    @Override
    public BoundTableView getTableAdapter() {
        return m_adapter;
    }

    public BoundTableView getTableView() {
        return getTableAdapter();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.live_orders_adv, null);
    }

    @Override
    public int getLayoutId() {
        return R.id.live_orders_list;
    }

    @Override
    public String getSubscriptionName() {
        return "OrdersFragment";
    }

    /**
     * Pushes the current filter's normalized text into the table logic and resubscribes; a null
     * filter clears the text.
     */
    public void refreshFilter() {
        JaltaVioSubscription tableWithSymbol = getSubscription();
        app.base3.JaltaVioSubscription logic = (JaltaVioTableModel) tableWithSymbol.getTableModel().getSubscription();
        if (logic != null) {
            UpperCaseKey orderId = tableWithSymbol.getFilter();
            logic.setFilterText(orderId != null ? orderId.getNormalizedKey() : null);
            logic.subscribe();
        } else {
            getLog().warning(".onFilter can't filter. Logic component was not found");
        }
    }

    public void openColumnsChooser() {
        RowLayout rowLayout = LayoutManager.getOrdersLayout();
        WebAppColumnsChooserActivity.launch(requireActivity(), rowLayout);
    }

    /**
     * The Impact transaction-history screen gets only Cancel All and Manage Columns. Other screens
     * add Cancel All unless they show order history, then Manage Columns, a separator and the Only
     * Show Pending check box.
     */
    @Override
    public List getMenuItems() {
        List<PageConfigContext> configs = new ArrayList<>();
        if (isImpactTransactionHistory()) {
            addCancelAllAction(configs);
            configs.add(new PageConfigContext(StringResources.getString(R.string.MANAGE_COLUMNS), PageConfigContext.PageConfigType.ACTION, OrdersFragment.this::openColumnsChooser, null, "Columns"));
            return configs;
        }
        if (!TransactionHistoryUtils.isOrderHistory(getArguments())) {
            addCancelAllAction(configs);
        }

        configs.add(new PageConfigContext(StringResources.getString(R.string.MANAGE_COLUMNS), PageConfigContext.PageConfigType.ACTION, this::openColumnsChooser, null, "Columns"));
        configs.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));

        // The check box is ticked when the status filter is not the show-all one.
        boolean showOnlyPending = OrdersStatusFilter.showAll(((JaltaVioTableModel) getSubscription().getTableModel().getSubscription()).getStatusFilter());
        configs.add(new PageConfigContext(StringResources.getString(R.string.ONLY_SHOW_PENDING), PageConfigContext.PageConfigType.CHECK_BOX,
                OrdersFragment.this::toggleOnlyShowPending, showOnlyPending == false, "OnlyShowPending"));
        return configs;
    }

    public void addCancelAllAction(List<PageConfigContext> configs) {
        // Nothing is added when the auth store reports the feature as disabled.
        if (Control.getInstance().getAuthStore().isFeatureEnabled() == false)
            return;

        final PageConfigContext cancelAll = new PageConfigContext(StringResources.getString(R.string.CANCEL_ALL_ORDERS), PageConfigContext.PageConfigType.ACTION, OrdersFragment.this::onCancelAllOrdersClick, null, "CancelAllOrders", R.drawable.ic_cancel_red);
        cancelAll.setSelectable(false);
        cancelAll.setTextColorAttr(R.attr.fg_red_100);
        cancelAll.setIconColorAttr(R.attr.fg_red_100);
        configs.add(cancelAll);
    }

    /**
     * Flips the stored show-all setting and resubscribes with the new filter.
     */
    public void toggleOnlyShowPending() {
        ConfigStorage storage = ConfigStorage.instance;
        storage.setShowAllOrders(!storage.isShowAllOrders());
        updateStatusFilter(true);
    }

    /**
     * The orders are asked for again (subscribe) with the status filter applied anew.
     */
    public void reloadOrders(boolean subscribe) {
        updateStatusFilter(subscribe);
    }

    public void updateStatusFilter(boolean subscribe) {
        app.base3.JaltaVioSubscription logic = (app.base3.JaltaVioSubscription) getSubscription().getTableModel().getSubscription();
        boolean isImpact = isImpactTransactionHistory();
        // ALL is used only when the stored setting asks for all orders and the screen is not the
        // Impact transaction history, which always gets NONE. Example: with show-all on, a regular
        // screen gets ALL and the Impact history gets NONE.
        logic.setStatusFilter(!isImpact && ConfigStorage.instance.isShowAllOrders() ? OrdersStatusFilter.ALL : OrdersStatusFilter.NONE);
        if (subscribe) {
            logic.subscribe();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cancel item is recognized by its title, the same string onCreateContextMenu gives
        // it.
        if (StringUtils.equals(item.getTitle(), StringResources.getString(R.string.CANCEL_ORDER))) {
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = item.getIntent();
                boolean isOcaConflict = false;
                if (intent != null) {
                    long orderId = intent.getLongExtra("atws.act.order.orderId", -1L);

                    // -1 means the intent carried no order id, and then the OCA check is skipped.
                    if (orderId != -1L) {
                        JaltaVioTableModel model = (JaltaVioTableModel) getSubscription().tableModel.getSubscription();
                        Map orders = model.getTableModel().getOrderMap();
                        if (orders != null) {
                            if (isOcaCheckEnabled()) {
                                // Compares the chosen order against every order in the table's map
                                // to find an OCA group conflict.
                                isOcaConflict = OrderDisplayUtils.isOcaGroupConflict(new ArrayList<>(orders.values()), (OrderRecord) orders.get(orderId));
                            }
                        }
                    }
                }
                // The intent is stored before either dialog opens, so both the confirm dialog and
                // the OCA warning find the order in cancelOrderFromIntent.
                JaltaVioSubscription sub = getSubscription();
                sub.setPendingIntent(item.getIntent());
                if (isOcaConflict) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    // A warning that is already showing is not opened twice.
                    if (fragmentManager.findFragmentByTag("OCA_CANCEL_WARNING_DIALOG_FRAGMENT_TAG") == null) {
                        TwsDialogFragment.newInstance(TwsDialogFragmentParams.createAlertDialog(), null)
                                .show(fragmentManager, "OCA_CANCEL_WARNING_DIALOG_FRAGMENT_TAG");
                    }
                } else {
                    activity.showDialog(12);
                }
            }
            // The item counts as handled even when no activity is attached.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        super.onCreateContextMenu(menu, v, menuInfo);
        JaltaVioAdapter adapter = m_adapter;
        int position = info.position;
        OrderRecord order = null;
        LiveOrderRow rowObj = null;
        List<LiveOrderRow> list = adapter.getRows();

        // A position past the current rows leaves no order, and then no item is added.
        if (list.size() > position) {
            rowObj = list.get(position);
        }

        if (rowObj != null) {
            order = rowObj.getOrder();
        }

        if (order != null) {
            boolean isCancellationAllowed = OrderStatus.cancellationAllowed(order.getOrderStatus());
            // Cancel is offered only for statuses that allow it and only when AppFacade's
            // connectivity check is enabled. The extras carry the keys that onContextItemSelected
            // and cancelOrderFromIntent read.
            if (isCancellationAllowed && AppFacade.isConnectivityCheckEnabled()) {
                MenuItem menuItem = menu.add(0, 0, 0, StringResources.getString(R.string.CANCEL_ORDER));
                Intent menuItemIntent = new Intent();
                menuItemIntent.putExtra("atws.act.order.orderId", rowObj.getOrderId());
                menuItemIntent.putExtra("atws.act.order.account", rowObj.getAccount());
                menuItem.setIntent(menuItemIntent);
            }
        }
    }

    /**
     * Needs the order's conid-exchange and a BaseActivity host. An order whose status can be
     * cancelled opens for editing: in the Impact app a security type that isn't allowed shows the
     * unsupported-order sheet, delivery-intent orders open DeliveryIntentActivity, and others open
     * the order editor. Other statuses show the subscription's order dialog, and missing data is
     * logged and reported in a toast.
     */
    public void onOrderItemClick(View v, LiveOrderRow rowObj) {
        OrderRecord order = rowObj.getOrder();
        String conidEx = order != null ? order.getConidEx() : null;
        final Activity activity = getActivity();

        if (conidEx != null && activity instanceof BaseActivity) {
            if (OrderUtils.canCancelOrderStatus(order.getOrderStatus())) {
                SecurityType securityType = SecurityType.fromCode(order.getAccountId());
                if (AppType.impact() && !SecurityType.isAllowed(securityType, order.isLocked())) {
                    UnsupportedOrderBottomSheetFragment
                            .create(order)
                            .showSwapDialog(getParentFragmentManager());
                } else if (order.isDeliveryIntent()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("atws.activity.conidExchange", order.getConidEx());
                    Intent intent = BaseUIUtil.createIntentWithExtras(getContext(), DeliveryIntentActivity.class, bundle);
                    getTable().startActivity(intent);
                } else {
                    Intent intent = BaseOrderEditFragment.createIntentFromOrder(activity, order, null, null);
                    getTable().startActivity(intent);
                }
            } else {
                JaltaVioSubscription sub = getSubscription();
                sub.showOrderDialog(order);
            }
        } else {
            getLog().warning(".m_listItemClick.onItemClick Click on order without conidExch: " + rowObj.getOrder() + " activity: " + activity);
            Toast.makeText(activity, StringResources.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
        }
    }
}
