/*
 * Lets an alert condition travel through Android parcels. writeToParcel flattens the wrapped
 * AlertInfo.Condition, and the Parcel constructor, reached through CREATOR, rebuilds a new
 * Condition from the same sequence of fields.
 */
package atws.shared.activity.alerts;

import alerts.ConditionType;

import android.os.Parcel;
import android.os.Parcelable;

import app.alert.AlertInfo;

public class AlertParcelable implements Parcelable {
    public final AlertInfo.Condition alertData;

    /**
     * Reads the fields in exactly the order writeToParcel writes them: int type, conidEx,
     * description, operator, int trigger method, value, logic bind. Changing one side alone
     * corrupts every later field.
     */
    public AlertParcelable(Parcel parcel) {
        alertData = new AlertInfo.Condition();
        alertData.setType(parcel.readInt());
        alertData.setConidEx(parcel.readString());
        alertData.setContractDescription(parcel.readString());
        alertData.setOperator(parcel.readString());
        alertData.setTriggerMethod(parcel.readInt());
        alertData.setValue(parcel.readString());
        alertData.setLogicBind(parcel.readString());
    }

    /**
     * Wraps the given condition without copying it, so later changes to it show through.
     */
    public AlertParcelable(AlertInfo.Condition condition) {
        alertData = condition;
    }

    public static final Creator<AlertParcelable> CREATOR = new Creator<AlertParcelable>() {
        @Override
        public AlertParcelable createFromParcel(Parcel in) {
            return new AlertParcelable(in);
        }

        @Override
        public AlertParcelable[] newArray(int size) {
            return new AlertParcelable[size];
        }
    };

    public AlertInfo.Condition getAlertData() {
        return alertData;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Integer typeValue = alertData.getType();
        // A null type is written as the CONDITION_UNKNOWN key, because writeInt needs a primitive.
        typeValue = typeValue != null ? typeValue : ConditionType.CONDITION_UNKNOWN.key();
        dest.writeInt(typeValue);
        dest.writeString(alertData.getConidEx());
        dest.writeString(alertData.getContractDescription());
        dest.writeString(alertData.getOperator());
        // A null trigger method is written as -1 and is read back as -1, not as null.
        dest.writeInt(alertData.getTriggerMethod() != null ? alertData.getTriggerMethod() : -1);
        dest.writeString(alertData.getValue());
        dest.writeString(alertData.getLogicBind());
    }
}
