/*
 * Abstract market-data record for one contract: a subclass supplies a SecurityState through
 * createDelegate, and most getters and setters forward to it. Updates arrive through applyUpdate
 * into a live book. When an update changes something, the snapshot book is rebuilt from the live
 * book and the pending book takes the update too. The field readers check a book first and fall
 * back to the store when the book has no value.
 */
package control;

import app.contracts.ComboContract;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;
import app.fix.FixMessage;
import app.logging.Logger;
import app.logging.StringUtils;
import app.strings.LocalizedStrings;
import app.studies.StudyProfile;
import utils.PrefixedLogger2;

public abstract class MarketDataEntry {
    public final Logger log;
    public final String key;
    /**
     * Book that applyUpdate writes into directly.
     */
    public volatile FixMessage liveBook = new FixMessage("i");
    /**
     * Rebuilt from liveBook after each update that records a change; getAskValue reads it.
     */
    public volatile FixMessage snapshotBook = new FixMessage("i");
    /**
     * Collects the updates that made changes, built on a new message each time; getBidValue reads
     * it.
     */
    public volatile FixMessage pendingBook = new FixMessage("i");
    public String label;
    public final SecurityState store;
    public int revision;
    /**
     * Shared by every entry; isUnpriced treats an entry whose quote route equals this value as
     * unpriced.
     */
    public static volatile String cachedSymbol;

    /**
     * key is set before createDelegate and getKeyName run. Both run during this constructor,
     * before any subclass field initializers, so their implementations must not rely on subclass
     * fields.
     */
    public MarketDataEntry(ComboContract contract, String key) {
        this.key = key;
        this.store = this.createDelegate(contract);
        this.log = new PrefixedLogger2(this.getKeyName());
    }

    /**
     * Called once from the constructor; its result becomes the final store.
     */
    public abstract SecurityState createDelegate(ComboContract contract);

    public String getKey() {
        return this.key;
    }

    public abstract String getKeyName();

    /**
     * A flagged entry (one whose store is subscribed) with no label shows the localized fallback;
     * an unflagged one returns label as is, even null.
     */
    public String getDisplayName() {
        return this.isFlagged() && StringUtils.isNullOrEmpty(this.label)?LocalizedStrings.getString(LocalizedStrings.FALLBACK_LABEL):this.label;
    }

    public String getBaseName() {
        return this.store.getLabel();
    }

