/*
 * Mutable record of a contract's details, filled either field by field through setters or from an
 * alert by fromMessage, which reads each AlertFieldIds field and passes it to the full
 * constructor. fromMessage places the security type in the chartSource slot, and getChartPeriods,
 * isBag and isCashContract all read it from there; the secType field is set only by setSecType.
 * Chart periods are resolved lazily and cached in chartPeriods, and the trading-hours text is
 * wrapped in a StudySource at construction.
 */
package app.contracts;

import app.fix.AlertMessage;
import app.logging.StringUtils;
import app.studies.StudySource;
import app.xml.tags.AlertFieldIds;
import control.Control;
import history.TimePeriods;
import orderinfo.ActiveExchangeOpenCloseTimeData;

/**
 * All basic details about a contract
 */
public class ContractDetails {

    public String description;
    public String underlying;
    public String companyName;
    /**
     * Null when the trading-hours text was empty, in which case getChartPeriods resolves against
     * the account summary instead.
     */
    public StudySource tradingHours;
    public String listingExchange;
    /**
     * Cache filled by getChartPeriods; toString prints whatever it holds, so it shows null until
     * that method has resolved something.
     */
    public String chartPeriods;
    public String chartSource;
    public String validOrderTypes;
    public String minTick;
    public boolean active;
    public String marketRuleIds;
    public String underlyingSymbol;
    public boolean primaryListing;
    public String secIdList;
    public String liquidHours;
    public String tradingSessions;
    public String timeZoneId;
    public String industry;
    public String contractFlags;
    public String category;
    public String subCategory;
    public String priceRule;
    public String secType;
    public String route;

    public ContractDetails() {
    }

    /** The session hours when the trading sessions text is their JSON; null otherwise. */
    public ActiveExchangeOpenCloseTimeData.ExchangeSessionHours getExchangeSessionHours() {
        // Parses the text anew on every call, without caching; text that does not begin with '{'
        // after trimming is never handed to the parser.
        boolean json = tradingSessions != null && tradingSessions.trim().startsWith("{");
        ActiveExchangeOpenCloseTimeData data = json ? ActiveExchangeOpenCloseTimeData.parse(tradingSessions) : null;
        return data != null ? data.getExchangeSessionHours() : null;
    }

