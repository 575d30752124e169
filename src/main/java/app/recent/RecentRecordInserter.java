/*
 * Records a visit to a contract in the matching recent-items databases. createHelpers maps the
 * record to keys and helpers by security type, and insertIfAllowed runs insertRecord for each
 * entry. insertRecord upserts a timestamped RecentVisitedRecord, crops and closes the helper, and
 * may broadcast a list-updated action.
 */
package app.recent;

import app.contracts.SecurityType;

import app.logging.Logger;
import app.logging.StringUtils;

import app.nav.AppFacade;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.shared.db.RecentHelper;

import control.Record;

import java.util.Map;

public abstract class RecentRecordInserter {
    public static Map<String, RecentVisitedHelper> createHelpers(Context context, Record record) {
        SecurityType securityType = record.secTypeObj();
        boolean isServerSidePaperTrading = record.contractId().isServerSidePaperTrading();

        // Crypto is checked before stock, and both are skipped for server-side paper trading,
        // while event contracts are accepted either way. Crypto is keyed by the plain conid string
        // and stock by conidEx.
        if (!isServerSidePaperTrading && SecurityType.isCrypto(securityType)) {
            return SingleEntryMap.of(String.valueOf(record.contractId().conid()), new RecentVisitedHelper(context));
        }

        if (!isServerSidePaperTrading && SecurityType.isStock(securityType)) {
            return PairMap.of(record.contractId().conidEx(), new RecentVisitedHelper(context));
        }

        if (SecurityType.isEventContract(securityType)) {
            String symbol = record.symbol();
            if (StringUtils.isNull(symbol)) {
                return null;
            }

            // An event contract yields two entries: its symbol for recent markets and its conid
            // for recent strikes.
            return TwoEntryMap.of(
                    symbol, new RecentMarketsHelper(context),
                    String.valueOf(record.contractId().conid()), new RecentStrikesHelper(context)
            );
        }

        return null;
    }

    public static boolean insertIfAllowed(final Context context, final Record record, final Logger logger) {
        Map<String, RecentVisitedHelper> helperMap = createHelpers(context, record);

        if (helperMap != null) {
            try {
                // An exception from any helper stops the remaining entries, and the method logs it
                // and returns false.
                helperMap.forEach(RecentRecordInserter::insertRecord);

                if (!helperMap.isEmpty()) {
                    return true;
                } else {
                    logger.log(".insertOrUpdateRecentRecordIfAllowed suitable helper was not found. Record will not be added into DB");
                }
            } catch (Exception e) {
                logger.err(".insertOrUpdateRecentRecordIfAllowed exception occurred", e);
            }
        } else {
            logger.log(".insertOrUpdateRecentRecordIfAllowed record is not suitable to add to DB");
        }
        return false;
    }

    public static void insertRecord(String key, RecentVisitedHelper helper) {
        RecentHelper.DataManipulationResults statusResult = helper.insertOrUpdate(new RecentVisitedRecord(key, System.currentTimeMillis()));

        helper.cropTable();
        helper.close();

        String action = helper.getUpdateAction();

        // A broadcast goes out only when the upsert result asks for one and the helper defines an
        // update action.
        if (statusResult.sendBroadcast() && StringUtils.isNotNull(action)) {
            Intent intent = new Intent(action);
            LocalBroadcastManager.getInstance(AppFacade.instance().appContext()).sendBroadcast(intent);
        }
    }
}
