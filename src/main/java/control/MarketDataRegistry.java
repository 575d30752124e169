/*
 * Indexes market data records by a contract-derived key and by server id, creating each record
 * once under a lock and putting it in both maps. It turns records into MarketRequest lists, resets
 * every record at once, and routes incoming quote messages to records by server id. When a record
 * is not held here, it falls back to the controller's secondary live cache and record store.
 */
package control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.contracts.ComboContract;
import app.fix.AlertUtils;
import app.fix.FixMessage;
import app.impact.icons.QuoteRequest;
import app.impact.icons.TagBitmask;
import app.logging.StringUtils;
import mktdata.MarketRequest;
import app.xml.tags.AlertFieldIds;
import utils.CommonUtils2;

/**
 * Keeps market data records by key and by server id.
 */
public class MarketDataRegistry {

    /**
     * Guards only record creation in getOrCreateRecord; reads go straight to the concurrent maps.
     */
    public final Object lock = new Object();

    public final Map<String, Record> recordsByKey = new ConcurrentHashMap<>();
    public final Map<String, Record> recordsByServerId = new ConcurrentHashMap<>();

    /**
     * Expects the form target:name/value,name/value; for example "q:a/1,b/2" passes target q with
     * {a=1, b=2} in that order. Text after a second colon is dropped, and pairs with no slash or
     * an empty side are skipped. The controller is still called when no pair survives.
     */
    public static void parseRequestSettings(String value) {
        if (StringUtils.isNotEmpty(value)) {
            String[] parts = value.split(":");
            if (parts.length > 1) {
                String target = parts[0];
                String params = parts[1];
                Map<String, String> settings = new LinkedHashMap<>();
                String[] settingParts = params.split(",");
                for (String setting : settingParts) {
                    String[] nameValue = setting.split("/");
                    if (nameValue.length > 1) {
                        String name = nameValue[0];
                        String val = nameValue[1];
                        if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(val)) {
                            settings.put(name, val);
                        }
                    }
                }
                Control.getInstance().applyRequestSettings(target, settings);
            }
        }
    }

    public void setAllRecordsFlag(boolean enabled) {
        for (Record record : recordsByKey.values()) {
            record.resetState(enabled);
        }
    }

    public void resetAllRecords() {
        for (Record record : recordsByKey.values()) {
            record.reset();
        }
    }

    /**
     * Gives at most one request: the record's own, or a new one built from the record's exchange
     * and its snapshot and delayed flags. A record with neither yields an empty list, and an
     * unknown id is logged and also yields an empty list.
     */
    public List<MarketRequest> getRequestsForServerId(String serverId) {
        List<MarketRequest> reqs = new ArrayList<>();
        Record rec = recordsByServerId.get(serverId);
        if (rec != null) {
            MarketRequest mktReq = rec.getMarketRequest();
            if (mktReq != null) {
                reqs.add(mktReq);
            } else if (StringUtils.isNotEmpty(rec.getExchange())) {
                mktReq = new MarketRequest(serverId, rec.getExchange(), TagBitmask.EMPTY, null, null, rec.isSnapshot());
                mktReq.setPreferDelayed(rec.isPreferDelayed());
                reqs.add(mktReq);
            }
        } else {
            CommonUtils2.logError("Unable to find record serverId for add mkt data:" + serverId);
        }
        return reqs;
    }

    /**
     * Unlike the server-id path, this builds a request even when the record has no exchange, and
     * it sets no delayed preference. Every request gets the parent's spec as its account, or null
     * when there is no parent.
     */
    public List<MarketRequest> buildRequests(List<Record> records, ComboContract parent) {
        List<MarketRequest> requests = new ArrayList<>();
        for (Record rec : records) {
            MarketRequest mktReq = rec.getMarketRequest();
            if (mktReq == null) {
                mktReq = new MarketRequest(rec.getServerId(), rec.getExchange(), TagBitmask.EMPTY, null, null, rec.isSnapshot());
            }
            mktReq.setAccount(parent != null ? parent.getSpec() : null);
            requests.add(mktReq);
        }
        return requests;
    }

    public List<MarketRequest> getAllRequests() {
        List<MarketRequest> result = new ArrayList<>();
        for (Record record : recordsByKey.values()) {
            MarketRequest mktReq = record.getMarketRequest();
            if (mktReq != null) {
                result.add(mktReq);
            }
        }
        return result;
    }

    public Record createRecord(ComboContract contract) {
        return new Record(contract);
    }

    /**
     * A leg of the parent is keyed by its conId and the parent's spec, and anything else by its
     * own spec. For example, conId 123 in parent spec S with suffix x gives "123|S:x".
     */
    public Record getOrCreateRecord(ComboContract contract, ComboContract parent, String suffix) {
        String key = null;
        if (parent != null && parent.hasLegWithConId(contract)) {
            // leg
            key = Integer.toString(contract.getConId()) + "|" + parent.getSpec();
        } else {
            // combo
            key = contract.getSpec();
        }
        if (StringUtils.isNotEmpty(suffix)) {
            key += ":" + suffix;
        }

        Record record = recordsByKey.get(key);
        if (record == null) {
            // Checked again under the lock so that two threads missing the same key create only
            // one record. The server-id map takes the record's id at creation.
            synchronized (lock) {
                record = recordsByKey.get(key);
                if (record == null) {
                    record = createRecord(contract);
                    record.setKeySuffix(suffix);
                    record.setParentContract(parent);
                    recordsByKey.put(key, record);
                    recordsByServerId.put(record.getServerId(), record);
                }
            }
        }
        return record;
    }

    public Record getRecordByServerId(String serverId) {
        return recordsByServerId.get(serverId);
    }

    @SuppressWarnings("unchecked")
    public void applyMarketDataUpdate(QuoteRequest quoteRequest) {
        // Each message is handled on its own; one with an empty server id is skipped before its
        // settings are parsed.
        List<FixMessage> messages = AlertUtils.findMessages(AlertFieldIds.serverIdField.getTag(), quoteRequest);
        int msgCount = messages.size();
        for (int i = 0; i < msgCount; i++) {
            FixMessage fixMessage = messages.get(i);
            String serverId = AlertFieldIds.serverIdField.readFrom(fixMessage);
            if (StringUtils.isNotEmpty(serverId)) {
                String requestSettings = AlertFieldIds.requestSettingsField.readFrom(fixMessage);
                parseRequestSettings(requestSettings);

                Record record = recordsByServerId.get(serverId);

                // A record not held here is looked up in the controller's secondary live cache,
                // then in its record store. If neither has it, the message is ignored.
                if (record == null) {
                    Control app = Control.getInstance();
                    record = app.getLiveCacheSecondary().getRecordByServerId(serverId);

                    if (record == null) {
                        record = app.getRecordStore().getRecordByServerId(serverId);
                    }
                }

                if (record != null) {
                    Boolean wipeMarketData = AlertFieldIds.wipeMarketDataField.readFrom(fixMessage);

                    // A wipe request clears the record's state unless it is a QS record, which
                    // only gets a warning. Otherwise the message is applied with a fresh change
                    // set that is not kept.
                    if (wipeMarketData != null && wipeMarketData) {
                        if (!QsRecordManager.isQsRecord(record)) {
                            CommonUtils2.logDebug("wipe market data requested for (serverId=" + record.getServerId() + ") " + record);
                            record.resetState(false);
                        } else {
                            CommonUtils2.logWarning("wipe market data ignored for snapshot(serverId=" + record.getServerId() + ") for " + record);
                        }
                    } else {
                        FixTagChangesSet changesSet = new FixTagChangesSet();
                        record.applyMessage(fixMessage, changesSet);
                    }
                }
            }
        }
    }
}
