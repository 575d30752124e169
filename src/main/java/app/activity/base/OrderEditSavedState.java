/*
 * Holds the order entry form's boolean flags and note so they survive being written to and
 * restored from an Android Parcel. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, after the superclass state. Any new field must be added at the same
 * position in both. Each flag is written as an int through booleanToInt and read back with
 * readFlag. A null or empty note is written as an empty string and restored as null.
 */
package app.activity.base;

import android.os.Parcel;
import android.os.Parcelable;

import app.logging.StringUtils;

import atws.shared.activity.orders.OrderEntryState;

/**
 * Order Entry form saved State
 */
public class OrderEditSavedState extends OrderEntryState {
    public boolean reviewed;
    public boolean autoSubmit;
    public boolean keepOpen;
    public String note;
    /**
     * Defaults to true, like visible, for a newly built state. Restored states take the parcelled
     * value instead.
     */
    public boolean showPreview = true;
    public boolean validated;
    public boolean sendEnabled;
    public boolean confirmed;
    public boolean hasAdjustment;
    public boolean modified;
    public boolean visible = true;
    public boolean exercised;
    public boolean transmitted;

    public void setConfirmed(boolean value) {
        confirmed = value;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setShowPreview(boolean showPreview) {
        this.showPreview = showPreview;
    }

    public boolean isShowPreview() {
        return showPreview;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String value) {
        note = value;
    }

    public void setHasAdjustment(boolean isAdjustment) {
        hasAdjustment = isAdjustment;
    }

    public boolean isHasAdjustment() {
        return hasAdjustment;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are parcelled, so 0 is returned.
        return 0;
    }

    public void setSendEnabled(boolean sendEnabled) {
        this.sendEnabled = sendEnabled;
    }

    public boolean isSendEnabled() {
        return sendEnabled;
    }

    public void setTransmitted(boolean transmitted) {
        this.transmitted = transmitted;
    }

    public boolean isTransmitted() {
        return transmitted;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    public boolean isKeepOpen() {
        return keepOpen;
    }

    public void setAutoSubmit(boolean autoSubmit) {
        this.autoSubmit = autoSubmit;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setExercised(boolean isExercised) {
        this.exercised = isExercised;
    }

    public boolean isExercised() {
        return exercised;
    }

    /**
     * Required by Parcelable. createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<OrderEditSavedState> CREATOR = new Parcelable.Creator<OrderEditSavedState>() {
        @Override
        public OrderEditSavedState createFromParcel(Parcel in) {
            return new OrderEditSavedState(in);
        }

        @Override
        public OrderEditSavedState[] newArray(int size) {
            return new OrderEditSavedState[size];
        }
    };


    public OrderEditSavedState() {
    }


    public OrderEditSavedState(Parcel in) {
        super(in);
        // The flags follow the superclass fields in write order: showPreview, hasAdjustment,
        // keepOpen, validated, sendEnabled, confirmed, modified, reviewed, then the note and the
        // last four flags.
        showPreview = readFlag(in);
        hasAdjustment = readFlag(in);
        keepOpen = readFlag(in);
        validated = readFlag(in);
        sendEnabled = readFlag(in);
        confirmed = readFlag(in);
        modified = readFlag(in);
        reviewed = readFlag(in);
        final String inNote = in.readString();
        // An empty string stands for no note, so both null and empty notes come back as null.
        note = StringUtils.isEmpty(inNote) ? null : inNote;
        autoSubmit = readFlag(in);
        visible = readFlag(in);
        exercised = readFlag(in);
        transmitted = readFlag(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeInt(booleanToInt(showPreview));
        out.writeInt(booleanToInt(hasAdjustment));
        out.writeInt(booleanToInt(keepOpen));
        out.writeInt(booleanToInt(validated));
        out.writeInt(booleanToInt(sendEnabled));
        out.writeInt(booleanToInt(confirmed));
        out.writeInt(booleanToInt(modified));
        out.writeInt(booleanToInt(reviewed));
        // Null is written as an empty string, which the Parcel constructor maps back to null.
        out.writeString(StringUtils.isNotEmpty(note) ? note : "");
        out.writeInt(booleanToInt(autoSubmit));
        out.writeInt(booleanToInt(visible));
        out.writeInt(booleanToInt(exercised));
        out.writeInt(booleanToInt(transmitted));
    }
}
