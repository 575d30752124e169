package atws.shared.conditions;

/**
 * Where a condition cell takes the unit text shown beside its value: the condition type's own
 * unit, the market data of the condition's contract, or the currency of the contract's record.
 */
public enum ConditionUnitStringSource {
    NORMAL,
    MARKET_DATA,
    RECORD_CURRENCY
}
