package marketdata;

import app.contracts.ComboContract;

import control.MarketDataEntry;
import control.SecurityState;

import portfolio.Position;

/**
 * Market data of a portfolio row that has no quote of its own: the values that the server sent
 * with the position, read as a market data entry keyed by the position's conid.
 */
public class PositionMarketData extends MarketDataEntry {

    public PositionMarketData(Position position) {
        super(position.getSourceType(), position.getConidString());
        applyUpdate(position, getChanges());
    }

    @Override
    public SecurityState createDelegate(ComboContract contract) {
        return new SecurityState(contract);
    }

    @Override
    public String getKeyName() {
        return "PositionMarketData with conid '" + getKey() + "'";
    }
}
