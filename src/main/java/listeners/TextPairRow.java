/*
 * Immutable title and subtitle pair used as a table row, passed as a Parcelable and compared by
 * value. The parcel layout is the title and then the subtitle, and the reader has to mirror that
 * order.
 */
package listeners;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A title with a subtitle, one row of a compliance annotation table.
 */
public final class TextPairRow implements Parcelable {
    private final String title;
    private final String subtitle;

    public TextPairRow(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null argument or any other type fails here; the final class keeps the comparison
        // symmetric.
        if (!(o instanceof TextPairRow)) {
            return false;
        }
        TextPairRow other = (TextPairRow) o;
        // Null-tolerant on both fields: rows with equal titles and null subtitles compare equal.
        return Objects.equals(title, other.title) && Objects.equals(subtitle, other.subtitle);
    }

    @Override
    public int hashCode() {
        // Built from exactly the fields equals uses, keeping the equals and hashCode contract.
        return Objects.hash(title, subtitle);
    }

    @Override
    public String toString() {
        return "TextPairRow[" + title + ", " + subtitle + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
    }

    public static final Creator<TextPairRow> CREATOR = new Creator<TextPairRow>() {
        @Override
        public TextPairRow createFromParcel(Parcel in) {
            // Left-to-right argument evaluation reads the title before the subtitle, matching
            // writeToParcel.
            return new TextPairRow(in.readString(), in.readString());
        }

        @Override
        public TextPairRow[] newArray(int size) {
            return new TextPairRow[size];
        }
    };
}
