/*
 * Holds order-entry UI state (key code, a flag, a boolean array, control type, drop-down mode and
 * event side) and writes it to a Parcel. The Parcel constructor reads the same fields back in the
 * same order, so both sides must change together. Absent values use sentinels: an empty boolean
 * array, Integer.MAX_VALUE for the mode ordinal and for the side, and a null string for the
 * control type.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import android.os.Parcel;
import android.os.Parcelable;

import control.EventContractData;

/**
 * State persister for order and event contract entries.
 */
public abstract class OrderEntryState
  implements Parcelable
{
  public EventContractData.Side side;
  public boolean flag;
  public boolean[] boolArray;
  public BaseOrderEntryDataHolder.ControlType controlType;
  public BaseOrderEntryDataHolder.OrderTypeDropDownMode dropDownMode = BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;
  public char keyCode;

  public OrderEntryState(Parcel source)
  {
    // The key code travels as a one-element char array, matching writeToParcel.
    char[] chars = new char[1];
    source.readCharArray(chars);
    keyCode = chars[0];
    flag = readFlag(source);

    boolean[] array = source.createBooleanArray();
    // An empty array reads back as null, so a non-null empty array does not survive a round trip.
    boolArray = array != null && array.length > 0 ? array : null;

    int value = source.readInt();
    // The sentinel keeps the BasicMode default; any other value is an ordinal, so reordering the
    // enum changes what stored parcels read as, and an ordinal past its end throws.
    dropDownMode = value != Integer.MAX_VALUE ? BaseOrderEntryDataHolder.OrderTypeDropDownMode.values()[value] : dropDownMode;

    String aString = source.readString();
    // An unknown name makes valueOf throw IllegalArgumentException.
    controlType = StringUtils.isNotEmpty(aString) ? BaseOrderEntryDataHolder.ControlType.valueOf(aString) : null;

    int side1 = source.readInt();
    // YES was written as 1 and any other side as 0, so only 1 reaches Side.side(true).
    side = side1 != Integer.MAX_VALUE ? EventContractData.Side.side(intToBoolean(side1)) : null;
  }

  public OrderEntryState()
  {
  }

  public EventContractData.Side getSide()
  {
    return side;
  }

  public void setSide(EventContractData.Side side)
  {
    this.side = side;
  }

  public void setFlag(boolean flag)
  {
    this.flag = flag;
  }

  public boolean isFlag()
  {
    return flag;
  }

  public BaseOrderEntryDataHolder.ControlType getControlType()
  {
    return controlType;
  }

  public void setControlType(BaseOrderEntryDataHolder.ControlType controlType)
  {
    this.controlType = controlType;
  }

  public void setBoolArray(boolean[] boolArray)
  {
    this.boolArray = boolArray;
  }

  public boolean[] getBoolArray()
  {
    return boolArray;
  }

  public BaseOrderEntryDataHolder.OrderTypeDropDownMode getDropDownMode()
  {
    return dropDownMode;
  }

  public void setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode dropDownMode)
  {
    this.dropDownMode = dropDownMode;
  }

  public char getKeyCode()
  {
    return keyCode;
  }

  public void setKeyCode(char keyCode)
  {
    this.keyCode = keyCode;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeCharArray(new char[]{keyCode});
    dest.writeInt(booleanToInt(flag));
    dest.writeBooleanArray(boolArray != null ? boolArray : new boolean[0]);
    dest.writeInt(dropDownMode != null ? dropDownMode.ordinal() : Integer.MAX_VALUE);
    dest.writeString(controlType != null ? controlType.name() : null);
    dest.writeInt(side != null ? booleanToInt(side == EventContractData.Side.YES) : Integer.MAX_VALUE);

  }

  public static boolean readFlag(Parcel source)
  {
    return intToBoolean(source.readInt());
  }

  public static int booleanToInt(boolean b)
  {
    return b ? 1 : 0;
  }

  public static boolean intToBoolean(int i)
  {
    // Only 1 counts as true; 0, 2 or -1 all read as false.
    return i == 1;
  }
}
