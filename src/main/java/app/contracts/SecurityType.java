/*
 * Registers a fixed set of security types, each a shared instance keyed by its code, and answers
 * questions about them. The static block builds every instance, and each constructor adds itself
 * to typesByCode, so fromCode maps a code such as "OPT" back to OPTION and maps empty or
 * unregistered codes to UNKNOWN. The predicates test a type, or a code resolved through fromCode,
 * against single instances or against static lists built in the same block, some of which depend
 * on feature flags, paper mode or the auth store. Display text resolves through displayName, then
 * nameSupplier, then fallbackName.
 */
package app.contracts;

import app.logging.StringUtils;
import app.strings.LocalizedStrings;
import app.text.TextFormatter;
import control.AllowedFeatures;
import control.Control;
import control.EventContract;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.FeaturesHelper;

public class SecurityType {
    /**
     * Starts false; isTradingReady returns false until it is set, whatever the config holder says.
     */
    public static final AtomicBoolean tradingReady;
    /**
     * The twelve supported types, plus EVENT_CONTRACT when the static block runs outside paper
     * mode; fixed once the class is loaded.
     */
    public static final List<SecurityType> allTypes;
    /**
     * isAllowed accepts only these unless its flag is true.
     */
    public static final List<SecurityType> allowedTypes;
    public static final SecurityType BAG;
    public static final SecurityType BILL;
    public static final SecurityType BOND;
    public static final SecurityType CFD;
    public static final SecurityType COMMODITY;
    public static final SecurityType CRYPTO;
    public static final SecurityType EVENT_CONTRACT;
    /** The type whose description is shown after its category prefix: event contracts. */
    public static final SecurityType WITH_PREFIX;
    public static final SecurityType FIXED;
    public static final SecurityType FOREX;
    public static final SecurityType FORWARD;
    public static final SecurityType FUND;
    public static final SecurityType FUTURE;
    public static final SecurityType FUTURES_OPTION;
    public static final SecurityType IOPTION;
    /**
     * isIncluded accepts only these unless its flag is true.
     */
    public static final List<SecurityType> includeTypes;
    public static final SecurityType INDEX;
    /**
     * isKnownBasic checks membership here.
     */
    public static final List<SecurityType> knownTypes;
    /**
     * isListed checks membership here.
     */
    public static final List<SecurityType> listedTypes;
    public static final SecurityType OPTION;
    public static final SecurityType PHYSICAL_INSTANCE;
    public static final SecurityType PHYSICAL_STANDARD;
    /**
     * isSecurity and isShareable both check membership here.
     */
    public static final List<SecurityType> positionTypes;
    public static final List<SecurityType> restrictedTypes;
    public static final SecurityType SECURITIES_LENDING;
    /** Single-stock futures. */
    public static final SecurityType SSF;
    public static final SecurityType STOCK;
    /**
     * isStockOrFund checks membership here.
     */
    public static final List<SecurityType> stockOrFundTypes;
    /**
     * The seventeen types from the static block's array in slot order, plus PHYSICAL_STANDARD and
     * PHYSICAL_INSTANCE when physical delivery is enabled.
     */
    public static final List<SecurityType> standardTypes;
    public static final List<SecurityType> supportedTypes;
    /**
     * Filled by every constructor; a later instance with the same code replaces the earlier entry.
     */
    public static final Map<String, SecurityType> typesByCode;
    public static final SecurityType UNKNOWN;
    public static final SecurityType WARRANT;
    /**
     * supportsTrading checks membership here.
     */
    public static final List<SecurityType> tradableTypes;
    public final String code;
    /**
     * When non-null, getDisplayName returns it without consulting the supplier or fallbackName.
     */
    public final String displayName;
    /**
     * The only mutable field; because the instances are shared, setFallbackName changes the text
     * that every caller sees.
     */
    public String fallbackName;
    public final String name;
    /**
     * Non-null only for the supplier constructor, which EVENT_CONTRACT uses; it is called again on
     * each resolveName.
     */
    public final Supplier<String> nameSupplier;

