/*
 * Live orders subscription that owns a table model and routes cancel results and errors to shared
 * dialog states. The table model creates its data subscription with getSupportedOrderTypes and the
 * default columns, and that subscription adds synthetic rows (OCA group rows, an empty row, a
 * contract clarification row) on each load and strips them again in onBeforeUpdate, so the base
 * code never sees them twice. subscribe and unsubscribe run the base account listener logic first,
 * then show or hide the table model; conid and account changes end in refresh, which resubscribes.
 */
package orders.view;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseFragmentHost;
import atws.activity.jaltavio.OrdersFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.ConfigStorage;

import contract.clarification.ClarificationCache;

import app.logging.Logger;
import app.logging.StringUtils;

import app.contracts.ComboContract;
import app.contracts.ContractOpener;
import app.contracts.SecurityType;

import control.Control;

import crypto.ContractClarificationOrigin;

import app.activity.base.OrderDisplayUtils;

import jaltavio.ContractClarificationRow;
import jaltavio.EmptyOrderRow;
import jaltavio.LiveOrderRow;
import jaltavio.OrdersTableRow;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;

import orders.LiveOrderStatusFilterFlagType;
import orders.OrderFieldRegistry;
import orders.OrderMessage2;
import orders.OrderRecord;
import orders.RawOrdersListener;

import app.quote.QuotePersistentItem;

import table.TableConstants;
import app.base3.UpperCaseKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.CollectionUtils;
import utils.CommonUtils2;

/**
 * Handles Live Orders subscription.
 */
public class JaltaVioSubscription extends TradesSubscription {

    /**
     * Fixed-size list from Arrays.asList; buildDefaultColumns copies it before adding optional
     * columns, since adding to it directly would throw UnsupportedOperationException.
     */
    public static final List defaultColumnIds = Arrays.asList(
            MarketDataField.tag0Alias,
            MarketDataField.tag14,
            MarketDataField.tag15,
            MarketDataField.tag16,
            MarketDataField.tag19,
            MarketDataField.tag48,
            MarketDataField.tag51,
            MarketDataField.tag4,
            MarketDataField.tag6,
            MarketDataField.tag18,
            MarketDataField.tag46,
            MarketDataField.tag470,
            MarketDataField.tag471,
            MarketDataField.tag478,
            MarketDataField.tag565);

    /**
     * Appended after the base columns in JaltaVioTableModel.getSupportedOrderTypes.
     */
    public static final List orderTypeColumnIds = Arrays.asList(
            OrderFieldRegistry.tagLowerL,
            OrderFieldRegistry.tagLowerD,
            OrderFieldRegistry.tagLowerM,
            OrderFieldRegistry.tagLowerN,
            OrderFieldRegistry.tagLowerI,
            OrderFieldRegistry.tagLowerT);

    public final OrdersTableRow tableModel;
    /**
     * Shared sink for messages: table errors and cancel failures both go through showMessage.
     */
    public final RetryableDialogState cancelState = new RetryableDialogState();

    public final RawOrdersListener cancelProcessor = new CancelOrderProcessor();
    /**
     * Same processor, but a clean result also finishes refreshNotifier.
     */
    public final RawOrdersListener cancelProcessorForAll = new CancelOrderProcessor(true);

    /**
     * Example: with both preferences on, the 15 default ids are followed by tag49 then tag17,
     * giving 17 columns; with both off, a plain copy of the 15.
     */
    public static List buildDefaultColumns() {
        List columns = new ArrayList<>(defaultColumnIds);
        if (ConfigStorage.ChartPreferencesHolder.getMonopar()) {
            columns.add(MarketDataField.tag49);
        }
        if (ConfigStorage.ChartPreferencesHolder.getMidPrice()) {
            columns.add(MarketDataField.tag17);
        }
        return columns;
    }

    public JaltaVioSubscription(final ComboContract conId, BaseSubscription.SubscriptionKey key) {
        super(key);
        // The sort limit comes from TableConstants.MAX_SORT; the chart preferences are read at
        // construction time only.
        tableModel = new JaltaVioTableModel(conId, buildDefaultColumns(), TableConstants.MAX_SORT);
    }

    /**
     * Declared after the constructor but still set before its body runs, as all instance field
     * initializers are.
     */
    public final FinishActivityState refreshNotifier = new FinishActivityState();

    public class JaltaVioTableModel extends OrdersTableRow {
        public JaltaVioTableModel(ComboContract conId, List columns, int sortLimit) {
            super(conId, columns, sortLimit);
        }

        @Override
        public String getTag() {
            return "JaltaVioTableModel";
        }

