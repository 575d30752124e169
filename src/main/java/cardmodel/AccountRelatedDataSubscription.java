package cardmodel;

import AlvoVik.PaymentType;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A debit card payment to pre-authorise: how it is made, the amount and currency, and the
 * merchant (one of the key service's merchants for an online payment, the shop's name for a
 * payment in person).
 */
public class AccountRelatedDataSubscription implements Parcelable {
    private final PaymentType paymentType;
    private String amount;
    private String currency;
    private String colorSchemeId;
    private String merchantName;

    public AccountRelatedDataSubscription(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    protected AccountRelatedDataSubscription(Parcel in) {
        paymentType = PaymentType.valueOf(in.readString());
        amount = in.readString();
        currency = in.readString();
        colorSchemeId = in.readString();
        merchantName = in.readString();
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * The id of the merchant (see ColorScheme) the payment is for.
     */
    public void setColorSchemeId(String colorSchemeId) {
        this.colorSchemeId = colorSchemeId;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * The merchant as the payment screens show it, or null when the payment names none.
     */
    public String getMerchant() {
        return merchantName;
    }

    /**
     * The payment's fields as card/preauthorize takes them.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("paymentType", paymentType.name())
                .put("amount", amount)
                .put("currency", currency);
        if (colorSchemeId != null) {
            json.put("merchantId", colorSchemeId);
        }
        if (merchantName != null) {
            json.put("merchantName", merchantName);
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentType.name());
        dest.writeString(amount);
        dest.writeString(currency);
        dest.writeString(colorSchemeId);
        dest.writeString(merchantName);
    }

    public static final Parcelable.Creator<AccountRelatedDataSubscription> CREATOR = new Parcelable.Creator<AccountRelatedDataSubscription>() {
        @Override
        public AccountRelatedDataSubscription createFromParcel(Parcel in) {
            return new AccountRelatedDataSubscription(in);
        }

        @Override
        public AccountRelatedDataSubscription[] newArray(int size) {
            return new AccountRelatedDataSubscription[size];
        }
    };
}
