package app.fenvenia;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import app.nav.AppFacade;
import atws.app.R;
import atws.shared.activity.alrafen.AlraFenHost;
import atws.shared.activity.alrafen.AlraFenLogic;
import atws.shared.activity.alrafen.AlraFenTableModel;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryMode;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import atws.shared.ui.table.BoundTableView;
import control.Control;
import orders.OrderKey;
import orders.OrderRulesResponse;

/**
 * The book trader's ladder: one row per price level with the bid size, the price and the ask
 * size, drawn from the controller's table model. While paused the ladder stops following the
 * model; refresh takes it up again.
 */
public class AlraFenPanel {

    public final IntentHost host;
    public final View rootView;
    public final LayoutInflater inflater;
    public final AlraFenHost controller;
    public final ListView levelsList;
    public BoundTableView table;
    private boolean paused;

    public AlraFenPanel(IntentHost host, View rootView, LayoutInflater inflater, AlraFenHost controller) {
        this.host = host;
        this.rootView = rootView;
        this.inflater = inflater;
        this.controller = controller;
        this.levelsList = rootView != null ? rootView.findViewById(R.id.alrafen_levels_list) : null;
        AlraFenTableModel model = controller != null ? controller.getTableModel() : null;
        Activity activity = host != null ? host.getActivity() : null;
        if (model != null && activity != null) {
            AlraFenAdapter adapter = new AlraFenAdapter(activity, model, R.layout.alrafen_level_row, new AlraFenCellFactory());
            adapter.levelTapListener = this::onLevelTapped;
            table = adapter;
            // bound: the adapter reads the model's rows (not a snapshot) and hears its changes
            table.onDataReset();
            if (levelsList != null) {
                levelsList.setAdapter(table);
            }
        }
    }

    /**
     * Follows the model again and draws the ladder from its current rows.
     */
    public void refresh() {
        if (table == null) {
            return;
        }
        if (paused) {
            table.onDataReset();
            paused = false;
        }
        table.refresh();
    }

    /**
     * The screen went to the background: model updates no longer reach the ladder.
     */
    public void pause() {
        if (table != null && !paused) {
            table.onScrollEnd();
            paused = true;
        }
    }

    /**
     * A tap on a level's bid (buy) or ask (sell) cell: a level holding the account's orders of that
     * side offers to cancel them; else the side's parent order, if it rests on another level, is
     * modified to this level's price; else an order of that side is entered at this level's price.
     */
    public void onLevelTapped(char side, int row) {
        Activity activity = host != null ? host.getActivity() : null;
        AlraFenLogic logic = controller.getTableModel().getLogic();
        OrderRulesResponse rules = logic.getOrderRules();
        if (activity == null || rules == null || !logic.isRowIndexValid(row)) {
            return;
        }
        if (logic.rowHasOrders(side, row)) {
            logic.cancelOrdersInRow(side, row);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("atws.activity.conidExchange", logic.getConidExString());
        intent.putExtra("atws.act.contractdetails.orderSide", side);
        intent.putExtra("atws.act.order.orderRules", new OrderKey(rules.getAccountId(), rules.getTimestamp()));
        int parentRow = logic.getParentOrderRowIndex(side);
        if (parentRow >= 0) {
            intent.setClass(activity, AppFacade.getClassProvider().getAlraFenModifyOrderActivityClass());
            intent.putExtra("atws.act.order.orderId", logic.getParentOrderId(side, parentRow).longValue());
            intent.putExtra("atws.activity.alrafen.basePrice", logic.getRowPrice(parentRow));
            intent.putExtra("atws.activity.alrafen.newPrice", logic.getRowPrice(row));
        } else {
            intent.setClass(activity, AppFacade.getClassProvider().getAlraFenOrderEntryActivityClass());
            intent.putExtra("atws.activity.alrafen.basePrice", logic.getRowPrice(row));
            intent.putExtra("atws.activity.alrafen.toolId", logic.getStorageName());
            intent.putExtra("atws.activity.secType", Control.getInstance().getRecordByConid(logic.getConidExString()).getSecType());
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the orders and trades of the ladder's contract.
     */
    public void openTransactionHistory() {
        Activity activity = host != null ? host.getActivity() : null;
        if (activity == null) {
            return;
        }
        Intent source = host.getIntent();
        TransactionHistoryIntentBuilder builder = new TransactionHistoryIntentBuilder(TransactionHistoryPageType.ORDERS)
                .setMode(TransactionHistoryMode.ORDER_MANAGEMENT)
                .setOpenInRootContainer(false)
                .setTransparent(true);
        if (source != null) {
            builder.setContractDetails(source.getParcelableExtra("atws.contractdetails.data"))
                    .setConidExchange(source.getStringExtra("atws.activity.conidExchange"))
                    .setSymbol(source.getStringExtra("atws.activity.symbol"));
        }
        activity.startActivity(builder.toIntent(activity));
    }

    /**
     * Brings the row with this index (the level of the last price, for example) into view.
     */
    public void scrollToRow(int row) {
        if (levelsList != null && row >= 0) {
            levelsList.post(() -> {
                if (row < levelsList.getCount()) {
                    levelsList.setSelection(row);
                }
            });
        }
    }
}
