package trading;

import android.content.Context;

import app.contracts.ComboContract;
import app.logging.Logger;

import control.Control;
import control.Record;

import java.util.Collection;

import orders.AlgoConfigResponse;
import orders.OrderDataCache;

/**
 * Prepares what the order screens of a contract load from the server before they open: the algo
 * strategies of the contract, kept in OrderDataCache.
 */
public final class TradingDataInitializer {

    private TradingDataInitializer() {
    }

    /**
     * Starts loading the contract's trading data. False while that is not possible yet (no
     * contract id, or not logged in), so the caller tries again later.
     */
    public static boolean init(Context context, Record record, final Logger log) {
        if (context == null || record == null) {
            return false;
        }
        final ComboContract contract = record.conidEx();
        if (contract == null) {
            log.debug(".TradingDataInitializer.init contract id is not known yet");
            return false;
        }
        if (!Control.getInstance().isLoggedIn()) {
            log.debug(".TradingDataInitializer.init not logged in");
            return false;
        }
        OrderDataCache.getInstance().requestCollection(contract, new OrderDataCache.AlgoCallback() {
            @Override
            public void onError(String error) {
                log.warning(".TradingDataInitializer can't load algos for " + contract + ": " + error);
            }

            @Override
            public void onParams(AlgoConfigResponse.Algo param) {
                // a collection request reports no single algo
                log.debug(".TradingDataInitializer algo params for " + contract + ": " + param);
            }

            @Override
            public void onCollection(Collection collection) {
                log.debug(".TradingDataInitializer algos loaded for " + contract + ": " + (collection != null ? collection.size() : 0));
            }
        });
        return true;
    }
}
