/*
 * Carries an ordered list of conid-exchange texts between Android components as a Parcel.
 * writeToParcel writes the list as one string list and CREATOR reads it back into a new instance,
 * so the two must keep the same layout. Equality and the hash follow the list, order included.
 */
package contractselector;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the contract selector offers: the contracts, by conid-exchange text, in the order they are
 * listed.
 */
public class ContractSelectorSubscriptionParams implements Parcelable {

    public static final Creator<ContractSelectorSubscriptionParams> CREATOR = new Creator<ContractSelectorSubscriptionParams>() {
        @Override
        public ContractSelectorSubscriptionParams createFromParcel(Parcel in) {
            List<String> conids = new ArrayList<>();
            // Fills the fresh list in the order writeToParcel wrote it.
            in.readStringList(conids);
            return new ContractSelectorSubscriptionParams(conids);
        }

        @Override
        public ContractSelectorSubscriptionParams[] newArray(int size) {
            return new ContractSelectorSubscriptionParams[size];
        }
    };

    private final List<String> m_conids;

    public ContractSelectorSubscriptionParams(List<String> conids) {
        // Copies the given list before wrapping it, so later changes to the caller's list do not
        // reach this object; a null list throws here.
        m_conids = Collections.unmodifiableList(new ArrayList<>(conids));
    }

    public List<String> getConids() {
        return m_conids;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(m_conids);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContractSelectorSubscriptionParams && m_conids.equals(((ContractSelectorSubscriptionParams) o).m_conids);
    }

    @Override
    public int hashCode() {
        return m_conids.hashCode();
    }

    @Override
    public String toString() {
        return "ContractSelectorSubscriptionParams(conids=" + m_conids + ")";
    }
}
