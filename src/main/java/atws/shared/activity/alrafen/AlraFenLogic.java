/*
 * Drives the book trader data for one contract. It requests order rules, subscribes to per-row
 * order items from the PnL cache, and reports results to an AlraFenView. start sets up both
 * subscriptions and stop releases them. In between, the storage listener turns item updates into
 * rebuilt rows, selection refreshes or failures. Row queries read storage items by index: the buy
 * side lives in the image fields and the sell side in the font fields. At most one order rules
 * request is pending, tracked by orderRulesRequestId.
 */
package atws.shared.activity.alrafen;

import app.elvenor.AlraFenView;
import app.elvenor.OrderRowModel;
import app.contracts.ComboContract;
import resources.ResourceUtils;
import app.itemlist.ItemListModel;
import app.itemlist.ItemListView;
import app.itemlist.StyleResolver;
import app.logging.Logger;
import app.logging.StringUtils;
import app.resources.StringIds;
import app.strings.LocalizedStrings;

import account.Account;
import account.DebitCardEntry;

import amc.table.ListState;

import control.Control;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import orders.OrderRulesListener;
import orders.OrderRulesParams;
import orders.OrderRulesResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.PrefixedLogger2;
import utils.StringVector;

public class AlraFenLogic {


    /**
     * Holds the id of the pending order rules request. While it is non-empty, subscribeOrderRules
     * returns without sending.
     */
    public String orderRulesRequestId;

    public static enum FailReason {
        Canceled, Other;

        /**
         * Only Canceled has a matching test, so any error that is not the cancel text maps to
         * Other. For example, "canceled" in any letter case gives Canceled, while "timeout" gives
         * Other.
         */
        public static FailReason findByError(final String error) {
            return Arrays.stream(values())
                    .filter(v -> isCanceled(error, v))
                    .findAny()
                    .orElse(Other);
        }

        private static boolean isCanceled(String error, FailReason v) {
            return v == Canceled && (CommonUtils2.equalsIgnoreCase(error, "Canceled") || CommonUtils2.equalsIgnoreCase(error, ResourceUtils.getString(StringIds.canceledError)));
        }
    }

    public AlraFenLogic(String conidEx, AlraFenTableModel model, AlraFenView listener) {
        // The spec string is parsed into a ComboContract. The debug line shows the conid followed
        // by "@exchange" when an exchange is set.
        this.conidEx = new ComboContract( conidEx, false);
        if ( logger.isDebug()) {
            logger.debug(String.format("created for ConidEx [%s]", this.conidEx.getConId() + (StringUtils.isNotEmpty(this.conidEx.getExchange()) ? "@" + this.conidEx.getExchange() : "")));
        }

        this.model = model;
        this.listener = listener;
    }

    public void start() {
        String spec = this.conidEx.getSpec();

        // When the auth store is active, the rules request waits for the DebitCardEntry's onReady.
        // That entry is started only at the end of this method, after the storage listener is
        // attached. Otherwise rules are requested at once.
        if ( Control.getInstance().getAuthStore().isActive()) {
            pendingTask = new DebitCardEntry("AlraFenLogic") {
                @Override
                public void onReady() {
                    AlraFenLogic.this.subscribeOrderRules(spec);
                }
            };
        } else {
            subscribeOrderRules(spec);
        }

        storage = Control.getInstance().getPnlCache();
        storage.setView(storageListener);
        Account account = Control.getInstance().getSelectedAccount();
        // Without a selected account, no items are requested here.
        if( account != null) {
            storage.requestItems(account.getId(), conidEx.getConId(), conidEx.getExchange());
        }

        if( pendingTask != null) {
            pendingTask.start();
        }
    }

    public boolean rowHasOrders(char side, int index) {
        if( storage == null) {
            logger.error(".rowHasOrders can't get orders. Storage is null");
            return false;
        }

        StyleResolver item = storage.getItem(index);
        if( item == null) {
            return false;
        }

        // 'B' checks the row's buy-side order ids (image) and 'S' the sell-side ids (font); any
        // other side gives false.
        return (side == 'B' && item.getImage() != null) || (side == 'S' && item.getFont() != null);
    }

    /**
     * Asks the rules request for the extra field "JPS" in an array under the key "FG". If building
     * the JSON fails, the error is logged and the object built so far is returned.
     */
    public final JSONObject createOrderRulesPreset() {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();

            JSONArray extraFields = new JSONArray();
            extraFields.put("JPS");
            jsonObject.put("FG", extraFields);
        }
        catch (JSONException ex) {
            logger.error(".createJsonPreset cannot create json preset for order rules request");
        }

