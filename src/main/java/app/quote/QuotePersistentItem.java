/*
 * Holds one watchlist row: its contract (conIdEx) and the texts shown with it. It moves between
 * three forms: a keyed AvailabilityRecord string (serialize writes it, the string constructor
 * reads it), a JSON row (fromJson), and the nested builders. Each constructor derives secTypeObj
 * from secType, fills jsonMetaData when none is given, parses rowType from it, and derives
 * hiddenRowDescription from both. The display methods pick a name by security type and by whether
 * the row is hidden, and updateFrom merges fresh values from a Record. Equality and hashing use
 * conIdEx alone, so items for the same contract compare equal whatever their texts.
 */
package app.quote;

import app.contracts.ComboContract;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;

import android.content.Context;

import atws.shared.util.BaseUIUtil;

import ccpcloud.WatchlistStorageMessage;

import control.Control;
import control.ContractHolder;
import control.EventContractData;
import control.Record;

import storage.AvailabilityRecord;
import storage.Persistable;

import app.logging.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.DescriptionUtils;
import utils.OrderUiUtils;

/**
 * Watchlist quote item persisted as a keyed record; created from stored data, from JSON or with the Builder.
 */
public class QuotePersistentItem implements Persistable, ContractHolder {
	/**
	 * Keys under which serialize writes each field and the string constructor reads it back.
	 * Renumbering a key makes strings already written read into the wrong fields. Keys 1 and 2
	 * (plain con id and exchange) are read only when key 14 holds no conIdEx text.
	 */
	public static final Integer CON_ID_KEY = 1;
	public static final Integer EXCHANGE_KEY = 2;
	public static final Integer UNDERLYING_KEY = 3;
	public static final Integer COMPANY_NAME_KEY = 4;
	public static final Integer SEC_TYPE_KEY = 5;
	public static final Integer CHART_PERIODS_KEY = 6;
	public static final Integer SYMBOL_KEY = 7;
	public static final Integer DESCRIPTION_1_KEY = 8;
	public static final Integer DESCRIPTION_2_KEY = 9;
	public static final Integer LISTING_EXCHANGE_KEY = 10;
	public static final Integer DESCRIPTION_3_KEY = 11;
	public static final Integer DESCRIPTION_4_KEY = 12;
	public static final Integer AVAILABLE_COMBO_TYPES_KEY = 13;
	public static final Integer CON_ID_EX_KEY = 14;
	public static final Integer EXPIRY_TYPE_KEY = 15;
	public static final Integer JSON_META_DATA_KEY = 16;
	public static final Integer EXT_POS_HOLDER_KEY = 17;
	public static final Integer EVENT_TRADING_KEY = 18;
	public static final Integer DIRECTED_EXCHANGE_KEY = 19;
	public static final Integer US_OVERNIGHT_TRADING_KEY = 20;
	public static final Integer EC_SIDE_KEY = 21;
	public static final Integer ORIGINATOR_KEY = 22;
	/**
	 * One counter for every instance, used by ensureUniqueId. It is bumped only when an item
	 * without an id asks for one, and it is never written anywhere.
	 */
	public static int nextUniqueId = 1;
	/**
	 * Stays null for builder-made items until serialize creates it. After that, serialize clears
	 * and refills this same record on each call.
	 */
	public AvailabilityRecord storage;
	public final ComboContract conIdEx;
	public String underlying;
	public String companyName;
	public String secType;
	public SecurityType secTypeObj;
	public String chartPeriods;
	public String symbol;
	public String description1;
	public String description2;
	public String listingExchange;
	public String directedExchange;
	public String description3;
	public String description4;
	public String availableComboTypes;
	/**
	 * Neither the builder nor copyOf carries this value, so builder-made items start at 0 until
	 * setExpiryType or updateFrom sets it.
	 */
	public int expiryType;
	public final String jsonMetaData;
	public String originator;
	/**
	 * Based on JSON meta-data
	 */
	public final WatchlistStorageMessage.WatchlistRowType rowType;
	/**
	 * Derived once per constructor from rowType and jsonMetaData, so it follows the metadata given
	 * at construction and nothing later.
	 */
	public final String hiddenRowDescription;
	/**
	 * Null until ensureUniqueId assigns it. serialize does not write it.
	 */
	public String uniqueId;
	public String impactBackendSymbol;
	/**
	 * Filled by updateTruncatedDescription only while empty, or replaced by updateFrom when the
	 * Record has a non-empty one. It is never serialized.
	 */
	public String truncatedDescription;
	public String extPosHolder;
	/**
	 * -1 until a caller sets it. Neither the sort order nor the selection flag below is written by
	 * serialize or copied by copyOf.
	 */
	public int sortOrder = -1;
	public boolean selected = false;
	public boolean usOvernightTrading;
	public boolean eventTrading;
	public EventContractData.Side ecSide;

