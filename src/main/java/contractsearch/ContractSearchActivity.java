package contractsearch;

import app.contractsearch.ContractSearchActivityBase;
import app.logging.StringUtils;

import atws.activity.contractdetails.TradingPermissionUtils;

import java.util.Collections;
import java.util.Map;

/**
 * Base of the screens that search and select contracts with the search subscription.
 */
public abstract class ContractSearchActivity extends ContractSearchActivityBase implements ContractSearchHost {

    /**
     * Opens the page where the user asks for the trading permission that a result lacks.
     */
    public void requestTradingPermission(String secType) {
        Map params = StringUtils.isEmpty(secType) ? null : Collections.singletonMap("secType", secType);
        TradingPermissionUtils.openEnableTrade(this, params);
    }
}
