/*
 * Builds a FIX message of type "CO" that carries the portfolio display options.
 */
package portfolio;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

public class PortfolioOptions extends FixMessage {
    public PortfolioOptions() {
        super("CO");
    }

    public static PortfolioOptions create(boolean hideCards, boolean dailyPnL) {
        PortfolioOptions options = new PortfolioOptions();
        // create(true, false) gives a message with a new id, SHOW_CARDS false and DAILY_PNL false.
        options.addNewId();
        options.addField(AlertFieldIds.SHOW_CARDS.field(!hideCards));
        options.addField(AlertFieldIds.DAILY_PNL.field(dailyPnL));
        return options;
    }
}
