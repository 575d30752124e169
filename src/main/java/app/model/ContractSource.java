/*
 * Gives a row's market data entry and a separate default entry.
 */
package app.model;

import control.MarketDataEntry;

public interface ContractSource {
    MarketDataEntry getContract();

    MarketDataEntry getDefaultContract();
}