	/**
	 * Order matters here. conIdEx must be set before setDescription1 because that method checks
	 * conIdEx.hasCustomName. secType must be set before it because updateTruncatedDescription,
	 * called inside it, reads secType. jsonMetaData must precede rowType, and both must precede
	 * hiddenRowDescription.
	 */
	public QuotePersistentItem(QuotePersistentItemBuilder builder) {
		conIdEx = QuotePersistentItemBuilder.conIdExOfBuilder(builder);
		underlying = QuotePersistentItemBuilder.underlyingOfBuilder(builder);
		companyName = QuotePersistentItemBuilder.companyNameOfBuilder(builder);
		secType = QuotePersistentItemBuilder.secTypeOfBuilder(builder);
		secTypeObj = SecurityType.fromCode(secType);
		chartPeriods = QuotePersistentItemBuilder.chartPeriodsOfBuilder(builder);
		symbol = QuotePersistentItemBuilder.symbolOfBuilder(builder);
		setDescription1(QuotePersistentItemBuilder.description1OfBuilder(builder));
		description2 = QuotePersistentItemBuilder.description2OfBuilder(builder);
		description3 = QuotePersistentItemBuilder.description3OfBuilder(builder);
		description4 = QuotePersistentItemBuilder.description4OfBuilder(builder);
		listingExchange = QuotePersistentItemBuilder.listingExchangeOfBuilder(builder);
		directedExchange = QuotePersistentItemBuilder.directedExchangeOfBuilder(builder);
		usOvernightTrading = QuotePersistentItemBuilder.usOvernightTradingOfBuilder(builder);
		availableComboTypes = QuotePersistentItemBuilder.availableComboTypesOfBuilder(builder);
		extPosHolder = QuotePersistentItemBuilder.extPosHolderOfBuilder(builder);
		// Without builder JSON, a one-key object holding conIdEx under the CONIDEX parameter name
		// is built, so parseRowType below always gets some JSON to read.
		jsonMetaData = QuotePersistentItemBuilder.jsonMetaDataOfBuilder(builder) != null ? QuotePersistentItemBuilder.jsonMetaDataOfBuilder(builder) : jsonWithConIdEx(null, conIdEx);
		// A row type set on the builder wins; fromJson and copyOf set one, so the metadata is not
		// parsed a second time for them.
		rowType = QuotePersistentItemBuilder.rowTypeOfBuilder(builder) != null ? QuotePersistentItemBuilder.rowTypeOfBuilder(builder) : WatchlistStorageMessage.parseRowType(jsonMetaData);
		hiddenRowDescription = WatchlistStorageMessage.hiddenRowDescription(rowType, jsonMetaData);
		eventTrading = QuotePersistentItemBuilder.eventTradingOfBuilder(builder);
		ecSide = QuotePersistentItemBuilder.ecSideOfBuilder(builder);
		originator = QuotePersistentItemBuilder.originatorOfBuilder(builder);
	}

	/**
	 * Every other field stays null, false or 0, and jsonMetaData becomes the one-key JSON built
	 * from conIdEx.
	 */
	public QuotePersistentItem(ComboContract conIdEx) {
		this(new QuotePersistentItemBuilder(conIdEx));
	}

	/**
	 * Rebuilds an item from a string written by serialize. Keys missing from that string
	 * are left to whatever AvailabilityRecord returns for them.
	 */
	public QuotePersistentItem(String data) {
		// Kept as the field so a later serialize reuses and clears this record rather than
		// creating another one.
		storage = newStorage(data);
		String conIdExStr = storage.getString(CON_ID_EX_KEY);
		// The full conIdEx text (key 14) is preferred. Only when it is empty is the contract
		// rebuilt from the plain con id and exchange keys.
		if (StringUtils.isNotEmpty(conIdExStr)) {
			conIdEx = new ComboContract(conIdExStr);
		} else {
			// Integer.MAX_VALUE stays as the con id when the stored value is not a number. This is
			// the same value getConIdValue returns for an item with no contract.
			int conId = Integer.MAX_VALUE;
			try {
				conId = storage.getInt(CON_ID_KEY);
			} catch (NumberFormatException ignored) {
			}
			conIdEx = new ComboContract(conId, storage.getString(EXCHANGE_KEY));
		}

		underlying = storage.getString(UNDERLYING_KEY);
		companyName = storage.getString(COMPANY_NAME_KEY);
		secType = storage.getString(SEC_TYPE_KEY);
		secTypeObj = SecurityType.fromCode(secType);
		chartPeriods = storage.getString(CHART_PERIODS_KEY);
		symbol = storage.getString(SYMBOL_KEY);
		// Assigned straight to the field, so the infinity normalization in setDescription1 is not
		// applied on this path.
		description1 = storage.getString(DESCRIPTION_1_KEY);
		description2 = storage.getString(DESCRIPTION_2_KEY);
		listingExchange = storage.getString(LISTING_EXCHANGE_KEY);
		directedExchange = storage.getString(DIRECTED_EXCHANGE_KEY);
		usOvernightTrading = storage.getBoolean(US_OVERNIGHT_TRADING_KEY);
		description3 = storage.getString(DESCRIPTION_3_KEY);
		description4 = storage.getString(DESCRIPTION_4_KEY);
		availableComboTypes = storage.getString(AVAILABLE_COMBO_TYPES_KEY);
		expiryType = storage.getInt(EXPIRY_TYPE_KEY);
		extPosHolder = storage.getString(EXT_POS_HOLDER_KEY);
		eventTrading = storage.getBoolean(EVENT_TRADING_KEY);
		// An empty stored metadata string is replaced by the one-key conIdEx JSON, matching the
		// builder path.
		jsonMetaData = jsonWithConIdEx(storage.getString(JSON_META_DATA_KEY), conIdEx);
		rowType = WatchlistStorageMessage.parseRowType(jsonMetaData);
		hiddenRowDescription = WatchlistStorageMessage.hiddenRowDescription(rowType, jsonMetaData);
		// Rebuilt from the code name that serialize writes.
		ecSide = EventContractData.Side.side(storage.getString(EC_SIDE_KEY));
		originator = storage.getString(ORIGINATOR_KEY);
		// Runs last because it needs both secType and description1, which are set above.
		updateTruncatedDescription();
	}

