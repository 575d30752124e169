package atws.shared.activity.base;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import app.logging.StringUtils;
import atws.app.R;
import atws.contract.info.NamedValue;

/**
 * The market data availability messages of a screen, one per key in arrival order; a later message
 * under the same key replaces the earlier one. Kept across recreation as a Parcelable.
 */
public class MktDataAvailability implements Parcelable {

    public static final Creator<MktDataAvailability> CREATOR = new Creator<MktDataAvailability>() {
        @Override
        public MktDataAvailability createFromParcel(Parcel in) {
            MktDataAvailability result = new MktDataAvailability();
            result.m_snapshotAvailable = in.readInt() != 0;
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readString();
                String name = in.readString();
                String value = in.readString();
                result.m_messages.put(key, new NamedValue(name, value));
            }
            return result;
        }

        @Override
        public MktDataAvailability[] newArray(int size) {
            return new MktDataAvailability[size];
        }
    };

    private final Map<String, NamedValue> m_messages = new LinkedHashMap<>();
    private boolean m_snapshotAvailable;

    /**
     * The dialog shows the listener's current text; closing it clears the messages, so the next
     * message opens a fresh dialog.
     */
    public static AlertDialog createDialog(Activity activity, MktDataAvailabilityListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.MKT_DATA_SUBSCRIPTION)
                .setMessage(listener.getMktDataMessage())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.clearMktDataMessages())
                .setOnCancelListener(dialog -> listener.clearMktDataMessages())
                .create();
    }

    public void add(String key, NamedValue value) {
        m_messages.put(key, value);
    }

    public void clear() {
        m_messages.clear();
    }

    public void setSnapshotAvailable(boolean snapshotAvailable) {
        m_snapshotAvailable = snapshotAvailable;
    }

    /**
     * One line a message: "name: text", or the text alone when the message has no name.
     */
    public CharSequence getMessage() {
        StringBuilder sb = new StringBuilder();
        for (NamedValue message : m_messages.values()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            if (StringUtils.isNotEmpty(message.getName())) {
                sb.append(message.getName()).append(": ");
            }
            sb.append(StringUtils.notNull(message.getValue()));
        }
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(m_snapshotAvailable ? 1 : 0);
        dest.writeInt(m_messages.size());
        for (Map.Entry<String, NamedValue> entry : m_messages.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue().getName());
            dest.writeString(entry.getValue().getValue());
        }
    }
}