    static {
        // Holds the seventeen types that make up standardTypes. Slots are filled out of creation
        // order: COMMODITY goes to slot 7 although it is created after CFD in slot 8. The slot
        // order is what standardTypes and typesExcluding follow.
        SecurityType[] r0 = new SecurityType[17];
        AtomicBoolean atomicBoolean = new AtomicBoolean();
        tradingReady = atomicBoolean;
        Hashtable hashtable = new Hashtable();
        // This must be assigned before the first constructor runs, because every constructor puts
        // into it; creating UNKNOWN earlier would throw NullPointerException.
        typesByCode = hashtable;
        // UNKNOWN, SSF, the two physical types, FORWARD and SECURITIES_LENDING are registered for
        // lookup but are not placed in the array.
        UNKNOWN = new SecurityType("UNK", "Unknown");
        SSF = new SecurityType("SSF", "Single Stock Futures");

        String string = LocalizedStrings.getString(LocalizedStrings.stock);
        // The four-argument form sets displayName, so getDisplayName shows the plural stocks
        // string while fallbackName keeps the singular one.
        SecurityType securityType = new SecurityType("STK", "Stock", string, LocalizedStrings.getString(LocalizedStrings.stocks));
        r0[0] = securityType;
        STOCK = securityType;

        String strF = LocalizedStrings.futures;
        SecurityType securityType2 = new SecurityType("FUT", "Futures", LocalizedStrings.getString(strF), LocalizedStrings.getString(strF));
        r0[1] = securityType2;
        FUTURE = securityType2;

        String string2 = LocalizedStrings.options;
        SecurityType securityType3 = new SecurityType("OPT", "Options", LocalizedStrings.getString(string2), LocalizedStrings.getString(string2));
        r0[2] = securityType3;
        OPTION = securityType3;

        String string3 = LocalizedStrings.getString(LocalizedStrings.index);
        SecurityType securityType4 = new SecurityType("IND", "Index", string3, LocalizedStrings.getString(LocalizedStrings.indexes));
        r0[3] = securityType4;
        INDEX = securityType4;

        String string4 = LocalizedStrings.futuresOptions;
        SecurityType securityType5 = new SecurityType("FOP", "Futures Options", LocalizedStrings.getString(string4), LocalizedStrings.getString(string4));
        r0[4] = securityType5;
        FUTURES_OPTION = securityType5;

        String string5 = LocalizedStrings.getString(LocalizedStrings.warrant);
        SecurityType securityType6 = new SecurityType("WAR", "Warrant", string5, LocalizedStrings.getString(LocalizedStrings.warrants));
        r0[5] = securityType6;
        WARRANT = securityType6;

        String string6 = LocalizedStrings.getString(LocalizedStrings.forex);
        SecurityType securityType7 = new SecurityType("CASH", "Forex", string6, LocalizedStrings.getString(LocalizedStrings.forexContracts));
        r0[6] = securityType7;
        FOREX = securityType7;

        String string7 = LocalizedStrings.getString(LocalizedStrings.optionChainComboBuilder);
        // The three-argument form leaves displayName null, so BAG displays as the combo-builder
        // string rather than as "BAG".
        SecurityType securityType8 = new SecurityType("BAG", "BAG", string7);
        r0[9] = securityType8;
        BAG = securityType8;
        String string8 = LocalizedStrings.getString(LocalizedStrings.structuredProduct);
        // With only a code and a name, the localized structured-product string becomes both name
        // and fallbackName, so typeName lowercases localized text for this type.
        SecurityType securityType9 = new SecurityType("IOPT", string8);
        r0[10] = securityType9;
        IOPTION = securityType9;
        String string9 = LocalizedStrings.getString(LocalizedStrings.cfds);
        SecurityType securityType10 = new SecurityType("CFD", "CFD", "CFD", string9);
        r0[8] = securityType10;
        CFD = securityType10;
        String string10 = LocalizedStrings.getString(LocalizedStrings.commodity);
        SecurityType securityType11 = new SecurityType("CMDTY", "Commodity", string10, LocalizedStrings.getString(LocalizedStrings.commodities));
        r0[7] = securityType11;
        COMMODITY = securityType11;
        String strF2 = LocalizedStrings.bonds;
        SecurityType securityType12 = new SecurityType("BOND", "Bond", LocalizedStrings.getString(strF2), LocalizedStrings.getString(strF2));
        r0[11] = securityType12;
        BOND = securityType12;
        // BILL and FIXED use their English names as display text.
        SecurityType securityType13 = new SecurityType("BILL", "Bill");
        r0[12] = securityType13;
        BILL = securityType13;
        SecurityType securityType14 = new SecurityType("FIXED", "Fixed");
        r0[13] = securityType14;
        FIXED = securityType14;
        String download = LocalizedStrings.funds;
        SecurityType securityType15 = new SecurityType("FUND", "Fund", LocalizedStrings.getString(download), LocalizedStrings.getString(download));
        r0[14] = securityType15;
        FUND = securityType15;
        PHYSICAL_STANDARD = new SecurityType("PHYSS", "Physical Standard");
        PHYSICAL_INSTANCE = new SecurityType("PHYSI", "Physical Instance");
        FORWARD = new SecurityType("FWD", "Forward");
        SECURITIES_LENDING = new SecurityType("SLB", "SBL");
        String string11 = LocalizedStrings.getString(LocalizedStrings.crypto);
        SecurityType securityType16 = new SecurityType("CRYPTO", "CRYPTO", string11);
        r0[15] = securityType16;
        CRYPTO = securityType16;
        // In the supplier form, the display label is recomputed from feature strings on every
        // getDisplayName call, and fallbackName starts null.
        SecurityType securityType17 = new SecurityType("EC", "Event Contracts", SecurityType::getEventContractsLabel);
        r0[16] = securityType17;
        EVENT_CONTRACT = securityType17;
        WITH_PREFIX = EVENT_CONTRACT;
        positionTypes = Arrays.asList(STOCK, OPTION, FUTURE, COMMODITY, CFD, WARRANT, BOND, BILL, FIXED, FUND, FUTURES_OPTION);
        tradableTypes = Arrays.asList(STOCK, OPTION, FUTURE, COMMODITY, CFD, WARRANT, FOREX, FUTURES_OPTION);
        listedTypes = Arrays.asList(FUTURE, OPTION, WARRANT, IOPTION, FUTURES_OPTION, CFD, FORWARD, SECURITIES_LENDING, EVENT_CONTRACT);
        stockOrFundTypes = Arrays.asList(STOCK, FUND);
        allowedTypes = Arrays.asList(STOCK, FUND, CRYPTO, OPTION, BAG, FUTURE);
        includeTypes = Arrays.asList(STOCK, EVENT_CONTRACT, CRYPTO, OPTION, BAG, FUND);
        knownTypes = Arrays.asList(STOCK, CRYPTO, FUTURE);
        // the 17 types registered in the array above, in array order
        List<SecurityType> typeList = Arrays.asList(r0);
        List<SecurityType> securityTypes = Arrays.asList(STOCK, INDEX, OPTION, FUTURE, FUND, FOREX, COMMODITY, CFD, WARRANT, BOND, CRYPTO, FUTURES_OPTION);
        if (AllowedFeatures.physicalDelivery.isEnabled(true)) {
            // Arrays.asList lists are fixed-size, so adding to one needs an ArrayList copy.
            ArrayList<SecurityType> arrayList = new ArrayList<>(typeList);
            arrayList.add(PHYSICAL_STANDARD);
            arrayList.add(PHYSICAL_INSTANCE);
            typeList = arrayList;
        }
        // Wrapped before the paper-mode branch reassigns securityTypes, so supportedTypes keeps
        // the twelve-type list and never holds EVENT_CONTRACT.
        supportedTypes = Collections.unmodifiableList(securityTypes);
        // event contracts are only offered outside paper mode
        if (!Control.isPaperMode()) {
            ArrayList<SecurityType> arrayList2 = new ArrayList<>(securityTypes);
            arrayList2.add(EVENT_CONTRACT);
            securityTypes = arrayList2;
        }
        standardTypes = Collections.unmodifiableList(typeList);
        // This is the reassigned list, so it holds thirteen types outside paper mode and twelve
        // inside it.
        allTypes = Collections.unmodifiableList(securityTypes);
        restrictedTypes = Collections.unmodifiableList(Arrays.asList(STOCK, OPTION, FUTURE, FOREX, COMMODITY, CFD, WARRANT, BOND, BILL, FIXED, FUND, CRYPTO));
    }

