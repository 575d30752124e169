package control;

import app.contracts.ComboContract;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;
import app.fix.FixMessage;
import app.impact.icons.TagBitmask;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import mktdata.MarketRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The market data of one contract (or of one contract in a named role, e.g. a combo leg or a
 * position), kept up to date from the server's "i" messages.
 *
 * <p>The record is known to the server by its server id (the contract spec, with the key suffix
 * when it has one). Updates arrive as fields (tags of app.xml.tags.AlertFieldIds / MarketDataField)
 * and go into the live book (applyMessage); each update that changed something is passed to the
 * listeners with its change set. Subscribing the first listener subscribes the record at the
 * server (Control.sendRecordsUpdate), removing the last one ends it.
 */
public class Record extends MarketDataEntry {

    /** Crypto orders go to the Paxos venue while set. */
    public static volatile boolean paxosMode;

    public enum MktOpenStatus {
        OPEN, CLOSED, PRE_OPEN, POST_CLOSE, UNKNOWN
    }

    public final List<RecordListener> listeners = new CopyOnWriteArrayList<>();
    public final List<Record> legs = new CopyOnWriteArrayList<>();
    public volatile String keySuffix;
    public volatile ComboContract parentContract;
    public volatile MarketRequest marketRequest;
    public volatile boolean snapshot;
    public volatile boolean snapshotRequested;
    public volatile boolean preferDelayed;
    public volatile Long snapshotTime;
    public volatile Record subRecord;
    public volatile Record sortingSnapshotRecord;
    public volatile String symbolOverride;
    public volatile String companyNameOverride;
    public volatile ContractDetails contractDetails;
    public final Map<String, String> requestSettings = new java.util.concurrent.ConcurrentHashMap<>();

    /** Set while a snapshot handler waits for the record's next update (QsRecordManager). */
    public final java.util.concurrent.atomic.AtomicBoolean changedFlag = new java.util.concurrent.atomic.AtomicBoolean();

    public Record(ComboContract contract) {
        super(contract, contract.getSpec());
    }

    /** A record the server knows under its own id (e.g. "QS1" of a snapshot quote). */
    public Record(ComboContract contract, String serverId) {
        super(contract, serverId);
    }

    public java.util.concurrent.atomic.AtomicBoolean getChangedFlag() {
        return changedFlag;
    }

    @Override
    public SecurityState createDelegate(ComboContract contract) {
        return new SecurityState(contract);
    }

    @Override
    public String getKeyName() {
        return "Record[" + getKey() + "]";
    }

    // ---- identity --------------------------------------------------------------------

    public void setKeySuffix(String suffix) {
        keySuffix = suffix;
    }

    public void setParentContract(ComboContract parent) {
        parentContract = parent;
    }

    /** The record's key: the contract spec, with ":suffix" for a named record. */
    public String recordKey() {
        return StringUtils.isNotEmpty(keySuffix) ? getKey() + ":" + keySuffix : getKey();
    }

    /** Id of the record at the server: its key. */
    public String getServerId() {
        return recordKey();
    }

    public ComboContract contract() {
        return getContract();
    }

    public ComboContract conidEx() {
        return getContract();
    }

    public ComboContract conidExchObj() {
        return getContract();
    }

    public ComboContract getConid() {
        return getContract();
    }

    public ComboContract getConidExchObject() {
        return getContract();
    }

    public String getConidEx() {
        return getKey();
    }

    public String getConIdEx() {
        return getKey();
    }

    public String getConidExchange() {
        return getKey();
    }

    public String conidExchange() {
        return getKey();
    }

    public String conidExch() {
        return getKey();
    }

    public String getExchange() {
        return getContract().getExchange();
    }

    public String exchange() {
        return getExchange();
    }

    // ---- subscription --------------------------------------------------------------------

