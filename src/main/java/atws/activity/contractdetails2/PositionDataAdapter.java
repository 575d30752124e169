package atws.activity.contractdetails2;

import app.attrs.Client;

import app.contracts.SecurityType;

import android.view.View;

import atws.activity.contractdetails.ContractDetailsPositionRow;

import control.Control;
import control.Record;

import portfolio.AccountSummaryData;

/**
 * Fills a contract-details position row from AccountSummaryData instead of the record alone.
 * bindRecord is overridden to do nothing, so values arrive only through bindPosition.
 */
public class PositionDataAdapter extends ContractDetailsPositionRow {
    public PositionDataAdapter(View container) {
        super(container);
    }

    @Override
    public void bindRecord(Record record, int mktDataShowMode) {
    }

    public void bindPosition(Record r, AccountSummaryData position, int mktDataShowMode) {
        setRecord(r);
        // Bond contracts show the bond market value; every other security type shows the plain
        // market value.
        updateValue(SecurityType.isBond(SecurityType.fromCode(r.getSecType())) ? position.getBondMarketValue() : position.getMarketValue(), r.shouldAnimate());
        // Daily P&L text is empty when the client has it disabled. P&L is shown only if the record
        // has P&L and the auth store does not hide it.
        updatePnlText(Client.getInstance2().isDailyPnlEnabled() ? position.getDailyPnl() : "", r.hasPnl() && !Control.getInstance().getAuthStore().isPnlHidden(), mktDataShowMode, r.getPnlDetails());
    }
}
