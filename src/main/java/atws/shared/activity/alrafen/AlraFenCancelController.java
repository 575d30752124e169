/*
 * Confirms and sends order cancellations for the book trader, and owns the dialog states shown
 * over the given activity. Confirming the cancel dialog starts the processor. The processor strips
 * a "/P" suffix from each id and sends one cancel request at a time, and each reply's callback
 * sends the next id. When the list runs out, any collected errors are shown in the retryable
 * tableMenu dialog; with no errors, the progress state is cleared. The constructor builds every
 * state as an inner object of the activity passed in.
 */
package atws.shared.activity.alrafen;

import app.fenvenia.IntentHost;
import app.logging.StringUtils;
import app.resources.StringIds;

import android.app.Activity;
import android.content.Context;

import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.activity.base.StateBoundSubscription.ButtonDialogState;
import atws.shared.activity.base.StateBoundSubscription.MessageDialogState;
import atws.shared.activity.base.StateBoundSubscription.ProgressDialogState;
import atws.shared.activity.base.StateBoundSubscription.RetryableDialogState;
import atws.shared.activity.base.StateBoundSubscription.WindowFlagProgressState;

import control.Control;

import orders.OrderMessage2;
import orders.RawOrdersListener;

import utils.CommonUtils2;
import utils.ConcatUtils;
import utils.StringVector;

/**
 * Holds book trader cancel order logic
 */
public class AlraFenCancelController {

    /**
     * Confirm cancel orders dialog
     */
    public class CancelOrdersDialog extends ButtonDialogState {
        public CancelOrdersDialog() {
            // This is a qualified superclass call: the dialog state is an inner class of
            // StateBoundSubscription, so it is bound to the controller's activity.
            AlraFenCancelController.this.activity.super( StringIds.cancelOrderTitle, StringIds.cancelOrderButton, Integer.MAX_VALUE);
        }

        @Override
        public void onPositive() {
            Activity activity = AlraFenCancelController.this.activity.getActivity();
            if (activity != null) {
                RoRwSwitchLogic.startWithCallback( activity, 
                        this::cancelOrders);
            }
        }

        /**
         * Uses the ids stored by the last showCancelDialog call; the context argument is not read.
         */
        public final void cancelOrders( Context context) {
            cancelProcessor.startCancel(pendingOrderIds);
        }

        @Override
        public void onNeutral() {
            // The intent host can be null, and closing with a result is skipped in that case.
            IntentHost host = AlraFenCancelController.this.host.getIntentHost();
            if ( host != null) {
                host.finishWithResult();
            }
        }

        @Override
        public void onNegative() {}

        /**
         * Cancel one/many orders
         * @param logepElementId text shown in the dialog
         * @param pendingOrderIds ids of orders to cancel
         */
        public void showCancelDialog(String logepElementId, StringVector pendingOrderIds) {
            // The vector is kept until confirmation. The processor later changes this same vector
            // in place, stripping suffixes and removing ids as they finish.
            this.pendingOrderIds = pendingOrderIds;
            
            // With more than one id, cancelAllButton is passed to setButtonCount; a single id
            // passes Integer.MAX_VALUE, the same value the constructor uses.
            setButtonCount(pendingOrderIds.size() > 1 ? StringIds.cancelAllButton : Integer.MAX_VALUE);
            show3(logepElementId);
        }
        
        public StringVector pendingOrderIds;
    }

    /**
     * Sends cancel requests for the orders one by one
     */
    public class CancelOrdersProcessor extends ProgressDialogState {
        public CancelOrdersProcessor() {
            AlraFenCancelController.this.activity.super(true, AlraFenCancelController.this.host.getNoOp());
        }
        
        public void startCancel( StringVector orderIds) {
            // The progress state is shown first, and errors left from an earlier batch are cleared
            // so they are not shown again.
            show();
            this.orderIds = orderIds;
            errorMessages.setLength(0);

            // remove /P suffix
            for( int i = 0; i < this.orderIds.size(); ++i) {
                String id = this.orderIds.getString(i);
                if( id.endsWith( "/P")) {
                    id = id.substring(0, id.length() - 2);
                    this.orderIds.setElementAt( id, i);
                }
            }

            sendCancelRequest();
        }