	/**
	 * Starts from the contract details' underlying. A stock takes description1 only when it is
	 * non-null. A future or forex record takes description1 even when it is null. An IOPTION
	 * record appends a space and description2, for example underlying "ABC" with description2 "X1"
	 * gives "ABC X1". Every other type keeps the underlying.
	 */
	public static String getRecordDisplayName(Record record) {
		if (record == null)
			return null;

		String name = null;
		if (record.getContractDetails() != null)
			name = record.getContractDetails().getUnderlying();

		SecurityType secType = record.getSecTypeObj();
		if (SecurityType.STOCK == secType) {
			if (record.getDescription1() != null)
				name = record.getDescription1();
		} else if ((SecurityType.FUTURE == secType) || (SecurityType.FOREX == secType))
			name = record.getDescription1();
		else if (SecurityType.IOPTION == secType)
			name += " " + record.getDescription2();

		return name;
	}

	/**
	 * These static readers, one per field, are what QuotePersistentItemBuilder.copyOf uses to copy
	 * an item field by field.
	 */
	public static String availableComboTypesOf(QuotePersistentItem arg) {
		return arg.availableComboTypes;
	}

	public static String chartPeriodsOf(QuotePersistentItem arg) {
		return arg.chartPeriods;
	}

	public static String companyNameOf(QuotePersistentItem arg) {
		return arg.companyName;
	}

	public static ComboContract conIdExOf(QuotePersistentItem arg) {
		return arg.conIdEx;
	}

	public static String description1Of(QuotePersistentItem arg) {
		return arg.description1;
	}

	public static String description2Of(QuotePersistentItem arg) {
		return arg.description2;
	}

	public static String description3Of(QuotePersistentItem arg) {
		return arg.description3;
	}

	public static String description4Of(QuotePersistentItem arg) {
		return arg.description4;
	}

	public static String directedExchangeOf(QuotePersistentItem arg) {
		return arg.directedExchange;
	}

	public static String extPosHolderOf(QuotePersistentItem arg) {
		return arg.extPosHolder;
	}

	public static boolean eventTradingOf(QuotePersistentItem arg) {
		return arg.eventTrading;
	}

	public static String jsonMetaDataOf(QuotePersistentItem arg) {
		return arg.jsonMetaData;
	}

	public static String listingExchangeOf(QuotePersistentItem arg) {
		return arg.listingExchange;
	}

	public static String originatorOf(QuotePersistentItem arg) {
		return arg.originator;
	}

	public static WatchlistStorageMessage.WatchlistRowType rowTypeOf(QuotePersistentItem arg) {
		return arg.rowType;
	}

	public static String secTypeOf(QuotePersistentItem arg) {
		return arg.secType;
	}

	public static String symbolOf(QuotePersistentItem arg) {
		return arg.symbol;
	}

	public static String underlyingOf(QuotePersistentItem arg) {
		return arg.underlying;
	}

	public static boolean usOvernightTradingOf(QuotePersistentItem arg) {
		return arg.usOvernightTrading;
	}

	/**
	 * Only a CONIDEX row carries a contract, read from the row's parameter whose name
	 * rowType.jsonParamName gives; every other row type gets NO_CONTRACT. The whole row is kept as
	 * jsonMetaData, and rowType is passed in so the constructor uses it as is.
	 */
	public static QuotePersistentItem fromJson(JSONObject row) {
		WatchlistStorageMessage.WatchlistRowType rowType = WatchlistStorageMessage.rowTypeFromJson(row);

		ComboContract conIdEx = ComboContract.NO_CONTRACT;
		if (rowType == WatchlistStorageMessage.WatchlistRowType.CONIDEX) {
			conIdEx = new ComboContract(row.optString(rowType.jsonParamName()));
		}

		return new QuotePersistentItemBuilder(conIdEx)
													.setJsonMetaData(row.toString())
													.setRowType(rowType)
													.build();
	}

	/**
	 * Non-empty json is returned unchanged. Otherwise the method returns a new object holding
	 * conIdEx.toString(), or an empty string when conIdEx is null, under the CONIDEX parameter
	 * name. If put throws, the exception is only logged, and the object's text is still returned.
	 */
	public static String jsonWithConIdEx(String json, ComboContract conIdEx) {
		String result = json;
		if (StringUtils.isEmpty(result)) {
			JSONObject jo = new JSONObject();
			try {
				jo.put(WatchlistStorageMessage.WatchlistRowType.CONIDEX.jsonParamName(), conIdEx != null ? conIdEx.toString() : "");
			} catch (JSONException e) {
				CommonUtils2.logException(e);
			}
			result = jo.toString();
		}
		return result;
	}

