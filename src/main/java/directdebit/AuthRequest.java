package directdebit;

import android.os.Parcel;
import android.os.Parcelable;

import ddmodel.DirectDebitAuthRequest;

import org.json.JSONObject;

/**
 * A direct debit request of one of the user's accounts, as the request list holds it: it knows
 * its account, and what the notification that opened it asked for (its payload).
 */
public class AuthRequest extends DirectDebitAuthRequest {
    private Account account;
    private String payload;

    public AuthRequest(JSONObject json) {
        super(json);
    }

    protected AuthRequest(Parcel in) {
        super(in);
        payload = in.readString();
    }

    /**
     * The account the request is for; set by the account that lists it.
     */
    public Account getAccountInfo() {
        return account;
    }

    void setAccount(Account account) {
        this.account = account;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * What the notification that opened the request asked for (its type).
     */
    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * The further accounts the same authorisation covers.
     */
    public String[] getLinkedAccounts() {
        DirectDebitAuthRequest[] linked = getRequests();
        String[] accounts = new String[linked.length];
        for (int i = 0; i < linked.length; i++) {
            accounts[i] = linked[i].getAccountId();
        }
        return accounts;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(payload);
    }

    public static final Parcelable.Creator<AuthRequest> CREATOR = new Parcelable.Creator<AuthRequest>() {
        @Override
        public AuthRequest createFromParcel(Parcel in) {
            return new AuthRequest(in);
        }

        @Override
        public AuthRequest[] newArray(int size) {
            return new AuthRequest[size];
        }
    };
}
