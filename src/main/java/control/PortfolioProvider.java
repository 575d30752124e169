/*
 * Extends ContractProvider with access to the portfolio's partition flags.
 */
package control;

import portfolio.PartitionFlags;

public interface PortfolioProvider extends ContractProvider {

    PartitionFlags getPortfolio();
}