	public ComboContract getConIdEx() {
		return conIdEx;
	}

	/** The spec (conid@exchange) of the item's contract. */
	public String getConidExch() {
		// Null when the item has no contract object; otherwise the contract's spec text.
		ComboContract conidEx = getConidEx();
		return conidEx != null ? conidEx.getSpec() : null;
	}

	/**
	 * Returns the same field as getConIdEx.
	 */
	public ComboContract getConidEx() {
		return conIdEx;
	}

	/** The item's contract on its directed exchange when one is set, else its contract. */
	public ComboContract getEffectiveConidEx() {
		// A new contract is built on each call. For example, con id 123 with directedExchange "Y"
		// gives ComboContract(123, "Y"), whatever exchange conIdEx itself names. An empty
		// directedExchange returns conIdEx itself.
		return conIdEx != null && StringUtils.isNotEmpty(directedExchange) ? new ComboContract(conIdEx.getConId(), directedExchange) : conIdEx;
	}

	public String getExchange() {
		// Requires a non-null conIdEx, as getCurrency and getConIdExText below also do.
		return conIdEx.getExchange();
	}

	public String getCurrency() {
		return conIdEx.getCurrency();
	}

	public String getDescription() {
		return getDisplayDescription();
	}

	/** The item as serialize writes it; the string constructor reads it back. */
	public String getSourceAccount() {
		return serialize();
	}

	public final AvailabilityRecord newStorage(String data) {
		return new AvailabilityRecord(data);
	}