    /** Adds the listener; true when it was not there yet. */
    public boolean addListener(RecordListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return false;
        }
        listeners.add(listener);
        return true;
    }

    /** Adds the listener and, with subscribeNow, subscribes the record at the server. */
    public boolean addListener(RecordListener listener, boolean subscribeNow) {
        boolean added = addListener(listener);
        if (added && subscribeNow) {
            Control.getInstance().sendRecordsUpdate(this);
        }
        return added;
    }

    public boolean removeListener(RecordListener listener) {
        return listeners.remove(listener);
    }

    /** Removes the listener and, with unsubscribeNow, ends the subscription when none is left. */
    public boolean removeListener(RecordListener listener, boolean unsubscribeNow) {
        boolean removed = removeListener(listener);
        if (removed && unsubscribeNow && listeners.isEmpty()) {
            Control.getInstance().unsubscribe(getKey());
        }
        return removed;
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public boolean subscribe(RecordListener listener) {
        return subscribe(listener, true);
    }

    /** Adds the listener; the first listener subscribes the record at the server. */
    public boolean subscribe(RecordListener listener, boolean subscribeOnServer) {
        boolean first = listeners.isEmpty();
        boolean added = addListener(listener);
        if (added && first && subscribeOnServer) {
            Control.getInstance().sendRecordsUpdate(this);
        }
        return added;
    }

    public boolean unsubscribe(RecordListener listener) {
        return unsubscribe(listener, true);
    }

    /** Removes the listener; when none is left the server subscription ends. */
    public boolean unsubscribe(RecordListener listener, boolean unsubscribeOnServer) {
        boolean removed = removeListener(listener);
        if (removed && listeners.isEmpty() && unsubscribeOnServer) {
            Control.getInstance().unsubscribe(getKey());
        }
        return removed;
    }

    /**
     * The request the record is subscribed with: its server id, exchange and the request
     * settings the server sent for it.
     */
    public MarketRequest getMarketRequest() {
        MarketRequest req = marketRequest;
        if (req == null) {
            req = new MarketRequest(getServerId(), getExchange(), TagBitmask.EMPTY, null, null, requestSettings.get("tradingClass"));
            req.setPreferDelayed(preferDelayed);
            req.snapshot = snapshot;
            marketRequest = req;
        }
        return req;
    }

    /** Settings the server asked this record's requests to carry. */
    public void applyRequestSettings(Map<String, String> settings) {
        requestSettings.putAll(settings);
        String delayed = settings.get("delayed");
        if (delayed != null) {
            preferDelayed = "1".equals(delayed) || "true".equalsIgnoreCase(delayed);
        }
        marketRequest = null;
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    public boolean isPreferDelayed() {
        return preferDelayed;
    }

    public void setSnapshotRequested(boolean requested) {
        snapshotRequested = requested;
        snapshot = requested;
        marketRequest = null;
    }

    /** Server time (ms) of the data when it came from a snapshot, null for streaming data. */
    public Long getSnapshotTime() {
        return snapshotTime;
    }

    /**
     * Applies one update: the fields go into the live book; listeners hear of it when something
     * changed.
     */
    public void applyMessage(FixMessage update, FixTagChangesSet changes) {
        applyUpdate(update, changes);
        if (snapshot) {
            snapshotTime = System.currentTimeMillis() - Control.getInstance().getServerTimeDiff();
        }
        if (!changes.isEmpty()) {
            for (RecordListener l : listeners) {
                l.onRecordEvent(this, changes);
            }
        }
    }

    /** Forgets all data (e.g. the server asked to wipe it). */
    public void reset() {
        resetState(true);
        snapshotTime = null;
    }

    // ---- legs ---------------------------------------------------------------------------------

    public boolean isCombo() {
        return getContract().hasLegs();
    }

    /** Records of the legs of a combo, created on first use. */
    public List<Record> getLegs() {
        if (legs.isEmpty() && isCombo()) {
            for (Object o : getContract().getLegs()) {
                ComboContract.ComboLeg leg = (ComboContract.ComboLeg) o;
                legs.add(Control.getInstance().createRecord(leg.getContract(), getContract(), null));
            }
        }
        return new ArrayList<>(legs);
    }

    public List<Record> legs() {
        return getLegs();
    }

    public List<Record> getLegsList() {
        return getLegs();
    }

    /** The record of the same contract used for the details row of a quote. */
    public Record getOrCreateSubRecord() {
        Record r = subRecord;
        if (r == null) {
            r = Control.getInstance().getRecordWithName(getContract(), "details");
            subRecord = r;
        }
        return r;
    }

    /** A copy of the values used to sort rows, frozen until the next sort. */
    public Record getSortingSnapshotRecord() {
        return sortingSnapshotRecord;
    }

    public void setSortingSnapshotRecord(Record r) {
        sortingSnapshotRecord = r;
    }

    // ---- values -------------------------------------------------------------------------------

    /** The current value of the field: the live book, else the security state. */
    public final String value(AlertFieldIds.AlertFieldType type) {
        int tag = type.getTag();
        String v = liveBook.getFieldValue(tag);
        return StringUtils.isNotEmpty(v) ? v : store.getFieldValue(tag);
    }

    public String getSymbol() {
        String s = symbolOverride;
        if (s != null) {
            return s;
        }
        String v = value(AlertFieldIds.SYMBOL);
        return v != null ? v : store.getSymbol();
    }

    public String symbol() {
        return getSymbol();
    }

    public void setSymbol(String symbol) {
        symbolOverride = symbol;
    }

    public String getCompanyName() {
        String c = companyNameOverride;
        return c != null ? c : value(AlertFieldIds.COMPANY_NAME);
    }

    public String companyName() {
        return getCompanyName();
    }

    public void setCompanyName(String name) {
        companyNameOverride = name;
    }

    public String getSecType() {
        String v = value(AlertFieldIds.SEC_TYPE);
        return v != null ? v : getMarket().getCode();
    }

    public String secType() {
        return getSecType();
    }

    public String getSecTypeCode() {
        return getSecType();
    }

    public SecurityType secTypeObj() {
        return SecurityType.fromCode(getSecType());
    }

    public SecurityType getSecurityType() {
        return secTypeObj();
    }

    public SecurityType getSecTypeObj() {
        return secTypeObj();
    }

    public String getCurrency() {
        String v = value(AlertFieldIds.CURRENCY);
        return v != null ? v : store.getCurrency();
    }

    public String currency() {
        return getCurrency();
    }

    public String getListingExchange() {
        return value(AlertFieldIds.LISTING_EXCHANGE);
    }

    public String listingExchange() {
        return getListingExchange();
    }

    public String getDirectedExchange() {
        return value(AlertFieldIds.DIRECTED_EXCHANGE);
    }

    public String directedExchange() {
        return getDirectedExchange();
    }

    public String getUnderlying() {
        return value(AlertFieldIds.UNDERLYING);
    }

    public String underlying() {
        return getUnderlying();
    }

    public String getLocalSymbol() {
        return value(AlertFieldIds.LOCAL_SYMBOL);
    }

    public String localSymbol() {
        return getLocalSymbol();
    }

    public String expiry() {
        return value(AlertFieldIds.EXPIRY);
    }

    public String getLastPrice() {
        return value(AlertFieldIds.lastPriceField);
    }

    public String lastPrice() {
        return getLastPrice();
    }

    public String getLast() {
        return getLastPrice();
    }

    public String getBid() {
        return value(AlertFieldIds.bidPriceField);
    }

    public String getBidPrice() {
        return getBid();
    }

    public String bidPrice() {
        return getBid();
    }

    public String getAsk() {
        return value(AlertFieldIds.askPriceField);
    }

    public String getAskPrice() {
        return getAsk();
    }

    public String askPrice() {
        return getAsk();
    }

    public String getBidSize() {
        return value(AlertFieldIds.bidSizeField);
    }

    public String bidSize() {
        return getBidSize();
    }

    public String getAskSize() {
        return value(AlertFieldIds.askSizeField);
    }

    public String askSize() {
        return getAskSize();
    }

    public String getLastSize() {
        return value(AlertFieldIds.lastSizeField);
    }

    public String lastSize() {
        return getLastSize();
    }

    public String getBidExchange() {
        return value(AlertFieldIds.bidExchangeField);
    }

    public String bidBboExchange() {
        return getBidExchange();
    }

    public String getAskExchange() {
        return value(AlertFieldIds.askExchangeField);
    }

    public String askBboExchange() {
        return getAskExchange();
    }

    public String getLastExchange() {
        return value(AlertFieldIds.lastExchangeField);
    }

    public String lastBboExchange() {
        return getLastExchange();
    }

    public String getChange() {
        return value(AlertFieldIds.changeField);
    }

    public String change() {
        return getChange();
    }

    public String getChangePercent() {
        return value(AlertFieldIds.changePercentField);
    }

    public String getHigh() {
        return value(AlertFieldIds.highField);
    }

    public String getHighPrice() {
        return getHigh();
    }

    public String getLow() {
        return value(AlertFieldIds.lowField);
    }

    public String getLowPrice() {
        return getLow();
    }

    public String getClosePrice() {
        return value(AlertFieldIds.closeField);
    }

    public String getVolume() {
        return value(AlertFieldIds.volumeField);
    }

    public String getPosition() {
        return value(AlertFieldIds.positionField);
    }

    public String position() {
        return getPosition();
    }

    public String getMarketDataAvailability() {
        return value(AlertFieldIds.mktDataAvailabilityField);
    }

    public String getMktDataAvailability() {
        return getMarketDataAvailability();
    }

    public String getDataAvailability() {
        return getMarketDataAvailability();
    }

    public String mktDataAvailability() {
        return getMarketDataAvailability();
    }

    public String getYesBid() {
        return value(AlertFieldIds.yesBidField);
    }

    public String yesBid() {
        return getYesBid();
    }

    public String yesAsk() {
        return value(AlertFieldIds.yesAskField);
    }

    public String getNoBid() {
        return value(AlertFieldIds.noBidField);
    }

    public String noBid() {
        return getNoBid();
    }

    public String noAsk() {
        return value(AlertFieldIds.noAskField);
    }

    public String getDescription1() {
        return value(AlertFieldIds.CONTRACT_DESCRIPTION_1);
    }

    public String contractDescription1() {
        return getDescription1();
    }

    public String getDescription2() {
        return value(AlertFieldIds.CONTRACT_DESCRIPTION_2);
    }

    public String contractDescription2() {
        return getDescription2();
    }

    public String getDescription3() {
        return value(AlertFieldIds.CONTRACT_DESCRIPTION_3);
    }

    public String getDescription4() {
        return value(AlertFieldIds.CONTRACT_DESCRIPTION_4);
    }

    public String contractDescription() {
        return value(AlertFieldIds.CONTRACT_DESCRIPTION);
    }

    /** The order description: symbol, contract description and exchange. */
    public String getOrderDescriptionWithContractAndExchange() {
        StringBuilder sb = new StringBuilder();
        String symbol = getSymbol();
        if (StringUtils.isNotEmpty(symbol)) {
            sb.append(symbol);
        }
        String desc = contractDescription();
        if (StringUtils.isNotEmpty(desc)) {
            sb.append(sb.length() > 0 ? " " : "").append(desc);
        }
        String exch = getExchange();
        if (StringUtils.isNotEmpty(exch)) {
            sb.append(sb.length() > 0 ? " @" : "@").append(exch);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    public String getTimeSeriesId() {
        return getServerId();
    }

    /** Reasons why trading is restricted, null when none. */
    public String[] getRestrictionReasons() {
        String v = value(AlertFieldIds.RESTRICTION_REASONS);
        return StringUtils.isNotEmpty(v) ? v.split(com.connection.fix.FixUtils.ITEM_SEPARATOR) : null;
    }

    public ContractDetails getContractDetails() {
        ContractDetails cd = contractDetails;
        return cd != null ? cd : getPriceRule();
    }

    public ContractDetails contractDetails() {
        return getContractDetails();
    }

    public void setContractDetails(ContractDetails cd) {
        contractDetails = cd;
        setPriceRule(cd);
    }

    public ContractDetails getOrCreateContractDetails() {
        ContractDetails cd = contractDetails;
        if (cd == null) {
            cd = getPriceOverride();
            contractDetails = cd;
        }
        return cd;
    }

    public ContractDetails getPriceFormat() {
        return getPriceRule();
    }

    public boolean isEventContract() {
        return SecurityType.isEventContract(getMarket());
    }

    public boolean isEventTrading() {
        return getContractData() != null;
    }

    public ComboContract getYesContract() {
        EventContractData d = getContractData();
        return d != null ? d.getYesInstrument() : null;
    }

    public ComboContract getNoContract() {
        EventContractData d = getContractData();
        return d != null ? d.getNoInstrument() : null;
    }

    /** No market data can be shown (the server reported the contract unavailable). */
    public boolean isUnavailable() {
        return "N".equals(getMarketDataAvailability());
    }

    /** The contract type is not supported by the app. */
    public boolean isUnsupported() {
        return secTypeObj() == SecurityType.UNKNOWN;
    }

    /** The feed is broken: the data is stale ("B" availability). */
    public boolean isBrokenFeed() {
        String a = getMarketDataAvailability();
        return a != null && a.indexOf('B') >= 0;
    }

    public MktOpenStatus getMktOpenStatus() {
        Boolean open = AlertFieldIds.MARKET_OPEN.getValue(liveBook);
        if (open == null) {
            return MktOpenStatus.UNKNOWN;
        }
        return open ? MktOpenStatus.OPEN : MktOpenStatus.CLOSED;
    }

    @Override
    public String toString() {
        return getKeyName();
    }
}
