package control;

import app.contracts.ComboContract;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;
import app.fix.FixMessage;
import app.impact.icons.ListenerRegistry;
import app.impact.icons.TagBitmask;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import atws.shared.persistent.CdSectionWrapperId;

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
public class Record extends MarketDataEntry implements EventContract, ContractHolder, TextProvider {

    /** Crypto orders go to the Paxos venue while set. */
    public static volatile boolean paxosMode;
    /** Crypto trades and orders show the Paxos crypto venue while set. */
    public static volatile boolean cryptoPaxosMode;
    /** Crypto positions show the native default exchange (the Paxos crypto venue) while set. */
    public static volatile boolean nativeDefaultExch;

    public enum MktOpenStatus {
        OPEN(app.resources.StringIds.OPEN), CLOSED(app.resources.StringIds.CLOSED),
        PRE_OPEN(app.resources.StringIds.PRE_OPEN), POST_CLOSE(app.resources.StringIds.POST_CLOSE),
        UNKNOWN(app.resources.StringIds.UNKNOWN), OVERNIGHT(app.resources.StringIds.OVERNIGHT);

        private final int textId;

        MktOpenStatus(int textId) {
            this.textId = textId;
        }

        /** The status as the screen shows it. */
        public String displayName() {
            return resources.StringResources.getString(textId);
        }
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
    public volatile Record sortingSnapshotRecord = this;
    public volatile String symbolOverride;
    public volatile String companyNameOverride;
    /** Industry and analyst rating of a contract that a company list (not market data) brought. */
    private volatile String industry;
    private volatile String analystRating;
    public volatile ContractDetails contractDetails;
    public final Map<String, String> requestSettings = new java.util.concurrent.ConcurrentHashMap<>();
    /** The fields the ContractProvider listeners ask for, and who hears of which. */
    public final ListenerRegistry registry = new ListenerRegistry();
    /** Set by setForceRefresh: the next subscribe sends the request even when unchanged. */
    public volatile boolean forceRefresh;
    /** The record stays subscribed at the server without listeners (unsubscribeImpl). */
    public volatile boolean keepSubscribed;
    /** A snapshot was asked for and has not come yet. */
    public final java.util.concurrent.atomic.AtomicBoolean snapshotInProgress = new java.util.concurrent.atomic.AtomicBoolean();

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

