/*
 * Holds an order ticket's values as text fields and moves them between screens through Android's
 * Parcel. A ticket is filled in one of three ways: from an OrderData by fromOrderData, from
 * another ticket by copyOf, or through the chained setters, which return this. Many fields have
 * several getter names that all read the same field. The Parcel constructor and writeToParcel must
 * read and write the fields in exactly the same order. copyOf depends on that order to make a deep
 * copy: it writes a ticket into a Parcel and reads it back.
 */
package atws.shared.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import app.logging.StringUtils;

import orders.OrderData;

/**
 * The values of an order ticket as text, the way the order entry screens hand an order to each
 * other (duplicate, opposite side, saved state, the order being transmitted). Setters return this,
 * so a ticket can be built in one chain.
 */
public class OrderDataParcelable implements Parcelable {

    /**
     * What the ticket is built for: the screen's saved state, or the order about to be sent.
     */
    public enum ParcelableContext {
        /**
         * Stored by name in the parcel and turned back into a constant with valueOf, so renaming a
         * constant breaks reading tickets written under the old name.
         */
        SAVE_STATE,
        TRANSMIT
    }

    /**
     * Almost every value is kept as text, with null meaning not set. The primitive flags below
     * start false and the Long ids start null.
     */
    private String m_accountId;
    private String m_secType;
    private String m_side;
    private String m_quantity;
    private String m_cashAmount;
    /**
     * True when the size is the cash amount in m_cashAmount rather than m_quantity. All three of
     * getAmountMode, isCashQuantity and isInCash read this field.
     */
    private boolean m_useAmount;
    private String m_orderType;
    private String m_limitPrice;
    private String m_stopPrice;
    private String m_tif;
    private String m_outsideRth;
    private String m_displaySize;
    private String m_percentChange;
    private String m_relativeOffsetAmount;
    private String m_relativeOffsetPercent;
    private String m_trailingAmount;
    private String m_trailingUnit;
    private String m_allocationId;
    private String m_allocationMethod;
    private String m_allocationPercent;
    /**
     * Kept as Long objects so that an unknown id stays null; the parcel code uses writeValue and
     * readValue for them so the null survives.
     */
    private Long m_orderId;
    private Long m_parentOrderId;
    private String m_orderRef;
    private boolean m_fractional;
    private String m_targetConid;
    private String m_status;
    private String m_attachStatus;
    private String m_displayedAttachStatus;
    private String m_taxOptimizerId;
    private Long m_timestamp;
    /**
     * m_readOnly, m_active and m_hasData have no setters; only fromOrderData and the Parcel
     * constructor fill them.
     */
    private boolean m_readOnly;
    private boolean m_active;
    private boolean m_hasData;
    /**
     * Null unless the ticket was made with the context constructor or read from a parcel that
     * carried one.
     */
    private ParcelableContext m_context;

    public OrderDataParcelable() {
    }

    public OrderDataParcelable(ParcelableContext context) {
        m_context = context;
    }

    /**
     * A ticket with the values of an existing order.
     */
    public static OrderDataParcelable fromOrderData(OrderData data) {
        // A null order gives an empty ticket with every text null, every flag false and no
        // context.
        OrderDataParcelable p = new OrderDataParcelable();
        if (data == null) {
            return p;
        }
        // Each value goes through text(), so a null field stays null. Fields this method does not
        // copy, such as the order type, security type and cash amount, keep their defaults.
        p.m_accountId = text(data.getAccountNumber());
        // The side comes from the order's marker char and the stop price from its secondary price,
        // so getSide and getStopPrice give those values as text.
        p.m_side = text(data.getMarkerChar());
        p.m_quantity = text(data.getQuantity());
        p.m_limitPrice = text(data.getLimitPrice());
        p.m_stopPrice = text(data.getSecondaryPrice());
        p.m_trailingAmount = text(data.getTrailingValue());
        p.m_tif = text(data.getTimeInForce());
        p.m_percentChange = text(data.getPercentChange());
        p.m_allocationMethod = text(data.getAllocationMethod());
        p.m_allocationPercent = text(data.getPercentage());
        p.m_status = text(data.getOrderStatus());
        p.m_hasData = data.hasData();
        p.m_active = data.isActive();
        // The ticket is read-only exactly when the order cannot be submitted.
        p.m_readOnly = !data.canSubmit();
        return p;
    }