	public String getAvailableComboTypes() {
		return availableComboTypes;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public int getConIdValue() {
		// ComboContract.isNone decides whether a contract is present. When it is not, the
		// Integer.MAX_VALUE sentinel is returned, matching the string constructor's fallback.
		int result = Integer.MAX_VALUE;
		if (!ComboContract.isNone(conIdEx)) {
			result = conIdEx.getConId();
		}
		return result;
	}

	public String getDescription1() {
		return description1;
	}

	public void setDescription1(String description1) {
		// Only contracts with a custom name pass the text through normalizeInfinity. Because
		// updateTruncatedDescription fills only an empty value, a short description computed
		// earlier stays even when description1 changes here.
		description1 = conIdEx != null && conIdEx.hasCustomName() ? DescriptionUtils.normalizeInfinity(description1) : description1;
		this.description1 = description1;
		updateTruncatedDescription();
	}

	public String getDescription2() {
		return description2;
	}

	public String getDescription3() {
		return description3;
	}

	/**
	 * The hint for the market data show mode of the row (see BaseUIUtil.getMktDataShowModeForRecord):
	 * TRUE for a hidden row, which shows no data.
	 */
	public Boolean getShowMode() {
		// The boolean is boxed, so this Boolean is never null; a missing rowType counts as not
		// hidden.
		return getRowType() != null && getRowType().isHidden();
	}

	public Boolean getDataMode() {
		return getShowMode();
	}

	/** The line shown after the symbol of an editable row: the second description. */
	public String getExtraDescription() {
		return getDescription2();
	}

	/** The security type code that colours the row's symbol (untradable types stand out). */
	public String getTrend() {
		return getSecType();
	}

	public String getDescription4() {
		return description4;
	}

	public String getDirectedExchange() {
		return directedExchange;
	}

	public EventContractData.Side getEcSide() {
		return ecSide;
	}

	public int getExpiryType() {
		return expiryType;
	}

	public void setExpiryType(int expiryType) {
		this.expiryType = expiryType;
	}

	public String getExtPosHolder() {
		return extPosHolder;
	}

	public String getConIdExText() {
		return conIdEx.getSpec();
	}

	public CharSequence getLabel(Context context) {
		String specificInfo = null;
		// The extra label info is the exchange of conIdEx, when there is one.
		if (this.getSourceType() != null)
			specificInfo = this.getSourceType().getExchange();

		return BaseUIUtil.buildLabel(context, this.getSecTypeObj(), specificInfo, this.getListingExchange(), this.getDirectedExchange());
	}

	public String getQuoteKey() {
		// Same as getQuoteKeyFor(true).
		return OrderUiUtils.getExchangeName(conIdEx, listingExchange, directedExchange, true);
	}

	public String getQuoteKeyFor(boolean adjustExchangeName) {
		return OrderUiUtils.getExchangeName(conIdEx, listingExchange, directedExchange, adjustExchangeName);
	}

	public String getDisplayDescription() {
		// Falls back to underlying only when description1 is null; an empty description1 is
		// returned as it is.
		return (description1 == null) ? underlying : description1;
	}

	/**
	 * Ids come from one static counter shared by all items, starting at 1 in each process.
	 * uniqueId is not written by serialize, so reloaded items get new ids.
	 */
	public String ensureUniqueId() {
		// The first item to ask gets "1" and the next gets "2". Once set, the id never changes for
		// this instance.
		if (StringUtils.isEmpty(uniqueId)) {
			uniqueId = "" + nextUniqueId++;
		}
		return uniqueId;
	}

	public String getDisplayName() {
		return getDisplayNameFor(/*adjustFuture*/true);
	}

	public String getDisplayNameFor(boolean adjustFuture) {
		// Branches run in this order. A stock gives getDisplayDescription. A future gives the
		// truncated text, or description1 when that is empty, but only outside the global config.
		// Forex and CFD give description1. IOPTION gives underlying plus description2, but only
		// when adjustFuture is true. Anything else, including a future under the global config or
		// IOPTION without adjustFuture, gives underlying.
		if (SecurityType.STOCK == secTypeObj) {
			return getDisplayDescription();
		} else if ((SecurityType.FUTURE == secTypeObj) && !Control.getInstance().getConfig().isGlobalConfig()) {
			return StringUtils.isNotEmpty(truncatedDescription) ? truncatedDescription : description1;
		} else if (SecurityType.FOREX == secTypeObj || SecurityType.CFD == secTypeObj) {
			return description1;
		} else if (SecurityType.IOPTION == secTypeObj && adjustFuture) {
			return underlying + " " + description2;
		} else {
			return underlying;
		}
	}

	/** The name the row shows: a header row its description, a quote its display name. */
	public String getName() {
		// A hidden row's name comes from rowType.createDescription over hiddenRowDescription and
		// ignores the display-name rules entirely.
		return rowType != null && rowType.isHidden() ? rowType.createDescription(hiddenRowDescription) : getDisplayName();
	}

	public String getHiddenRowDescription() {
		return hiddenRowDescription;
	}

	public boolean isEventTrading() {
		return eventTrading;
	}

	/** A row the user can pick: not a hidden (header) row. */
	public boolean isSelectable() {
		// A missing rowType counts as selectable, the mirror of getShowMode.
		return rowType == null || !rowType.isHidden();
	}

	/** The item carries its full contract data (a known security type), as the newer details screen needs. */
	public boolean isExtended() {
		// Same answer as isKnownSecType.
		return isKnownSecType();
	}

	public boolean isKnownSecType() {
		// The check is on the stored secType code, not on secTypeObj.
		return !SecurityType.isUnknownCode(secType);
	}

	public String getJsonMetaData() {
		return jsonMetaData;
	}

	/**
	 * Clearing first stops keys from an earlier call from lingering, such as a description that
	 * has since become empty. Null and empty strings are skipped, so after a round trip they come
	 * back as whatever AvailabilityRecord yields for a missing key. rowType, uniqueId, sortOrder,
	 * selected, truncatedDescription and impactBackendSymbol are not written; rowType is re-parsed
	 * from jsonMetaData on read.
	 */
	@Override public String serialize() {
		if (storage == null) {
			storage = newStorage(null);
		} else {
			storage.clear();
		}
		// Requires a non-null conIdEx; this line and the plain con id line below both dereference
		// it.
		storage.put(CON_ID_EX_KEY, conIdEx.toString());
		putIfNotEmpty(SYMBOL_KEY, symbol);
		putIfNotEmpty(UNDERLYING_KEY, underlying);
		putIfNotEmpty(COMPANY_NAME_KEY, companyName);
		putIfNotEmpty(LISTING_EXCHANGE_KEY, listingExchange);
		putIfNotEmpty(DIRECTED_EXCHANGE_KEY, directedExchange);
		putIfNotEmpty(CHART_PERIODS_KEY, chartPeriods);
		putIfNotEmpty(DESCRIPTION_1_KEY, description1);
		putIfNotEmpty(DESCRIPTION_2_KEY, description2);
		putIfNotEmpty(SEC_TYPE_KEY, secType);
		putIfNotEmpty(DESCRIPTION_3_KEY, description3);
		putIfNotEmpty(DESCRIPTION_4_KEY, description4);
		putIfNotEmpty(AVAILABLE_COMBO_TYPES_KEY, availableComboTypes);
		putIfNotEmpty(EXT_POS_HOLDER_KEY, extPosHolder);
		storage.putInt(EXPIRY_TYPE_KEY, expiryType);
		// Always written, even when empty, unlike the strings above.
		storage.put(JSON_META_DATA_KEY, jsonMetaData);
		storage.putBoolean(EVENT_TRADING_KEY, eventTrading);
		storage.putBoolean(US_OVERNIGHT_TRADING_KEY, usOvernightTrading);
		// With a null side the key is absent, and the string constructor passes whatever getString
		// returns for it to Side.side.
		if (ecSide != null) {
			storage.putString(EC_SIDE_KEY, ecSide.getCodeName());
		}

		// plain con id and exchange are stored next to the conIdEx
		storage.putInt(CON_ID_KEY, conIdEx.getConId());
		// notNull keeps a null exchange from being stored as a missing key.
		storage.put(EXCHANGE_KEY, StringUtils.notNull(conIdEx.getExchange()));

		// Written only when non-null, but an empty originator is still stored.
		if (originator != null) {
			storage.put(ORIGINATOR_KEY, originator);
		}

		return storage.serialize();
	}

	public String getListingExchange() {
		return listingExchange;
	}

	public void setListingExchange(String listingExchange) {
		this.listingExchange = listingExchange;
	}

	public String getOriginator() {
		return originator;
	}

	public void setOriginator(String originator) {
		this.originator = originator;
	}

	/**
	 * Needs storage to be non-null; serialize ensures this before its first call.
	 */
	public final void putIfNotEmpty(Object key, String value) {
		if (StringUtils.isNotEmpty(value)) {
			storage.put(key, value);
		}
	}

	/**
	 * getClass is compared rather than instanceof, so an object of a subclass never equals a plain
	 * item.
	 */
	@Override public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		QuotePersistentItem that = (QuotePersistentItem) o;
		// Only the contract is compared, so two rows for the same contract with different
		// descriptions or metadata count as equal, consistent with hashCode below.
		return StringUtils.areEqual(conIdEx, that.getConIdEx());
	}