        return jsonObject;
    }

    public final void subscribeOrderRules(final String conidEx) {
        // Returns while a request is pending, so repeated calls do not stack requests.
        // reloadOrderRules clears the id first to force a new request.
        if (StringUtils.isNotEmpty(orderRulesRequestId)) {
            return;
        }

        if (logger.isDebug()) {
            logger.debug(String.format(".subscribeOrderRules requesting rules for conidEx: %s. TimeStamp: %s", conidEx, System.currentTimeMillis()));
        }

        OrderRulesListener orderRulesListener = new OrderRulesListener() {
            @Override
            public void onError(String error) {
                // Clearing the id on error lets the next subscribe or reload send again; the error
                // text goes to the view.
                orderRulesRequestId = null;
                orderRules = null;
                if (logger.isDebug()) {
                    logger.debug("orderRulesProcessor.fail: " + error);
                }
                listener.showMessage(error);
            }

            @Override
            public void onRules(OrderRulesResponse orderRulesResponse) {
                orderRulesRequestId = null;
                if (logger.isDebug()) {
                    logger.debug(String.format("String.format(orderRulesProcessor.onOrderRules requestRules OK: TimeStamp: %s Response: %s", System.currentTimeMillis(), orderRulesResponse));
                }

                orderRules = orderRulesResponse;
                // close() tells the view the rules have arrived, and the table model then shows
                // the table.
                listener.close();
            }
        };

        Control.getInstance().cancelOrderRules(orderRulesRequestId);
        orderRules = null;
        // Rules are requested for the buy side 'B' with the JSON preset. The returned id is kept
        // both for cancelling and for the pending check.
        orderRulesRequestId = Control.getInstance().requestOrderRules(new OrderRulesParams(conidEx, 'B', createOrderRulesPreset(), null), orderRulesListener);
    }

    public final void updateRows(final OrderRowModel[] rows) {
        // The model's own vector is refilled in place, then a single table change event is fired.
        final Vector<OrderRowModel> items = model.getRows();
        items.removeAllElements();
        Collections.addAll(items, rows);

        model.fireTableChanged();
    }

    public boolean isRowIndexValid(int index) {
        // For example, with 5 items in storage, indices 0 to 4 pass and 5 does not.
        return storage != null && storage.getItemCount() > index;
    }

    public Long getParentOrderId(char side, int row) {
        if(storage == null) {
            logger.error(".getParentOrderId error. Storage is null");
            return null;
        }

        StyleResolver item = storage.getItem(row);

        String idInLong = null;
        if(item != null) {
            // 'S' reads the font name and 'B' the image name, parsed as a long id. Other sides, or
            // a missing name, give null.
            idInLong = side == 'S' ? item.getFontName() : side == 'B' ? item.getImageName() : null;
        }

        return idInLong != null ? Long.parseLong(idInLong) : null;
    }

    public int getParentOrderRowIndex(char side) {
        if(storage == null) {
            logger.error(".getParentOrderRowIndex can't parent order row. Storage is null");
            return -1;
        }

        for (int i = 0; i < storage.getItemCount(); i++) {
            StyleResolver item = storage.getItem(i);

            if (item != null) {
                // Returns the first row whose side has a parent name; here any side other than 'B'
                // reads the sell-side font name. Returns -1 when no row matches or there is no
                // storage.
                String parentName = side == 'B' ? item.getImageName() : item.getFontName();
                if (parentName != null) {
                    return i;
                }
            }
        }

        return -1;
    }

    public String getRowPrice(int row) {
        if(storage == null) {
            logger.error(".getRowPrice can't get price. Storage is null");
            return null;
        }

        StyleResolver item = storage.getItem(row);
        if(item == null) {
            return null;
        }

        final String priceString = item.getSuffix();

        // For example, a suffix of "2 @ 101.25" gives "101.25", and a suffix without '@' is
        // returned whole.
        int pos = priceString.indexOf('@');
        return pos != -1 ? priceString.substring(pos + 1).trim() : priceString;
    }

    public String getStorageName() {
        return storage != null ? storage.getTitle() : null;
    }


    public void cancelOrdersInRow( char side, int index) {
        if( storage == null) {
            logger.error(".cancelOrdersInRow can't cancel orders. Storage is null");
            return;
        }

        boolean cancelBid = side == 'B';

        StyleResolver item = storage.getItem(index);
        if( item == null) {
            return;
        }

        StringVector pendingOrderIds = cancelBid ? item.getImage() : item.getFont();
        if( pendingOrderIds == null) {
            return;
        }
        // Builds the dialog text from the localized cancel-at-price template, with the buy or sell
        // label substituted, followed by the row price. The view receives this text together with
        // the row's order ids.
        String typeLabel = LocalizedStrings.replacePlaceholder(LocalizedStrings.getString(LocalizedStrings.cancelOrderAtPrice), LocalizedStrings.getString(cancelBid ? LocalizedStrings.buyUnderscore : LocalizedStrings.sellUnderscore)).trim() + " " + getRowPrice(index);

        listener.showAlert(typeLabel, pendingOrderIds);
    }


    public final boolean isRowFocused(int index) {
        if(storage == null) {
            logger.error(".isRowFocused can't detect focus. Storage is null");
            return false;
        }

        StyleResolver item = storage.getItem(index);
        return item != null && item.isEnabled();
    }


    /**
     * Posted to the UI thread after a storage failure; it sets the model to EMPTY and fires a
     * table change.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            AlraFenLogic.this.model.setState(ListState.EMPTY, null);
            AlraFenLogic.this.model.fireTableChanged();
        }
    };

    public final AlraFenView listener;
    public final AlraFenTableModel model;

    public final ComboContract conidEx;

    public final Logger logger = new PrefixedLogger2("AlraFenLogic@" + hashCode());

    public DebitCardEntry pendingTask;

    public OrderRulesResponse orderRules;

    public ItemListModel storage;
    public final ItemListView storageListener = new ItemListView() {
        @Override
        public void showMessage(String error) {
            // On failure, the table is emptied on the UI thread and the error is mapped to a
            // FailReason for the view. The table model resubscribes only when the reason is
            // Canceled.
            AlraFenLogic.this.listener.postToUi(AlraFenLogic.this.refreshRunnable);
            AlraFenLogic.this.logger.error("m_listener.fail: " + error);
            AlraFenLogic.this.listener.showFailure(FailReason.findByError(error));
        }

        @Override
        public void updateItems(int[] indices, boolean searchMode, boolean topLevel, int row, boolean itemsChanged) {
            // A top-level update tells the view to refresh; the table model does this by resetting
            // the host timestamp to 0.
            if (topLevel) {
                AlraFenLogic.this.listener.refresh();
            }

            // In search mode, changed items rebuild every row and unchanged items only repaint.
            // Outside search mode, the given indices are refreshed, and a row of 0 or more that is
            // focused is passed to setProgress.
            if (searchMode) {
                if (itemsChanged) {
                    AlraFenLogic.this.recreateRows();
                } else {
                    AlraFenLogic.this.model.fireTableChanged();
                }
            } else {
                AlraFenLogic.this.model.setSelection(indices);

                if (row >= 0 && AlraFenLogic.this.isRowFocused(row)) {
                    AlraFenLogic.this.listener.setProgress(row);
                }
            }
        }
    };

    public void recreateRows() {
        if( storage == null) {
            logger.error(".cancelOrdersInRow can't recreate rows. Storage is null");
            return;
        }

        // The colors are read once and applied to every row. Rows are built on the calling thread,
        // and the model's vector is replaced on the UI thread through updateRows.
        final int bg = storage.getBackgroundColor();
        final int fg = storage.getForegroundColor();
        final int itemCount = storage.getItemCount();
        final OrderRowModel[] items = new OrderRowModel[itemCount];

        for( int i = 0; i < itemCount; i++) {
            OrderRowModel model = listener.createOrderModel(storage.getItem(i));
            items[i] = model;
            model.setIndexes(bg, fg);
        }

        listener.postToUi(() -> updateRows(items));
    }

    public void stop() {
        if( storage != null) {
            // Clears the item request before detaching the listener and resetting storage. A
            // pending auth wait and a pending rules request are cancelled too, but the storage
            // field itself stays set.
            storage.requestItems(null, null, null);
            storage.setView(null);
            storage.reset();
        }

        if( pendingTask != null) {
            pendingTask.stop();
        }

        if( StringUtils.isNotEmpty(orderRulesRequestId)) {
            Control.getInstance().cancelOrderRules(orderRulesRequestId);
            orderRulesRequestId = null;
        }
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    public String getConidExString() {
        return conidEx.getSpec();
    }

    public void reloadOrderRules() {
        // Cancelling and clearing the pending id first is what lets subscribeOrderRules send a new
        // request; the cached rules are dropped in the meantime.
        if( StringUtils.isNotEmpty(orderRulesRequestId)) {
            Control.getInstance().cancelOrderRules(orderRulesRequestId);
            orderRulesRequestId = null;
        }

        orderRules = null;
        subscribeOrderRules(conidEx.getSpec());
    }
}
