package atws.activity.contractdetails;

import android.content.Context;

import app.contract.selection.ContractSelectedParcelable;

import control.Record;

import portfolio.AccountSummaryData;

/**
 * The actions of a position row in contract details: each opens its screen for the record.
 */
public final class PositionActionLauncher {

    private PositionActionLauncher() {
    }

    public static void openExitStrategy(ContractDetailsHost host, Record record, ContractSelectedParcelable contractData, String allocationId) {
        ContractDetailsActUtils.openExitStrategy(host, record, contractData, allocationId);
    }

    /** A position closed by an order: the order screen on the same contract. */
    public static void openCloseOrder(ContractDetailsHost host, Record record, ContractSelectedParcelable selection, boolean sameRecord) {
        ContractDetailsActUtils.openBuyOrder(host, record, selection, sameRecord);
    }

    /** Forecast contracts are closed in the event trader. */
    public static void openForecastClose(Context context, int conid, boolean close) {
        ContractDetailsActUtils.openEventTraderOrder(context, conid, close);
    }

    /** The order screen that closes the position (or the partition's part of it). */
    public static void openClosePosition(ContractDetailsHost host, Record record, AccountSummaryData position,
                                         ContractSelectedParcelable contractData, char side, boolean sameRecord) {
        ContractDetailsActUtils.startOrderActivity(host, record, position, contractData, side, sameRecord);
    }

    /** Rolling opens the combo builder with the position as the leg to roll. */
    public static void openRollPosition(ContractDetailsHost host, Record record, boolean rollover) {
        ContractDetailsActUtils.openComboWebApp(host, record, rollover);
    }

    public static void openDelivery(ContractDetailsHost host, Record record, ContractSelectedParcelable contractData, Class<?> activityClass,
                                    String allocationId) {
        ContractDetailsActUtils.openActivityForRecord(host, record, contractData, activityClass, allocationId);
    }
}