	@Override public int hashCode() {
		return conIdEx != null ? conIdEx.hashCode() : 0;
	}

	public WatchlistStorageMessage.WatchlistRowType getRowType() {
		return rowType;
	}

	@Override public ComboContract getSourceType() {
		return conIdEx;
	}

	public String getSecType() {
		return secType;
	}

	public void setSecType(String secType) {
		// Keeps secTypeObj and the truncated text in step with the code. Writing the public
		// secType field directly skips both.
		this.secType = secType;
		secTypeObj = SecurityType.fromCode(secType);
		updateTruncatedDescription();
	}

	public SecurityType getSecTypeObj() {
		return secTypeObj;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public final void updateTruncatedDescription() {
		// The short text is computed only once, while the field is empty, and never under the
		// global config. Later changes to description1 or secType do not refresh it unless it is
		// cleared first.
		if (StringUtils.isEmpty(truncatedDescription) && !Control.getInstance().getConfig().isGlobalConfig()) {
			truncatedDescription = DescriptionUtils.extractShortDescription(secType, description1);
		}
	}

	public String getUnderlying() {
		return underlying;
	}

	public void setUnderlying(String underlying) {
		this.underlying = underlying;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * Merges a Record into this item: each string is replaced only when the Record's value is
	 * non-empty, so stored values survive empty updates. An UNKNOWN type is ignored. The two
	 * booleans and the side are always overwritten, with a null side becoming Side.NO. conIdEx,
	 * symbol and originator are never touched.
	 */
	public void updateFrom(Record record) {
		ContractDetails cd = record.getContractDetails();
		if (cd != null) {
			String uStr = cd.getUnderlying();
			if (StringUtils.isNotEmpty(uStr)) {
				underlying = uStr;
			}
			String cName = cd.getCompanyName();
			if (StringUtils.isNotEmpty(cName)) {
				companyName = cName;
			}
			String lExchange = cd.getListingExchange();
			if (StringUtils.isNotEmpty(lExchange)) {
				listingExchange = lExchange;
			}
		}
		String desc1 = record.getDescription1();
		if (StringUtils.isNotEmpty(desc1)) {
			// Assigned directly, so no normalization runs and no truncated text is derived from
			// it; a non-empty truncated text from the Record, further down, is used instead.
			description1 = desc1;
		}
		String desc2 = record.getDescription2();
		if (StringUtils.isNotEmpty(desc2)) {
			description2 = desc2;
		}
		String desc3 = record.getDescription3();
		if (StringUtils.isNotEmpty(desc3)) {
			description3 = desc3;
		}
		String desc4 = record.getDescription4();
		if (StringUtils.isNotEmpty(desc4)) {
			description4 = desc4;
		}
		SecurityType type = SecurityType.fromCode(record.getSecType());
		if (type != SecurityType.UNKNOWN) {
			secType = type.getCode();
			secTypeObj = type;
		}
		String shortDesc = record.getTruncatedDescription();
		if (StringUtils.isNotEmpty(shortDesc)) {
			truncatedDescription = shortDesc;
		}
		Integer expTypeInt = record.getExpiryType();
		if (expTypeInt != null) {
			expiryType = expTypeInt;
		}
		String chartPeriodsStr = record.getChartPeriods();
		if (StringUtils.isNotEmpty(chartPeriodsStr)) {
			chartPeriods = chartPeriodsStr;
		}
		String availableComboTypesStr = record.getAvailableComboTypes();
		if (StringUtils.isNotEmpty(availableComboTypesStr)) {
			availableComboTypes = availableComboTypesStr;
		}
		String impactBackendSymbol = record.getImpactBackendSymbol();
		if (StringUtils.isNotEmpty(impactBackendSymbol)) {
			this.impactBackendSymbol = impactBackendSymbol;
		}
		String directedExchange = record.getDirectedExchange();
		if (StringUtils.isNotEmpty(directedExchange)) {
			this.directedExchange = directedExchange;
		}
		usOvernightTrading = record.isUsOvernightTrading();
		eventTrading = record.isEventTrading();
		control.EventContractData.Side side = record.getEcSide();
		ecSide = side == null ? EventContractData.Side.NO : side;
	}

	@Override public String toString() {
		// The storage record is printed under the label m_data, and every other field is printed
		// under an m_ prefixed name.
		return String.format(
				"QuotePersistentItem{" +
				"m_data=%s, " +
				"m_underlying='%s', " +
				"m_companyName='%s', " +
				"m_secType='%s', " +
				"m_secTypeObj=%s, " +
				"m_chartPeriods='%s', " +
				"m_symbol='%s', " +
				"m_desc1='%s', " +
				"m_truncatedDescription='%s', " +
				"m_desc2='%s', " +
				"m_desc3='%s', " +
				"m_desc4='%s', " +
				"m_availableComboTypes='%s', " +
				"m_conIdEx=%s, " +
				"m_listingExch='%s', " +
				"m_directedExchange='%s', " +
				"m_usOvernightTrading=%b, " +
				"m_expiryType=%d, " +
				"m_sortOrder=%d, " +
				"m_jsonMetaData='%s', " +
				"m_rowType=%s, " +
				"m_hiddenRowDescription='%s', " +
				"m_uniqueId='%s', " +
				"m_impactBackendSymbol='%s', " +
				"m_extPosHolder='%s', " +
				"m_selected=%b, " +
				"m_isEventTrading=%b, " +
				"m_ecSide=%s, " +
				"m_originator=%s" +
				'}',
				storage, underlying, companyName, secType, secTypeObj, chartPeriods, symbol, description1,
				truncatedDescription, description2, description3, description4, availableComboTypes, conIdEx,
				listingExchange, directedExchange, usOvernightTrading, expiryType, sortOrder, jsonMetaData,
				rowType, hiddenRowDescription, uniqueId, impactBackendSymbol, extPosHolder, selected,
				eventTrading, ecSide, originator
		);
	}

	public boolean isUsOvernightTrading() {
		return usOvernightTrading;
	}

	/**
	 * Builder for {@link QuotePersistentItem}.
	 */
	public static class QuotePersistentItemBuilder {
		/**
		 * Plain holder for constructor inputs. The item constructor reads these fields through the
		 * static ...OfBuilder readers. There is no field for expiryType, sortOrder or uniqueId, so
		 * these never pass through a builder.
		 */
		public String availableComboTypes;
		public String companyName;
		public ComboContract conIdEx;
		public String description1;
		public String description2;
		public String directedExchange;
		public String extPosHolder;
		public boolean eventTrading;
		public String jsonMetaData;
		public WatchlistStorageMessage.WatchlistRowType rowType;
		public String secType;
		public String symbol;
		public String underlying;

		public String description3;
		public String description4;
		public String chartPeriods;
		public String listingExchange;
		public boolean usOvernightTrading;
		public EventContractData.Side ecSide;
		public String originator;

		/**
		 * Every field other than conIdEx starts null or false.
		 */
		public QuotePersistentItemBuilder(ComboContract conIdEx) {
			this.conIdEx = conIdEx;
		}

		public static QuotePersistentItemBuilder copyOf(QuotePersistentItem quote) {
			// The copy keeps jsonMetaData and rowType, so the built item reuses them instead of
			// deriving new ones. expiryType, truncatedDescription, uniqueId, selection and sort
			// order are not copied.
			QuotePersistentItemBuilder result = new QuotePersistentItemBuilder(QuotePersistentItem.conIdExOf(quote));
			result.conIdEx = QuotePersistentItem.conIdExOf(quote);
			result.underlying = QuotePersistentItem.underlyingOf(quote);
			result.companyName = QuotePersistentItem.companyNameOf(quote);
			result.secType = QuotePersistentItem.secTypeOf(quote);
			result.chartPeriods = QuotePersistentItem.chartPeriodsOf(quote);
			result.symbol = QuotePersistentItem.symbolOf(quote);
			result.description1 = QuotePersistentItem.description1Of(quote);
			result.description2 = QuotePersistentItem.description2Of(quote);
			result.description3 = QuotePersistentItem.description3Of(quote);
			result.description4 = QuotePersistentItem.description4Of(quote);
			result.availableComboTypes = QuotePersistentItem.availableComboTypesOf(quote);
			result.listingExchange = QuotePersistentItem.listingExchangeOf(quote);
			result.directedExchange = QuotePersistentItem.directedExchangeOf(quote);
			result.usOvernightTrading = QuotePersistentItem.usOvernightTradingOf(quote);
			result.jsonMetaData = QuotePersistentItem.jsonMetaDataOf(quote);
			result.rowType = QuotePersistentItem.rowTypeOf(quote);
			result.extPosHolder = QuotePersistentItem.extPosHolderOf(quote);
			result.eventTrading = QuotePersistentItem.eventTradingOf(quote);
			result.ecSide = quote.getEcSide();
			result.originator = QuotePersistentItem.originatorOf(quote);
			return result;
		}

		public static String availableComboTypesOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.availableComboTypes;
		}

		public static String chartPeriodsOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.chartPeriods;
		}

		public static String companyNameOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.companyName;
		}

