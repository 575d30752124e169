/*
 * Table model and AlraFenView for the book trader, owning an AlraFenLogic built with itself as
 * both model and view. onShow shows the host's menu progress state and starts the logic. The table
 * is shown by clearing that state once order rules exist, either right away or when the logic
 * calls close. A Canceled failure deactivates the base activity and schedules a resubscribe on a
 * timer, and onHide stops the logic.
 */
package atws.shared.activity.alrafen;

import app.fenvenia.AlraFenAdapter;
import app.fenvenia.IntentHost;
import app.elvenor.AlraFenView;
import app.elvenor.OrderRowModel;
import app.itemlist.StyleResolver;

import android.content.Context;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.table.BaseTableModel;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.PrefixedLogger2;
import utils.StringVector;

public class AlraFenTableModel extends BaseTableModel implements AlraFenView {

    /**
     * Static no-op passed to the toolbar when the fragment does not allow going back; the host's
     * own no-op is used otherwise.
     */
    public static final Runnable NO_OP = AlraFenTableModel::doNothing;

    public AlraFenTableModel(AlraFenHost host, String conidEx) {
        super( null);
        this.host = host;
        // Passing this twice makes the model receive both row data and view callbacks from the
        // logic.
        logic = new AlraFenLogic(conidEx, this, this);
    }

    @Override
    public String getTag() {
        return "AlraFenTableModel";
    }

    @Override
    public void onShow() {
        host.getMenu().show();
        logic.start();

        if (logic.getOrderRules() != null) {
            showTable();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        logic.stop();
    }

    @Override
    public Context getContext4() {
        final IntentHost fragment = host.getIntentHost();
        return fragment != null ? fragment.getActivity() : null;
    }

    @Override
    public void showFailure( AlraFenLogic.FailReason reason) {
        if ( reason == AlraFenLogic.FailReason.Canceled) {
            host.getBaseActivity().setActive( false);
            BaseTwsPlatform.runOnUiThread(this::scheduleResubscribe);
        }
    }

    private void postRefresh() {
        BaseTwsPlatform.runOnUiThread(this::refreshTable);
    }

    @Override
    public void close() {
        showTable();
    }

    public void cancelResubscribe() {
        // Clears the guard and cancels the timer. A cancelled Timer cannot schedule again, so the
        // field is set to null; the next scheduleResubscribe then creates a new timer and counts
        // as a first time.
        resubscribing.set( false);
        if( resetTimer != null) {
            resetTimer.cancel();
            resetTimer = null;
        }
    }

    @Override
    public void showAlert(String priceString, StringVector orderIds) {
        host.getCancelDialog().showCancelDialog(priceString, orderIds);
    }

    @Override
    public void setSelection( final int[] indices) {
        AlraFenAdapter adapter = (AlraFenAdapter) getListener();
        if (adapter != null) {
            adapter.refreshRowsOnUiThread(indices);
        }
    }

    public final void scheduleResubscribe() {
        // The first cancel waits 500 ms; when a timer already exists, the delay is 3000 ms. The
        // resubscribing flag allows only one pending task, and later failures while it is pending
        // are logged and ignored. The task resubscribes the base activity and clears the flag,
        // both on the UI thread.
        long delay = 500;

        String detail;
        if (resetTimer != null) {
            detail = "repeatable";
            delay = 3000;
        } else {
            detail = "first time";
        }
        logger4.log( String.format("Cancelled request %s", detail), true);

        Timer timer = resetTimer != null ? resetTimer : new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                AlraFenTableModel.this.postRefresh();
                BaseTwsPlatform.runOnUiThread( this::clearResubscribing);
                logger4.log( "Resubscribed after Cancelled request error.", true);
            }

            public final void clearResubscribing() {
                resubscribing.set( false);
            }
        };

        if (!resubscribing.getAndSet(true)) {
            timer.schedule(task, delay);
        } else {
            logger4.log( "Ignored next Cancelled error since already running.", true);
        }

        resetTimer = timer;
    }

    public final void showTable() {
        host.getBaseActivity().clearStateSync( host.getMenu());
    }

    
    public final void refreshTable() {
        host.getBaseActivity().resubscribe();
    }


    public AlraFenLogic getLogic() {
        return logic;
    }


    @Override
    public void showMessage(String message) {
        final IntentHost fragment = host.getIntentHost();
        // The message is modeless when there is no fragment or when the fragment allows going
        // back.
        boolean modeless = fragment == null || fragment.isBackAllowed();
        host.getToolbar().showWithAction(
                message, modeless ? host.getNoOp() : NO_OP);
    }

    @Override
    public void refresh() {
        host.setTimestamp(0);
    }

    public void refreshOrderRules() {
        host.getMenu().show();

        logic.reloadOrderRules();
        if( logic.getOrderRules() != null) {
            showTable();
        }
    }

    @Override
    public OrderRowModel createOrderModel( StyleResolver item) {
        return new OrderRowModel( item);
    }


    public static void doNothing() {
    }

    @Override
    public void setProgress(final int row) {
        // The result code is set on the UI thread, and it is skipped when there is no fragment.
        postToUi(new Runnable() {
            @Override
            public void run() {
                final IntentHost fragment = host.getIntentHost();
                if (fragment != null) {
                    fragment.setResultCode(row);
                }
            }
        });
    }

    public final AlraFenLogic logic;
    public final AlraFenHost host;
    public final PrefixedLogger2 logger4 = new PrefixedLogger2("AlraFenTableModel");
    public final AtomicBoolean resubscribing = new AtomicBoolean();
    public Timer resetTimer;
}
