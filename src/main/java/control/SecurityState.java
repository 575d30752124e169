/*
 * Keeps the general per-contract quote state: raw FIX fields, symbol and category, display name
 * and formatter, quote details and optional event-contract data. applyFields merges each incoming
 * message into pendingFields and refreshes snapshotFields when the merge changed anything. It then
 * updates each typed field it finds, recording old and new values in the given
 * PortfolioSubscription. Event-contract data is created once the symbol's category or an explicit
 * flag calls for it, and is then updated on every message. applyFlags tracks the subscribed bit,
 * reset drops state, and most getters read through quoteInfo or contractData, returning null when
 * those are absent.
 */
package control;

import app.contracts.ComboContract;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;
import app.fix.FixMessage;
import app.impact.icons.MarketDataField;
import app.logging.StringUtils;
import app.studies.StudyProfile;
import app.xml.tags.AlertFieldIds;
import history.TimePeriods;
import utils.DisplayNameUtils;

public class SecurityState {


    /**
     * Derived from the symbol through SecurityType.fromCode in applyFields and setSymbol; stays
     * UNKNOWN until a symbol arrives.
     */
    public SecurityType category = SecurityType.UNKNOWN;
    public final ComboContract context;
    public EventContractData contractData;
    /** The quotes of both sides of an event contract; kept while contractData exists. */
    public ContractQuote contractQuote;
    public String currency;
    /**
     * Formatted symbol cached by getLabel; set to null whenever the formatter changes, so the
     * label is rebuilt.
     */
    public String cachedLabel;
    public String displayName;
    public StudyProfile formatter;
    public String issuer;
    public String marketCode;
    public boolean marketOpen;
    public String notes;
    /**
     * Accumulates the fields received so far; copyFields merges each message into it.
     */
    public volatile FixMessage pendingFields = new FixMessage("i");
    public ContractDetails quoteInfo;
    public boolean subscribed;
    /**
     * Copy of pendingFields, taken after a merge that changed something; getFieldValue and
     * isTradable read from here. applyFields replaces it with a new object rather than editing it.
     */
    public volatile FixMessage snapshotFields = new FixMessage("i");
    public String symbol;
    public String comment;

    /**
     * Captures the account's shared study profile as the initial formatter. reset(true) drops it,
     * after which getFormatter falls back to the shared profile.
     */
    public SecurityState(ComboContract owner)
    {
        this.context = owner;
        AccountKey conn = AccountKey.getInstance();
        this.formatter = conn.getStudyProfile();
    }

    public String getContractCode()
    {
        return contractData!=null ? contractData.getResolutionSource() : null;
    }

    public ComboContract getContractContext()
    {
        return contractData!=null ? contractData.getYesInstrument() : null;
    }

    public StudyProfile getFormatter() {
        // Falls back to the shared profile without storing it, so after a full reset each call
        // asks AccountKey again until setFormatPattern sets a formatter.
        if (formatter==null) {
            AccountKey conn = AccountKey.getInstance();
            return conn.getStudyProfile();
        }
        return formatter;
    }

    public String resolveDisplayName() {
        // Takes the contract exchange first, then the listing exchange from quoteInfo, so an empty
        // or "ZERO" exchange gives way to the listing exchange.
        return firstNonBlank(context.getExchange(), quoteInfo != null ? quoteInfo.getListingExchange() : null);
    }

    public ContractDetails getOrCreateQuoteInfo() {
        // Created lazily, so applyFields can set quote details from the first message that carries
        // one.
        if (quoteInfo==null) {
            quoteInfo = new ContractDetails();
        }
        return quoteInfo;
    }

    public String getFieldValue(int tag) {
        return snapshotFields.getFieldValue(tag);
    }

