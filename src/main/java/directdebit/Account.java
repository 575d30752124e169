package directdebit;

import android.os.Parcel;
import android.os.Parcelable;

import depositcheck.DepositCheck;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An account of the user at the bank side of the authenticator's money features, as the key
 * service lists it: its id, name and currency, whether direct debit can be used with it, the
 * deposit limit text (when one applies), and its direct debit requests and deposited checks.
 */
public class Account implements Parcelable {
    private final String id;
    private final String name;
    private final String currency;
    private final boolean supported;
    private final String limit;
    private final AuthRequest[] requests;
    private final DepositCheck[] checks;

    /**
     * {id, name (or title), currency, supported, limit?, requests[], checks[]}
     */
    public Account(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name", json.optString("title", id));
        currency = json.optString("currency", "");
        supported = json.optBoolean("supported", true);
        limit = json.optString("limit", null);
        JSONArray requestJson = json.optJSONArray("requests");
        requests = new AuthRequest[requestJson == null ? 0 : requestJson.length()];
        for (int i = 0; i < requests.length; i++) {
            JSONObject item = requestJson.optJSONObject(i);
            requests[i] = new AuthRequest(item != null ? item : new JSONObject());
        }
        JSONArray checkJson = json.optJSONArray("checks");
        checks = new DepositCheck[checkJson == null ? 0 : checkJson.length()];
        for (int i = 0; i < checks.length; i++) {
            JSONObject item = checkJson.optJSONObject(i);
            checks[i] = new DepositCheck(item != null ? item : new JSONObject());
        }
        adopt();
    }

    protected Account(Parcel in) {
        id = in.readString();
        name = in.readString();
        currency = in.readString();
        supported = in.readByte() != 0;
        limit = in.readString();
        requests = in.createTypedArray(AuthRequest.CREATOR);
        checks = in.createTypedArray(DepositCheck.CREATOR);
        adopt();
    }

    private void adopt() {
        for (AuthRequest request : requests) {
            request.setAccount(this);
        }
        for (DepositCheck check : checks) {
            check.setAccount(this);
        }
    }

    public String getId() {
        return id;
    }

    public String getAccountId() {
        return id;
    }

    /**
     * The account as the authorisation screen names it.
     */
    public String getAccountCode() {
        return id;
    }

    public String getDisplayName() {
        return currency.isEmpty() ? name : name + " (" + currency + ")";
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Direct debit can be set up for the account.
     */
    public boolean isSupported() {
        return supported;
    }

    /**
     * The deposit limit of the account (HTML), or null.
     */
    public String getLimit() {
        return limit;
    }

    /**
     * The deposit limit text, or null when no limit applies (the limit button is then hidden).
     */
    public String getLimitMessage() {
        return limit;
    }

    public AuthRequest[] getRequests() {
        return requests;
    }

    public DepositCheck[] getChecks() {
        return checks;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(currency);
        dest.writeByte((byte) (supported ? 1 : 0));
        dest.writeString(limit);
        dest.writeTypedArray(requests, flags);
        dest.writeTypedArray(checks, flags);
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
