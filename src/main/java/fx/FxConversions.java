package fx;

/**
 * The conversion of the account's balances that the user confirmed: the account, the total amount,
 * the currency it is converted to and the commission, as the preview showed them. It travels as
 * text, the four values separated by ';'.
 */
public class FxConversions {

    public final String account;
    public final String amount;
    public final String currency;
    public final String price;

    public FxConversions(String account, String amount, String currency, String price) {
        this.account = account;
        this.amount = amount;
        this.currency = currency;
        this.price = price;
    }

    public static FxConversions create(String account, String amount, String currency, String price) {
        return new FxConversions(account, amount, currency, price);
    }

    @Override
    public String toString() {
        return text(account) + ";" + text(amount) + ";" + text(currency) + ";" + text(price);
    }

    private static String text(String value) {
        return value != null ? value : "";
    }
}
