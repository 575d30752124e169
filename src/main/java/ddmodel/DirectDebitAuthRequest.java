package ddmodel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

import directdebit.DirectDebitItem;
import directdebit.Transaction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A direct debit request to authorise, as the authorisation screen shows it: the amount, the
 * bank and its account, a note (or the error the last attempt met), the date, until when direct
 * debit stays enabled, whether an update (a new authorisation) is required and whether it may be
 * denied, and the requests of further accounts that the same authorisation covers.
 */
public class DirectDebitAuthRequest extends Transaction {
    private String bank;
    private String bankAccount;
    private String info;
    private String error;
    private long enabledUntil;
    private boolean updateRequired;
    private boolean denyAvailable;
    private DirectDebitAuthRequest[] linked;

    public DirectDebitAuthRequest(JSONObject json) {
        super(DirectDebitItem.TYPE_REQUEST, json);
        bank = json.optString("bank", "");
        bankAccount = json.optString("bankAccount", "");
        info = json.optString("info", "");
        error = json.isNull("error") ? null : json.optString("error", null);
        enabledUntil = json.optLong("enabledUntil");
        updateRequired = json.optBoolean("updateRequired");
        denyAvailable = json.optBoolean("denyAvailable");
        JSONArray list = json.optJSONArray("linked");
        linked = new DirectDebitAuthRequest[list == null ? 0 : list.length()];
        for (int i = 0; i < linked.length; i++) {
            JSONObject item = list.optJSONObject(i);
            linked[i] = new DirectDebitAuthRequest(item != null ? item : new JSONObject());
        }
    }

    protected DirectDebitAuthRequest(Parcel in) {
        super(DirectDebitItem.TYPE_REQUEST, in);
        bank = in.readString();
        bankAccount = in.readString();
        info = in.readString();
        error = in.readString();
        enabledUntil = in.readLong();
        updateRequired = in.readByte() != 0;
        denyAvailable = in.readByte() != 0;
        linked = in.createTypedArray(CREATOR);
    }

    public long getDataId() {
        return getId();
    }

    @Override
    public CharSequence getTitle() {
        return bank;
    }

    @Override
    public CharSequence getSubtitle() {
        return error != null ? error : info;
    }

    /**
     * The bank in the default colour, its account in the secondary one.
     */
    public CharSequence getBankText(int secondaryColor) {
        SpannableStringBuilder text = new SpannableStringBuilder(bank);
        if (!bankAccount.isEmpty()) {
            text.append(' ');
            append(text, bankAccount, secondaryColor);
        }
        return text;
    }

    /**
     * The error of the last attempt in the error colour, else the note in the secondary one.
     */
    public CharSequence getInfoText(int errorColor, int secondaryColor) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (error != null) {
            append(text, error, errorColor);
        } else {
            append(text, info, secondaryColor);
        }
        return text;
    }

    public CharSequence getDateText() {
        return getDate();
    }

    /**
     * Until when (epoch milliseconds) direct debit stays enabled without an update.
     */
    public long getEnabledUntil() {
        return enabledUntil;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    public boolean isDenyAvailable() {
        return denyAvailable;
    }

    /**
     * The requests of the further accounts this authorisation covers.
     */
    public DirectDebitAuthRequest[] getRequests() {
        return linked;
    }

    @Override
    public boolean isDismissable() {
        return false;
    }

    @Override
    public void setDetails(Transaction details) {
        super.setDetails(details);
        if (details instanceof DirectDebitAuthRequest) {
            DirectDebitAuthRequest request = (DirectDebitAuthRequest) details;
            bank = request.bank;
            bankAccount = request.bankAccount;
            info = request.info;
            error = request.error;
            enabledUntil = request.enabledUntil;
            updateRequired = request.updateRequired;
            denyAvailable = request.denyAvailable;
            linked = request.linked;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(bank);
        dest.writeString(bankAccount);
        dest.writeString(info);
        dest.writeString(error);
        dest.writeLong(enabledUntil);
        dest.writeByte((byte) (updateRequired ? 1 : 0));
        dest.writeByte((byte) (denyAvailable ? 1 : 0));
        dest.writeTypedArray(linked, flags);
    }

    public static final Parcelable.Creator<DirectDebitAuthRequest> CREATOR = new Parcelable.Creator<DirectDebitAuthRequest>() {
        @Override
        public DirectDebitAuthRequest createFromParcel(Parcel in) {
            return new DirectDebitAuthRequest(in);
        }

        @Override
        public DirectDebitAuthRequest[] newArray(int size) {
            return new DirectDebitAuthRequest[size];
        }
    };
}
