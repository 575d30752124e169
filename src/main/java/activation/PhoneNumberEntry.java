package activation;

import org.json.JSONObject;

/**
 * A phone number of a user as the key service lists it: {"number", "formatted", "type"}.
 */
public class PhoneNumberEntry {
    public final String number;
    public final String formattedNumber;
    public final int typeCode;

    public PhoneNumberEntry(JSONObject json) {
        number = json.optString("number");
        formattedNumber = json.optString("formatted", number);
        typeCode = json.optInt("type");
    }

    @Override
    public String toString() {
        return "PhoneNumberEntry[" + formattedNumber + ", type=" + typeCode + "]";
    }
}
