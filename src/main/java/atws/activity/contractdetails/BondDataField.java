package atws.activity.contractdetails;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;
import app.logging.StringUtils;

import atws.app.R;

import control.BondState;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * A bond field that the contract details and order entry screens show: the market data tag that
 * brings it, its label and how its value is read from the record's bond data.
 */
public enum BondDataField {
    ISSUER(MarketDataField.tag470, R.string.ISSUER, BondState::getIssuerName),
    BOND_ISSUER(MarketDataField.tag60, R.string.ISSUER, BondState::getBondIssuer),
    DESCRIPTION(MarketDataField.tag480, R.string.BOND_DESCRIPTION, BondState::getDescription),
    MATURITY_DATE(MarketDataField.tag478, R.string.MATURITY_DATE, BondState::getMaturityDate),
    COUPON_TYPE(MarketDataField.tag448, R.string.COUPON_TYPE, BondState::getCouponType),
    COUPON_FREQUENCY(MarketDataField.tag450, R.string.COUPON_FREQUENCY, BondState::getCouponFrequency),
    BOND_TYPE(MarketDataField.tag617, R.string.BOND_TYPE, BondState::getBondType),
    RATING(MarketDataField.tag471, R.string.RATING, BondState::getRatingText),
    FACE_CURRENCY(MarketDataField.tag167, R.string.FACE_CURRENCY, s -> s.faceCurrency),
    SETTLEMENT_METHOD(MarketDataField.tag169, R.string.SETTLEMENT_METHOD, BondState::getSettlementMethod),
    ECONOMIC_RULE(MarketDataField.tag166, R.string.ECONOMIC_RULE, BondState::getEconomicRule),
    TICKER(MarketDataField.tag479, R.string.TICKER, BondState::getTicker),
    VENUE(MarketDataField.tag476, R.string.VENUE, BondState::getVenue),
    BOARD(MarketDataField.tag474, R.string.BOARD, BondState::getBoard),
    TIER(MarketDataField.tag475, R.string.TIER, BondState::getTier),
    /**
     * The next call or put date, from the bond data document.
     */
    NEXT_OPTION(MarketDataField.tag171, R.string.NEXT_OPTION, s -> s.getNestedJsonString("nextOption")),
    CALLABLE(MarketDataField.tag424, R.string.CALLABLE, s -> asText(s.getCallable())),
    PUTABLE(MarketDataField.tag426, R.string.PUTABLE, s -> asText(s.getPutable())),
    PERPETUAL(MarketDataField.tag451, R.string.PERPETUAL, s -> asText(s.getPerpetual())),
    CONVERTIBLE(MarketDataField.tag453, R.string.CONVERTIBLE, s -> asText(s.getConvertible())),
    SETTLEABLE(MarketDataField.tag184, R.string.SETTLEABLE, s -> asText(s.getSettleable()));

    /**
     * The fields left out of a description list when the next option has its own section.
     */
    public static final Set<BondDataField> EXCLUDE_NEXT_OPTION = Collections.unmodifiableSet(EnumSet.of(NEXT_OPTION));

    public static final List<BondDataField> GENERAL_REDUCED = Collections.unmodifiableList(Arrays.asList(
            ISSUER, MATURITY_DATE, COUPON_TYPE));

    public static final List<BondDataField> GENERAL_EXTENDED = Collections.unmodifiableList(Arrays.asList(
            ISSUER, MATURITY_DATE, COUPON_TYPE, COUPON_FREQUENCY, BOND_TYPE, RATING, FACE_CURRENCY, SETTLEMENT_METHOD));

    /**
     * Yes/no features; each is shown only while it holds.
     */
    public static final List<BondDataField> FEATURES = Collections.unmodifiableList(Arrays.asList(
            CALLABLE, PUTABLE, PERPETUAL, CONVERTIBLE));

    public static final List<BondDataField> CONTRACT_DETAILS_4_FEATURES = Collections.unmodifiableList(Arrays.asList(
            CALLABLE, PUTABLE, PERPETUAL, CONVERTIBLE, SETTLEABLE));

    public static final List<BondDataField> ORDER_ENTRY_DESCRIPTION = Collections.unmodifiableList(Arrays.asList(
            BOND_ISSUER, MATURITY_DATE, COUPON_TYPE, RATING));

    private static final List<BondDataField> DESCRIPTION_REDUCED = Arrays.asList(
            DESCRIPTION, BOND_ISSUER, RATING, NEXT_OPTION);

    private static final List<BondDataField> DESCRIPTION_EXTENDED = Arrays.asList(
            DESCRIPTION, BOND_ISSUER, RATING, NEXT_OPTION, TICKER, VENUE, BOARD, TIER, ECONOMIC_RULE);

    private final Integer tag;
    private final int labelResId;
    private final Function<BondState, String> reader;

    BondDataField(Integer tag, int labelResId, Function<BondState, String> reader) {
        this.tag = tag;
        this.labelResId = labelResId;
        this.reader = reader;
    }

    private static String asText(Boolean value) {
        return value != null ? value.toString() : null;
    }

    public Integer tag() {
        return tag;
    }

    public int labelResourceId() {
        return labelResId;
    }

    /**
     * A yes/no feature shows its label with a check or a cross; any other field shows its value as
     * the label.
     */
    public boolean useValueAsLabel() {
        return !CONTRACT_DETAILS_4_FEATURES.contains(this);
    }

    /**
     * The fields have no icons of their own.
     */
    public int imgResourceId() {
        return 0;
    }

    /**
     * The raw value; null while the record has no bond data or the field is not set.
     */
    public String value(Record record) {
        BondState bondData = record != null ? record.getBondData() : null;
        return bondData != null ? reader.apply(bondData) : null;
    }

    /**
     * The value as shown; empty when there is none.
     */
    public CharSequence displayValue(Record record) {
        String value = value(record);
        return StringUtils.isEmpty(value) ? "" : value;
    }

    public static FlagSet createFlagsList(Collection<BondDataField> fields) {
        FlagSet flags = new FlagSet();
        for (BondDataField field : fields) {
            flags.addFlag(field.tag);
        }
        return flags;
    }

    public static List<BondDataField> descriptionSectionReducedList(Set<BondDataField> excluded) {
        return without(DESCRIPTION_REDUCED, excluded);
    }

    public static List<BondDataField> descriptionSectionExtendedList(Set<BondDataField> excluded) {
        return without(DESCRIPTION_EXTENDED, excluded);
    }

    private static List<BondDataField> without(List<BondDataField> fields, Set<BondDataField> excluded) {
        List<BondDataField> result = new ArrayList<>(fields);
        if (excluded != null) {
            result.removeAll(excluded);
        }
        return result;
    }
}