    /**
     * fallbackName equals name and displayName stays null, so the display text is the name; for
     * example, BILL shows "Bill".
     */
    public SecurityType(String code, String name) {
        this(code, name, name, (String) null);
    }

    /**
     * fallbackName starts null, so resolveName gives null whenever the supplier returns null,
     * until setFallbackName is called.
     */
    public SecurityType(String code, String name, Supplier<String> nameSupplier) {
        this.code = code;
        this.name = name;
        this.fallbackName = null;
        this.displayName = null;
        this.nameSupplier = nameSupplier;
        typesByCode.put(code, this);
    }

    public SecurityType(String code, String name, String fallbackName) {
        this(code, name, fallbackName, (String) null);
    }

    /**
     * Registers this instance under code; a null code would make Hashtable.put throw
     * NullPointerException.
     */
    public SecurityType(String code, String name, String fallbackName, String displayName) {
        this.code = code;
        this.name = name;
        this.fallbackName = fallbackName;
        this.displayName = displayName;
        this.nameSupplier = null;
        typesByCode.put(code, this);
    }

    /** Cash (forex, code "CASH") contracts. */
    public static boolean isCash(SecurityType securityType) {
        return FOREX == securityType;
    }

    public static boolean isFund(SecurityType securityType) {
        return FUND == securityType;
    }