    /** The security state of the record, with the bond fields (bond data shows when it came). */
    @Override
    public SecurityState createDelegate(ComboContract contract) {
        return new BondState(contract);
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

    public String conidex() {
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

    /**
     * Adds the listener; true when it was not there yet. A ContractProvider also asks for its
     * market-data fields (and a PortfolioProvider for its portfolio fields), which join the
     * record's request.
     */
    public boolean addListener(RecordListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return false;
        }
        listeners.add(listener);
        if (listener instanceof ContractProvider) {
            registry.register((ContractProvider) listener);
            marketRequest = null;
        }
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
        boolean removed = listeners.remove(listener);
        if (removed && listener instanceof ContractProvider) {
            registry.unregister((ContractProvider) listener);
            marketRequest = null;
        }
        return removed;
    }

    /** Removes the listener and, with unsubscribeNow, ends the subscription when none is left. */
    public boolean removeListener(RecordListener listener, boolean unsubscribeNow) {
        boolean removed = removeListener(listener);
        if (removed && unsubscribeNow && listeners.isEmpty()) {
            Control.getInstance().unsubscribe(getServerId());
        }
        return removed;
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /**
     * Subscribes the listener and sends the record's request when it changed (or a refresh was
     * asked for with setForceRefresh).
     */
    public boolean subscribe(RecordListener listener) {
        boolean changed = subscribe(listener, true);
        if (changed || forceRefresh) {
            forceRefresh = false;
            Control.getInstance().sendRecordsUpdate(this);
        }
        return changed;
    }

    /**
     * Adds the listener. With requestFields its fields join the record's request; the result tells
     * whether the request changed (the first listener, or fields not asked for yet), so that the
     * caller sends it (Control.sendRecordsUpdate).
     */
    public boolean subscribe(RecordListener listener, boolean requestFields) {
        if (listener == null || listeners.contains(listener)) {
            return false;
        }
        boolean first = listeners.isEmpty();
        String before = requestedFields();
        listeners.add(listener);
        if (requestFields && listener instanceof ContractProvider) {
            registry.register((ContractProvider) listener);
        }
        boolean changed = first || !before.equals(requestedFields());
        if (changed) {
            marketRequest = null;
        }
        return changed;
    }

    /** Subscribes the listener again: its fields may have changed since it was added. */
    public boolean resubscribe(RecordListener listener, boolean requestFields) {
        String before = requestedFields();
        boolean first = listeners.isEmpty();
        listeners.remove(listener);
        if (listener instanceof ContractProvider) {
            registry.unregister((ContractProvider) listener);
        }
        subscribe(listener, requestFields);
        boolean changed = first || !before.equals(requestedFields());
        if (changed) {
            marketRequest = null;
        }
        return changed;
    }

    public boolean unsubscribe(RecordListener listener) {
        boolean changed = unsubscribe(listener, true);
        if (changed) {
            Control.getInstance().sendRecordsUpdate(this);
        }
        return changed;
    }

    /**
     * Removes the listener; true when the record's request changed (fields no longer asked for,
     * or no listener left), so that the caller sends it.
     */
    public boolean unsubscribe(RecordListener listener, boolean requestFields) {
        return unsubscribeImpl(listener, false, requestFields);
    }

    /**
     * Removes the listener. With keepSubscribed the record stays subscribed at the server even
     * without listeners (e.g. an order is still being sent); the result tells whether the request
     * changed.
     */
    public boolean unsubscribeImpl(RecordListener listener, boolean keepSubscribed, boolean requestFields) {
        String before = requestedFields();
        if (!listeners.remove(listener)) {
            return false;
        }
        if (listener instanceof ContractProvider) {
            registry.unregister((ContractProvider) listener);
        }
        this.keepSubscribed = keepSubscribed;
        boolean changed = !before.equals(requestedFields()) || (listeners.isEmpty() && !keepSubscribed);
        if (changed) {
            marketRequest = null;
        }
        return changed;
    }

    /** Subscribes the listener to the records of the legs; true when a leg's request changed. */
    public boolean subscribeAll(RecordListener listener, boolean requestFields) {
        boolean changed = false;
        for (Record leg : getLegs()) {
            changed |= leg.subscribe(listener, requestFields);
        }
        return changed;
    }

    public boolean unsubscribeAll(RecordListener listener, boolean requestFields) {
        boolean changed = false;
        for (Record leg : getLegs()) {
            changed |= leg.unsubscribe(listener, requestFields);
        }
        return changed;
    }

    /**
     * Subscribes the listener to a snapshot of the record (asked for with
     * Control.requestSnapshot); with requestFields its fields are asked for.
     */
    public boolean subscribeSnapshot(RecordListener listener, boolean requestFields) {
        boolean changed = subscribe(listener, requestFields);
        setSnapshotRequested(true);
        snapshotInProgress.set(true);
        return changed;
    }

    /** Stops telling the provider of changes (the record stays subscribed). */
    public void detach(ContractProvider provider) {
        removeListener(provider);
    }

    /** The listener asks for fields of its own and hears of changes through the registry. */
    public boolean isRegistered(RecordListener listener) {
        for (java.util.Set<ContractProvider> set : registry.listenersByTag.values()) {
            if (set.contains(listener)) {
                return true;
            }
        }
        return false;
    }

    /** The market-data tags and portfolio fields the listeners ask for, as one text. */
    public String requestedFields() {
        String partitions = registry.describePartitions();
        return registry.getPendingTags() + (partitions != null ? partitions : "");
    }

    /** The next subscribe (one-argument) sends the request even when it did not change. */
    public void setForceRefresh(boolean force) {
        forceRefresh = force;
    }

    /**
     * The request the record is subscribed with: its server id, exchange and the request
     * settings the server sent for it.
     */
    public MarketRequest getMarketRequest() {
        MarketRequest req = marketRequest;
        if (req == null) {
            req = new MarketRequest(getServerId(), getExchange(), TagBitmask.fromTags(registry.getPendingTags()), null, null, requestSettings.get("tradingClass"));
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
        PortfolioSubscription stateChanges = store.newFieldChanges();
        // value() reads the books from other threads: it sees an update whole
        synchronized (this) {
            store.applyFields(update, stateChanges);
            changes.addAll(stateChanges);
            applyUpdate(update, changes);
            // the contract's description (ContractOpener waits for it), as a scanner record reads it
            String description = AlertFieldIds.DESCRIPTION.get(update);
            if (description != null) {
                setDescription(description);
            }
        }
        lastUpdate = System.currentTimeMillis();
        // the names of the quote's BBO exchanges are asked when its key comes, so that a tap on an exchange finds them
        String bboKey = update.getFieldValue(BBO_EXCHANGE);
        if (StringUtils.isNotEmpty(bboKey)) {
            Control.getInstance().getBboExchanges(bboKey);
        }
        if (OddLotMarketData.Companion.hasOddLotData(update)) {
            oddLot.update(update, changes);
        }
        if (snapshot) {
            snapshotTime = System.currentTimeMillis() - Control.getInstance().getServerTimeDiff();
        }
        snapshotInProgress.set(false);
        if (!changes.isEmpty()) {
            for (RecordListener l : listeners) {
                if (!isRegistered(l)) {
                    l.onRecordEvent(this, changes);
                }
            }
            registry.notifyListeners(this, changes);
            registry.notifyPartitionListeners(this);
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
        synchronized (legs) {
            if (legs.isEmpty() && isCombo()) {
                for (Object o : getContract().getLegs()) {
                    ComboContract.ComboLeg leg = (ComboContract.ComboLeg) o;
                    legs.add(Control.getInstance().createRecord(leg.getContract(), getContract(), null));
                }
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

    /** The record whose values sort the rows: the record itself unless a copy was set. */
    public Record getSortingSnapshotRecord() {
        return sortingSnapshotRecord;
    }

    public void setSortingSnapshotRecord(Record r) {
        sortingSnapshotRecord = r;
    }

    // ---- values -------------------------------------------------------------------------------

    /** The current value of the field: the live book, else the security state. */
    public final synchronized String value(AlertFieldIds.AlertFieldType type) {
        int tag = type.getTag();
        String v = liveBook.getFieldValue(tag);
        return StringUtils.isNotEmpty(v) ? v : store.getFieldValue(tag);
    }

    public String getSymbol() {
        String s = symbolOverride;
        if (s != null) {
            return s;
        }
        String v = value(AlertFieldIds.UNDERLYING);
        return v != null ? v : store.getQuoteRoute();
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

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getAnalystRating() {
        return analystRating;
    }

    public void setAnalystRating(String analystRating) {
        this.analystRating = analystRating;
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

    public String bid() {
        return getBid();
    }

    public String ask() {
        return getAsk();
    }

    public String bidExchange() {
        return getBidExchange();
    }

    public String askExchange() {
        return getAskExchange();
    }

    public String lastExchange() {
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

    /** The market data state of the record; null until its market data arrived. */
    public String marketData() {
        return getMarketDataAvailability();
    }

    /** The trading class the record is requested with (its request settings), null without one. */
    public String tradingClass() {
        return requestSettings.get("tradingClass");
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

    public String description1() {
        return getDescription1();
    }

    public String getDescription2() {
        return value(AlertFieldIds.CONTRACT_DESCRIPTION_2);
    }

    public String contractDescription2() {
        return getDescription2();
    }

    public String description2() {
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

    /** The contract's price rule, as its contract details give it. */
    public ContractDetails priceRule() {
        return getPriceRule();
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

    /** The pips of the prices (see getPips). */
    public int getPriceFormat() {
        return getPips();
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
        // a record without data yet (no security type from the server) is not known to be unsupported
        return value(AlertFieldIds.SEC_TYPE) != null && secTypeObj() == SecurityType.UNKNOWN;
    }

    /** The feed is broken: the data is stale ("B" availability). */
    public boolean isBrokenFeed() {
        String a = getMarketDataAvailability();
        return a != null && a.indexOf('B') >= 0;
    }

    public MktOpenStatus getMktOpenStatus() {
        Boolean open = AlertFieldIds.MARKET_OPEN.parseText(value(AlertFieldIds.MARKET_OPEN));
        if (open == null) {
            return MktOpenStatus.UNKNOWN;
        }
        return open ? MktOpenStatus.OPEN : MktOpenStatus.CLOSED;
    }

    // ---- fields the dictionary has no name for -----------------------------------------------

    /** Flags of a streamed quote field: its changes are reported, it is not security state. */
    private static final int QUOTE_FIELD_FLAGS = AlertFieldIds.askPriceField.getFlags();

    /**
     * The tag of a field the record shows, registered as a quote field unless the dictionary knows
     * the tag. Tags below 704 are the MarketDataField numbers that the columns and panels
     * subscribe with for the value; the others are this client's own, from 9001 up.
     */
    private static int field(int tag, String name) {
        if (AlertFieldIds.findType(tag) == null) {
            new AlertFieldIds.IntKeyDescriptor(tag, name, QUOTE_FIELD_FLAGS);
        }
        return tag;
    }

    // quote values (MarketDataField numbers)
    private static final int MARKET_VALUE = field(11, "marketValue");
    private static final int AVG_PRICE = field(12, "avgPrice");
    private static final int AVG_VOLUME = field(30, "avgVolume");
    private static final int OPEN = field(43, "open");
    private static final int POSITION_TEXT = field(45, "positionText");
    private static final int UNREALIZED_PNL = field(47, "unrealizedPnl");
    private static final int REALIZED_PNL = field(56, "realizedPnl");
    private static final int UNREALIZED_PNL_PCT = field(57, "unrealizedPnlPct");
    private static final int CALENDAR_DAYS = field(60, "calendarDays");
    private static final int DELTA = field(65, "delta");
    private static final int GAMMA = field(66, "gamma");
    private static final int VEGA = field(67, "vega");
    private static final int THETA = field(68, "theta");
    private static final int ASK_NBBO = field(69, "askNbbo");
    private static final int BID_NBBO = field(70, "bidNbbo");
    private static final int LAST_NBBO = field(71, "lastNbbo");
    private static final int TOTAL_BENEFITS = field(76, "totalBenefits");
    private static final int SYMBOL_VALUE = field(78, "symbolValue");
    private static final int STRIKE_TEXT = field(87, "strikeText");
    private static final int TIME_VALUE_PCT = field(95, "timeValuePct");
    private static final int CONTRACT_CLARIFICATION = field(471, "contractClarification");

    // quote values (own numbers)
    private static final int MID_PRICE = field(9001, "midPrice");
    private static final int MARK_PRICE = field(9002, "markPrice");
    private static final int HIGH_52 = field(9003, "high52");
    private static final int LOW_52 = field(9004, "low52");
    private static final int WEEK_OPEN = field(9005, "weekOpen");
    private static final int OPEN_INTEREST = field(9006, "openInterest");
    private static final int IMPLIED_VOL = field(9007, "impliedVolatility");
    private static final int IV_CHANGE = field(9008, "ivChange");
    private static final int IV_PERCENTILE = field(9009, "ivPercentile");
    private static final int HIST_VOL = field(9010, "histVolatility");
    private static final int MARKET_CAP = field(9011, "marketCap");
    private static final int PE = field(9012, "pe");
    private static final int EPS = field(9013, "eps");
    private static final int DIVIDEND_YIELD = field(9014, "dividendYield");
    private static final int DIVIDEND_AMOUNT = field(9015, "dividendAmount");
    private static final int DIVIDEND_DATE = field(9016, "dividendDate");
    private static final int DIVIDEND_FREQUENCY = field(9017, "dividendFrequency");
    private static final int LAST_YIELD = field(9018, "lastYield");
    private static final int BID_YIELD = field(9019, "bidYield");
    private static final int ASK_YIELD = field(9020, "askYield");
    private static final int SPREAD = field(9021, "spread");
    private static final int FUNDING_RATE = field(9022, "fundingRate");
    private static final int FUNDING_RATE_TIME = field(9023, "fundingRateAdjustmentTime");
    private static final int BREAK_EVEN_BUY = field(9024, "breakEvenBuy");
    private static final int BREAK_EVEN_SELL = field(9025, "breakEvenSell");
    private static final int BREAK_EVEN_BUY_2 = field(9026, "breakEvenBuySecondary");
    private static final int BREAK_EVEN_SELL_2 = field(9027, "breakEvenSellSecondary");
    private static final int IN_THE_MONEY = field(9028, "inTheMoney");
    private static final int PREMIUM = field(9029, "premium");
    private static final int NET_EXPENSE = field(9030, "netExpense");
    private static final int PRICE_STATUS = field(9031, "priceStatus");
    private static final int SNAPSHOT_PRICE = field(9032, "snapshotPrice");
    private static final int PIPS = field(9033, "pips");
    private static final int TREND = field(9034, "trend");
    private static final int SECONDARY_PRICE = field(9035, "secondaryPrice");
    private static final int CHANGE_DATE = field(9036, "changeDate");
    private static final int OPEN_TIME = field(9037, "openTime");
    private static final int CLOSE_TIME = field(9038, "closeTime");
    private static final int VDR_TIME = field(9039, "vdrTimestamp");
    private static final int SERVER_TIME = field(9040, "snapshotServerTime");
    private static final int BBO_EXCHANGE = field(9041, "bboExchange");
    private static final int MARKET_DATA_MODE = AlertFieldIds.DATA_MODE.getTag();
    private static final int STREAM_OFF = field(9043, "streamOff");
    private static final int DELAYED = field(9044, "delayed");
    private static final int STALE = field(9045, "stale");
    private static final int AUX_TOP = field(9046, "auxTop");
    private static final int AUX_BOTTOM = field(9047, "auxBottom");
    private static final int EXTRA_TOP = field(9048, "extraTop");
    private static final int EXTRA_BOTTOM = field(9049, "extraBottom");
    private static final int FUTURES_DETAIL = field(9050, "futuresDetail");
    private static final int WARRANT_DETAIL = field(9051, "warrantDetail");
    private static final int BOND_DETAIL = field(9052, "bondDetail");
    private static final int DEFAULT_DETAIL = field(9053, "defaultDetail");
    private static final int DEFAULT_DETAIL_2 = field(9054, "defaultSecondaryDetail");
    private static final int BEST_BID_SIZE = field(9055, "bestBidSize");
    private static final int EXCHANGE_SUFFIX = field(9057, "exchangeSuffix");
    private static final int PRICE_SCALE = field(9058, "priceScale");
    private static final int MIN_MOVE = field(9059, "minMove");
    private static final int MIN_MOVE_2 = field(9060, "minMove2");
    private static final int MAX_PRECISION = field(9061, "maxPrecision");
    // order condition values; numbers chosen here, next in this group
    private static final int SHORTABLE_SHARES = field(9062, "shortableShares");
    private static final int FEE_RATE = field(9063, "feeRate");
    // screener cell values; numbers chosen here
    private static final int TRADING_STATUS = field(9064, "tradingStatus");
    private static final int MARKET_STATE = field(9065, "marketState");
    private static final int PRICE_DIRECTION = field(9066, "priceDirection");

    // position and P&L values
    private static final int DAILY_PNL = AlertFieldIds.DAILY_PNL.getTag();
    private static final int RELATIVE_PNL = field(9102, "relativePnl");
    private static final int COST_BASIS = field(9103, "costBasis");
    private static final int PCT_OF_PORTFOLIO = field(9104, "pctOfPortfolio");
    private static final int ALT_QUANTITY = field(9105, "altQuantity");
    private static final int POSITION_LABEL = field(9106, "positionLabel");
    private static final int INDEPENDENT_POSITION = field(9107, "independentPosition");
    private static final int EXT_POS_HOLDER = AlertFieldIds.EXT_POS_HOLDER.getTag();
    private static final int EXT_POS_TEXT = field(9109, "extPosText");
    private static final int POSITION_SUMMARY = field(9110, "positionSummary");
    private static final int POSITIONS = AlertFieldIds.POSITIONS.getTag();
    private static final int PARTITIONS = field(9112, "partitions");
    private static final int SESSION_POSITIONS = field(9113, "sessionPositions");
    private static final int EXERCISE_INFO = field(9115, "exerciseInfo");
    private static final int ZIGZAG_TARGET = field(9116, "zigzagTarget");
    private static final int SHARES = field(9117, "shares");
    private static final int UNIT_OF_QUANTITY = field(9118, "unitOfQuantity");

    // event contract values
    private static final int YES_LAST = field(9201, "yesLast");
    private static final int NO_LAST = field(9202, "noLast");
    private static final int YES_SIZE = field(9203, "yesSize");
    private static final int NO_SIZE = field(9204, "noSize");
    private static final int EVENT_KEY = field(9205, "eventKey");
    private static final int EVENT_DATE = field(9206, "eventDate");
    private static final int EVENT_NAME = field(9207, "eventName");
    private static final int EVENT_CATEGORY = AlertFieldIds.CATEGORY.getTag();
    private static final int EVENT_SUB_CATEGORY = AlertFieldIds.SUB_CATEGORY.getTag();
    private static final int EVENT_CURRENCY = field(9210, "eventCurrency");
    private static final int EVENT_STRIKE = field(9211, "eventStrike");
    private static final int COUNTERPARTY = field(9212, "counterparty");

    // contract values
    private static final int SHORT_SYMBOL = field(9301, "shortSymbol");
    private static final int LONG_NAME = AlertFieldIds.FULL_COMPANY_NAME.getTag();
    private static final int TRUNCATED_DESCRIPTION = field(9303, "truncatedDescription");
    private static final int FOP_DESCRIPTION = field(9304, "fopDescription");
    private static final int COMBO_DESCRIPTION = field(9305, "comboDescription");
    private static final int LEGS_TEXT = field(9306, "legsText");
    private static final int LEG_IDS = AlertFieldIds.LEG_IDS.getTag();
    private static final int UNDERLYING_CONIDEX = field(9308, "underlyingConidEx");
    private static final int ROLLOVER_CONIDEX = field(9309, "rolloverConidEx");
    private static final int LINKED_CONID = field(9310, "linkedConid");
    private static final int COMPANY_CONID = field(9311, "companyConid");
    private static final int PRODUCT_CONID = field(9312, "productConid");
    private static final int TRADING_CONIDEX = field(9313, "tradingConidEx");
    private static final int PREFERRED_CONIDEX = field(9314, "preferredConidEx");
    private static final int MIC = field(9315, "mic");
    private static final int EXCHANGE_NAME = AlertFieldIds.EXCHANGE_NAME.getTag();
    private static final int EXCHANGE_TIME_ZONE = field(9317, "exchangeTimeZone");
    private static final int CHART_PERIODS = field(9319, "chartPeriods");
    private static final int COMBO_TYPES = field(9320, "availableComboTypes");
    private static final int IMPACT_SYMBOL = field(9321, "impactBackendSymbol");
    private static final int REMOTE_SYMBOL = field(9322, "remoteSymbol");
    private static final int CURRENCY_LABEL = field(9323, "currencyLabel");
    private static final int PRICE_CURRENCY = AlertFieldIds.TRADING_CURRENCY.getTag();
    private static final int CLARIFICATION_ID = field(9325, "clarificationId");
    private static final int CLARIFICATION_TEXT = field(9326, "clarificationText");
    private static final int BOND_IDENTIFIER = field(9327, "bondIdentifier");
    private static final int SECTOR = AlertFieldIds.SECTOR_NAME.getTag();
    private static final int LOGO_ID = field(9329, "logoId");
    private static final int COUNTRY_FLAG = field(9330, "countryFlag");
    private static final int EXCHANGE_LOCATION = field(9331, "exchangeLocation");
    private static final int NEWS_ID = field(9332, "newsId");
    private static final int WIDGET_ID = field(9333, "widgetId");
    private static final int SECTIONS_ID = field(9334, "sectionsId");
    private static final int SECTIONS = field(9335, "sections");
    private static final int HOT_SECTIONS = field(9336, "hotSections");
    private static final int SECTION_TABS = field(9337, "sectionsByTab");
    private static final int TOPICS = field(9338, "topics");
    private static final int RECORD_TYPE = field(9339, "recordType");
    private static final int CUSTOM_DESCRIPTION = field(9340, "customDescription");
    private static final int HTML_DESCRIPTION = field(9341, "htmlDescription");
    private static final int QUOTE_BAR_TEXT = field(9342, "quoteBarText");
    private static final int SUBTITLE = field(9343, "subtitle");
    private static final int OPTION_NAME = field(9344, "optionName");
    private static final int TOOLTIP = field(9345, "tooltip");
    private static final int STATUS_TEXT = AlertFieldIds.STATUS_TEXT.getTag();
    private static final int CLEARING_ROUTING = field(9347, "clearingRouting");
    private static final int ROUTING_EXCHANGE = field(9348, "routingExchange");
    private static final int EFFECTIVE_ROUTING = field(9349, "effectiveRoutingExchange");
    private static final int OWNER = field(9350, "owner");
    private static final int ALERT_TEXT = field(9351, "alertText");
    private static final int NOTICE = field(9352, "notice");
    private static final int NOTICE_SUFFIX = field(9353, "noticeSuffix");
    private static final int CONFIRMATION_MESSAGE = field(9354, "confirmationMessage");
    private static final int CONFIRMATION_NOTE = field(9355, "confirmationNote");
    private static final int COMMISSION_NOTICE = field(9356, "commissionNotice");
    private static final int MARKET_NOTE = field(9357, "marketNote");
    private static final int SHORT_AVAILABILITY = field(9358, "shortAvailability");
    private static final int UPGRADE_URL = field(9359, "upgradeMarketDataUrl");
    private static final int SHARE_URL = field(9360, "shareUrl");
    private static final int INFO_URL = field(9361, "infoUrl");
    private static final int BOND_REPORT_URL = field(9362, "bondReportUrl");
    private static final int LEFT_LINK = field(9363, "leftLink");
    private static final int RIGHT_LINK = field(9364, "rightLink");
    private static final int FUND_DESCRIPTION = field(9365, "fundDescription");
    private static final int TRADING_PERMISSION = AlertFieldIds.TRADING_PERMISSIONS.getTag();
    private static final int TRADING_DISCLOSURES = field(9367, "tradingDisclosures");
    private static final int TRADING_INELIGIBILITY = field(9368, "tradingIneligibilityReasons");
    private static final int RESTRICTION = field(9369, "restriction");
    private static final int MARGINS = AlertFieldIds.MARGINS.getTag();
    private static final int CONTRACT_INFO_JSON = field(9371, "contractSpecificInfo");
    private static final int RECORD_JSON = field(9372, "recordJson");
    private static final int ATTRIBUTES = field(9373, "attributes");
    private static final int QUOTE_INFO_PERMISSIONS = field(9374, "quoteInfoPermissions");
    private static final int MARGIN_INFO = field(9375, "marginInfo");
    private static final int BAG_DATA = field(9376, "bagData");
    private static final int CHART_CONFIG = field(9377, "chartConfig");
    private static final int STUDY_DATA = field(9378, "studyData");
    private static final int CHART_INFO = field(9379, "chartInfo");
    private static final int FUND_NAME = field(9380, "fundName");
    private static final int JSON_GROUPS = field(9381, "groups");
    private static final int ACCOUNT_NAME = field(9382, "accountName");
    private static final int CONTRACT_FORM = field(9384, "contractForm");
    // numbers chosen here, next in this group
    private static final int PRICE_TRIGGER_METHODS = field(9385, "availablePriceTriggerMethodIds");
    private static final int TEXT_LABEL = field(9386, "textLabel");
    /** The account's cash available for the contract; field id chosen here (the stand-in server uses it). */
    private static final int CASH_QUANTITY = field(9387, "cashQuantity");
    private static final int TRADING_PERMISSIONS = field(9388, "tradingPermissions");

    // flags
    private static final int FLAGS = field(9401, "recordFlags");

    /**
     * Flags of the record, each a letter of the FLAGS field: the server lists the ones that hold.
     */
    private static final char F_EXPIRED = 'E', F_CLOSED = 'C', F_LOCKED = 'L', F_HIGHLIGHTED = 'H', F_LIVE = 'V',
            F_PARTITIONED = 'P', F_DELIVERY = 'D', F_DERIVED = 'd', F_FORECAST = 'F', F_RECURRING = 'R',
            F_ALERTABLE = 'A', F_OPPOSITE_RESTRICTED = 'O', F_IMPACT_ELIGIBLE = 'I', F_OVERNIGHT = 'N',
            F_US_OVERNIGHT = 'n', F_AUTO_ROUTED = 'r', F_AUTO_ROLL = 'a', F_PLACEHOLDER = 'p', F_CLOSING = 'c',
            F_SUFFIXED = 's', F_COMMISSION_SUFFIXED = 'm', F_AUTO_SUFFIXED = 'u', F_ITALIC = 'i',
            F_INACTIVE = 'x', F_REMOVED = 'X', F_RESTRICTED = 'T', F_SIMPLIFIED_EXCHANGE = 'S', F_VDR = 'v',
            F_DISCLAIMER = 'W', F_CURRENCY_INT = 'Z', F_SNAPSHOT_ALLOWED = 'Q',
            F_CONNECTIONS = 'K', F_EXPIRY_DAYS = 'Y', F_EVENT_INFO = 'B', F_CUSTOM_DESCRIPTION = 'U',
            F_CAN_ADVANCE = 'G', F_ORDERS_ALLOWED = 'o', F_POSITIONS = 'e', F_PERF_DETAILS = 'f',
            F_OPT_PERFORMANCE = 'g', F_EXIT_STRATEGY = 'h', F_PRICE_RANGE = 'j', F_CHART_RESTRICTED = 'l',
            F_ORDERING = 'q', F_TRADING_ALLOWED = 't', F_POSITION_VISIBLE = 'z';

    // ---- reading fields ------------------------------------------------------------------------

    /** The current text of the field: the live book, else the security state (whole updates, as value). */
    public final synchronized String text(int tag) {
        String v = liveBook.getFieldValue(tag);
        return StringUtils.isNotEmpty(v) ? v : store.getFieldValue(tag);
    }

    /** The flag letter is listed in the FLAGS field; null while the record has no flags. */
    private Boolean flag(char letter) {
        String flags = text(FLAGS);
        return flags == null ? null : flags.indexOf(letter) >= 0;
    }

    private boolean isFlagged(char letter) {
        return Boolean.TRUE.equals(flag(letter));
    }

    private Integer intOf(int tag) {
        try {
            String v = text(tag);
            return StringUtils.isNotEmpty(v) ? Integer.valueOf(v.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Long longOf(int tag) {
        try {
            String v = text(tag);
            return StringUtils.isNotEmpty(v) ? Long.valueOf(v.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Double doubleOf(int tag) {
        try {
            String v = text(tag);
            return StringUtils.isNotEmpty(v) ? Double.valueOf(v.trim().replace(",", "")) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The entries of a list field (ITEM_SEPARATOR between them), null without the field. */
    private List<String> listOf(int tag) {
        String v = text(tag);
        if (StringUtils.isEmpty(v)) {
            return null;
        }
        List<String> items = new ArrayList<>();
        for (String item : v.split(com.connection.fix.FixUtils.ITEM_SEPARATOR)) {
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    /** The JSON object of the field, null without it or when it cannot be read. */
    private org.json.JSONObject jsonOf(int tag) {
        String v = text(tag);
        if (StringUtils.isEmpty(v)) {
            return null;
        }
        try {
            return new org.json.JSONObject(v);
        } catch (org.json.JSONException e) {
            log.error("bad JSON in field " + tag + ": " + e.getMessage());
            return null;
        }
    }

    /** The text values of a JSON object field, by key. */
    private Map<String, String> mapOf(int tag) {
        org.json.JSONObject o = jsonOf(tag);
        if (o == null) {
            return null;
        }
        Map<String, String> map = new java.util.LinkedHashMap<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, o.optString(key));
        }
        return map;
    }

    /** A JSON object field's value under the key, as lists of text by key (chart settings). */
    private static Map<String, utils.StringVector> listsOf(org.json.JSONObject o, String key) {
        Map<String, utils.StringVector> map = new java.util.HashMap<>();
        org.json.JSONObject group = o != null ? o.optJSONObject(key) : null;
        if (group != null) {
            for (java.util.Iterator<String> it = group.keys(); it.hasNext(); ) {
                String id = it.next();
                map.put(id, vectorOf(group.optJSONArray(id)));
            }
        }
        return map;
    }

    private static Map<String, String> textsOf(org.json.JSONObject o, String key) {
        Map<String, String> map = new java.util.HashMap<>();
        org.json.JSONObject group = o != null ? o.optJSONObject(key) : null;
        if (group != null) {
            for (java.util.Iterator<String> it = group.keys(); it.hasNext(); ) {
                String id = it.next();
                map.put(id, group.optString(id));
            }
        }
        return map;
    }

    private static utils.StringVector vectorOf(org.json.JSONArray a) {
        utils.StringVector v = new utils.StringVector();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                v.add(a.optString(i));
            }
        }
        return v;
    }

    /** A value of a JSON group of the record (e.g. "fixed_data" of a bond), null without it. */
    public String getField(String group, String key) {
        org.json.JSONObject groups = jsonOf(JSON_GROUPS);
        org.json.JSONObject g = groups != null ? groups.optJSONObject(group) : null;
        return g != null && g.has(key) ? g.optString(key) : null;
    }

    // ---- quote values ----------------------------------------------------------------------------

    public String getMidPrice() { return text(MID_PRICE); }
    public String midPrice() { return getMidPrice(); }
    public String getMarkPrice() { return text(MARK_PRICE); }
    public String markPrice() { return getMarkPrice(); }
    public String getOpen() { return text(OPEN); }
    public String open() { return getOpen(); }
    public String high() { return getHigh(); }
    public String low() { return getLow(); }
    public String last() { return getLastPrice(); }
    public String getOpenValue() { return getOpen(); }
    public String getOpenPrice() { return getOpen(); }
    public String close() { return getClosePrice(); }
    public String closePrice() { return getClosePrice(); }
    public String getPrevClose() { return getClosePrice(); }
    public String getDailyHigh() { return getHigh(); }
    public String getDailyLow() { return getLow(); }
    public String getHigh52Week() { return text(HIGH_52); }
    public String high52() { return getHigh52Week(); }
    public String getLow52Week() { return text(LOW_52); }
    public String low52() { return getLow52Week(); }
    public String weekOpen() { return text(WEEK_OPEN); }
    public String getAvgVolume() { return text(AVG_VOLUME); }
    public String volumeToday() { return getVolume(); }
    public String volumeText() { return getVolume(); }
    public String volume() { return getVolume(); }
    public String getOpenInterest() { return text(OPEN_INTEREST); }
    public String openInterest() { return getOpenInterest(); }
    public String openInterestText() { return getOpenInterest(); }
    public String getIv() { return text(IMPLIED_VOL); }
    public String iv() { return getIv(); }
    public String impliedVolatility() { return getIv(); }
    public String ivChange() { return text(IV_CHANGE); }
    public String getIvPercentile() { return text(IV_PERCENTILE); }
    public String percentile() { return getIvPercentile(); }
    public String getHistVolatility() { return text(HIST_VOL); }
    public String histVolat() { return getHistVolatility(); }
    public String getMarketCap() { return text(MARKET_CAP); }
    public String marketCap() { return StringUtils.notNull(getMarketCap()); }
    public String getPe() { return text(PE); }
    public String peRatio() { return StringUtils.notNull(getPe()); }
    public String getEps() { return text(EPS); }
    public String getDividendYield() { return text(DIVIDEND_YIELD); }
    public String dividend() { return StringUtils.notNull(getDividendYield()); }
    public String getDividendAmount() { return text(DIVIDEND_AMOUNT); }
    public String getDividendDate() { return text(DIVIDEND_DATE); }
    public String getDividendFrequency() { return text(DIVIDEND_FREQUENCY); }
    public String dividendPrimaryValue() { return getDividendAmount(); }
    public String dividendSecondaryValue() { return getDividendYield(); }
    public String dividendTertiaryValue() { return getDividendDate(); }
    public String getDelta() { return text(DELTA); }
    public String delta() { return getDelta(); }
    public String getGamma() { return text(GAMMA); }
    public String gamma() { return getGamma(); }
    public String getTheta() { return text(THETA); }
    public String theta() { return getTheta(); }
    public String getVega() { return text(VEGA); }
    public String vega() { return getVega(); }
    public String getAskNbbo() { return text(ASK_NBBO); }
    public String getBidNbbo() { return text(BID_NBBO); }
    public String getLastNbbo() { return text(LAST_NBBO); }
    public Double getInTheMoney() { return doubleOf(IN_THE_MONEY); }
    public String getTimeValuePct() { return text(TIME_VALUE_PCT); }
    public String getTimeValuePercent() { return getTimeValuePct(); }
    public String getLastYield() { return text(LAST_YIELD); }
    public String getBidYield() { return text(BID_YIELD); }
    public String getAskYield() { return text(ASK_YIELD); }
    public String getSpread() { return text(SPREAD); }
    public String getFundingRate() { return text(FUNDING_RATE); }
    public Long getFundingRateAdjustmentTime() { return longOf(FUNDING_RATE_TIME); }
    /** The break-even prices, "" until the server sent them (the option chain's cells show them as text). */
    public String breakEvenBuy() { return app.logging.StringUtils.notNull(text(BREAK_EVEN_BUY)); }
    public String breakEvenSell() { return app.logging.StringUtils.notNull(text(BREAK_EVEN_SELL)); }
    public String breakEvenBuySecondary() { return app.logging.StringUtils.notNull(text(BREAK_EVEN_BUY_2)); }
    public String breakEvenSellSecondary() { return app.logging.StringUtils.notNull(text(BREAK_EVEN_SELL_2)); }
    public String premium() { return text(PREMIUM); }
    public String getNetExpense() { return text(NET_EXPENSE); }
    public String getPriceStatus() { return text(PRICE_STATUS); }
    public String tradingStatus() { return text(TRADING_STATUS); }
    public String marketState() { return text(MARKET_STATE); }
    /** The direction of the last price move: above 0 up, below 0 down, 0 unchanged or unknown. */
    public int priceDirection() { Integer d = intOf(PRICE_DIRECTION); return d != null ? d : 0; }
    public String getSnapshotPrice() { return text(SNAPSHOT_PRICE); }
    public String getSecondaryPrice() { return text(SECONDARY_PRICE); }
    public String secondaryText() { return getSecondaryPrice(); }
    public String getStrike() { return text(STRIKE_TEXT); }
    public String strike() { return getStrike(); }
    public String getStrikeText() { return getStrike(); }
    /** The strike text, empty until the quote brings it (the chain's cells read it as text). */
    public String getDisplayValue() { return StringUtils.notNull(getStrike()); }
    public String getCalendarDays() { return text(CALENDAR_DAYS); }
    public String getDaysToExpiration() { return getCalendarDays(); }
    public String getExpiryDays() { return getCalendarDays(); }
    public String bestBidSize() { return text(BEST_BID_SIZE); }
    public String priceScale() { return text(PRICE_SCALE); }
    /** The price scale as a number of decimals; 0 when unknown. */
    public int getPriceScale() { Integer s = intOf(PRICE_SCALE); return s != null ? s : 0; }
    public String minMove() { return text(MIN_MOVE); }
    public String minMove2() { return text(MIN_MOVE_2); }
    public Integer maxPrecision() { return intOf(MAX_PRECISION); }

    /** The quote's change: the header's change views show it (its value views show getValue()). */
    public String getValueText() { return getChange(); }
    public String getValue() { return getLastPrice(); }
    public String getLastPriceText() { return getLastPrice(); }
    public String getType() { return getLastPrice(); }
    /** A buy trades at the ask, a sell at the bid. */
    public String getBuyPrice() { return getAsk(); }
    public String comboPrice() { return getAsk(); }
    public String getSellPrice() { return getBid(); }
    public String sellPrice() { return getBid(); }
    public String changePrice() { return getChange(); }
    public String changeValue() { return getChange(); }
    public String getChangeValue() { return getChange(); }
    public String getChangeText() { return getChangePercent(); }
    public String changeText() { return getChange(); }
    public String net() { return getChange(); }
    public String changePercent() { return getChangePercent(); }
    public String getSecondaryValue() { return getChangePercent(); }
    public String pct() { return getChangePercent(); }
    /** The trend of the price: the sign of the change unless the server sent one. */
    public String trend() { String t = text(TREND); return t != null ? t : getChange(); }
    public String getTrend() { return trend(); }
    public String getChangeDate() { return text(CHANGE_DATE); }
    public Long getOpenTime() { return longOf(OPEN_TIME); }
    public Long marketOpenTime() { return getOpenTime(); }
    public Long getCloseTime() { return longOf(CLOSE_TIME); }
    public Long marketCloseTime() { return getCloseTime(); }
    public Long getVdrTimestamp() { return longOf(VDR_TIME); }
    public Long snapshotServerTime() { return longOf(SERVER_TIME); }
    public String getAuxTop() { return text(AUX_TOP); }
    public String getAuxBottom() { return text(AUX_BOTTOM); }
    public String getExtraTop() { return text(EXTRA_TOP); }
    public String getExtraBottom() { return text(EXTRA_BOTTOM); }
    public String getFuturesDetail() { return text(FUTURES_DETAIL); }
    public String getWarrantDetail() { return text(WARRANT_DETAIL); }
    public String getBondDetail() { return text(BOND_DETAIL); }
    public String getDefaultDetail() { return text(DEFAULT_DETAIL); }
    public String getDefaultSecondaryDetail() { return text(DEFAULT_DETAIL_2); }
    public String getQuoteBarText() { return text(QUOTE_BAR_TEXT); }
    public String quoteBarText() { return getQuoteBarText(); }

    /** The digits of the price shown emphasised (pips), 0 when the server sent none. */
    public int getPips() { Integer p = intOf(PIPS); return p != null ? p : 0; }
    public int getPipsCount() { return getPips(); }
    public int getPipsPrecision() { return getPips(); }
    public int pipsPrecision() { return getPips(); }
    public int getPipsValue() { return getPips(); }
    public int getPriceValue() { return getPips(); }
    public int priceRenderer() { return getPips(); }
    /** The decimals of the prices: the dictionary's PRECISION field, else the pips. */
    public int getPrecision() { Integer p = intOf(AlertFieldIds.PRECISION.getTag()); return p != null ? p : getPips(); }

    // the BBO exchanges: the key of the exchange names (Control.getBboExchanges) and the codes
    public String getBboExchange() { return text(BBO_EXCHANGE); }
    public String bboExchange() { return getBboExchange(); }
    public String bboExchangeKeys() { return getBboExchange(); }
    public String exchangeData() { return getBboExchange(); }
    public String getLastExchanges() { return getLastExchange(); }
    public String getBidExchanges() { return getBidExchange(); }
    public String getAskExchanges() { return getAskExchange(); }

    // snapshot dialog: bid/ask and the day's high and low
    public String getLeftValue() { return getBid(); }
    public String getRightValue() { return getAsk(); }
    public String getHighLeftValue() { return getHigh(); }
    public String getHighRightValue() { return getHigh52Week(); }
    public String getLowLeftValue() { return getLow(); }
    public String getLowRightValue() { return getLow52Week(); }

    // ---- market data state -------------------------------------------------------------------------

    /** The availability of the data (the hint of the show mode of the screens). */
    public String getSideText() { return getMarketDataAvailability(); }
    public String getMktDataMode() { return getMarketDataAvailability(); }
    public String mktDataMode() { return getMarketDataAvailability(); }
    public String getMktDataType() { return getMarketDataAvailability(); }
    public String getMarketDataKey() { return getMarketDataAvailability(); }
    public String mktDataState() { return getMarketDataAvailability(); }
    public String mktDataFlags() { return getMarketDataAvailability(); }
    public String marketDataFlags() { return getMarketDataAvailability(); }
    public String marketDataAvailability() { return getMarketDataAvailability(); }
    public String lastPriceFlags() { return getMarketDataAvailability(); }
    public String getFieldStatus() { return getMarketDataAvailability(); }
    /** The show mode the server gives for the data, 0 without one. */
    public int getMarketDataMode() { Integer m = intOf(MARKET_DATA_MODE); return m != null ? m : 0; }

    public boolean isDelayed() {
        String d = text(DELAYED);
        if (d != null) {
            return "1".equals(d) || "true".equalsIgnoreCase(d);
        }
        String a = getMarketDataAvailability();
        return a != null && a.indexOf('D') >= 0;
    }

    public boolean isLiveData() { return !isDelayed() && !isUnavailable() && !isSnapshot(); }
    public boolean validForText() { return !isUnavailable(); }
    public boolean isStale() { return "1".equals(text(STALE)) || isBrokenFeed(); }
    /** The streaming of the record is off (the data is from a snapshot). */
    public java.util.concurrent.atomic.AtomicBoolean getStreamOffFlag() {
        streamOff.set("1".equals(text(STREAM_OFF)) || snapshot);
        return streamOff;
    }
    public final java.util.concurrent.atomic.AtomicBoolean streamOff = new java.util.concurrent.atomic.AtomicBoolean();
    /** Set while the record streams (not a snapshot). */
    public java.util.concurrent.atomic.AtomicBoolean getRealtimeFlag() { realtime.set(!snapshot); return realtime; }
    public final java.util.concurrent.atomic.AtomicBoolean realtime = new java.util.concurrent.atomic.AtomicBoolean();
    public java.util.concurrent.atomic.AtomicBoolean snapshotMode() { snapshotModeFlag.set(snapshot); return snapshotModeFlag; }
    public final java.util.concurrent.atomic.AtomicBoolean snapshotModeFlag = new java.util.concurrent.atomic.AtomicBoolean();
    public java.util.concurrent.atomic.AtomicBoolean snapshotInProgress() { return snapshotInProgress; }
    /** Milliseconds since the data was last updated. */
    public long getDataAge() { return System.currentTimeMillis() - lastUpdate; }
    public long elapsedSinceSnapshot() { Long t = snapshotTime; return t != null ? System.currentTimeMillis() - Control.getInstance().getServerTimeDiff() - t : getDataAge(); }
    public volatile long lastUpdate = System.currentTimeMillis();

    // ---- position and P&L --------------------------------------------------------------------------

    public String getPositionText() { String p = text(POSITION_TEXT); return p != null ? p : getPosition(); }
    public String getQuantityText() { return getPositionText(); }
    public String getAltQuantityText() { return text(ALT_QUANTITY); }
    public String shares() { return getPositionText(); }
    public String getSymbolValue() { return text(SYMBOL_VALUE); }
    public String getPositionLabel() { return text(POSITION_LABEL); }
    public String getMarketValue() { return text(MARKET_VALUE); }
    public String getMarketValueText() { return getMarketValue(); }
    public String formattedMarketValue() { return getMarketValue(); }
    public String getAvgPrice() { return text(AVG_PRICE); }
    public String getAvgPriceText() { return getAvgPrice(); }
    public String avgCost() { return getAvgPrice(); }
    public String getCostBasisText() { return text(COST_BASIS); }
    public String getUnrealizedPnl() { return text(UNREALIZED_PNL); }
    public String getUnrealizedPnlText() { return getUnrealizedPnl(); }
    public String getUnrealizedPnlPct() { return text(UNREALIZED_PNL_PCT); }
    public String getUnrealizedPnlPercent() { return getUnrealizedPnlPct(); }
    public String getRealizedPnl() { return text(REALIZED_PNL); }
    public String getRealizedPnlText() { return getRealizedPnl(); }
    public String getDailyPnl() { return text(DAILY_PNL); }
    public String getDailyPnlText() { return getDailyPnl(); }
    public String getRelativePnl() { return text(RELATIVE_PNL); }
    public String getPctOfPortfolioText() { return text(PCT_OF_PORTFOLIO); }
    public String getTotalBenefits() { return text(TOTAL_BENEFITS); }
    public String formattedPosition() { return getPositionText(); }
    public String independentPosition() { return text(INDEPENDENT_POSITION); }
    public String formattedIndependentPosition() { return independentPosition(); }
    public String getExtPosHolder() { return text(EXT_POS_HOLDER); }
    public String extPosHolder() { return getExtPosHolder(); }
    public String getExtPosText() { return text(EXT_POS_TEXT); }
    public String getExtPositionText() { return getExtPosText(); }
    public String getColorTagText() { return getExtPosText(); }
    public String getExtPosInfo() { return getExtPosText(); }
    public boolean getPnlDetails() { return isHighlighted(); }
    /** The P&L is shown emphasised (as getPnlDetails). */
    public boolean pnlDisplayMode() { return isHighlighted(); }
    public String dailyPnlPercent() { return text(app.impact.icons.MarketDataField.DAILY_PNL_PCT); }
    /** The daily P&L (as getDailyPnl) and its percent. */
    public String getPnl() { return getDailyPnl(); }
    public String getPnlPercent() { return dailyPnlPercent(); }
    public String getExerciseInfo() { return text(EXERCISE_INFO); }
    public String optionExerciseInfo() { return getExerciseInfo(); }
    public String getExerciseFlag() { return getExerciseInfo(); }
    public String getZigzagTarget() { return text(ZIGZAG_TARGET); }
    public String unitOfQuantity() { return text(UNIT_OF_QUANTITY); }
    public boolean hasPosition() { return PositionsInfoText.isNonZero(getPosition()) || PositionsInfoText.isNonZero(text(POSITION_TEXT)); }
    public boolean hasPnl() { return StringUtils.isNotEmpty(getUnrealizedPnl()) || StringUtils.isNotEmpty(getDailyPnl()); }

    /** The position of the record's contract summed up (the summary values of the position). */
    public portfolio.AccountSummaryData getPositionSummary() { return portfolio.AccountSummaryData.parse(text(POSITION_SUMMARY)); }

    /** The positions of the record; empty when it has none. */
    public portfolio.PositionsInfo positionData() {
        portfolio.PositionsInfo info = getPositionsInfo();
        return info != null ? info : new portfolio.PositionsInfo(new ArrayList<>());
    }

    /** The position in each account: a JSON array of summary values (acctid the account). */
    public portfolio.PositionsInfo getPositionsInfo() {
        org.json.JSONArray a = jsonArrayOf(POSITIONS);
        if (a == null) {
            return null;
        }
        List<portfolio.PositionItem> items = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            org.json.JSONObject o = a.optJSONObject(i);
            if (o != null) {
                items.add(new portfolio.PositionItem(portfolio.AccountSummaryData.parse(o.toString())));
            }
        }
        return new portfolio.PositionsInfo(items);
    }

    /** The summary values of the position by account. */
    public portfolio.AccountSummaries getPortfolio() {
        portfolio.PositionsInfo info = getPositionsInfo();
        if (info == null) {
            return null;
        }
        Map<String, portfolio.AccountSummaryData> byAccount = new java.util.HashMap<>();
        for (portfolio.PositionItem item : info.getPositions()) {
            byAccount.put(item.getAccount(), item);
        }
        return new portfolio.AccountSummaries(byAccount);
    }

    /** The positions of the contract in the partitions of the account: empty when it has none (its callers read it unchecked). */
    public portfolio.PartitionAllocationData getPartitionAllocationData() {
        return portfolio.PartitionAllocationData.parse(text(PARTITIONS));
    }

    public portfolio.PartitionAllocationData getPartitionAllocation() { return getPartitionAllocationData(); }

    /** The position summed up with its partitions. */
    public portfolio.AccountRelatedDataListener getAccountRelatedData() {
        portfolio.PartitionAllocationData partitions = getPartitionAllocationData();
        String summary = text(POSITION_SUMMARY);
        if (StringUtils.isEmpty(text(PARTITIONS)) && StringUtils.isEmpty(summary)) {
            return null;
        }
        List<portfolio.AccountSummaryData> rows = new ArrayList<>();
        if (partitions != null) {
            rows.addAll(partitions.getPartitions());
        }
        return new portfolio.AccountRelatedDataListener(portfolio.AccountSummaryData.parse(summary), rows);
    }

    /** The position in each trading session, by session: a JSON object of summary values. */
    public Map<String, portfolio.PositionEntry> positions() {
        org.json.JSONObject o = jsonOf(SESSION_POSITIONS);
        Map<String, portfolio.PositionEntry> map = new java.util.HashMap<>();
        if (o != null) {
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                String session = it.next();
                org.json.JSONObject entry = o.optJSONObject(session);
                if (entry != null) {
                    map.put(session, new portfolio.PositionEntry(portfolio.AccountSummaryData.parse(entry.toString())));
                }
            }
        }
        return map;
    }

    private org.json.JSONArray jsonArrayOf(int tag) {
        String v = text(tag);
        if (StringUtils.isEmpty(v)) {
            return null;
        }
        try {
            return new org.json.JSONArray(v);
        } catch (org.json.JSONException e) {
            log.error("bad JSON list in field " + tag + ": " + e.getMessage());
            return null;
        }
    }

    /** Numbers as the position fields hold them ("1,200", "-3"). */
    private static final class PositionsInfoText {
        static boolean isNonZero(String v) {
            if (StringUtils.isEmpty(v)) {
                return false;
            }
            try {
                return Double.parseDouble(v.replace(",", "").trim()) != 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    // ---- event contracts ---------------------------------------------------------------------------

    public String getYesAsk() { return yesAsk(); }
    public String getNoAsk() { return noAsk(); }
    public String yesAskPrice() { return yesAsk(); }
    public String getYesAskPrice() { return yesAsk(); }
    public String noAskPrice() { return noAsk(); }
    public String getNoAskPrice() { return noAsk(); }
    public String getYesBidPrice() { return getYesBid(); }
    public String getNoBidPrice() { return getNoBid(); }
    public String yesAskSize() { return value(AlertFieldIds.yesAskSizeField); }
    public String yesBidSize() { return value(AlertFieldIds.yesBidSizeField); }
    public String noAskSize() { return value(AlertFieldIds.noAskSizeField); }
    public String noBidSize() { return value(AlertFieldIds.noBidSizeField); }
    public String getYesLast() { return text(YES_LAST); }
    public String getNoLast() { return text(NO_LAST); }
    public String getYesPrice() { return getYesLast(); }
    public String yesPrice() { return getYesLast(); }
    public String getNoPrice() { return getNoLast(); }
    public String noPrice() { return getNoLast(); }
    public String yesSize() { return text(YES_SIZE); }
    public String noSize() { return text(NO_SIZE); }
    public String getYesPercent() { return value(AlertFieldIds.yesProbabilityField); }
    public String getNoPercent() { return value(AlertFieldIds.noProbabilityField); }
    public String getEventTitle() { return value(AlertFieldIds.titleField); }
    public String getEventContractName() { return getEventTitle(); }
    public String getEventDescription() { return value(AlertFieldIds.descriptionField); }
    public String getEventKey() { return text(EVENT_KEY); }
    public String getEventDate() { return text(EVENT_DATE); }
    public String eventCloseDate() { return value(AlertFieldIds.closeTimeField); }
    public String getEventName() { return text(EVENT_NAME); }
    public String getEventCategory() { return text(EVENT_CATEGORY); }
    public String getCategoryFallback() { return getEventCategory(); }
    public String getFallbackCategory() { return getEventCategory(); }
    public String getEventSubCategory() { return text(EVENT_SUB_CATEGORY); }
    public String getSubCategoryFallback() { return getEventSubCategory(); }
    public String getFallbackSubCategory() { return getEventSubCategory(); }
    public String getEventCurrency() { return text(EVENT_CURRENCY); }
    public String eventStrikePrice() { return text(EVENT_STRIKE); }
    public String counterparty() { return text(COUNTERPARTY); }
    public boolean hasEventInfo() { return StringUtils.isNotEmpty(getEventDescription()); }
    public boolean isEventInfoVisible() { return hasEventInfo(); }
    public EventContractData getEventData() { return getContractData(); }
    /** The quotes of both sides of an event contract, null for other contracts. */
    public ContractQuote contractQuote() { return store.contractQuote; }
    public EventContractData getEventContractData() { return getContractData(); }
    public EventContractData eventContractData() { return getContractData(); }
    public EventContractData.Side getEcSide() { return getSide(); }
    public EventContractData.Side getEventSide() { return getSide(); }
    public EventContractData.Side eventContractSide() { return getSide(); }
    /** The side's code ("Yes"/"No"), null for other contracts. */
    public String getSideCode() { EventContractData.Side s = getSide(); return s != null ? s.getCodeName() : null; }
    public String eventSide() { return getSideCode(); }
    public String eventSideCode() { return getSideCode(); }
    /** The "yes" side: true, the "no" side: false, other contracts: null. */
    public Boolean sideFlag() { EventContractData.Side s = getSide(); return s != null ? s == EventContractData.Side.YES : null; }

    // ---- contract ----------------------------------------------------------------------------------

    public ContractDetails getContractInfo() { return getContractDetails(); }
    public ContractDetails contractInfo() { return getContractDetails(); }
    public ContractDetails getRecordData() { return getContractDetails(); }
    public ContractDetails getUnderlyingInfo() { return getContractDetails(); }
    public ContractDetails fundData() { return getContractDetails(); }
    public ComboContract contractId() { return getContract(); }
    public ComboContract contractKey() { return getContract(); }
    public ComboContract getComboContract() { return getContract(); }
    public ComboContract getConidExch() { return getContract(); }
    public ContractDetails selectionData() { return getContractDetails(); }
    public ComboContract getTradingConidEx() {
        String t = text(TRADING_CONIDEX);
        return StringUtils.isNotEmpty(t) ? new ComboContract(t) : getContract();
    }
    public String preferredConidExch() { return text(PREFERRED_CONIDEX); }
    public String getId() { return getServerId(); }
    public String serverId() { return getServerId(); }
    public String key() { return recordKey(); }
    public String getRecordKey() { return recordKey(); }
    public String getRawKey() { return getKey(); }
    public String getContractKey() { return getKey(); }
    public ComboContract getChartKey() { return getContract(); }
    public String conidExStr() { return getKey(); }
    public String getConidExStr() { return getKey(); }
    public String getConidExJson() { return getKey(); }
    public String getContractId() { return String.valueOf(getContract().getConId()); }
    public String conid() { return getContractId(); }
    public String getConidText() { return getContractId(); }
    public String getConIdText() { return getContractId(); }
    public int getConId() { return getContract().getConId(); }
    /** The record's key (a combo's spec, a contract's conidEx): the key of its details' web sections. */
    public String getComboConid() { return getKey(); }
    public String comboConid() { return isCombo() ? getKey() : null; }
    public String getUnderlyingConIdEx() { return text(UNDERLYING_CONIDEX); }
    public String getUnderlyingConidEx() { return getUnderlyingConIdEx(); }
    public String getUnderlyingConId() { return getUnderlyingConIdEx(); }
    public String getUnderlyingConid() { return getUnderlyingConIdEx(); }
    public String underlyingConid() { return getUnderlyingConIdEx(); }
    public String getRolloverConIdEx() { return text(ROLLOVER_CONIDEX); }
    public String getLinkedConid() { return text(LINKED_CONID); }
    public String getCompanyConid() { return text(COMPANY_CONID); }
    public String productConid() { return text(PRODUCT_CONID); }
    public String getLegsText() { return text(LEGS_TEXT); }
    public String getLegsPosition() { return getLegsText(); }
    public String getLegDescription() { return getLegsText(); }
    public String comboDescription() { return text(COMBO_DESCRIPTION); }
    public String getShortSymbol() { String s = text(SHORT_SYMBOL); return s != null ? s : getSymbol(); }
    public String shortSymbol() { return getShortSymbol(); }
    public String getSymbolDisplay() { return getShortSymbol(); }
    public String getDisplaySymbol() { return getSymbolDisplay(); }
    public String displaySymbol() { return getDisplaySymbol(); }
    public String getRemoteSymbol() { return text(REMOTE_SYMBOL); }
    public String exchangeSymbol() { return getRemoteSymbol(); }
    public String getImpactBackendSymbol() { return text(IMPACT_SYMBOL); }
    public String getLongName() { String n = text(LONG_NAME); return n != null ? n : getCompanyName(); }
    public String getName() { return getLongName(); }
    public String getUnderlyingName() { return getUnderlying(); }
    public String getContractDescription() { return contractDescription(); }
    public String getTruncatedDescription() { return text(TRUNCATED_DESCRIPTION); }
    public String getFopDescription() { return text(FOP_DESCRIPTION); }
    public String getChartTitle() { return getOrderDescriptionWithContractAndExchange(); }
    public String customDescription() { return text(CUSTOM_DESCRIPTION); }
    public boolean hasCustomDescription() { return StringUtils.isNotEmpty(customDescription()); }
    public String htmlDescription() { return text(HTML_DESCRIPTION); }
    public String subtitle() { return text(SUBTITLE); }
    public String optionName() { return text(OPTION_NAME); }
    public String getTooltipText() { return text(TOOLTIP); }
    public String getIxleLia() { return text(FUND_DESCRIPTION); }
    public String fundName() { return text(FUND_NAME); }
    public String secTypeCode() { return getSecType(); }
    public String getRecTypeCode() { return text(RECORD_TYPE); }
    public String recordCode() { return getRecTypeCode(); }
    public SecurityType getAssetClass() { String a = value(AlertFieldIds.ASSET_CLASS); return a != null ? SecurityType.fromCode(a) : secTypeObj(); }
    public SecurityType getInstrumentType() { return getAssetClass(); }
    public String getRawCode() { return value(AlertFieldIds.RAW_CODE); }
    public String getMultiplier() { return value(AlertFieldIds.MULTIPLIER); }
    public String multiplier() { return getMultiplier(); }
    public String maturity() { return value(AlertFieldIds.MATURITY_DATE); }
    public String right() { return value(AlertFieldIds.RIGHT); }
    public String getExpiryDate() { return expiry(); }
    public String getExpiryText() { return expiry(); }
    public String getYearMonth() { return value(AlertFieldIds.CONTRACT_MONTH); }
    public String getPrimaryExchange() { return value(AlertFieldIds.PRIMARY_EXCHANGE); }
    public String primaryExchange() { return getPrimaryExchange(); }
    public String getPrimaryCode() { return getPrimaryExchange(); }
    public String getSecondaryCode() { return getDirectedExchange(); }
    public String getTertiaryCode() { return getListingExchange(); }
    public String getExchangeName() { String n = text(EXCHANGE_NAME); return n != null ? n : getExchange(); }
    public String getSimplifiedExchangeName() { return getExchangeName(); }
    public String getMic() { return text(MIC); }
    public String getExchangeSuffix() { return text(EXCHANGE_SUFFIX); }
    public String primaryRoutingExchange() { return text(ROUTING_EXCHANGE); }
    public String effectiveRoutingExchange() { String e = text(EFFECTIVE_ROUTING); return e != null ? e : getExchange(); }
    public String getClearingRouting() { return text(CLEARING_ROUTING); }
    public String getRoute() { return primaryRoutingExchange(); }
    public String getContractCode() { return store.getContractCode(); }
    public String getTimeZone() { return value(AlertFieldIds.TIME_ZONE); }
    public String timeZone() { return getTimeZone(); }
    public String getExchangeTimeZone() { String z = text(EXCHANGE_TIME_ZONE); return z != null ? z : getTimeZone(); }
    /** The time zone of the chart is adjusted by the kind of contract. */
    public SecurityType getTimeZoneAdjustType() { return secTypeObj(); }
    public String getCurrencyLabel() { return text(CURRENCY_LABEL); }
    public String getCurrencyOverride() { return getCurrencyLabel(); }
    public String getCurrencyCode() { return getCurrency(); }
    public String getDefaultCurrencyCode() { return store.getCurrency(); }
    public String getPriceCurrency() { return text(PRICE_CURRENCY); }
    public String getAccountId() { return value(AlertFieldIds.ACCOUNT_ID); }
    public String getAccountCode() { return value(AlertFieldIds.ACCOUNT); }
    public String account() { return getAccountCode(); }
    public String getAccount() { return getAccountCode(); }
    public String getAccountAlias() { return value(AlertFieldIds.accountAlias); }
    public String getAccountName() { return text(ACCOUNT_NAME); }
    public String getCashQuantityText() { return text(CASH_QUANTITY); }
    public String getSortKey() { return value(AlertFieldIds.CONTRACT_SORT_KEY); }
    /** The contract's place in the server's sort order (the sort key as a number); 0 when it has none. */
    public int getSortOrder() { Integer order = intOf(AlertFieldIds.CONTRACT_SORT_KEY.getTag()); return order != null ? order : 0; }
    public String getSectorName() { return text(SECTOR); }
    public String getLogoKey() { return text(LOGO_ID); }
    public String logoId() { return getLogoKey(); }
    public String countryFlag() { return text(COUNTRY_FLAG); }
    public String exchangeLocationIcon() { return text(EXCHANGE_LOCATION); }
    public String getNewsId() { return text(NEWS_ID); }
    public String getWidgetId() { return text(WIDGET_ID); }
    public String getSectionsId() { return text(SECTIONS_ID); }
    public List<String> getAllowedSections() { return listOf(SECTIONS); }
    public List<String> visibleSectionTags() { return listOf(SECTIONS); }
    /** The sections the record names as hot (their tags), as the known section ids; unknown tags are left out. */
    public List<CdSectionWrapperId> getHotSections() {
        List<String> tags = listOf(HOT_SECTIONS);
        List<CdSectionWrapperId> ids = new ArrayList<>();
        for (int i = 0; tags != null && i < tags.size(); i++) {
            CdSectionWrapperId id = CdSectionWrapperId.findById(CdSectionWrapperId.idFor(tags.get(i)));
            if (id != null) {
                ids.add(id);
            }
        }
        return tags != null ? ids : null;
    }
    /** The sections of each tab of the details screen: tab id to a comma list of section ids. */
    public Map<String, String> sectionIdsByTab() { return mapOf(SECTION_TABS); }
    public Map<String, String> getSectionsMap() { return sectionIdsByTab(); }
    public String[] getTopics() { List<String> l = listOf(TOPICS); return l != null ? l.toArray(new String[0]) : null; }
    public String getClarificationId() { return text(CLARIFICATION_ID); }
    public String clarificationId() { return getClarificationId(); }
    public String getClarificationText() { return text(CLARIFICATION_TEXT); }
    public String getClarification() { return getClarificationText(); }
    public String contractClarification() { return text(CONTRACT_CLARIFICATION); }
    public String getBondIdentifier() { return text(BOND_IDENTIFIER); }
    public String getStatusText() { return text(STATUS_TEXT); }
    public String getOwner() { return text(OWNER); }
    public String getAlertText() { return text(ALERT_TEXT); }
    public String getNotice() { return text(NOTICE); }
    public String getNoticeSuffix() { return text(NOTICE_SUFFIX); }
    public String confirmationMessage() { return text(CONFIRMATION_MESSAGE); }
    public String confirmationNote() { return text(CONFIRMATION_NOTE); }
    public String getCommissionNotice() { return text(COMMISSION_NOTICE); }
    public String getMarketNote() { return text(MARKET_NOTE); }
    public String shortAvailability() { return text(SHORT_AVAILABILITY); }
    public String upgradeMarketDataUrl() { return text(UPGRADE_URL); }
    public String getShareUrl() { return text(SHARE_URL); }
    public String getInfoUrl() { return text(INFO_URL); }
    public String getBondReportUrl() { return text(BOND_REPORT_URL); }
    public String getBondReportLink() { return getBondReportUrl(); }
    public String getLeftLink() { return text(LEFT_LINK); }
    public String getRightLink() { return text(RIGHT_LINK); }
    public String getLabelText() { return getPositionLabel(); }
    public String getSecondaryLabelText() { return getSymbolValue(); }
    public String getChartPeriods() { String p = text(CHART_PERIODS); return p != null ? p : value(AlertFieldIds.AVAIL_CHART_PERIODS); }
    public String getChartInfoText() { return text(CHART_INFO); }
    public String getAvailableComboTypes() { return text(COMBO_TYPES); }
    public String getMarginInfo() { return text(MARGIN_INFO); }
    public String marginInfo() { return getMarginInfo(); }
    public String getBagData() { return text(BAG_DATA); }
    public String asxData() { return value(AlertFieldIds.ASX_PRODUCT); }
    public String getAsxData() { return asxData(); }
    public org.json.JSONObject bondDataJson() { BondState b = getBondData(); return b != null ? b.bondJson : null; }

    /** The trading permission: 1 permitted, 0 none, -1 denied; null when unknown. */
    public Integer getQuantity() { return intOf(TRADING_PERMISSION); }
    public Integer getTradingPermission() { return getQuantity(); }
    public String getTradingPermissions() { return text(TRADING_PERMISSIONS); }
    public String getRestriction() { return text(RESTRICTION); }
    public String[] getTradingDisclosures() { List<String> l = listOf(TRADING_DISCLOSURES); return l != null ? l.toArray(new String[0]) : null; }
    public String[] getTradingIneligibilityReasons() { List<String> l = listOf(TRADING_INELIGIBILITY); return l != null ? l.toArray(new String[0]) : null; }
    public String[] restrictionReasons() { return getRestrictionReasons(); }
    public org.json.JSONObject marginsJson() { return jsonOf(MARGINS); }
    public org.json.JSONObject contractSpecificInfo() { return jsonOf(CONTRACT_INFO_JSON); }
    public org.json.JSONObject getJsonPayload() { return jsonOf(RECORD_JSON); }
    public Map<String, String> getAttributes() { return mapOf(ATTRIBUTES); }
    public List<String> quoteInfoPermissionIds() { return listOf(QUOTE_INFO_PERMISSIONS); }
    public List<String> quoteInfoRequests() { return quoteInfoPermissionIds(); }

    /** The bond values of the record, null when no bond data came. */
    public BondState getBondData() {
        BondState b = (BondState) store;
        return b.bondJson != null || b.bondType != null ? b : null;
    }

    // ---- flags ---------------------------------------------------------------------------------------

    public boolean isExpired() { return isFlagged(F_EXPIRED); }
    public boolean isClosed() { return isFlagged(F_CLOSED); }
    public boolean isLocked() { return isFlagged(F_LOCKED); }
    public boolean isHighlighted() { return isFlagged(F_HIGHLIGHTED); }
    public boolean shouldAnimate() { return isLiveData(); }
    public boolean isPartitioned() { return isFlagged(F_PARTITIONED) || StringUtils.isNotEmpty(text(PARTITIONS)); }
    public boolean isDelivery() { return isFlagged(F_DELIVERY); }
    public boolean isDerived() { return isFlagged(F_DERIVED); }
    public boolean isForecast() { return isFlagged(F_FORECAST); }
    public boolean isForecastContract() { return isForecast(); }
    public boolean supportsRecurringInvestment() { return isFlagged(F_RECURRING); }
    public boolean isRecurringInvestmentEligible() { return supportsRecurringInvestment(); }
    public boolean isAlertable() { return isFlagged(F_ALERTABLE); }
    public boolean isOppositeOrderRestricted() { return isFlagged(F_OPPOSITE_RESTRICTED); }
    public boolean isImpactTradeEligible() { return isFlagged(F_IMPACT_ELIGIBLE); }
    public boolean isOvernightEligible() { return isFlagged(F_OVERNIGHT); }
    public boolean isUsOvernightTrading() { return Boolean.TRUE.equals(AlertFieldIds.IS_US_OVERNIGHT_TRADING.getValue(liveBook)) || isFlagged(F_US_OVERNIGHT); }
    public boolean isAutoRouted() { return isFlagged(F_AUTO_ROUTED); }
    /** Whether orders on the contract are auto-routed, as the order-eligibility check takes it. */
    public boolean isEligibleFlag() { return isAutoRouted(); }
    /** The order-eligibility check's inputs (see OrderDisplayUtil) under the names the impact columns use. */
    public Boolean exchangeFlag() { return isAutoRouted(); }
    public String altExchange() { return getStatusText(); }
    public String extPosInfo() { return getExchange(); }
    public String extraInfo() { return getClearingRouting(); }
    public boolean isAutoRoll() { return isFlagged(F_AUTO_ROLL); }
    public boolean isPlaceholder() { return isFlagged(F_PLACEHOLDER); }
    public boolean isClosing() { return isFlagged(F_CLOSING); }
    public boolean isPositionClosing() { return isFlagged(F_CLOSING); }
    public boolean isSuffixEnabled() { return isFlagged(F_SUFFIXED); }
    public boolean isCommissionSuffixed() { return isFlagged(F_COMMISSION_SUFFIXED); }
    public boolean isAutoSuffixed() { return isFlagged(F_AUTO_SUFFIXED); }
    public boolean useItalicFont() { return isFlagged(F_ITALIC) || isDelayed(); }
    public boolean isInactive() { return isFlagged(F_INACTIVE); }
    public boolean isRemoved() { return isFlagged(F_REMOVED); }
    public boolean isRestricted() { return isFlagged(F_RESTRICTED); }
    public Boolean getSimplifiedExchange() { return flag(F_SIMPLIFIED_EXCHANGE); }
    public boolean isVdrEnabled() { return isFlagged(F_VDR); }
    public boolean hasDisclaimer() { return isFlagged(F_DISCLAIMER); }
    public boolean isCurrencyInt() { return isFlagged(F_CURRENCY_INT); }
    public boolean isSnapshotAllowed() { return isFlagged(F_SNAPSHOT_ALLOWED); }
    public Boolean hasConnections() { return flag(F_CONNECTIONS); }
    public boolean hasExpiryDays() { return isFlagged(F_EXPIRY_DAYS); }
    public boolean canAdvance() { return isFlagged(F_CAN_ADVANCE); }
    public boolean getAllowsOrders() { return isFlagged(F_ORDERS_ALLOWED); }
    public boolean supportsPositions() { return isFlagged(F_POSITIONS); }
    public Boolean hasPerformanceDetails() { return flag(F_PERF_DETAILS); }
    public Boolean isOptionPerformanceSupported() { return flag(F_OPT_PERFORMANCE); }
    public Boolean getExitStrategyAvailable() { return flag(F_EXIT_STRATEGY); }
    public Boolean isExitStrategyAvailable() { return getExitStrategyAvailable(); }
    public Boolean estimatedPriceRangeAvailable() { return flag(F_PRICE_RANGE); }
    public Boolean getRestrictChart() { return flag(F_CHART_RESTRICTED); }
    public Boolean isChartRestricted() { return getRestrictChart(); }
    public Boolean isOrderingAllowed() { return flag(F_ORDERING); }
    public String tradingAllowedFlag() { Boolean t = flag(F_TRADING_ALLOWED); return t != null ? t.toString() : null; }
    public boolean isPositionVisible() { return isFlagged(F_POSITION_VISIBLE) || hasPosition(); }
    public boolean isOption() { return SecurityType.isOptionOrFop(secTypeObj()); }
    public boolean isComboRecord() { return isCombo(); }
    public boolean isTradeable() { return isTradable(); }
    public boolean canTrade() { return isTradable() && !isExpired() && !isUnavailable(); }
    public boolean isSupported() { return isEventContract(); }
    public boolean isQuoteLayout() { return !isCombo(); }
    public boolean halted() { return isHalted(); }
    public boolean isExpiring() { return StringUtils.isNotEmpty(getCalendarDays()) && "0".equals(getCalendarDays().trim()); }
    public boolean isLoaded() { return StringUtils.isNotEmpty(getSymbol()); }
    public String data() { return getLastPrice() != null ? getLastPrice() : getSymbol(); }

    // ---- chart ---------------------------------------------------------------------------------------

    /**
     * The chart configuration of the record: a JSON object with "periods", "barSizes" and
     * "barChartSizes", "volume" and "fields" (per id, lists), "defaults", "sources" and "priceTypes" (per id,
     * texts), "alerts", "studySources", "extras" and "bidAsk" (lists), "studies" (study id to name)
     * and "hasSources", "rthOnly", "outsideRth" and "supported" (booleans).
     */
    private org.json.JSONObject chartConfig() {
        return jsonOf(CHART_CONFIG);
    }

    public studies.StudyConfig getStudyConfig() {
        org.json.JSONObject c = chartConfig();
        return c == null ? null : new studies.StudyConfig(listsOf(c, "periods"), listsOf(c, "barSizes"), textsOf(c, "defaults"),
                listsOf(c, "extras"), textsOf(c, "sources"), vectorOf(c.optJSONArray("alerts")),
                vectorOf(c.optJSONArray("studySources")), c.optBoolean("hasSources"));
    }

    public studies.StudyInfo getStudyInfo() {
        org.json.JSONObject c = chartConfig();
        if (c == null) {
            return null;
        }
        java.util.Set<String> bidAsk = new java.util.HashSet<>(vectorOf(c.optJSONArray("bidAsk")));
        java.util.Set<String> withExtras = new java.util.HashSet<>(vectorOf(c.optJSONArray("priceTypesWithExtras")));
        return new studies.StudyInfo(textsOf(c, "priceTypes"), listsOf(c, "periods"), listsOf(c, "barSizes"),
                listsOf(c, "barChartSizes"), listsOf(c, "volume"), bidAsk, withExtras, vectorOf(c.optJSONArray("extras")),
                c.optBoolean("rthOnly"));
    }

    public studies.StudyDefinition getStudyDefinition() {
        org.json.JSONObject c = chartConfig();
        return c == null ? null : new studies.StudyDefinition(c.optBoolean("supported"), textsOf(c, "studies"), listsOf(c, "barSizes"));
    }

    public charting.ChartSettings chartSettings() {
        org.json.JSONObject c = chartConfig();
        if (c == null) {
            return null;
        }
        Map<String, charting.ChartSettings.FieldConfig> fields = new java.util.HashMap<>();
        for (Map.Entry<String, utils.StringVector> e : listsOf(c, "fields").entrySet()) {
            fields.put(e.getKey(), new charting.ChartSettings.FieldConfig((String[]) e.getValue().toArray(new String[0])));
        }
        return new charting.ChartSettings(listsOf(c, "barSizes"), listsOf(c, "periods"), textsOf(c, "defaults"),
                listsOf(c, "barChartSizes"), fields, c.optBoolean("outsideRth"));
    }

    /** The chart description of the record: its text, with "ema:" first when it has an average line. */
    public app.studies.ChartInfo getChartInfo() {
        String t = text(CHART_INFO);
        if (t == null) {
            return null;
        }
        boolean ema = t.startsWith("ema:");
        return new app.studies.ChartInfo(ema ? t.substring(4) : t, ema);
    }

    public history.StudyData getStudyData() {
        String t = text(STUDY_DATA);
        return t != null ? new history.StudyData(t) : null;
    }

    /** The qualifier of the chart's market data: its availability. */
    public String getMdQualifier() { return getMarketDataAvailability(); }
    public String getLiveNotice() { return getMarketNote(); }

    /** The points the chart of the record holds for the chart data, empty while none came. */
    public List getChartValues(app.studies.ChartData chart) {
        List values = chartValues.get(chart);
        return values != null ? values : new ArrayList();
    }

    public final Map<app.studies.ChartData, List> chartValues = new java.util.concurrent.ConcurrentHashMap<>();

    // ---- state set by the screens ------------------------------------------------------------------

    /** The chart periods the contract offers, as the contract details gave them. */
    public void setChartPeriods(String periods) {
        liveBook.replaceField(AlertFieldIds.findIntKeyDescriptor(CHART_PERIODS).create(periods));
    }

    /** The expiry kind of the row the record is shown in (e.g. a rolled future). */
    public volatile Integer expiryType;

    public Integer getExpiryType() {
        return expiryType;
    }

    public void setExpiryType(Integer type) {
        expiryType = type;
    }

    public void setExpiryType(int type) {
        expiryType = type;
    }

    /** Set while a contract opens from the record and waits for its data. */
    public volatile boolean pending;

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /** Market data that came with the record's contract (e.g. a search result), as fields. */
    public void setMarketDataList(List fields) {
        FixMessage update = new FixMessage("i");
        for (Object o : fields) {
            update.addField((app.xml.tags.PortfolioChild) o);
        }
        applyMessage(update, new FixTagChangesSet());
    }

    /**
     * The fields of a market-data text (tag=value pairs separated by the field separator); tags
     * the dictionary does not know are skipped.
     */
    public static List parseMarketData(String marketData) {
        final List fields = new ArrayList();
        if (StringUtils.isNotEmpty(marketData)) {
            com.connection.fix.FixUtils.parse(marketData, (tag, value) -> {
                AlertFieldIds.AlertFieldType type = AlertFieldIds.findType(tag);
                if (type != null) {
                    fields.add(type.create(value));
                }
            });
        }
        return fields;
    }

    /**
     * The quote fields apart from the security-state fields: first the fields a record streams,
     * second the others.
     */
    public static SplitFields splitMarketData(List fields) {
        List quote = new ArrayList();
        List state = new ArrayList();
        for (Object o : fields) {
            app.xml.tags.PortfolioChild f = (app.xml.tags.PortfolioChild) o;
            (f.getType().isAsync() ? state : quote).add(f);
        }
        return new SplitFields(quote, state);
    }

    /** Market-data fields split in two: the streamed fields and the security-state fields. */
    public static final class SplitFields {
        private final List quote;
        private final List state;

        public SplitFields(List quote, List state) {
            this.quote = quote;
            this.state = state;
        }

        public List first() {
            return quote;
        }

        public List second() {
            return state;
        }
    }

    /** The details the contract details screen asked for arrived. */
    public void setDetails(ContractDetails details) {
        setContractDetails(details);
    }

    /** Asks the server for the contract details with the fields (base64 bitmask) given. */
    public void requestDetails(app.contracts.DetailsListener listener, String fieldsMask) {
        Control.getInstance().requestContractDetails(getContract(), fieldsMask, listener);
    }

    public void loadDetails(app.contracts.DetailsListener listener, String fieldsMask) {
        requestDetails(listener, fieldsMask);
    }

    /** The details of an option contract: asked for with the option fields. */
    public void loadOptionDetails(app.contracts.DetailsListener listener, String fieldsMask) {
        requestDetails(listener, fieldsMask);
    }

    /** The sub-records (the legs' records of a combo, else the details record). */
    public List<Record> getSubRecords() {
        if (isCombo()) {
            return getLegs();
        }
        List<Record> one = new ArrayList<>();
        one.add(getOrCreateSubRecord());
        return one;
    }

    public List<Record> getChildRecords() {
        return getLegs();
    }

    public Record getNonSortingSnapshotRecord() {
        return this;
    }

    /** The position of the record in the sorted table: its sort key read as a number. */
    public int getSortIndex() {
        try {
            String k = getSortKey();
            return k != null ? Integer.parseInt(k.trim()) : Integer.MAX_VALUE;
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    // ---- the record as an event contract (see EventContract) --------------------------------------

    /** The contract the record is of. */
    public ComboContract getSourceType() { return getContract(); }
    /** The shares available to borrow for shorting, null without the field. */
    public Integer getShortableShares() { return intOf(SHORTABLE_SHARES); }
    /** The borrow fee rate as the server writes it. */
    public String getFeeRate() { return text(FEE_RATE); }
    /** The ids of the price trigger methods the contract offers, null without the field. */
    public List<String> getAvailablePriceTriggerMethodIds() { return listOf(PRICE_TRIGGER_METHODS); }
    /** The record's label text, which may hold color tags. */
    public String getTextLabel() { return text(TEXT_LABEL); }
    public String[] getLegIds() { List<String> l = listOf(LEG_IDS); return l != null ? l.toArray(new String[0]) : null; }
    public Boolean isFractional() { return boolOf(AlertFieldIds.FRACTIONAL.getTag()); }
    public Boolean isPending() { return pending; }
    public Boolean isCancelable() { Boolean c = boolOf(AlertFieldIds.CANNOT_CANCEL.getTag()); return c != null ? !c : null; }
    public Boolean isReadOnly() { return Control.getInstance().isReadOnly(); }
    public Record getRecord() { return this; }
    /** The order the record belongs to (a leg of an order is kept under the order's key). */
    public String getOrderKey() { return keySuffix; }
    public Boolean isActive() { return boolOf(AlertFieldIds.ACTIVE.getTag()); }
    public app.contracts.OptionType getPriceInfo() { String r = right(); return StringUtils.isNotEmpty(r) ? app.contracts.OptionType.fromName(r) : null; }

    /** A flag field: "1", "Y" or "true" is set; null without the field. */
    private Boolean boolOf(int tag) {
        String v = text(tag);
        return StringUtils.isEmpty(v) ? null : "1".equals(v) || "Y".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v);
    }

    // ---- more values ----------------------------------------------------------------------------

    public ComboContract getAccountData() { return getContract(); }
    public String getSymbolName() { return getSymbol(); }
    /** Closing the position sells: the position is long. */
    public boolean isSell() { String p = getPosition(); try { return p != null && Double.parseDouble(p.replace(",", "").trim()) > 0; } catch (NumberFormatException e) { return false; } }
    /** The contract form of the performance section (a code), null without one. */
    public String contractForm() { return text(CONTRACT_FORM); }
    public ComboContract getStorage() { return getContract(); }
    /** The exchange details of the contract (its time zone among them). */
    public ContractDetails exchangeInfo() { return getOrCreateContractDetails(); }
    /** The contract details, as the information on the underlying; null before they arrive. */
    public ContractDetails underlyingInfo() { return getContractDetails(); }
    /** The symbol of the contract itself, null without a contract. */
    public String contractSymbol() { ComboContract c = getContract(); return c != null ? c.getSymbol() : null; }
    public String getExpiry() { return expiry(); }
    public String getSubType() { return value(AlertFieldIds.TRADING_CLASS); }
    public String tag14Value() { return text(14); }
    public String tag18Value() { return text(18); }
    public String tag50Value() { return text(50); }
    /** The icon keys of the impact columns (MarketDataField 448 and 450). */
    public String getImpactEffectIcon() { return text(448); }
    public String getIconKey() { return getImpactEffectIcon(); }
    public String getImpactFlagIcon() { return text(450); }
    /** The row is active (the position is open). */
    public boolean mktPrint() { return hasPosition() && !isClosed(); }
    public int orderDataFacade() { return getSortIndex(); }
    public String positionEventBinderUtil() { return getAccountId(); }

    /** The company logo of the record: its id. */
    public Logo logo() { return new Logo(getLogoKey()); }

    public static final class Logo {
        private final String id;

        public Logo(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /** The odd-lot quote of the record, kept from the updates that carry one. */
    public final OddLotMarketData oddLot = new OddLotMarketData();

    public OddLotMarketData getOddLotMarketData() {
        return oddLot.hasPrices() ? oddLot : null;
    }

    private static final int SPARKLINE = field(9383, "sparkline");

    public boolean hasSparkline() { return StringUtils.isNotEmpty(text(SPARKLINE)); }

    /**
     * The sparkline of the record: a JSON object with chartStep, chartStart, chartEnd, expires,
     * time and avg (lists), source, basePrice and error.
     */
    public atws.shared.chart.sparkline.SparklineChartData sparkline() {
        org.json.JSONObject o = jsonOf(SPARKLINE);
        if (o == null) {
            return null;
        }
        List<Long> time = new ArrayList<>();
        List<Double> avg = new ArrayList<>();
        org.json.JSONArray t = o.optJSONArray("time");
        org.json.JSONArray a = o.optJSONArray("avg");
        for (int i = 0; t != null && i < t.length(); i++) {
            time.add(t.optLong(i));
        }
        for (int i = 0; a != null && i < a.length(); i++) {
            avg.add(a.optDouble(i));
        }
        return new atws.shared.chart.sparkline.SparklineChartData(o.optInt("chartStep"), o.optLong("chartStart"), o.optLong("chartEnd"),
                o.optLong("expires"), time, avg, o.optString("source"), o.optDouble("basePrice", 0), o.optString("error"), true);
    }

    @Override
    public String toString() {
        return getKeyName();
    }
}