        /**
         * The cast relies on the subscription being the one createSubscription below builds.
         */
        private app.base3.JaltaVioTableModel orders() {
            return (app.base3.JaltaVioTableModel) getSubscription();
        }

        /** The filter of the live orders by status that the table subscribes with. */
        public LiveOrderStatusFilterFlagType flagType() {
            return orders().getFlagType();
        }

        public void setFlagType(LiveOrderStatusFilterFlagType flagType) {
            orders().setFlagType(flagType);
        }

        /** The orders have arrived: no load is pending. */
        public boolean ordersReceived() {
            return !orders().m_loadPending;
        }

        @Override
        public List getSupportedOrderTypes() {
            // Copies the base list so the appended order type columns do not change it; the six
            // ids come after the base ones.
            List columns = new ArrayList<>(super.getSupportedOrderTypes());
            columns.addAll(orderTypeColumnIds);
            return columns;
        }

        @Override
        public void showError(String error) {
            cancelState.showMessage(error);
        }

        @Override
        public app.base3.JaltaVioTableModel createSubscription(ComboContract conId, List columns, int sortLimit) {
            // Builds the data subscription with the filter flag from getBySharedPref, and whether
            // a conId was given passed on as a boolean.
            return new app.base3.JaltaVioTableModel(this, this, conId, getSupportedOrderTypes(), columns, sortLimit, getUnsupportedKey(), getEmptyMessage2(), false, LiveOrderStatusFilterFlagType.getBySharedPref(), conId != null, null) {

                // Single instances, so onBeforeUpdate can remove exactly the rows onLoaded added.
                public final EmptyOrderRow emptyRow = new EmptyOrderRow();
                public final List ocaRows = new ArrayList<>();
                public ContractClarificationRow clarificationRow;

                @Override
                public boolean isSortable() {
                    return false;
                }

                @Override
                public void onLoaded(List entries, boolean appendOnly) {
                    // OCA rows are added only when extra rows are enabled (this class returns
                    // false) and either none are held or the load only appends; on append loads
                    // the new groups accumulate in ocaRows.
                    if ((JaltaVioSubscription.this.isExtraRowsEnabled()) && (((ocaRows.isEmpty()) || (appendOnly)))) {
                        ocaRows.addAll(OrderDisplayUtils.buildOcaGroupRows(entries));
                        entries.addAll(ocaRows);
                    }
                    // The empty row is added only after at least one entry exists, so an empty
                    // list stays empty.
                    if ((Control.getInstance().getAuthStore().isEmptyRowNeeded()) && !entries.isEmpty()) {
                        entries.add(emptyRow);
                    }
                    // Eligible rows are non-header rows with a non-empty venue; the first one's
                    // venue is used as the contract id.
                    final List rowsWithContract = CollectionUtils.filter(entries, row -> isEligibleRow((ColumnItem) row));
                    if (CommonUtils2.isNotEmpty(rowsWithContract)) {
                        final String conID = ((LiveOrderRow) rowsWithContract.get(0)).getOrder().getVenue();
                        // A clarification row is added only when the cache allows a request for
                        // this id from the POSITION_LIST origin.
                        if (ClarificationCache.getInstance().canRequest(conID, ContractClarificationOrigin.POSITION_LIST)) {
                            // Replaces the previous reference. onBeforeUpdate removes only the most
                            // recent clarification row.
                            clarificationRow = new ContractClarificationRow(conID, selected -> onClarificationToggled(selected));
                            entries.add(clarificationRow);
                        }
                    }
                    // The base class receives the list with every synthetic row already appended.
                    super.onLoaded(entries, appendOnly);
                }

                public static boolean isEligibleRow(ColumnItem columnItem) {
                    LiveOrderRow row = (LiveOrderRow) columnItem;
                    if (row.isHeader()) {
                        return false;
                    }
                    return StringUtils.isNotEmpty(row.getOrder().getVenue());
                }

                public final void onClarificationToggled(final boolean visible) {
                    // The row's index in the table anchors the expand or collapse; -1 means the
                    // row is gone, and the toggle is ignored.
                    int anchorFrom = JaltaVioTableModel.this.getRows().indexOf(clarificationRow);
                    if (anchorFrom != -1) {
                        if (visible) {
                            JaltaVioTableModel.this.expandFrom(anchorFrom);
                        } else {
                            JaltaVioTableModel.this.collapseFrom(anchorFrom);
                        }
                    }
                }

                // Synthetic rows are stripped before super sees the list. ocaRows is cleared so
                // the next onLoaded rebuilds it.
                @Override
                public void onBeforeUpdate(List columns) {
                    if (clarificationRow != null) {
                        columns.remove(clarificationRow);
                    }
                    columns.remove(emptyRow);
                    columns.removeAll(ocaRows);
                    ocaRows.clear();
                    super.onBeforeUpdate(columns);
                }
            };
        }
    }

