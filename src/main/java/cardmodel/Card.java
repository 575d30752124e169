package cardmodel;

import android.os.Parcel;
import android.os.Parcelable;

import atws.app.R;

import card.CardState;

import org.json.JSONObject;

import resources.StringResources;

/**
 * A debit card of an authenticator user: the key service's id of the card, its public reference
 * number (PRN) and its status, ACTIVE or DISABLED. Cards are equal when their PRNs are.
 */
public class Card implements CardState, Parcelable {
    public static final String ACTIVE = "ACTIVE";
    public static final String DISABLED = "DISABLED";

    private final String id;
    private final String prn;
    private String status;

    /**
     * A card as the key service describes it: {id, prn, status}; without an id the PRN names it.
     */
    public Card(JSONObject json) {
        prn = json.optString("prn");
        id = json.optString("id", prn);
        status = json.optString("status", ACTIVE);
    }

    /**
     * A card known by its PRN alone (a pushed payment names only that).
     */
    public Card(String prn, boolean disabled) {
        this.id = prn;
        this.prn = prn;
        this.status = disabled ? DISABLED : ACTIVE;
    }

    public Card(Card other) {
        this.id = other.id;
        this.prn = other.prn;
        this.status = other.status;
    }

    protected Card(Parcel in) {
        id = in.readString();
        prn = in.readString();
        status = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getPrn() {
        return prn;
    }

    /**
     * The PRN as the card screens pass it on to open a card.
     */
    public String getCardData() {
        return prn;
    }

    /**
     * The PRN in groups of four, as printed on the card.
     */
    public String getDisplayPrn() {
        if (prn == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < prn.length(); i += 4) {
            if (i > 0) {
                text.append(' ');
            }
            text.append(prn, i, Math.min(prn.length(), i + 4));
        }
        return text.toString();
    }

    @Override
    public String getPrnText() {
        return StringResources.getString(R.string.PRN) + ": " + getDisplayPrn();
    }

    public String getStatus() {
        return status;
    }

    /**
     * The status the key service reported, ACTIVE or DISABLED.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public boolean isDisabled() {
        return DISABLED.equalsIgnoreCase(status);
    }

    public void setDisabled(boolean disabled) {
        status = disabled ? DISABLED : ACTIVE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Card && prn != null && prn.equals(((Card) o).prn);
    }

    @Override
    public int hashCode() {
        return prn == null ? 0 : prn.hashCode();
    }

    @Override
    public String toString() {
        return "Card[" + prn + " " + status + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(prn);
        dest.writeString(status);
    }

    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