		public static ComboContract conIdExOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.conIdEx;
		}

		public static String description1OfBuilder(QuotePersistentItemBuilder arg) {
			return arg.description1;
		}

		public static String description2OfBuilder(QuotePersistentItemBuilder arg) {
			return arg.description2;
		}

		public static String description3OfBuilder(QuotePersistentItemBuilder arg) {
			return arg.description3;
		}

		public static String description4OfBuilder(QuotePersistentItemBuilder arg) {
			return arg.description4;
		}

		public static String directedExchangeOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.directedExchange;
		}

		public static EventContractData.Side ecSideOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.ecSide;
		}

		public static String extPosHolderOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.extPosHolder;
		}

		public static boolean eventTradingOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.eventTrading;
		}

		public static String jsonMetaDataOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.jsonMetaData;
		}

		public static String listingExchangeOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.listingExchange;
		}

		public static String originatorOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.originator;
		}

		public static WatchlistStorageMessage.WatchlistRowType rowTypeOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.rowType;
		}

		public static String secTypeOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.secType;
		}

		public static String symbolOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.symbol;
		}

		public static String underlyingOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.underlying;
		}

		public static boolean usOvernightTradingOfBuilder(QuotePersistentItemBuilder arg) {
			return arg.usOvernightTrading;
		}

		public QuotePersistentItemBuilder setAvailableComboTypes(String availableComboTypes) {
			this.availableComboTypes = availableComboTypes;
			return this;
		}

		public QuotePersistentItemBuilder setChartPeriods(String chartPeriods) {
			this.chartPeriods = chartPeriods;
			return this;
		}

		public QuotePersistentItemBuilder setCompanyName(String companyName) {
			this.companyName = companyName;
			return this;
		}

		/**
		 * Alias of getConIdEx.
		 */
		public ComboContract getConid() {
			return getConIdEx();
		}

		public ComboContract getConIdEx() {
			return conIdEx;
		}

		public QuotePersistentItemBuilder setConIdEx(ComboContract conIdEx) {
			this.conIdEx = conIdEx;
			return this;
		}

		/**
		 * description1 is passed through setDescription1 only at build time, so custom-name
		 * normalization happens in the item constructor, not here.
		 */
		public QuotePersistentItemBuilder setDescriptions(String description1, String description2, String description3, String description4) {
			this.description1 = description1;
			this.description2 = description2;
			this.description3 = description3;
			this.description4 = description4;
			return this;
		}

		public QuotePersistentItemBuilder setDirectedExchange(String directedExchange) {
			this.directedExchange = directedExchange;
			return this;
		}

		public QuotePersistentItemBuilder setEcSide(EventContractData.Side ecSide) {
			this.ecSide = ecSide;
			return this;
		}

		public QuotePersistentItemBuilder setExtPosHolder(String extPosHolder) {
			this.extPosHolder = extPosHolder;
			return this;
		}

		public QuotePersistentItemBuilder setEventTrading(boolean eventTrading) {
			this.eventTrading = eventTrading;
			return this;
		}

		public QuotePersistentItemBuilder setJsonMetaData(String jsonMetaData) {
			this.jsonMetaData = jsonMetaData;
			return this;
		}

		public QuotePersistentItemBuilder setListingExchange(String listingExchange) {
			this.listingExchange = listingExchange;
			return this;
		}

		public String getOriginator() {
			return originator;
		}

		public QuotePersistentItemBuilder setOriginator(String originator) {
			this.originator = originator;
			return this;
		}

		public QuotePersistentItemBuilder setRowType(WatchlistStorageMessage.WatchlistRowType rowType) {
			this.rowType = rowType;
			return this;
		}

		public String getSecType() {
			return secType;
		}

		public QuotePersistentItemBuilder setSecType(String secType) {
			this.secType = secType;
			return this;
		}

		public QuotePersistentItemBuilder setSymbol(String symbol) {
			this.symbol = symbol;
			return this;
		}

		public QuotePersistentItemBuilder setUnderlying(String underlying) {
			this.underlying = underlying;
			return this;
		}

		public QuotePersistentItemBuilder setUsOvernightTrading(boolean usOvernightTrading) {
			this.usOvernightTrading = usOvernightTrading;
			return this;
		}

		public QuotePersistentItem build() {
			// Each call creates a new item from the builder's current values, so one builder can
			// produce several items.
			return new QuotePersistentItem(this);
		}
	}

	/**
	 * The builder that requests for a contract carry: its setters return the builder itself.
	 */
	public static class Builder extends QuotePersistentItemBuilder {

		public Builder(ComboContract conIdEx) {
			super(conIdEx);
		}

		/**
		 * The setters the subclass does not override, such as setCompanyName or setJsonMetaData,
		 * still return the base type, so a chain that calls one of them loses the Builder-only
		 * methods after it.
		 */
		@Override
		public Builder setSecType(String secType) {
			super.setSecType(secType);
			return this;
		}

		/**
		 * withSecType and secType are aliases; all three route to setSecType.
		 */
		public Builder withSecType(String secType) {
			return setSecType(secType);
		}

		public Builder secType(String secType) {
			return setSecType(secType);
		}

		/** The security type code, as positions name it. */
		public Builder withSourceAccount(String secTypeCode) {
			return setSecType(secTypeCode);
		}

		@Override
		public Builder setUnderlying(String underlying) {
			super.setUnderlying(underlying);
			return this;
		}

		@Override
		public Builder setSymbol(String symbol) {
			super.setSymbol(symbol);
			return this;
		}

		@Override
		public Builder setDescriptions(String description1, String description2, String description3, String description4) {
			super.setDescriptions(description1, description2, description3, description4);
			return this;
		}

		@Override
		public Builder setEventTrading(boolean eventTrading) {
			super.setEventTrading(eventTrading);
			return this;
		}

		@Override
		public Builder setEcSide(EventContractData.Side ecSide) {
			super.setEcSide(ecSide);
			return this;
		}

		@Override
		public Builder setOriginator(String originator) {
			super.setOriginator(originator);
			return this;
		}

		/**
		 * Alias of setOriginator that keeps the Builder type.
		 */
		public Builder originator(String originator) {
			return setOriginator(originator);
		}
	}
}
