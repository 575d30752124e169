package account;

import app.contracts.ComboContract;

/**
 * The values of the account summary. Each comes as the data of a pseudo contract of its own on the
 * account-summary exchange ACCTSUM: the conid names the value (this client's own numbers, -1001 up),
 * and the update carries the account, the value as shown and the value itself.
 */
public final class AccountSummaryFields {

    public static final String EXCHANGE = "ACCTSUM";

    public static final ComboContract NET_LIQUIDATION = new ComboContract(-1001, EXCHANGE);
    public static final ComboContract ACCOUNT_ID = new ComboContract(-1002, EXCHANGE);
    public static final ComboContract AVAILABLE_FUNDS = new ComboContract(-1003, EXCHANGE);
    public static final ComboContract CURRENCY_CODE = new ComboContract(-1004, EXCHANGE);
    public static final ComboContract UNREALIZED_PNL = new ComboContract(-1005, EXCHANGE);
    public static final ComboContract DISPLAY_VALUE = new ComboContract(-1006, EXCHANGE);
    /** The compliance annotation of the account; its update also names the selected account. */
    public static final ComboContract ANNOTATION = new ComboContract(-1007, EXCHANGE);
    public static final ComboContract MARGIN_REQUIREMENT = new ComboContract(-1008, EXCHANGE);
    public static final ComboContract ALTERNATE_ID = new ComboContract(-1009, EXCHANGE);
    public static final ComboContract LAST_UPDATED = new ComboContract(-1010, EXCHANGE);
    public static final ComboContract ADDITIONAL_FIELD = new ComboContract(-1011, EXCHANGE);

    private AccountSummaryFields() {
    }
}
