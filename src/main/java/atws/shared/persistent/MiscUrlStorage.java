/*
 * Holds the server-sent map of named URLs and flags in a string-map AvailabilityRecord, serialized
 * and restored as text. The static getters read values through SharedPersistentStorage.getMiscUrl.
 * They choose the key from the generic-keys setting, the app type and paper mode, and some fall
 * back to fixed addresses. updateUrls replaces the whole map under the record's lock.
 */
package atws.shared.persistent;

import control.AppType;
import control.Control;

import java.util.HashMap;
import java.util.Map;

import app.logging.StringUtils;

import utils.BuildFlavor;
import utils.CommonUtils2;

public class MiscUrlStorage implements storage.Persistable, storage.TextDeserializable {

    public static String getMiscUrl(String key) {
        final SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        // Without a shared storage the error is logged and null is returned, so every getter built
        // on this yields null unless it has its own fallback.
        if  (storage != null) {
            return storage.getMiscUrl(key);
        } else {
            CommonUtils2.logError("MiscUrlStorage#getMiscUrlFromStorage(String key): SharedPersistentStorage is not initialized");
            return null;
        }
    }

    public static boolean isMaxUserLimited() {
        // A plain text comparison, ignoring case, of the "maxuser" value with "63".
        return CommonUtils2.equalsIgnoreCase(getMiscUrl("maxuser"), "63");
    }

    public static boolean isDirectDemo() {
        return isDemoAvailable() && Control.isPaperMode();
    }

    public static boolean isDemoAvailable() {
        // The coast build flavor never offers the demo, whatever the server sent.
        if (BuildFlavor.isCoast()) {
            return false;
        }
        // The generic-keys setting picks between the "demo" and "wbdemo" keys; a value of
        // "direct", in any case, counts as available.
        String demo = (ConfigStorage.instance.useGenericUrlKeys()) ? "demo" : "wbdemo";
        return CommonUtils2.equalsIgnoreCase(getMiscUrl(demo), "direct");
    }

    @Override
    public String serialize() {
        return urlStore.serialize();
    }

    @Override
    public void deserialize(String text) {
        urlStore.deserialize(text);
    }

    /**
     * Used as a map below (get, clear, putAll and a HashMap copy), and persisted in string-map
     * format.
     */
    public final storage.AvailabilityRecord urlStore = new storage.AvailabilityRecord() {
        @Override
        public Format getFormat() {
            return STRING_MAP_FORMAT;
        }
    };

    /**
     * @param key URL key
     * @return URL value for the key
     */
    public String getUrl(String key) {
        Object value = urlStore.get(key);
        // Non-string values are read as their text, and empty strings become null through
        // emptyToNull.
        value = value == null ? null : value.toString();
        return StringUtils.emptyToNull((String) value);
    }

    public void logUrls() {
        CommonUtils2.logWithFlag("MiscUrlStorage urls:\n" + serialize(), true);
    }

    public Map copyUrls() {
        // Copying under the record's lock keeps the copy from mixing old and new entries while
        // updateUrls replaces them.
        synchronized (urlStore) {
            return new HashMap(urlStore);
        }
    }

    public void updateUrls(Map props) {
        // A null or empty update leaves the stored URLs as they are instead of wiping them.
        if (props == null || props.size() == 0) {
            return;
        }
        synchronized (urlStore) {
            // The log upload URL is also kept in ConfigStorage, where getLogUploadUrl reads it; an
            // update that lacks the key leaves the stored value unchanged.
            if (props.containsKey("log_upload")) {
                ConfigStorage.instance.setLogUploadUrl((String) props.get("log_upload"));
            }
            // Clear then putAll: keys missing from the new map are dropped.
            urlStore.clear();
            urlStore.putAll(props);
        }
        logUrls();
    }

    public static String getMaintenanceUrl() {
        String maintUrl = getMiscUrl("gstat_maintenance");
        // A missing or empty value falls back to a fixed bulletins endpoint, so this never returns
        // null.
        if (!StringUtils.isNotEmpty(maintUrl)) {
            maintUrl = "https://api.broker.example/v1/gstat/bulletins";
        }
        return maintUrl;
    }

    public static String getFaqUrl() {
        return getMiscUrl("faq_tag");
    }

    public static String getLogUploadUrl() {
        return ConfigStorage.instance.getLogUploadUrl();
    }

    public static String getContinueApplicationUrl() {
        return getMiscUrl("continue_application");
    }

    public static String getPromotionUrl() {
        // Generic keys use "promo". Otherwise the order is: impact non-global-trader gives
        // "promotion-imp", global trader gives "promotion-gt", and anything else gives
        // "promotion_atws".
        return ConfigStorage.instance.useGenericUrlKeys() ?
                getMiscUrl("promo") :
                AppType.impactNonGlobalTrader() ?
                        getMiscUrl("promotion-imp") : AppType.globalTrader() ?
                        getMiscUrl("promotion-gt") :
                        getMiscUrl("promotion_atws");
    }

    public static String getSignUpUrl() {
        String key = "sign_up";
        if (ConfigStorage.instance.useGenericUrlKeys()) {
            return getMiscUrl("sign_up");
        } else {
            // Without generic keys, impact non-global-trader and then global trader override the
            // default "sign_up" key.
            if (AppType.impactNonGlobalTrader()) {
                key = "sign_up_impact";
            } else if (AppType.globalTrader()) {
                key = "sign_up_gt";
            }
        }
        return getMiscUrl(key);
    }

    /** The application (sign up) page, null when the server sent none. */
    public static String getTwsSignUpUrl() {
        return getSignUpUrl();
    }

    /** The landing page of the promotions, null when the server sent none. */
    public static String getLsPromoUrl() {
        return getMiscUrl("ls_promo");
    }

    public static String getAccountManagementUrl() {
        return getMiscUrl("acct_mgt");
    }

    public static String getWhyIbUrl() {
        return getMiscUrl("whyib");
    }

    public static String getPasswordResetUrl() {
        String key = "pass_reset";
        if (ConfigStorage.instance.useGenericUrlKeys()) {
            return getMiscUrl("pass_reset");
        } else {
            // App type is checked before paper mode, so a paper global-trader session still uses
            // "pass_reset_gt".
            if (AppType.impactNonGlobalTrader()) {
                key = "pass_reset_impact";
            } else if (AppType.globalTrader()) {
                key = "pass_reset_gt";
            } else if (Control.isPaperMode()) {
                key = "pass_reset_wb";
            }
        }
        return getMiscUrl(key);
    }

    public String getPasswordResetDirUrl() {
        String directUrl = getMiscUrl("pass_reset_dir");
        // A missing value, or one with no text, falls back to getDefaultPasswordResetUrl.
        if (!StringUtils.hasText(directUrl)) {
            directUrl = getDefaultPasswordResetUrl();
        }
        return directUrl;
    }

    public String getDefaultPasswordResetUrl() {
        String passwordReset = getPasswordResetUrl();
        if (!StringUtils.hasText(passwordReset)) {
            // Fixed fallbacks when the server sent no reset page: global trader is checked before
            // impact, and any other app gets the generic reset page.
            if (AppType.globalTrader()) {
                passwordReset = "https://login.broker.example/credential.recovery/login-help?globalt=T";
            } else if (AppType.impact()) {
                passwordReset = "https://login.broker.example/credential.recovery/login-help?impact=T";
            } else {
                passwordReset = "https://login.broker.example/Universal/servlet/AccountAccess.PasswordReset";
            }
        }
        return passwordReset;
    }
}
