package com.ib.lorvavia.model.enableuser;

import atws.app.R;

import resources.StringResources;

/**
 * A phone number the key service may send activation codes to.
 */
public class PhoneNumber {
    private final String number;
    private final String countryCode;
    private final PhoneType type;

    public PhoneNumber(String number, String countryCode, PhoneType type) {
        this.number = number;
        this.countryCode = countryCode;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public PhoneType getType() {
        return type;
    }

    /**
     * The kind of the number as the user reads it ("Mobile", "Work", ...).
     */
    public String getAdditionalInfo() {
        return type.toString();
    }

    /**
     * The name the key service keeps the number under.
     */
    public String getNickname() {
        return type.toString();
    }

    @Override
    public String toString() {
        return number + " (" + type + ")";
    }

    public enum PhoneType {
        MOBILE(0, AlvoVik.PhoneType.MOBILE, R.string.LORVAVIA_ENABLE_USER_PHONE_TYPE_MOBILE),
        WORK(1, AlvoVik.PhoneType.MOBILE_WORK, R.string.LORVAVIA_ENABLE_USER_PHONE_TYPE_WORK),
        OTHER(2, AlvoVik.PhoneType.MOBILE_OTHER, R.string.LORVAVIA_ENABLE_USER_PHONE_TYPE_OTHER);

        private final int code;
        private final AlvoVik.PhoneType keyType;
        private final int labelId;

        PhoneType(int code, AlvoVik.PhoneType keyType, int labelId) {
            this.code = code;
            this.keyType = keyType;
            this.labelId = labelId;
        }

        /**
         * The type of a key-service type code; MOBILE for an unknown code.
         */
        public static PhoneType get(int code) {
            for (PhoneType t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            return MOBILE;
        }

        public AlvoVik.PhoneType lorvaViaPhoneType() {
            return keyType;
        }

        @Override
        public String toString() {
            return StringResources.getString(labelId);
        }
    }
}