    /** A ticket with the values of another ticket (an empty one for none). */
    public static OrderDataParcelable fromOrderData(OrderDataParcelable data) {
        // This overload tests for null before copying, because copyOf calls writeToParcel on its
        // source and would throw NullPointerException on null.
        return data != null ? copyOf(data) : new OrderDataParcelable();
    }

    public static OrderDataParcelable create(OrderData data) {
        return fromOrderData(data);
    }

    public static OrderDataParcelable copyOf(OrderDataParcelable source) {
        // Makes a deep copy by writing the ticket into a fresh Parcel, moving back to position 0
        // and reading it in again. Without the rewind, the constructor would start reading at the
        // end of the written data.
        Parcel parcel = Parcel.obtain();
        try {
            source.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return new OrderDataParcelable(parcel);
        } finally {
            // Recycling in finally returns the Parcel to the pool even when reading throws.
            parcel.recycle();
        }
    }

    private static String text(Object value) {
        // For example, an Integer 100 becomes "100"; null stays null, not the text "null".
        return value != null ? value.toString() : null;
    }

    /**
     * A ticket can be placed again when it knows its side and quantity.
     */
    public boolean isValid() {
        // Needs a non-empty side plus either a non-empty quantity or a non-empty cash amount. A
        // side with only a cash amount passes; a side with neither fails.
        return StringUtils.isNotEmpty(m_side) && (StringUtils.isNotEmpty(m_quantity) || StringUtils.isNotEmpty(m_cashAmount));
    }

    public boolean hasData() {
        return m_hasData;
    }

    public boolean isActive() {
        return m_active;
    }

    public boolean isReadOnly() {
        return m_readOnly;
    }

    public ParcelableContext getContext() {
        return m_context;
    }

    public String getAccountId() {
        return m_accountId;
    }

    public String account() {
        return m_accountId;
    }

    public OrderDataParcelable setAccountId(String accountId) {
        m_accountId = accountId;
        return this;
    }

    /** The one-cancels-another group the order is staged in, null when none. */
    private String m_ocaGroup;

    public OrderDataParcelable setOcaGroup(String ocaGroup) {
        m_ocaGroup = ocaGroup;
        return this;
    }

    public OrderDataParcelable setAccount(String accountId) {
        return setAccountId(accountId);
    }

    /** Sets the account with its allocation method and amount (as text; null clears them). */
    public void updateAccount(String accountId, String allocationMethod, String allocationPercent) {
        // Unlike the setters, this returns nothing, so it cannot sit in a chain. It also
        // overwrites both allocation values, even with null.
        m_accountId = accountId;
        m_allocationMethod = allocationMethod;
        m_allocationPercent = allocationPercent;
    }

    public OrderDataParcelable setSecType(String secType) {
        m_secType = secType;
        return this;
    }

    public String getSide() {
        return m_side;
    }

    public String side() {
        return m_side;
    }

    public OrderDataParcelable setSide(String side) {
        m_side = side;
        return this;
    }

    public OrderDataParcelable setAction(String action) {
        return setSide(action);
    }

    public String getQuantity() {
        return m_quantity;
    }

    public String quantity() {
        return m_quantity;
    }

    public String getSize() {
        return m_quantity;
    }