    // An empty primary value or "ZERO" falls back to the second value, else to ""
    public static String firstNonBlank(String primary, String fallback) {
        // Example: ("ZERO", null) and (null, "") both give "", while ("X", "Y") gives "X".
        if (!StringUtils.isNotEmpty(primary) || "ZERO".equals(primary)) {
            primary = StringUtils.isNotEmpty(fallback) ? fallback : "";
        }
        return primary;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public String getQuoteSymbol() {
        return quoteInfo != null ? quoteInfo.getIndustry() : null;
    }

    public String getQuoteAlias() {
        return quoteInfo != null ? quoteInfo.getValidOrderTypes() : null;
    }

    public boolean hasContractData() {
        return contractData != null;
    }

    public String getQuoteCurrency() {
        return quoteInfo != null ? quoteInfo.getListingExchange() : null;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void applyFields(FixMessage message, PortfolioSubscription impact) {
        // The raw merge runs first, so impact.isEmpty below reflects the copied fields, plus
        // whatever impact already held, before any typed change is added.
        pendingFields.copyFields(message, true, impact);

        // A merge that records nothing leaves the previous snapshot in place.
        if (!impact.isEmpty()) {
            snapshotFields = new FixMessage(pendingFields);
        }

        String newSymbol = AlertFieldIds.SYMBOL.get(message);
        if (newSymbol!=null) {
            impact.addChange(AlertFieldIds.SYMBOL.id(), MarketDataField.tag18, symbol, newSymbol);
            symbol = newSymbol;
            // A new symbol re-derives the category. The event-contract change is recorded only
            // when contractData is created, with false as the old value.
            category = SecurityType.fromCode(newSymbol);
            if (SecurityType.isEventContract(category)) {
                if (contractData == null) {
                    impact.addChange(AlertFieldIds.EVENT_CONTRACT.id(), MarketDataField.tag565, hasContractData(), true);
                    contractData = new EventContractData();
                }
            }
        }

        Boolean flagEventContract = AlertFieldIds.EVENT_CONTRACT.get(message);
        if (flagEventContract!=null) {
            // An explicit flag records a change even when contractData already exists; a false
            // flag never removes existing contractData.
            impact.addChange(AlertFieldIds.EVENT_CONTRACT.id(), MarketDataField.tag565, hasContractData(), flagEventContract);
            if (flagEventContract && contractData==null) {
                contractData = new EventContractData();
            }
        }
        // Once contractData exists, every message also updates it and the two-sided quote, which
        // is created on first use.
        if (contractData!=null) {
            contractData.update(message, impact);
            if (contractQuote == null) {
                contractQuote = new ContractQuote();
            }
            contractQuote.update(message, impact);
        }

        Boolean isMarketOpen = AlertFieldIds.MARKET_OPEN.get(message);
        if (isMarketOpen!=null) {
            impact.addChange(AlertFieldIds.MARKET_OPEN.id(), MarketDataField.tag589, marketOpen, isMarketOpen);
            marketOpen = isMarketOpen;
        }

        String quoteUnderlying = AlertFieldIds.UNDERLYING.get(message);
        if (quoteUnderlying!=null) {
            impact.addChange(AlertFieldIds.UNDERLYING.id(), MarketDataField.tag14, getOrCreateQuoteInfo().getUnderlying(), quoteUnderlying);
            getOrCreateQuoteInfo().setUnderlying(quoteUnderlying);
        }

        String quoteDisplayName = AlertFieldIds.DISPLAY_NAME.get(message);
        if (quoteDisplayName!=null) {
            // The old value comes from getDisplayLabel before setDisplayName possibly normalizes
            // the new one, so the recorded new value is the raw label.
            impact.addChange(AlertFieldIds.DISPLAY_NAME.id(), MarketDataField.tag15, getDisplayLabel(), quoteDisplayName);
            setDisplayName(quoteDisplayName);
        }

        String issuerVal = AlertFieldIds.ISSUER.get(message);
        if (issuerVal!=null) {
            impact.addChange(AlertFieldIds.ISSUER.id(), MarketDataField.tag16, this.issuer, issuerVal);
            this.issuer = issuerVal;
        }

        String currencyVal = AlertFieldIds.CURRENCY.get(message);
        if (currencyVal!=null) {
            // Currency changes are recorded with no market data field attached.
            impact.addChange(AlertFieldIds.CURRENCY.id(), null, this.currency, currencyVal);
            this.currency = currencyVal;
        }

        String marketCodeVal = AlertFieldIds.MARKET_CODE.get(message);
        if (marketCodeVal!=null) {
            impact.addChange(AlertFieldIds.MARKET_CODE.id(), MarketDataField.tag51, this.marketCode, marketCodeVal);
            this.marketCode = marketCodeVal;
        }

        String quoteListing = AlertFieldIds.LISTING_EXCHANGE.get(message);
        if (quoteListing!=null) {
            impact.addChange(AlertFieldIds.LISTING_EXCHANGE.id(), MarketDataField.tag19, getOrCreateQuoteInfo().getListingExchange(), quoteListing);
            getOrCreateQuoteInfo().setListingExchange(quoteListing);
        }

        String quoteCompany = AlertFieldIds.COMPANY_NAME.get(message);
        if (quoteCompany!=null) {
            impact.addChange(AlertFieldIds.COMPANY_NAME.id(), MarketDataField.tag17, getOrCreateQuoteInfo().getCompanyName(), quoteCompany);
            getOrCreateQuoteInfo().setCompanyName(quoteCompany);
        }

        String formatPattern = AlertFieldIds.FORMAT_PATTERN.get(message);
        if (formatPattern!=null) {
            // The recorded old value is the formatter object, not a pattern string;
            // setFormatPattern also clears the cached label.
            impact.addChange(AlertFieldIds.FORMAT_PATTERN.id(), MarketDataField.tag23, getFormatter(), formatPattern);
            setFormatPattern(formatPattern);
        }

        Boolean activeHours = AlertFieldIds.ACTIVE_HOURS.get(message);
        if (activeHours!=null) {
            impact.addChange(AlertFieldIds.ACTIVE_HOURS.id(), MarketDataField.tag249, getOrCreateQuoteInfo().isActive(), activeHours);
            getOrCreateQuoteInfo().setActive(activeHours);
        }

        String comment = AlertFieldIds.COMMENT.get(message);
        if (comment!=null) {
            impact.addChange(AlertFieldIds.COMMENT.id(), null, getComment(), comment);
            setComment(comment);
        }
    }

    public void applyFlags(Long flags) {
        // Only the lowest bit is read: flags 3 sets subscribed and flags 2 clears it. On a change
        // from unsubscribed to subscribed with quoteInfo present, haltContract gets the contract
        // id and underlying, unless StringUtils.isUnset flags the id. A null context supplies
        // Integer.MAX_VALUE as the id.
        if (flags!=null) {
            long value = flags;
            boolean before = this.isSubscribed();
            // lowest bit carries the subscribed state
            this.setSubscribed((value & 1)!=0);
            if (this.isSubscribed() && !before) {
                if (quoteInfo!=null) {
                    int conid = context!=null ? context.getConId() : Integer.MAX_VALUE;
                    if (!StringUtils.isUnset(conid)) {
                        AccountKey conn = AccountKey.getInstance();
                        conn.haltContract(conid, quoteInfo.getUnderlying());
                    }
                }
            }
        }
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        // Unlike the symbol branch of applyFields, this records no change in any
        // PortfolioSubscription.
        this.symbol = symbol;
        category = SecurityType.fromCode(symbol);
        if (SecurityType.isEventContract(category)) {
            if (contractData==null) {
                contractData = new EventContractData();
            }
        }
    }

    public SecurityType getCategory() {
        return category;
    }

    public String getQuoteDisplay() {
        return quoteInfo!=null ? quoteInfo.getMinTick() : null;
    }

    public void setFormatPattern(String pattern) {
        // Builds the formatter from the shared profile plus the pattern; clearing cachedLabel
        // makes getLabel format the symbol again with it.
        AccountKey conn = AccountKey.getInstance();
        formatter = new StudyProfile(conn.getStudyProfile(), pattern);
        cachedLabel = null;
    }

    public String getQuoteRoute() {
        return quoteInfo != null ? quoteInfo.getUnderlying() : null;
    }

    public boolean isMarketOpen() {
        return marketOpen;
    }

    public String getLabel() {
        // Formats and caches on first use; while symbol is empty it returns the current cache,
        // which may be null or empty.
        if (StringUtils.isEmpty(cachedLabel) && !StringUtils.isEmpty(symbol)) {
            cachedLabel = getFormatter().format(symbol, TimePeriods.STANDARD);
        }
        return cachedLabel;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getQuoteTrade() {
        return quoteInfo != null ? quoteInfo.getLiquidHours() : null;
    }

    public void reset(boolean fullReset) {
        // A partial reset does nothing here. A full reset keeps symbol, category, display name,
        // issuer, currency, market code, notes, quoteExchange and the subscription flag.
        if (fullReset) {
            pendingFields = new FixMessage("i");
            snapshotFields = new FixMessage("i");
            formatter = null;
            cachedLabel = null;
            quoteInfo = null;
            comment = null;
            marketOpen = false;
            contractData = null;
            contractQuote = null;
        }
    }

    public PortfolioSubscription newFieldChanges()
    {
        // Returns an empty change set; BondState adds changes for the fields it clears.
        return new PortfolioSubscription();
    }

    public Boolean getContractFlag() {
        return contractData!=null ? contractData.getResolved() : null;
    }

    public String getQuoteCode() {
        return quoteInfo!=null ? quoteInfo.getCompanyName() : null;
    }

    public String getContextName() {
        return context.getSpec();
    }

    public ComboContract getContext() {
        return context;
    }

    public String getDisplayLabel() {
        return displayName;
    }

    public void setDisplayName(String quoteLabel) {
        // When the contract has a custom name, the label passes through
        // DisplayNameUtils.normalizeInfinity first.
        displayName = context!=null && context.hasCustomName() ? DisplayNameUtils.normalizeInfinity(quoteLabel) : quoteLabel;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMarketCode() {
        return marketCode;
    }

    public ContractDetails getQuoteInfo() {
        return quoteInfo;
    }

    public void setQuoteInfo(ContractDetails quoteInfo) {
        this.quoteInfo = quoteInfo;
    }

    public String getQuoteLot() {
        return quoteInfo!=null ? quoteInfo.getTimeZoneId() : null;
    }

    public String getQuoteTick() {
        return quoteInfo!=null ? quoteInfo.getTradingSessions() : null;
    }

    public EventContractData getContractData() {
        return contractData;
    }

    public String getContractTrade() {
        return contractData!=null ? contractData.getCloseTime() : null;
    }

    public ComboContract getContractContextValue() {
        return contractData!=null ? contractData.getNoInstrument() : null;
    }

    public String getContractTick() {
        return contractData!=null ? contractData.getDescription() : null;
    }

    public EventContractData.Side getSide() {
        return contractData!=null ? contractData.getSide() : null;
    }

    /** The contract this state belongs to. */
    public ComboContract getContract() {
        return context;
    }

    /** The contract's security type code (the same value the category is read from). */
    public String getSourceAccount() {
        return symbol;
    }

    /** True unless the server marked the contract not tradable. */
    public boolean isTradable() {
        // Reads the last snapshot: only the exact string "0" gives false, so an absent field or
        // any other value counts as tradable.
        String v = getFieldValue(AlertFieldIds.TRADABLE.getTag());
        return v == null || !"0".equals(v);
    }

    /**
     * Set only through setQuoteExchange; kept separately from the listing exchange in quoteInfo.
     */
    public String quoteExchange;

    public String getQuoteExchange() {
        return quoteExchange;
    }

    public void setQuoteExchange(String exchange) {
        this.quoteExchange = exchange;
    }
}