    public static boolean isFund(String code) {
        return isFund(fromCode(code));
    }

    /**
     * A null contract gives false.
     */
    public static boolean isFundPosition(EventContract contract) {
        return contract != null && FUND == contract.getMarket();
    }

    public static boolean isFuturesLike(SecurityType securityType) {
        return FUTURES_OPTION == securityType || FUTURE == securityType;
    }

    public static boolean isFuture(SecurityType securityType) {
        return FUTURE == securityType;
    }

    /**
     * "MUNI".equals is null-safe, so a missing field gives false; the record itself must not be
     * null.
     */
    public static boolean isMuniIssuer(Record record) {
        return "MUNI".equals(record.getField("fixed_data", "issuer_type"));
    }

    /** No code, or one no type is registered under. */
    public static boolean isNullOrUnknown(String code) {
        return isNullOrUnknown(fromCode(code));
    }

    public static boolean isNullOrUnknown(SecurityType securityType) {
        return securityType == null || securityType == UNKNOWN;
    }

    public static boolean isOption(String code) {
        return isOption(fromCode(code));
    }

    public static boolean isOption(SecurityType securityType) {
        return OPTION == securityType;
    }

    public static boolean isOptionOrBag(SecurityType securityType) {
        return OPTION == securityType || BAG == securityType;
    }

    public static boolean isOptionOrFop(SecurityType securityType) {
        return OPTION == securityType || FUTURES_OPTION == securityType;
    }

    public static boolean isOptionOrFop(String secTypeCode) {
        return isOptionOrFop(fromCode(secTypeCode));
    }

    public static boolean isBag(SecurityType securityType) {
        return securityType == BAG;
    }

    public static boolean isOptionLike(SecurityType securityType) {
        return isOptionOrFop(securityType) || WARRANT == securityType;
    }

    /**
     * allMatch is true on an empty stream, so a BAG with no legs counts; each leg's type is tested
     * with isOptionRecord.
     */
    public static boolean isBagOfOptions(EventContract eventContract) {
        return isBag(eventContract.getMarket()) && eventContract.getLegs().stream().allMatch(record -> isOptionRecord(record));
    }