    /**
     * Short form for callers that have only the main texts: every other field is null, and active
     * and primaryListing become false.
     */
    public ContractDetails(String description, String underlying, String companyName,
                    String listingExchange, String chartSource, String tradingHours) {
        this(description, underlying, companyName, listingExchange, chartSource, tradingHours,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    public ContractDetails(String description, String underlying, String companyName,
                    String listingExchange, String chartSource,
                    String tradingHours, String validOrderTypes, String liquidHours, String tradingSessions,
                    String industry, String timeZoneId,
                    String minTick, Boolean active, String marketRuleIds, String underlyingSymbol, Boolean primaryListing,
                    String priceRule, String secIdList, String contractFlags, String subCategory, String category) {
        this.description = description;
        this.underlying = underlying;
        this.companyName = companyName;
        this.listingExchange = listingExchange;
        this.chartSource = chartSource;
        // The StudySource is bound to the account summary that is current at construction time.
        this.tradingHours =
                !StringUtils.isEmpty(tradingHours) ?
                new StudySource(Control.getInstance().getAccountSummary(), tradingHours) : null;
        this.validOrderTypes = validOrderTypes;
        this.liquidHours = liquidHours;
        this.tradingSessions = tradingSessions;
        this.industry = industry;
        this.timeZoneId = timeZoneId;
        this.minTick = minTick;
        // A null Boolean counts as false for both flags.
        this.active = active == null ? false : active;
        this.marketRuleIds = marketRuleIds;
        this.underlyingSymbol = underlyingSymbol;
        this.primaryListing = primaryListing != null ? primaryListing : false;
        this.priceRule = priceRule;
        this.secIdList = secIdList;
        this.contractFlags = contractFlags;
        this.subCategory = subCategory;
        this.category = category;
    }

    public static ContractDetails fromMessage(AlertMessage message) {
        // description comes from the TEXT field and underlying from SYMBOL.
        final String description = AlertFieldIds.TEXT.getValue(message.getMessage());
        final String underlying = AlertFieldIds.SYMBOL.getValue(message.getMessage());
        final String companyName = AlertFieldIds.COMPANY_NAME.getValue(message.getMessage());
        final String listingExchange = AlertFieldIds.LISTING_EXCHANGE.getValue(message.getMessage());
        final String tradingHours = AlertFieldIds.TRADING_HOURS.getValue(message.getMessage());
        final String secType = AlertFieldIds.SEC_TYPE.getValue(message.getMessage());
        final String validOrderTypes = AlertFieldIds.VALID_ORDER_TYPES.getValue(message.getMessage());
        final String liquidHours = AlertFieldIds.LIQUID_HOURS.getValue(message.getMessage());
        final String tradingSessions = AlertFieldIds.TRADING_SESSIONS.getValue(message.getMessage());
        final String industry = AlertFieldIds.INDUSTRY.getValue(message.getMessage());
        final String timeZoneId = AlertFieldIds.TIME_ZONE_ID.getValue(message.getMessage());
        final String minTick = AlertFieldIds.MIN_TICK.getValue(message.getMessage());
        final Boolean active = AlertFieldIds.ACTIVE.getValue(message.getMessage());
        final String marketRuleIds = AlertFieldIds.MARKET_RULE_IDS.getValue(message.getMessage());
        final String underlyingSymbol = AlertFieldIds.UNDERLYING_SYMBOL.getValue(message.getMessage());
        final Boolean primaryListing;
        if (SecurityType.isEventContract(SecurityType.fromCode(secType))) {
            // event contracts always count as the primary listing
            primaryListing = true;
        } else {
            primaryListing = AlertFieldIds.PRIMARY_LISTING.getValue(message.getMessage());
        }
        final String priceRule = AlertFieldIds.DESCRIPTION.getValue(message.getMessage());
        final String secIdList = AlertFieldIds.DISPLAY_NAME.getValue(message.getMessage());
        final String contractFlags = AlertFieldIds.CONTRACT_FLAGS.getValue(message.getMessage());
        final String subCategory = AlertFieldIds.SUB_CATEGORY.getValue(message.getMessage());
        final String category = AlertFieldIds.CATEGORY.getValue(message.getMessage());
            
        // secType is passed in the chartSource position, which is how isBag and isCashContract
        // later learn the type.
        return new ContractDetails(description, underlying, companyName, listingExchange, secType,
                tradingHours, validOrderTypes, liquidHours, tradingSessions, industry, timeZoneId, minTick, active, marketRuleIds, underlyingSymbol, primaryListing,
                priceRule, secIdList, contractFlags, subCategory, category);
    }

    public String getChartPeriods() {
        // Resolves only when nothing is cached and a chart source exists; an empty result is not
        // kept, so the next call tries again. The resolver is the contract's trading-hours
        // StudySource when present, otherwise the account summary, applied to
        // TimePeriods.standardPeriods.
        if (StringUtils.isEmpty(chartPeriods) && !StringUtils.isEmpty(chartSource))
            chartPeriods = (tradingHours == null ? Control.getInstance().getAccountSummary() : tradingHours)
                    .resolve(chartSource, TimePeriods.standardPeriods);
        return chartPeriods;
    }

    /** Whether the contract is a bag (combo); the security type is held as the chart source. */
    public boolean isBag() {
        return SecurityType.isBag(SecurityType.fromCode(chartSource));
    }

    /** Whether the contract is a cash (forex) contract; the security type is held as the chart source. */
    public boolean isCashContract() {
        return SecurityType.FOREX == SecurityType.fromCode(chartSource);
    }

    public String getLiquidHours() {
        return liquidHours;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(final String _companyName) {
        companyName = _companyName;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public String getTradingSessions() {
        return tradingSessions;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String _description) {
        description = _description;
    }

    public String getCategory() { return category; }

    public String getSubCategory() { return subCategory; }

    public String getIndustry() { return industry; }

    public String category() { return category; }

    public String industry() { return industry; }

    public String companyName() { return getCompanyName(); }

    public String description() { return getDescription(); }

    public String listingExchange() { return getListingExchange(); }

    public String underlying() { return getUnderlying(); }

    /** The symbol of the contract: fromMessage keeps it as the underlying. */
    public String getSymbol() { return getUnderlying(); }

    /**
     * Writes the underlying, the same field getSymbol reads.
     */
    public void setSymbol(final String _symbol) {
        setUnderlying(_symbol);
    }

    public void setSecType(final String _secType) {
        secType = _secType;
    }

    /** The contract's description (getDescription). */
    public void setContractDescription(final String _description) {
        setDescription(_description);
    }

    public void setRoute(final String _route) {
        route = _route;
    }

    public String getValidOrderTypes() {
        return validOrderTypes;
    }

    public String getListingExchange() {
        return listingExchange;
    }

    public void setListingExchange(final String _listingExchange) {
        listingExchange = _listingExchange;
    }

    public void setChartSource(final String _chartSource) {
        chartSource = _chartSource;
    }

    public String getMinTick() {
        return minTick;
    }

    public String getUnderlying() {
        return underlying;
    }

    public void setUnderlying(final String _underlying) {
        underlying = _underlying;
    }

    public void setActive(final boolean _active) {
        active = _active;
    }

    public String toString() {
        return "ContractDetails[" +
                "description=" + description +
                ", underlying=" + underlying +
                ", companyName=" + companyName +
                ", listingExchange=" + listingExchange +
                ", availableChartPeriods=" + chartPeriods +
                ']';
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The name the contract is shown under: its description, else its company name.
     */
    public String displayName() {
        // The result is null when the description is missing and companyName is null.
        return description != null && !description.isEmpty() ? description : companyName;
    }
}
