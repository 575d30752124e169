/*
 * Represents one portfolio row as a set of tagged alert fields. Nearly every getter reads one
 * field through its AlertFieldIds descriptor, so values are whatever the message carried, often
 * null when absent. Positions form a tree: PortfolioMessage.buildPosition makes a child with its
 * parent and files it in the parent's childPositions by conid. resolveRecord must run after the
 * fields are set. For a child it builds a record from the child's and the parent's ids; for a
 * top-level position it looks the record up by conid. Several answers also depend on Control state
 * at call time, such as permissions, the symbol cache, full names and offline mode.
 */
package portfolio;

import app.contracts.ComboContract;
import app.contracts.OptionType;
import app.contracts.SecurityType;
import app.fix.FixMessage;
import app.logging.StringUtils;
import app.impact.icons.MarketDataField;
import app.studies.StudySource;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;
import atws.shared.chart.sparkline.SparklineChartData;
import chart.redirect.ChartRedirectData;
import com.connection.fix.FixUtils;
import control.Control;
import control.ContractHolder;
import control.EventContract;
import control.EventContractData;
import control.Record;
import history.TimePeriods;
import utils.CommonUtils2;
import utils.NumberUtils;
import ws.services.SparkChartDataManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Position extends FixMessage implements EventContract, ContractHolder {

    /**
     * Child positions keyed by the int from getConid, in insertion order; only buildPosition in
     * PortfolioMessage fills it.
     */
    public final Map childPositions = new LinkedHashMap();
    /**
     * True only for positions made through the parent constructor.
     */
    public boolean child;
    public Position parent;
    /**
     * Lazily computed display name, filled by getDisplayName only while full names are disabled.
     */
    public String cachedName;
    public Record record;
    /**
     * Holds the CACHED_SYMBOL text (not a conid). getCachedSymbol fills it, and hasPositionFlag
     * searches it for flag letters.
     */
    public String cachedConid;

    public Position() {
        super("");
    }

    /**
     * Only links upward; the caller must still put this child into the parent's childPositions.
     */
    public Position(Position parent) {
        this();

        this.parent = parent;
        this.child = true;
    }
    
    @Override
	public String getAlias() {
        return AlertFieldIds.ALIAS.read(this);
    }

    public String getSymbolLabel() {
        return AlertFieldIds.SYMBOL_LABEL.read(this);
    }

    public Map getChildPositions() {
        return childPositions;
    }

    public String getAccountLabel() {
        return AlertFieldIds.ACCOUNT_LABEL.read(this);
    }

    public String getExchangeName() {
        return AlertFieldIds.EXCHANGE_NAME.read(this);
    }

    @Override
	public String getCurrency() {
        return AlertFieldIds.CURRENCY.read(this);
    }

    public String getCategory() {
        return AlertFieldIds.CATEGORY.read(this);
    }

    public String getDisplayPrice() {
        return AlertFieldIds.DISPLAY_PRICE.read(this);
    }

    @Override
	public String[] getLegIds() {
        // The field packs several leg ids into one string; null when the field is absent.
        final String encodedIds = AlertFieldIds.LEG_IDS.read(this);
        if (encodedIds != null) {
            // String.split treats the separator as a regular expression and drops trailing empty
            // strings.
            return encodedIds.split(FixUtils.VALUE_SEPARATOR);
        } else {
            return null;
        }
    }

    public String getTradingClass() {
        return AlertFieldIds.TRADING_CLASS.read(this);
    }

    public String getUnderlying() {
        return AlertFieldIds.UNDERLYING.read(this);
    }

    public String getSymbolCode() {
        return AlertFieldIds.SYMBOL_CODE.read(this);
    }

    public String getSettlementDate() {
        return AlertFieldIds.SETTLEMENT_DATE.read(this);
    }

    public String getMarketName() {
        return AlertFieldIds.MARKET_NAME.read(this);
    }

    public String getCountryCode() {
        return AlertFieldIds.COUNTRY_CODE.read(this);
    }

    public String getDescriptionText() {
        return AlertFieldIds.DESCRIPTION_TEXT.read(this);
    }

    public String getListingExchange() {
        return AlertFieldIds.LISTING_EXCHANGE.read(this);
    }

    @Override
	public Boolean isFractional() {
        return AlertFieldIds.FRACTIONAL.read(this);
    }

    public String getRootSymbol() {
        return AlertFieldIds.ROOT_SYMBOL.read(this);
    }

    public String getSecIdType() {
        return AlertFieldIds.SEC_ID_TYPE.read(this);
    }

    @Override
	public Integer getQuantity() {
        // Narrowed with intValue, so a stored value beyond the int range wraps around instead of
        // failing; an absent field gives null.
        Long quantity = AlertFieldIds.QUANTITY.read(this);
        return quantity != null ? quantity.intValue() : null;
    }

    public StudySource getDisplayHelper() {
        // Builds a new helper on each call from the current account summary and this position's
        // exchange route.
        return new StudySource(Control.getInstance().getAccountSummary(), getExchangeRoute());
    }

    public String getCusip() {
        return AlertFieldIds.CUSIP.read(this);
    }

    public ChartRedirectData getConidEx() {
        String conidEx = AlertFieldIds.CONID_EX.read(this);
        if (StringUtils.isPresent(conidEx)) {
            return ChartRedirectData.parse(conidEx);
        } else {
            return null;
        }
    }

    public String getDisplaySide() {
        // In offline mode this always returns the text "true", whatever the SIDE_OVERRIDE field
        // holds.
        return Control.getInstance().isOfflineMode()? Boolean.TRUE.toString() : 
            AlertFieldIds.SIDE_OVERRIDE.read(this);
    }

    public String getMultiplier() {
        return AlertFieldIds.MULTIPLIER.read(this);
    }

    public Position getParentPosition() {
        return parent;
    }

    public String getListingName() {
        return AlertFieldIds.LISTING_NAME.read(this);
    }

    public void setParentPosition(Position parent) {
        this.parent = parent;
    }

    public int getConid() {
        // The CONID text is parsed rather than read as a number; getRootTypeCode parses an
        // exchange out of the same text.
        return ComboContract.parseConId(AlertFieldIds.CONID.read(this));
    }

    public Integer getContractType() {
        return AlertFieldIds.CONTRACT_TYPE.read(this);
    }

    public String getConidString() {
        return AlertFieldIds.CONID.read(this);
    }

    public String getCachedSymbol() {
        // The read is tried only while the symbol cache is enabled. A null result leaves the cache
        // empty so the read repeats on the next call. Once filled, the value is kept even if the
        // setting or the field changes later.
        if (cachedConid == null 
                && Control.getInstance().getAuthStore().isSymbolCacheEnabled()) {
            cachedConid = AlertFieldIds.CACHED_SYMBOL.read(this);
        }
        return cachedConid;
    }

    public String getLocalSymbolText() {
        return AlertFieldIds.LOCAL_SYMBOL.read(this);
    }

    public int hasFlagB() {
        return AlertFieldIds.FLAG_B_VALUE.readInt(this);
    }

    public String getTradingCurrency() {
        return AlertFieldIds.TRADING_CURRENCY.read(this);
    }

    public String getSessionText() {
        return AlertFieldIds.SESSION_TEXT.read(this);
    }

    public String getMarketDataType() {
        return AlertFieldIds.MARKET_DATA_TYPE.read(this);
    }
    
    public Record getResolvedRecord() {
        return record;
    }

    public String getPrimaryExchange() {
        return AlertFieldIds.PRIMARY_EXCHANGE.read(this);
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public String getSecurityName() {
        return AlertFieldIds.SECURITY_NAME.read(this);
    }

    public String getIssueType() {
        // Reads the same POSITION_TAG field whose presence makes PortfolioMessage treat a group as
        // a position.
        return AlertFieldIds.POSITION_TAG.read(this);
    }

    public String getCommodityName() {
        return AlertFieldIds.COMMODITY_NAME.read(this);
    }
    
    public boolean hasConid() {
        // With permission disabled this reports false whatever HAS_CONID holds; an absent field
        // also gives false.
        if( !Control.getInstance().getAuthStore().isPermissionEnabled() ){
            return false;
        }
        final Boolean rv = AlertFieldIds.HAS_CONID.read(this);
        return rv != null? rv : false;
    }

    public String getSecondaryDescription() {
        return AlertFieldIds.SECONDARY_DESCRIPTION.read(this);
    }

    /**
     * Three outcomes: no flag gives null, a FALSE flag gives an empty chart, and any other flag
     * value gives a cached chart. The cached chart is keyed by the conid and trading exchange of
     * getConidEx when that parses, else by getConid and getIdentifier.
     */
    public SparklineChartData getSparklineChart() {
        Boolean flag = AlertFieldIds.SPARKLINE_FLAG.read(this);
        if( flag == null ){
            return null;
        }
        if (flag == Boolean.FALSE) {
            return SparklineChartData.FACTORY.createEmpty();
        } else {
            final ChartRedirectData conidEx = getConidEx();
            if (conidEx != null) {
                return SparkChartDataManager.INSTANCE.getCached(conidEx.getConId(), conidEx.getTradingExchange());
            } else {
                return SparkChartDataManager.INSTANCE.getCached(getConid(), getIdentifier());
            }
        }
    }

    public String getNote() {
        return AlertFieldIds.NOTE.read(this);
    }

    public boolean hasPriceFlag() {
        Boolean flag = AlertFieldIds.SPARKLINE_FLAG.read(this);
        // Guards the unboxing: an absent SPARKLINE_FLAG counts as false.
        return flag != null && flag;
    }

    public String getReferenceCode() {
        return AlertFieldIds.REFERENCE_CODE.read(this);
    }

    public String getTickerSymbol() {
        // Reads the same ALIAS field as getAlias.
        return AlertFieldIds.ALIAS.read(this);
    }

    public String getSecondaryName() {
        return AlertFieldIds.SECONDARY_NAME.read(this);
    }

    public String getSubType() {
        return AlertFieldIds.SUB_TYPE.read(this);
    }

    public String getRating() {
        return AlertFieldIds.RATING.read(this);
    }

    public int getDisplayPrecision() {
        Integer precision = AlertFieldIds.DISPLAY_PRECISION.read(this);
        // An absent precision reads as 0.
        return precision == null ? 0 : precision;
    }

    public String getLotSize() {
        return AlertFieldIds.LOT_SIZE.read(this);
    }

    public String getWatchlistName() {
        return AlertFieldIds.WATCHLIST_NAME.read(this);
    }

    public String getServiceId() {
        return AlertFieldIds.SERVICE_ID.read(this);
    }

    public String getSearchKey() {
        return AlertFieldIds.SEARCH_KEY.read(this);
    }

    @Override
	public String getSourceAccount() {
        return AlertFieldIds.SOURCE_ACCOUNT.read(this);
    }

    public String getFamilyName() {
        return AlertFieldIds.FAMILY_NAME.read(this);
    }

    public String getIdentifier() {
        return AlertFieldIds.IDENTIFIER.read(this);
    }

    public String getRootTypeCode() {
        // Parses the exchange part out of the CONID text, not a separate field.
        return ComboContract.parseExchange(AlertFieldIds.CONID.read(this));
    }

    public String getDisplayName() {
        // The name is computed only when the cache is empty and full names are disabled. It is
        // built from the source account code and the local symbol. With full names enabled,
        // whatever was cached before is returned, which may be null.
        if (StringUtils.isEmpty(cachedName)
                && !Control.getInstance().getAuthStore().isFullNamesEnabled()) {
            cachedName = 
                utils.StringUtils.extractShortDescription(getSourceAccount(), 
                        AlertFieldIds.LOCAL_SYMBOL.read(this));
        }
        return cachedName;
    }

    @Override
	public String getDescription() {
        return AlertFieldIds.DESCRIPTION.read(this);
    }

    public String getSourceTag() {
        // The static Record.paxosMode switch overrides the field for every position.
        return Record.paxosMode ? "PaXoS" : 
            AlertFieldIds.SOURCE_TAG.read(this);
    }

    public Integer getNumericConid() {
        return AlertFieldIds.NUMERIC_CONID.read(this);
    }

    public String getSymbolKey() {
        return AlertFieldIds.SYMBOL_KEY.read(this);
    }

    public String getConidOrFallback() {
        // Prefers NUMERIC_CONID and falls back to NUMERIC_PRICE_ID. Example: no NUMERIC_CONID and
        // a price id of 42 gives "42"; with neither field the result is null.
        final Integer c = getNumericConid();
        String conid = c != null ? c.toString() : null;
        if (!StringUtils.hasValue(conid)) {
            conid = getFallbackConid();
        }
        return conid;
    }

    @Override
	public boolean isHalted() {
        // Event contracts always report halted; other types use the HALTED field, and an absent
        // field means not halted.
        if (SecurityType.isEventContract(SecurityType.fromCode(getSourceAccount()))) {
            return true;
        }
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.HALTED.read(this), false);
    }

    public String getFootnote() {
        return AlertFieldIds.FOOTNOTE.read(this);
    }

    public Integer getNumericPriceId() {
        return AlertFieldIds.NUMERIC_PRICE_ID.read(this);
    }

    @Override
	public ComboContract getSourceType() {
        String conid = getConidString();
        // Returns the NO_CONTRACT constant instead of null when CONID is absent.
        return conid == null? ComboContract.NO_CONTRACT : new ComboContract(conid);
    }

    public String getExchangeRoute() {
        return AlertFieldIds.EXCHANGE_ROUTE.read(this);
    }

    public String getFallbackConid() {
        Integer numericPriceId = getNumericPriceId();
        String result = null;
        if (numericPriceId != null) {
            result = numericPriceId.toString();
        }
        return result;
    }

    @Override
	public EventContractData.Side getSide() {
        return EventContractData.Side.side(PortfolioChild.parseBoolean(AlertFieldIds.SIDE.getString(this)));
    }

    public boolean isFlagSet() {
        Long flag = AlertFieldIds.FLAG_SET.read(this);
        // Only bit 0 of the number counts. Example: 3 gives true, 2 gives false, and an absent
        // field gives false.
        return flag != null && (flag & 1L) != 0L;
    }

    public String getIsoCurrency() {
        return AlertFieldIds.ISO_CURRENCY.read(this);
    }

    @Override
	public boolean isClosing() {
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.CLOSING.read(this), false);
    }

    // flags are single letters contained in the cached symbol text
    public final boolean hasPositionFlag(String flag) {
        // Depends on getCachedSymbol, so every flag reads false while the symbol cache is disabled
        // and nothing has been cached. Matching is by substring: a cached text of "BT" sets both B
        // and T.
        final String code = getCachedSymbol();
        return code != null && code.contains(flag);
    }

    public boolean isChild() {
        return child;
    }

    /**
     * Copies each field of other, replacing the field with the same tag or adding it when missing;
     * fields only on this position stay. The record, children and both caches are left as they
     * were, so cachedName or cachedConid may now lag behind the new fields.
     */
    public void mergeFrom(Position other) {
        for (PortfolioChild ch : (List<PortfolioChild>) other.getFields()) {
            if (findField(ch.getTag()) == null) {
                addField(ch);
            } else {
                replaceField(ch);
            }
        }
    }

    public String getMarginCode() {
        return AlertFieldIds.MARGIN_CODE.read(this);
    }

    public String getPreferredName() {
        return AlertFieldIds.PREFERRED_NAME.read(this);
    }

    public String getSectorName() {
        return AlertFieldIds.SECTOR_NAME.read(this);
    }

    public String getNativeSymbol() {
        return AlertFieldIds.NATIVE_SYMBOL.read(this);
    }

    public String getSecurityCategory() {
        return AlertFieldIds.SECURITY_CATEGORY.read(this);
    }

    public Double getPriceValue() {
        return AlertFieldIds.PRICE_VALUE.read(this);
    }

    public String getFormatPattern() {
        return AlertFieldIds.FORMAT_PATTERN.read(this);
    }

    @Override
    public ComboContract getPrimaryContract() {
        String conid = AlertFieldIds.PRIMARY_CONTRACT.read(this);
        if (conid != null) {
            return new ComboContract(conid);
        } else {
            return null;
        }
    }

	public boolean isOptionFlag() {
        return hasPositionFlag("B");
    }

    public Boolean isTradeable() {
        return AlertFieldIds.TRADEABLE.read(this);
    }

    public boolean hasFeature16() {
        // Contract type 16 is also what isReadOnly reports.
        return StringUtils.isIntEqual(16, getContractType());
    }

    public Boolean isShortable() {
        return AlertFieldIds.SHORTABLE.read(this);
    }

    public boolean isSpecialCode334() {
        // isPending reports exactly this CONID text.
        return "-334".equals(getConidString());
    }

    public Boolean isDisplayable() {
        Boolean flag = AlertFieldIds.DISPLAYABLE.read(this);
        // An absent field counts as displayable; only an explicit false hides the row.
        return flag == null || flag;
    }

    public boolean hasFlagC() {
        return hasPositionFlag("C");
    }

    @Override
	public Record getRecord() {
        final String conId = getConidOrFallback();
        // Looks the record up on every call by the numeric conid or its fallback. This differs
        // from the record field, which resolveRecord sets from the CONID text.
        return conId != null ? control.Control.getInstance().getRecordByConid(conId) : null;
    }

    public String getContractTitle() {
        return AlertFieldIds.CONTRACT_TITLE.read(this);
    }

    public boolean hasFlagD() {
        return hasPositionFlag("D");
    }

    @Override
    public ComboContract getSecondaryContract() {
        String conid = AlertFieldIds.SECONDARY_CONTRACT.read(this);
        if (conid != null) {
            return new ComboContract(conid);
        } else {
            return null;
        }
    }

    public String getPrimaryCode() {
        return AlertFieldIds.PRIMARY_CODE.read(this);
    }

    public boolean isConidEmpty() {
        return StringUtils.isEmpty(getConidString());
    }

    public String getLegacyCode() {
        return AlertFieldIds.LEGACY_CODE.read(this);
    }

    @Override
	public String getOrderKey() {
        // Without permission the key is hidden; resolveRecord then passes null as the parent's
        // order key.
        if (!Control.getInstance().getAuthStore().isPermissionEnabled()) {
            return null;
        }
        return AlertFieldIds.ORDER_KEY.read(this);
    }

    /**
     * Leaves the record unchanged when CONID is absent, or when this is a child whose parent has
     * no CONID value. A child with a parent gets a new record built from both conids and the
     * parent's order key; a top-level position gets a lookup by conid.
     */
    public void resolveRecord() {
        final String conid = getConidString();
        if( conid != null ){
            if( isChild() && parent != null ){
                final String parentConid = parent.getConidString();
                if(StringUtils.hasValue(parentConid)){
                    this.record = Control.getInstance().createRecordByIds(conid, parentConid, parent.getOrderKey());
                }
            } else {
                this.record = Control.getInstance().getRecordByConid(conid);
            }
        }
    }

    public boolean isSpecialCode335() {
        return "-335".equals(getConidString());
    }

    @Override
    public Boolean isActive() {
        return AlertFieldIds.ACTIVE.read(this);
    }

    public String getHistoryString() {
        return getDisplayHelper().resolve(getSourceAccount(), TimePeriods.standardPeriods);
    }

    public boolean hasFlagT() {
        return hasPositionFlag("T");
    }

    @Override
	public String getRawCode() {
        return AlertFieldIds.RAW_CODE.read(this);
    }

    public String getAssetClass() {
        return AlertFieldIds.ASSET_CLASS.read(this);
    }

    public String getVenue() {
        return AlertFieldIds.VENUE.read(this);
    }

    @Override
    public SecurityType getMarket() {
        // Reads SOURCE_ACCOUNT as a security type code, the same field getSourceAccount returns
        // and isHalted checks.
        return SecurityType.fromCode(AlertFieldIds.SOURCE_ACCOUNT.read(this));
    }

    public String getLocalName() {
        return AlertFieldIds.LOCAL_NAME.read(this);
    }

    public String getStatusText() {
        return AlertFieldIds.STATUS_TEXT.read(this);
    }

    @Override
    public OptionType getPriceInfo() {
        String oType = AlertFieldIds.OPTION_TYPE.read(this);
        if (oType != null) {
            return OptionType.fromName(oType);
        } else {
            return null;
        }
    }

    public boolean isNotional() {
        Boolean notionalFlag = AlertFieldIds.NOTIONAL.read(this);
        // An absent flag means not notional.
        return notionalFlag == null ? false : notionalFlag;
    }

    public String getOrderIdText() {
        return AlertFieldIds.ORDER_ID_TEXT.read(this);
    }

    /** The security type code of the position. */
    public String getSecType() {
        return AlertFieldIds.SEC_TYPE.getString(this);
    }

    public String getSecTypeCode() {
        return getSecType();
    }

    /** A position that no longer trades: flag I of the symbol text. */
    public boolean isInactive() {
        return hasPositionFlag("I");
    }

    /** The holder of the position when it is held outside this account. */
    public String getExtPosHolder() {
        return AlertFieldIds.EXT_POS_HOLDER.getString(this);
    }

    @Override
    public ComboContract getYesContract() {
        String spec = AlertFieldIds.yesInstrumentField.getString(this);
        return spec != null ? new ComboContract(spec) : null;
    }

    @Override
    public ComboContract getNoContract() {
        String spec = AlertFieldIds.noInstrumentField.getString(this);
        return spec != null ? new ComboContract(spec) : null;
    }

    @Override
    public Boolean isPending() {
        return isSpecialCode334();
    }

    @Override
    public Boolean isCancelable() {
        Boolean cannotCancel = AlertFieldIds.CANNOT_CANCEL.read(this);
        // Inverts the field; an absent field stays null rather than becoming true or false.
        return cannotCancel != null ? !cannotCancel : null;
    }

    @Override
    public Boolean isReadOnly() {
        return hasFeature16();
    }

    public String getSymbol() {
        return AlertFieldIds.SYMBOL.getString(this);
    }

    public EventContractData.Side getEventContractSide() {
        return getSide();
    }

    public String getContractDescription() {
        return AlertFieldIds.CONTRACT_DESCRIPTION.getString(this);
    }

    public String getCompanyName() {
        return AlertFieldIds.COMPANY_NAME.getString(this);
    }

    /** The combo contract of the position (key;symbol;currency;legs), or null for a single contract. */
    public String getComboLegsDescription() {
        return AlertFieldIds.COMBO_LEGS_DESCRIPTION.getString(this);
    }

    public Boolean getRelativePositionFlag() {
        return AlertFieldIds.RELATIVE_POSITION_FLAG.read(this);
    }

    public String getFormattedPosition() {
        return getPositionString();
    }

    public boolean isLogoHidden() {
        return Boolean.TRUE.equals(AlertFieldIds.LOGO_HIDDEN.read(this));
    }

    public boolean hasFlagB2() {
        return hasPositionFlag("B");
    }

    /** The record that resolveRecord made for the position (null before). */
    public Record getRecord10() {
        return record;
    }

    public String getLabel() {
        return AlertFieldIds.LABEL.getString(this);
    }

    /** The market data that came with the position, in the form Record.parseMarketData reads. */
    public String getMarketData() {
        return AlertFieldIds.MARKET_DATA.getString(this);
    }

    public String getConidex() {
        return AlertFieldIds.CONIDEX.getString(this);
    }

    public boolean isImpactEligible() {
        return Boolean.TRUE.equals(AlertFieldIds.IMPACT_ELIGIBLE.read(this));
    }

    public String getAltDescription() {
        return AlertFieldIds.ALT_DESCRIPTION.getString(this);
    }

    public String getAvailableChartPeriods() {
        return AlertFieldIds.AVAIL_CHART_PERIODS.getString(this);
    }

    public String getAvailableComboTypes() {
        return AlertFieldIds.AVAILABLE_COMBO_TYPES.getString(this);
    }

    public String getExpiry() {
        return AlertFieldIds.EXPIRY.getString(this);
    }

    public boolean isEventTrading() {
        return PortfolioChild.stringToBoolean(AlertFieldIds.EVENT_TRADING.getString(this));
    }

    /** The contract whose chart stands for the position's (see getConidEx); null when none. */
    public ChartRedirectData getChartRedirect() {
        return getConidEx();
    }

    /** A sparkline is drawn for the position when the server flags it so. */
    public boolean isChartable() {
        return Boolean.TRUE.equals(AlertFieldIds.SPARKLINE_FLAG.read(this));
    }

    public boolean isForecast() {
        return SecurityType.isEventContract(SecurityType.fromCode(getSecTypeCode()));
    }

    // position values: the market-data numbers that control.Record reads for the same values

    public String getValueText() {
        return getFieldValue(MarketDataField.POSITION);
    }

    public String getPositionQuantity() {
        return getValueText();
    }

    public String getPositionString() {
        return getValueText();
    }

    @Override
    public String getPosition() {
        return getPositionString();
    }

    /** A non-zero position. */
    public boolean hasPosition() {
        Double value = NumberUtils.parseNumberOrNull(getValueText());
        // False when the text is absent or parses to null, and also for zero. Example: "0.00"
        // gives false and "-5" gives true, so short positions count.
        return value != null && value != 0;
    }

    public String getMarketValue() {
        return getFieldValue(MarketDataField.MARKET_VALUE);
    }

    public boolean isMarketValueStale() {
        return Boolean.TRUE.equals(AlertFieldIds.MARKET_VALUE_STALE.read(this));
    }

    public String getRealizedPnlText() {
        return getFieldValue(MarketDataField.REALIZED_P_L);
    }

    public String getUnrealizedPnl() {
        return getFieldValue(MarketDataField.UNREALIZED_PNL_PCT);
    }

    public String getTimeValueText() {
        return getFieldValue(MarketDataField.TIME_VALUE_PCT);
    }

    public String getBenefitsText() {
        return AlertFieldIds.TOTAL_BENEFITS.getString(this);
    }

    /** The direction of the last tick (see ColumnDrawHelper.setTickDirection); 0 when unknown. */
    public int getDataSource() {
        Double tick = NumberUtils.parseNumberOrNull(getFieldValue(MarketDataField.LAST_TICK));
        // The tick value is truncated to an int; for example, -1.0 gives -1.
        return tick != null ? tick.intValue() : 0;
    }

    /** The text of the column bound to the field of the tag (a column's index is its tag). */
    public String getColumnValue(int index) {
        return getFieldValue(index);
    }

    /** The position's place in the server's sort order. */
    public int getSortIndex() {
        Double index = NumberUtils.parseNumberOrNull(AlertFieldIds.POSITION_INDEX.getString(this));
        // A missing index gives Integer.MAX_VALUE, so the row sorts after all indexed rows in
        // ascending order. Example: "3.0" gives 3.
        return index != null ? index.intValue() : Integer.MAX_VALUE;
    }

    /** A cash balance row: the forex type that cash positions have. */
    public boolean isCashPosition() {
        return SecurityType.fromCode(getSecTypeCode()) == SecurityType.FOREX;
    }

    /** The cash position in the account's base currency. */
    public boolean isBaseCurrency() {
        return StringUtils.areEqual(getCurrency(), AlertFieldIds.BASE_CURRENCY.getString(this));
    }

    /** The head row of the cash section: a cash row of no contract. */
    public boolean isCashHeader() {
        // Both tests are needed, because ordinary cash rows also have the forex type but carry a
        // conid.
        return isCashPosition() && getConidString() == null;
    }

    /** The head row of the metals section: a commodity row of no contract. */
    public boolean isMetalsHeader() {
        return SecurityType.fromCode(getSecTypeCode()) == SecurityType.COMMODITY && getConidString() == null;
    }

    // the fields of the position message

    public List getChildren() {
        return getFields();
    }

    public void addChild(PortfolioChild child) {
        addField(child);
    }

    public PortfolioChild findChild(AlertFieldIds.AlertFieldType type) {
        return getFieldByTag(type);
    }

    /** Puts the field in place of the one of its tag. */
    public void insertChild(PortfolioChild child) {
        replaceField(child);
    }
}