    public static boolean isStock(SecurityType securityType) {
        return STOCK == securityType;
    }

    /**
     * The result depends on the physical-delivery flag at class load for the two physical types.
     */
    public static boolean isStandard(SecurityType type) {
        return standardTypes.contains(type);
    }

    public static boolean isStockOrFund(SecurityType securityType) {
        return securityType != null && stockOrFundTypes.contains(securityType);
    }

    /**
     * This checks the string only, so a code such as "XYZ" that no type is registered under gives
     * false here, unlike isNullOrUnknown(String).
     */
    public static boolean isUnknownCode(String str) {
        return StringUtils.isEmpty(str) || UNKNOWN.getCode().equals(str);
    }

    public static boolean notInList(List<SecurityType> list, SecurityType securityType) {
        return !list.contains(securityType);
    }

    /**
     * Array generator for the toArray call in typesExcluding.
     */
    public static String[] newStringArray(int i) {
        return new String[i];
    }

    public static boolean isOptionRecord(Record record) {
        return isOption(record.getSecType());
    }

    public static boolean isCrypto(SecurityType securityType) {
        return CRYPTO == securityType;
    }

    public static boolean isCrypto(String code) {
        return isCrypto(fromCode(code));
    }

    public static boolean isUntradable(SecurityType securityType) {
        // && binds tighter than ||, so FUTURE counts only when the auth store does not allow
        // futures, while null, UNKNOWN, STOCK, FOREX, INDEX and CRYPTO always count.
        return securityType == null || securityType == UNKNOWN || STOCK == securityType || FUTURE == securityType && !Control.getInstance().getAuthStore().allowsFutures() || FOREX == securityType || INDEX == securityType || CRYPTO == securityType;
    }

    public static boolean isKnownBasic(SecurityType securityType) {
        return !isNullOrUnknown(securityType) && knownTypes.contains(securityType);
    }

    /** The code names a future; unknown or empty codes give false. */
    public static boolean isFutureCode(String code) {
        return isFuture(fromCode(code));
    }

    /**
     * Unlike isFutureCode, this also needs the auth store to allow futures.
     */
    public static boolean isFuture(String str) {
        return Control.getInstance().getAuthStore().allowsFutures() && isFuture(fromCode(str));
    }

    public static List<SecurityType> getTradableTypes() {
        return tradableTypes;
    }

    /**
     * When z is true the list is not checked, so any type, even null, passes.
     */
    public static boolean isIncluded(SecurityType securityType, boolean z) {
        return z || includeTypes.contains(securityType);
    }

    public static boolean isAllowed(SecurityType securityType, boolean z) {
        return z || allowedTypes.contains(securityType);
    }

    /**
     * Each piece goes through fromCode, so an unrecognized or empty piece becomes UNKNOWN.
     * String.split drops trailing empty pieces, so "STK;;XYZ;" gives [STOCK, UNKNOWN, UNKNOWN];
     * null gives an empty list.
     */
    public static List<SecurityType> parseTypes(String str) {
        ArrayList<SecurityType> arrayList = new ArrayList<>();
        if (str == null) {
            return arrayList;
        }
        for (String code : str.split(";")) {
            SecurityType fromCode = fromCode(code);
            if (fromCode != null) {
                arrayList.add(fromCode);
            }
        }
        return arrayList;
    }

    public static List<SecurityType> getAllTypes() {
        return allTypes;
    }

    public static List<SecurityType> getSupportedTypes() {
        return supportedTypes;
    }

