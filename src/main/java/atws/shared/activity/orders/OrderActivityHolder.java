package atws.shared.activity.orders;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.SharedBaseFragment;
import atws.shared.web.DownloadManagerMediator;

import control.Record;
import control.RecordListener;

import orders.OrderRulesType;
import orders.OrderStatusRecord;

/**
 * The order ticket screen as its order entry logic, data holder and dialogs see it: what order it
 * edits (new or modified, close, OCA, FA), its records, and the actions the logic asks of it.
 */
public interface OrderActivityHolder extends OrderEntryCallbacks {

    @Override
    default FragmentActivity getActivity4() {
        return getActivity();
    }

    @Override
    default SharedBaseFragment getFragment() {
        return (SharedBaseFragment) getFragment4();
    }

    Record getSelectedRecord();

    Record getEffectiveRecord();

    void onRecordInfoChanged(Record record);

    RecordListener getTelemetryListener();

    /** The order ticket's record listener is its telemetry listener. */
    @Override
    default RecordListener getRecordListener() {
        return getTelemetryListener();
    }

    String getSecType();

    char getOrderSide();

    String getOrderOrigin();

    String getLocalOrderId();

    void resetLocalOrderId();

    String getTaxOptimizerId();

    String getDescriptionText();

    OrderStatusRecord getOrderStatusRecord();

    Boolean getWebDrivenFlag();

    boolean isCloseOrder();

    boolean isCloseSide();

    boolean isOcaMode();

    boolean isOcaSecondaryEditMode();

    boolean isFaOrder();

    boolean isConditionalOrder();

    boolean isAccountPlaceholder();

    boolean canCancelOrder();

    boolean canSwitchOvernight();

    void sendOrderRules(OrderRulesType rulesType, boolean explicit);

    void scheduleOrderSubmitted();

    void exitWithConfirmation();

    void closeScreen();

    Runnable getCloseAction();

    void launchForResult(Intent intent);

    DownloadManagerMediator getBrowserMediator();

    void refreshWeb();

    void refreshLinkViews();

    void showRemoveOcaDialog();

    void showRemoveConditionsDialog();

    void showAccountNotSelectedDialog();
}