    public int getRevision() {
        return this.revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public String getDisplayGroup() {
        return this.store.getComment();
    }

    public void setDisplayGroup(String comment) {
        this.store.setComment(comment);
    }

    public String getDescription() {
        return this.store.getNotes();
    }

    public void setDescription(String notes) {
        this.store.setNotes(notes);
    }

    /**
     * Clears label, revision and the live and snapshot books. pendingBook is replaced only when
     * cleanupTelemetry is true, and the flag is handed on to the store's reset.
     */
    public void resetState(boolean cleanupTelemetry) {
        this.label = null;
        this.revision = 0;
        this.liveBook = new FixMessage("i");
        this.snapshotBook = new FixMessage("i");
        if (cleanupTelemetry) {
            this.pendingBook = new FixMessage("i");
        }

        this.store.reset(cleanupTelemetry);
    }

    public FixTagChangesSet getChanges() {
        return this.store.newFieldChanges();
    }

    public String getMarketName() {
        return this.store.getDisplayLabel();
    }

    public void setMarketName(String marketName) {
        this.store.setDisplayName(marketName);
    }

    public String getTradeType() {
        return this.store.getIssuer();
    }

    public void setTradeType(String tradeType) {
        this.store.setIssuer(tradeType);
    }

    public String getProductCode() {
        return this.store.getCurrency();
    }

    /**
     * Once SecurityType.isTradingReady() reports true, every entry reports CRYPTO instead of the
     * stored category; getSourceAccount follows the same switch.
     */
    public SecurityType getMarket() {
        return !SecurityType.isTradingReady()?this.store.getCategory():SecurityType.CRYPTO;
    }

    public String getCategory() {
        return this.store.getContextName();
    }

    public String getSourceName() {
        return this.store.getMarketCode();
    }

    public String getExchangeCode() {
        return this.store.getQuoteCode();
    }

    public void setPriceRule(ContractDetails cd) {
        this.store.setQuoteInfo(cd);
    }

    public ContractDetails getPriceOverride() {
        return this.store.getOrCreateQuoteInfo();
    }

    public ComboContract getContract() {
        return this.store.getContract();
    }

    public String getExchange() {
        return getContract().getExchange();
    }

    public ContractDetails getContractDetails() {
        return getPriceRule();
    }

    public ContractDetails getPriceRule() {
        return this.store.getQuoteInfo();
    }

    public String getPriceSource() {
        return this.store.getQuoteLot();
    }

    public String getLotSize() {
        return this.store.getQuoteTick();
    }

    public EventContractData getContractData() {
        return this.store.getContractData();
    }

    public String getAvailability() {
        return this.store.getQuoteCurrency();
    }

    /**
     * True when the quote route equals cachedSymbol, when the route is "-", or when a price rule
     * exists whose underlying is "-". False otherwise, including when there is no price rule and
     * the route is something else.
     */
    public boolean isUnpriced() {
        String symbol = cachedSymbol;
        if (symbol != null && StringUtils.isEqualString(symbol, this.store.getQuoteRoute())) {
            return true;
        } else {
            ContractDetails pi = this.getPriceRule();
            return !(!StringUtils.isEqualString("-", this.store.getQuoteRoute()) && (pi == null || !StringUtils.isEqualString("-", pi.getUnderlying())));
        }
    }

    public StudyProfile getSession() {
        return this.store.getFormatter();
    }

    public String getAlias() {
        return this.store.getQuoteRoute();
    }

    public Boolean getOpenFlag() {
        EventContractData cd = this.getContractData();
        return cd != null? cd.getResolved():null;
    }

    public String getSourceAccount() {
        return SecurityType.isTradingReady()?SecurityType.CRYPTO.getCode():this.store.getSourceAccount();
    }

    public String getDescription6() {
        return this.store.getQuoteTrade();
    }

    public String getSecondaryCode() {
        return this.store.getQuoteAlias();
    }

    public EventContractData.Side getSide() {
        EventContractData cd = this.getContractData();
        return cd != null?cd.getSide():null;
    }

    public String getVenueName() {
        return this.store.getQuoteSymbol();
    }

    public String getTimeInForce() {
        return this.store.resolveDisplayName();
    }

    /**
     * Always null.
     */
    public Boolean getPendingFlag() {
        return null;
    }

    /**
     * Event contracts always count as halted; other markets count as halted when the store has
     * contract data.
     */
    public boolean isHalted() {
        if (this.getMarket() == SecurityType.EVENT_CONTRACT) {
            return true;
        } else {
            return this.store.hasContractData();
        }
    }

    public boolean isTradable() {
        return this.store.isTradable();
    }

    /**
     * changes is filled by the copy into liveBook and then tested, so an update that changes
     * nothing leaves the snapshot and pending books as they were. The pending update goes onto a
     * new message without change tracking, and that message is swapped in through the volatile
     * field only once it is complete.
     */
    public void applyUpdate(FixMessage update, FixTagChangesSet changes) {
        this.liveBook.copyFields(update, Boolean.FALSE, changes);
        if (!changes.isEmpty()) {
            this.snapshotBook = new FixMessage(this.liveBook);
            FixMessage pending = new FixMessage(this.pendingBook);
            pending.copyFields(update, Boolean.FALSE, (FixTagChangesSet)null);
            this.pendingBook = pending;
        }

    }

    /** The contract the entry's data comes from (a combo has legs). */
    public ComboContract getSourceType() {
        return getContract();
    }

    /**
     * The contract's available combo types as the server sent them (field 9320, which Record
     * reads as getAvailableComboTypes): the live value, else the stored one.
     */
    public String getRawCode() {
        String value = this.liveBook.getFieldValue(9320);
        return StringUtils.isNotEmpty(value) ? value : this.store.getFieldValue(9320);
    }

    /** The last price: the live value of the last price field, else the stored one. */
    public String getLastPrice() {
        int tag = app.xml.tags.AlertFieldIds.lastPriceField.getTag();
        String value = this.liveBook.getFieldValue(tag);
        return StringUtils.isNotEmpty(value) ? value : this.store.getFieldValue(tag);
    }

    /**
     * Reads the pending book first, and the stored value when the pending book has none (null or
     * empty).
     */
    public String getBidValue(int fixTag) {
        String value = this.pendingBook.getFieldValue(fixTag);
        if (StringUtils.isNullOrEmpty(value)) {
            value = this.store.getFieldValue(fixTag);
        }

        return value;
    }

    /**
     * Same fallback as getBidValue, but from the snapshot book.
     */
    public String getAskValue(int fixTag) {
        String value = this.snapshotBook.getFieldValue(fixTag);
        if (StringUtils.isNullOrEmpty(value)) {
            value = this.store.getFieldValue(fixTag);
        }

        return value;
    }

    /** The expiry of the contract: the EXPIRY field of the live book. */
    public void setExpiry(String expiry) {
        this.liveBook.replaceField(app.xml.tags.AlertFieldIds.EXPIRY.createField(expiry));
    }

    public void setSequence(Long timestamp) {
        this.store.applyFlags(timestamp);
    }

    public boolean isFlagged() {
        return this.store.isSubscribed();
    }

    public void setSourceRoute(String contract) {
        this.store.setSymbol(contract);
    }

    public String getQuoteExchange() {
        return this.store.getQuoteExchange();
    }

    public void setQuoteExchange(String exchange) {
        this.store.setQuoteExchange(exchange);
    }
}
