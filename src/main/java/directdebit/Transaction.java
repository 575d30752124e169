package directdebit;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.text.NumberFormat;

import org.json.JSONObject;

import utils.DateUtils2;

/**
 * A money movement of an account that the key service reports: a direct debit request or a
 * deposited check. Its id stays; its details may be fetched again (setDetails) while the row
 * shows that it is loading.
 */
public abstract class Transaction extends DirectDebitItem implements Parcelable {
    public final long id;
    private String accountId;
    private double amount;
    private String currency;
    private long date;
    private boolean loading;

    protected Transaction(int type, JSONObject json) {
        super(type, null);
        id = json.optLong("id");
        accountId = json.optString("account", null);
        amount = json.optDouble("amount", 0);
        currency = json.optString("currency", "");
        date = json.optLong("date");
    }

    protected Transaction(int type, Parcel in) {
        super(type, null);
        id = in.readLong();
        accountId = in.readString();
        amount = in.readDouble();
        currency = in.readString();
        date = in.readLong();
        loading = in.readByte() != 0;
    }

    public long getId() {
        return id;
    }

    public String getAccountId() {
        return accountId;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public long getDateMillis() {
        return date;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public boolean isUpdating() {
        return loading;
    }

    /**
     * Takes the fetched details of the same transaction; it is no longer loading.
     */
    public void setDetails(Transaction details) {
        accountId = details.accountId;
        amount = details.amount;
        currency = details.currency;
        date = details.date;
        loading = false;
    }

    /**
     * The amount in the positive colour, the currency in the secondary one.
     */
    @Override
    public CharSequence getAmountText(int positiveColor, int secondaryColor) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        SpannableStringBuilder text = new SpannableStringBuilder();
        append(text, format.format(amount), positiveColor);
        if (currency != null && !currency.isEmpty()) {
            text.append(' ');
            append(text, currency, secondaryColor);
        }
        return text;
    }

    /**
     * The date as the lists show it.
     */
    public String getDate() {
        return DateUtils2.formatDateTime(date);
    }

    protected static void append(SpannableStringBuilder text, CharSequence part, int color) {
        int start = text.length();
        text.append(part);
        text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(accountId);
        dest.writeDouble(amount);
        dest.writeString(currency);
        dest.writeLong(date);
        dest.writeByte((byte) (loading ? 1 : 0));
    }
}