    public OrdersTableRow getTableModel() {
        return tableModel;
    }

    /**
     * Hook for subclasses; returning false here keeps onLoaded from building OCA rows.
     */
    public boolean isExtraRowsEnabled() {
        return false;
    }

    public void showOrderDialog(final OrderRecord order) {
        FragmentActivity activity = (FragmentActivity) getActivity();
        String contractMonth = order.getContractMonth();
        // A non-empty contract month makes this a combo: the contract is built from it and the
        // security type is BAG; otherwise the order's own contract is used with getAccountId as
        // the security type.
        boolean isBAG = StringUtils.isNotEmpty(contractMonth);
        ComboContract localContract;
        if (isBAG) {
            localContract = new ComboContract(contractMonth);
        } else {
            localContract = order.getContract();
        }

        // Opens the contract only when an activity is present, not finishing, and the contract is
        // not the none value.
        if ((activity != null) && //
              (!activity.isFinishing()) && //
              (!ComboContract.isNone(localContract))) {
            String secType = isBAG ? SecurityType.BAG.getCode() : order.getAccountId();
            new ContractOpener().openRecordWith(new ProgressState(), activity, new QuotePersistentItem.Builder(localContract).withSecType(secType), null, false, false);
        }
    }

    public final class CancelOrderProcessor implements RawOrdersListener {
        public final boolean refreshOnSuccess;

        public CancelOrderProcessor() {
                this(false);
            }

        public CancelOrderProcessor(boolean refresh) {
                refreshOnSuccess = refresh;
            }

        @Override
        public void onError(String message) {
            logger().error(".CancelOrderProcessor.fail Order cancel failed: " + message);
            cancelState.showMessage(message);
        }

        @Override
        public void onData(OrderMessage2 message) {
            // Non-empty message text is treated as the failure list and shown; empty text counts
            // as success, which finishes refreshNotifier only for the cancel-all processor.
            String failureList = message.getMessageText();
            Logger logger = logger();
            if (logger.isLogEnabled()) {
                logger.info(".CancelOrderProcessor.requestCancelOrder OK: " + failureList + ", failureList=" + message.getClientOrderId());
            }
            if (StringUtils.isNotEmpty(failureList)) {
                cancelState.showMessage(failureList);
            } else if (refreshOnSuccess) {
                refreshNotifier.finish();
            }
        }
    }

    static List getOrderTypeColumnIds() {
        return orderTypeColumnIds;
    }

    public RawOrdersListener getCancelProcessor() {
        return cancelProcessor;
    }

    public RawOrdersListener getCancelProcessorForAll() {
        return cancelProcessorForAll;
    }

    RetryableDialogState getCancelState() {
        return cancelState;
    }

    FinishActivityState getRefreshNotifier() {
        return refreshNotifier;
    }

    public Intent pendingIntent = null;

    public Intent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(Intent intent) {
        pendingIntent = intent;
    }

    @Override
    public boolean applyFilter(UpperCaseKey filter, boolean notInitialized) {
        Logger logger = logger();
        logger.debug("setFilter " + filter);
        if (!StringUtils.equal(getFilter(), filter)) {
            setFilter(filter);
            return true;
        } else {
            return false;
        }
    }

    public void onConidChanged(ComboContract conId) {
        logger().debug(".changeConidEx new ConidEx = " + conId);
        // The layout is switched before refresh, which resubscribes with it.
        tableModel.setSubscriptionLayout(conId);
        refresh();
    }

    @Override
    public void destroy(BaseFragmentHost fragmentHost) {
        // The table model is torn down before the base subscription is destroyed.
        tableModel.destroy();
        super.destroy(fragmentHost);
    }

    /**
     * The host must be an OrdersFragment; any other host fails the cast, here and in
     * onFragmentBind.
     */
    @Override
    public void onFragmentUnbind(final BaseFragmentHost newHost) {
        ((OrdersFragment) newHost).unbindSubscription();
    }

    @Override
    public void onFragmentBind(final BaseFragmentHost newHost) {
        ((OrdersFragment) newHost).bindSubscription();
    }

    @Override
    public String subscriptionName() {
        return "JaltaVioSubscription";
    }

    @Override
    public void subscribe() {
        super.subscribe();
        // Runs after the base subscribe has registered the account listener; the table is shown,
        // then given the currently selected account.
        tableModel.onShow();
        tableModel.applyAccount(Control.getInstance().getSelectedAccount());
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        tableModel.onHide();
    }

}