    /**
     * For example, ["STK", "OPT"] gives "STK;OPT", a single element gives itself, and an empty
     * array gives "".
     */
    public static String joinArray(String[] strArr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strArr.length; i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(strArr[i]);
        }
        return sb.toString();
    }

    public static List<SecurityType> getStandardTypes() {
        return standardTypes;
    }

    /**
     * Joins the codes of the list with ";", so [STOCK, FUTURE] gives "STK;FUT".
     */
    public static String joinCodes(List<SecurityType> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(list.get(i).getCode());
        }
        return sb.toString();
    }

    public static List<SecurityType> getPositionTypes() {
        return positionTypes;
    }

    /**
     * Walks standardTypes in slot order and keeps the codes absent from list; for example,
     * excluding [STOCK] gives FUT, OPT, IND and onward, sixteen codes without physical delivery.
     */
    public static String[] typesExcluding(List<SecurityType> list) {
        return getStandardTypes().stream().filter(securityType -> {
            return notInList(list, securityType);
        }).map(SecurityType::getCode).toArray(SecurityType::newStringArray);
    }

    public static List<SecurityType> getRestrictedTypes() {
        return restrictedTypes;
    }

    /**
     * Same as fromCode, as are fromKey and byKey.
     */
    public static SecurityType get(String code) {
        return fromCode(code);
    }

    /** The code of the type; null for none. */
    public static String toCode(SecurityType type) {
        return type != null ? type.getCode() : null;
    }

    /**
     * Never returns null: empty and unregistered codes map to UNKNOWN. The Hashtable lookup is
     * exact-case, so "opt" gives UNKNOWN even though equals compares codes through
     * equalsIgnoreCase.
     */
    public static SecurityType fromCode(String code) {
        if (StringUtils.isEmpty(code)) {
            return UNKNOWN;
        }
        SecurityType securityType = typesByCode.get(code);
        if (securityType == null) {
            return UNKNOWN;
        }
        return securityType;
    }

    /**
     * Fills the feature template with the forecast-contracts label; EVENT_CONTRACT's supplier
     * calls it each time its name resolves.
     */
    public static String getEventContractsLabel() {
        return TextFormatter.format(FeaturesHelper.ABStrings.ForecastTraderLabels.EVENT_AND_FORECAST_CONTRACTS_TEMPLATE.getRes(), FeaturesHelper.ABStrings.ForecastTraderLabels.FORECAST_CONTRACTS_LABEL.get());
    }

    public static SecurityType fromKey(String key) {
        return fromCode(key);
    }

    public static SecurityType byKey(String key) {
        return fromCode(key);
    }

    /** The codes of a list as settings keep it: "STK;OPT" gives [STK, OPT]; null or empty gives []. */
    public static List<String> split(String codes) {
        ArrayList<String> result = new ArrayList<>();
        if (StringUtils.isNotEmpty(codes)) {
            for (String code : codes.split(";")) {
                // Skips empty pieces, such as the leading one in ";STK", which String.split keeps.
                if (!code.isEmpty()) {
                    result.add(code);
                }
            }
        }
        return result;
    }

    /**
     * Reverses split for non-empty codes: ["STK", "OPT"] gives "STK;OPT", and an empty list gives
     * "".
     */
    public static String join(List<String> codes) {
        return joinArray(codes.toArray(new String[0]));
    }

    /** The codes of the types that a contract search leaves out. */
    public static List<String> excludedFromSearch() {
        ArrayList<String> result = new ArrayList<>();
        for (SecurityType type : getNoTypes()) {
            result.add(type.getCode());
        }
        return result;
    }

    /** A post-trade message can be shared for the positions of this type. */
    public static boolean isShareable(String code) {
        return positionTypes.contains(fromCode(code));
    }

    public static boolean isExcluded(String code) {
        return isExcluded(fromCode(code));
    }

    public static boolean isExcluded(SecurityType securityType) {
        // A null type gives false before the list is consulted.
        return securityType != null && getNoTypes().contains(securityType);
    }

    public static List<SecurityType> getNoTypes() {
        return Collections.emptyList();
    }

    public static boolean isBond(SecurityType securityType) {
        return BOND == securityType;
    }

    public static boolean isBondOrBill(SecurityType securityType) {
        // Uses equals, which compares codes through CommonUtils2.equalsIgnoreCase, rather than the
        // identity check the neighbouring methods use.
        return BOND.equals(securityType) || BILL.equals(securityType);
    }

    public static boolean isForex(SecurityType securityType) {
        return FOREX == securityType;
    }

    public static boolean isEvent(SecurityType securityType) {
        return isEventContract(securityType);
    }

    public static boolean isEventContract(SecurityType securityType) {
        return securityType == EVENT_CONTRACT;
    }

    public static boolean isEventContract(String code) {
        return isEventContract(fromCode(code));
    }

    public static boolean isDerivative(SecurityType securityType) {
        // Unlike isOptionLike, this also counts EVENT_CONTRACT.
        return securityType == OPTION || securityType == FUTURES_OPTION || securityType == WARRANT || securityType == EVENT_CONTRACT;
    }

    public static boolean isDerivative(String code) {
        return isDerivative(fromCode(code));
    }

    public static boolean isTradingReady() {
        return ConfigHolder.getInstance().isReady() && tradingReady.get();
    }

    public boolean isStockKind() {
        return isStock(this);
    }

    /** A single security that can be held as a position (not a combo, an index or a currency pair). */
    public boolean isSecurity() {
        return positionTypes.contains(this);
    }

    /** Orders of this type can be placed on the record. */
    public boolean supportsTrading(Record record) {
        // A null record gives false; otherwise only this type is checked against tradableTypes,
        // not the record's content.
        return record != null && tradableTypes.contains(this);
    }

    /** The name in lower case, as chart requests name the type. */
    public String typeName() {
        // Locale.ENGLISH keeps the lowercasing independent of the default locale, for example the
        // Turkish dotless i.
        return name.toLowerCase(java.util.Locale.ENGLISH);
    }

    public boolean isNotIndex() {
        return this != INDEX;
    }

    public boolean isApplicable(EventContract record) {
        // When contract types are restricted, the result needs a non-null record whose isReadOnly,
        // passed through valueOrDefaultBoolean with false, is true, and this type must be in
        // standardTypes; otherwise every type except INDEX applies.
        if (Control.getInstance().getAuthStore().restrictsContractTypes()) {
            return record != null && CommonUtils2.valueOrDefaultBoolean(record.isReadOnly(), false) && isStandard(this);
        }
        return isNotIndex();
    }

    public String getCode() {
        return this.code;
    }

    /** The code, as search texts and keys carry it. */
    public String key() {
        return this.code;
    }

    public boolean matchesCode(String str) {
        return StringUtils.areEqual(this.code, str);
    }

    public String getName() {
        return this.name;
    }

    public String getDisplayName() {
        // STOCK gives its plural displayName, BILL falls through resolveName to "Bill", and
        // EVENT_CONTRACT gives the supplier's current text.
        String str = this.displayName;
        return str == null ? resolveName() : str;
    }

    public void setFallbackName(String str) {
        this.fallbackName = str;
    }

    public boolean isOptionFamily() {
        // Covers the same three types as isOptionLike, but through equals rather than identity.
        return OPTION.equals(this) || FUTURES_OPTION.equals(this) || WARRANT.equals(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The getClass check means an instance of a subclass never equals a SecurityType; codes
        // are compared through CommonUtils2.equalsIgnoreCase.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return CommonUtils2.equalsIgnoreCase(this.code, ((SecurityType) obj).code);
    }

    public String resolveName() {
        // The supplier's result wins when it is non-null; otherwise fallbackName is returned,
        // which may itself be null.
        Supplier<String> supplier = this.nameSupplier;
        if (supplier != null) {
            String str = supplier.get();
            if (str != null) {
                return str;
            }
        }
        return this.fallbackName;
    }

    public boolean isListed() {
        return listedTypes.contains(this);
    }

    public boolean isBondBillFund() {
        return BOND == this || BILL == this || FUND == this;
    }

    public boolean isBagKind() {
        return BAG.equals(this);
    }

    @Override
    public String toString() {
        // Returns the code, which SecurityQueryRequest writes as the security-type field.
        return this.code;
    }

    public boolean isFundType() {
        return isFund(this);
    }
}