    /** The size as a number; the default when there is none or it is not a number. */
    public double getSize(double defaultValue) {
        // Commas are stripped before parsing, so " 1,250 " parses to 1250.0. A null quantity or
        // text that is not a number, such as "abc", gives defaultValue.
        try {
            return m_quantity != null ? Double.parseDouble(m_quantity.replace(",", "").trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public OrderDataParcelable setQuantity(String quantity) {
        m_quantity = quantity;
        return this;
    }

    public OrderDataParcelable setSize(String size) {
        return setQuantity(size);
    }

    public String getCashQuantity() {
        return m_cashAmount;
    }

    public OrderDataParcelable setCashAmount(String cashAmount) {
        m_cashAmount = cashAmount;
        return this;
    }

    public OrderDataParcelable setUseAmount(boolean useAmount) {
        m_useAmount = useAmount;
        return this;
    }

    /** The size is entered as a cash amount (setUseAmount). */
    public Boolean getAmountMode() {
        // Autoboxed from the primitive field, so the result is never null.
        return m_useAmount;
    }

    public Boolean isCashQuantity() {
        return m_useAmount;
    }

    public boolean isInCash() {
        return m_useAmount;
    }

    public String getOrderType() {
        return m_orderType;
    }

    public String orderType() {
        return m_orderType;
    }

    public String orderTypeKey() {
        return m_orderType;
    }

    public OrderDataParcelable setOrderType(String orderType) {
        m_orderType = orderType;
        return this;
    }

    public String getLimitPrice() {
        return m_limitPrice;
    }

    public String limitPrice() {
        return m_limitPrice;
    }

    public String getPrice() {
        return m_limitPrice;
    }

    public OrderDataParcelable setLimitPrice(String limitPrice) {
        m_limitPrice = limitPrice;
        return this;
    }

    public OrderDataParcelable setPrice(String price) {
        return setLimitPrice(price);
    }

    public String getStopPrice() {
        return m_stopPrice;
    }

    public String stopPrice() {
        return m_stopPrice;
    }

    public String getAuxPrice() {
        return m_stopPrice;
    }

    public String getTif() {
        return m_tif;
    }

    public String getTimeInForce() {
        return m_tif;
    }

    public String timeInForce() {
        return m_tif;
    }

    public String tifKey() {
        return m_tif;
    }

    public OrderDataParcelable setTif(String tif) {
        m_tif = tif;
        return this;
    }

    public OrderDataParcelable setTimeInForce(String tif) {
        return setTif(tif);
    }

    public String getOutsideRth() {
        return m_outsideRth;
    }

    public String outsideRth() {
        return m_outsideRth;
    }

    public OrderDataParcelable setOutsideRth(String outsideRth) {
        m_outsideRth = outsideRth;
        return this;
    }

    public String getDisplaySize() {
        return m_displaySize;
    }

    public String getPercentChange() {
        return m_percentChange;
    }

    public String getRelativeOffsetAmount() {
        return m_relativeOffsetAmount;
    }

    public String getRelativeOffsetPercent() {
        return m_relativeOffsetPercent;
    }

    public String getTrailingAmount() {
        return m_trailingAmount;
    }

    public String getTrailingUnit() {
        return m_trailingUnit;
    }

    public String getAllocationId() {
        return m_allocationId;
    }

    public String getAllocationMethod() {
        return m_allocationMethod;
    }

    public String getAllocationPercent() {
        return m_allocationPercent;
    }

    public Long getOrderId() {
        return m_orderId;
    }

    public OrderDataParcelable setOrderId(Long orderId) {
        m_orderId = orderId;
        return this;
    }

    public Long getParentOrderId() {
        return m_parentOrderId;
    }

    public OrderDataParcelable setParentOrderId(Long parentOrderId) {
        m_parentOrderId = parentOrderId;
        return this;
    }

    public OrderDataParcelable setOrderRef(String orderRef) {
        m_orderRef = orderRef;
        return this;
    }

    public OrderDataParcelable setFractional(boolean fractional) {
        m_fractional = fractional;
        return this;
    }

    public OrderDataParcelable setTargetConid(String targetConid) {
        m_targetConid = targetConid;
        return this;
    }

    public String getStatus() {
        return m_status;
    }

    public String getAttachStatus() {
        return m_attachStatus;
    }

    public OrderDataParcelable setAttachStatus(String attachStatus) {
        m_attachStatus = attachStatus;
        return this;
    }

    public String getDisplayedAttachStatus() {
        return m_displayedAttachStatus;
    }

    public OrderDataParcelable setDisplayedAttachStatus(String displayedAttachStatus) {
        m_displayedAttachStatus = displayedAttachStatus;
        return this;
    }

    public String getTaxOptimizerId() {
        return m_taxOptimizerId;
    }

    public Long getTimestamp() {
        return m_timestamp;
    }

    /**
     * The outside-regular-hours flag as text ("true"/"false"), under the name the preview's order
     * (OrderPreviewUtil.createOrder) reads it for the order's outside-RTH field.
     */
    public String getSimpleQuantity() {
        return m_outsideRth;
    }

    // ---- Parcelable ----------------------------------------------------------------------------

    public OrderDataParcelable(Parcel in) {
        // The reads must follow writeToParcel field for field. Any field added to one method must
        // be added to the other at the same place, or every later value would be read into the
        // wrong field.
        m_accountId = in.readString();
        m_secType = in.readString();
        m_side = in.readString();
        m_quantity = in.readString();
        m_cashAmount = in.readString();
        // Booleans travel as ints: 1 for true and 0 for false, and any non-zero value reads back
        // as true.
        m_useAmount = in.readInt() != 0;
        m_orderType = in.readString();
        m_limitPrice = in.readString();
        m_stopPrice = in.readString();
        m_tif = in.readString();
        m_outsideRth = in.readString();
        m_displaySize = in.readString();
        m_percentChange = in.readString();
        m_relativeOffsetAmount = in.readString();
        m_relativeOffsetPercent = in.readString();
        m_trailingAmount = in.readString();
        m_trailingUnit = in.readString();
        m_allocationId = in.readString();
        m_allocationMethod = in.readString();
        m_allocationPercent = in.readString();
        // readValue gives back the null or the Long that writeValue stored, which a plain readLong
        // could not do.
        m_orderId = (Long) in.readValue(Long.class.getClassLoader());
        m_parentOrderId = (Long) in.readValue(Long.class.getClassLoader());
        m_orderRef = in.readString();
        m_fractional = in.readInt() != 0;
        m_targetConid = in.readString();
        m_status = in.readString();
        m_attachStatus = in.readString();
        m_displayedAttachStatus = in.readString();
        m_taxOptimizerId = in.readString();
        m_timestamp = (Long) in.readValue(Long.class.getClassLoader());
        m_readOnly = in.readInt() != 0;
        m_active = in.readInt() != 0;
        m_hasData = in.readInt() != 0;
        String context = in.readString();
        // A null name means no context was set. A name that matches no constant makes valueOf
        // throw IllegalArgumentException.
        m_context = context != null ? ParcelableContext.valueOf(context) : null;
        // The OCA group comes last because writeToParcel also writes it last, after the context.
        m_ocaGroup = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero, because the ticket holds only strings, numbers and flags and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_accountId);
        dest.writeString(m_secType);
        dest.writeString(m_side);
        dest.writeString(m_quantity);
        dest.writeString(m_cashAmount);
        dest.writeInt(m_useAmount ? 1 : 0);
        dest.writeString(m_orderType);
        dest.writeString(m_limitPrice);
        dest.writeString(m_stopPrice);
        dest.writeString(m_tif);
        dest.writeString(m_outsideRth);
        dest.writeString(m_displaySize);
        dest.writeString(m_percentChange);
        dest.writeString(m_relativeOffsetAmount);
        dest.writeString(m_relativeOffsetPercent);
        dest.writeString(m_trailingAmount);
        dest.writeString(m_trailingUnit);
        dest.writeString(m_allocationId);
        dest.writeString(m_allocationMethod);
        dest.writeString(m_allocationPercent);
        dest.writeValue(m_orderId);
        dest.writeValue(m_parentOrderId);
        dest.writeString(m_orderRef);
        dest.writeInt(m_fractional ? 1 : 0);
        dest.writeString(m_targetConid);
        dest.writeString(m_status);
        dest.writeString(m_attachStatus);
        dest.writeString(m_displayedAttachStatus);
        dest.writeString(m_taxOptimizerId);
        dest.writeValue(m_timestamp);
        dest.writeInt(m_readOnly ? 1 : 0);
        dest.writeInt(m_active ? 1 : 0);
        dest.writeInt(m_hasData ? 1 : 0);
        // The enum is written by name, with null kept as null, to match the read in the Parcel
        // constructor.
        dest.writeString(m_context != null ? m_context.name() : null);
        dest.writeString(m_ocaGroup);
    }

    /**
     * Android uses this creator to rebuild tickets from a Parcel, for example from an Intent extra
     * or saved state. It delegates to the Parcel constructor.
     */
    public static final Creator<OrderDataParcelable> CREATOR = new Creator<OrderDataParcelable>() {
        @Override
        public OrderDataParcelable createFromParcel(Parcel in) {
            return new OrderDataParcelable(in);
        }

        @Override
        public OrderDataParcelable[] newArray(int size) {
            return new OrderDataParcelable[size];
        }
    };

    @Override
    public String toString() {
        // Shows only the main order fields. Allocation, status, cash amount and the flags are left
        // out of the text.
        return "OrderDataParcelable[side=" + m_side + ", qty=" + m_quantity + ", type=" + m_orderType + ", lmt=" + m_limitPrice
            + ", aux=" + m_stopPrice + ", tif=" + m_tif + ", account=" + m_accountId + ", orderId=" + m_orderId + "]";
    }
}
