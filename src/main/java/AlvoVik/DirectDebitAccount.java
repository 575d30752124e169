package AlvoVik;

import org.json.JSONObject;

/**
 * A bank account that the key service allows direct debits from, as the device report returns
 * it: {"id", "bank", "number", "currency"}.
 */
public class DirectDebitAccount {
    public final String id;
    public final String bank;
    public final String number;
    public final String currency;

    public DirectDebitAccount(JSONObject json) {
        id = json.optString("id");
        bank = json.optString("bank");
        number = json.optString("number");
        currency = json.optString("currency");
    }

    @Override
    public String toString() {
        return "DirectDebitAccount[" + id + " " + bank + " " + number + " " + currency + "]";
    }
}