        public final void sendCancelRequest() {
            // Sends only the first remaining id. Its callback removes that id and calls this
            // method again, so requests go out one at a time in list order. The list must hold at
            // least one id.
            String id = orderIds.getString(0);
            RawOrdersListener cancelListener = createCancelCallback(id);
            OrderMessage2 cancelOrder = OrderMessage2.create( null, new Long(Long.parseLong(id)), null, null);
            Control.getInstance().cancelOrder( cancelOrder, cancelListener);
        }

        public final RawOrdersListener createCancelCallback(final String id) {
            return new RawOrdersListener() {
                @Override
                public void onData(OrderMessage2 orderMsg) {
                    String message = null;
                    // A non-empty client order id in the reply is treated as a rejection. The
                    // message is logged in debug mode and added to the errors, but the id still
                    // counts as finished.
                    String rejectError = orderMsg.getClientOrderId();
                    String messageText = orderMsg.getMessageText();
                    message = ConcatUtils.concat4( "Cancel Order OK: ", messageText,
                            ", failureList=", rejectError);
                    if( CommonUtils2.isDebugEnabled()) {
                        CommonUtils2.logInfo(message);
                    }
                    if( StringUtils.isNotEmpty( rejectError)) {
                        appendError(message);
                    }
                    finishOne();
                }

                @Override
                public void onError(String error) {
                    CommonUtils2.logError("Order cancel failed: " + error);
                    appendError(error);
                    finishOne();
                }

                public final void finishOne() {
                    // Removes by value, using the stripped id captured when the request was sent.
                    // An empty list ends the batch; otherwise the next id is sent.
                    orderIds.remove(id);
                    if( orderIds.isEmpty()) {
                        if( errorMessages.length() > 0) {
                            tableMenu.show3(errorMessages.toString());
                        } else {
                            activity.clearStateSync( CancelOrdersProcessor.this);
                        }
                    } else {
                        sendCancelRequest();
                    }
                }
            };
        }

        public void appendError( String message) {
            // A separator goes between messages, never before the first one.
            if( errorMessages.length() > 0) {
                errorMessages.append("\\n");
            }
            errorMessages.append( message);
        }

        public StringBuffer errorMessages = new StringBuffer();
        public StringVector orderIds;
    }


    public AlraFenTableModel getAlraFenModel() {
        return alraFenModel;
    }


    /**
     * The table model builds its AlraFenLogic from logepElement as the contract spec. The
     * dialogs are inner states of the given activity.
     */
    public AlraFenCancelController(StateBoundSubscription activity, AlraFenHost host, String logepElement) {
        this.activity = activity;
        this.host = host;
        
        cancelDialog = new CancelOrdersDialog();
        cancelProcessor = new CancelOrdersProcessor();
        tableMenu = activity.new RetryableDialogState();

        toolbar = activity.new MessageDialogState();
        headerHelper =activity.new WindowFlagProgressState(true, host.getNoOp());
        // The table model is built last, from the host and the contract spec.
        alraFenModel = new AlraFenTableModel( host, logepElement);
    }

    public CancelOrdersDialog getCancelDialog() {
        return cancelDialog;
    }
    
    public MessageDialogState getToolbar() {
        return toolbar;
    }

    public WindowFlagProgressState getHeaderHelper() {
        return headerHelper;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long timestamp = 0;

    public final RetryableDialogState tableMenu;
    public final StateBoundSubscription activity;

    public final CancelOrdersProcessor cancelProcessor;
    public final CancelOrdersDialog cancelDialog;
    
    public final MessageDialogState toolbar;
    public final WindowFlagProgressState headerHelper;
    public final AlraFenHost host;

    public final AlraFenTableModel alraFenModel;
}
