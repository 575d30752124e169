package depositcheck;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

import atws.app.R;

import directdebit.Account;
import directdebit.DirectDebitItem;
import directdebit.Transaction;

import org.json.JSONObject;

import resources.StringResources;

/**
 * A check deposited to an account: its amount and date, the id of the deposit request, its
 * status (and the reason when it was rejected), and the routing and account numbers read from
 * it. The numbers come with the check's details; until they arrive the check is not ready.
 */
public class DepositCheck extends Transaction {
    private long requestId;
    private String status;
    private String statusMessage;
    private boolean rejected;
    private String routingNumber;
    private String accountNumber;
    private Account account;

    public DepositCheck(JSONObject json) {
        super(DirectDebitItem.TYPE_CHECK, json);
        requestId = json.optLong("requestId");
        status = json.optString("status", "");
        statusMessage = json.optString("statusMessage", null);
        rejected = json.optBoolean("rejected");
        routingNumber = json.optString("routingNumber", null);
        accountNumber = json.optString("accountNumber", null);
    }

    protected DepositCheck(Parcel in) {
        super(DirectDebitItem.TYPE_CHECK, in);
        requestId = in.readLong();
        status = in.readString();
        statusMessage = in.readString();
        rejected = in.readByte() != 0;
        routingNumber = in.readString();
        accountNumber = in.readString();
    }

    /**
     * The account the check was deposited to; not kept when the check is parcelled.
     */
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * The check's details (the numbers read from it) are known.
     */
    public boolean isReady() {
        return routingNumber != null && accountNumber != null;
    }

    public long getRequestId() {
        return requestId;
    }

    public String getRoutingNumber() {
        return routingNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    /**
     * The status, in the negative colour when the check was rejected.
     */
    public CharSequence getStatusText(int negativeColor, int secondaryColor) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        append(text, status, rejected ? negativeColor : secondaryColor);
        return text;
    }

    /**
     * Why the check has its status, or null.
     */
    public CharSequence getStatusMessage() {
        return statusMessage;
    }

    @Override
    public CharSequence getTitle() {
        return StringResources.getString(R.string.DEPOSIT_CHECK);
    }

    @Override
    public CharSequence getSubtitle() {
        return status;
    }

    @Override
    public boolean isDismissable() {
        return false;
    }

    @Override
    public void setDetails(Transaction details) {
        super.setDetails(details);
        if (details instanceof DepositCheck) {
            DepositCheck check = (DepositCheck) details;
            requestId = check.requestId;
            status = check.status;
            statusMessage = check.statusMessage;
            rejected = check.rejected;
            routingNumber = check.routingNumber;
            accountNumber = check.accountNumber;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(requestId);
        dest.writeString(status);
        dest.writeString(statusMessage);
        dest.writeByte((byte) (rejected ? 1 : 0));
        dest.writeString(routingNumber);
        dest.writeString(accountNumber);
    }

    public static final Parcelable.Creator<DepositCheck> CREATOR = new Parcelable.Creator<DepositCheck>() {
        @Override
        public DepositCheck createFromParcel(Parcel in) {
            return new DepositCheck(in);
        }

        @Override
        public DepositCheck[] newArray(int size) {
            return new DepositCheck[size];
        }
    };
}
