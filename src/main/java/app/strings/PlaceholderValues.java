/*
 * Keeps one shared map from placeholder tokens to replacement text. The static block fills
 * defaults from build settings when the class first loads. setCompanyName and putPlaceholder can
 * overwrite entries later, and getPlaceholders hands out the live map.
 */
package app.strings;

import resources.AndroidResources;
import app.buildinfo.AppBuildConfig;
import app.logging.StringUtils;
import app.resources.StringIds;

import java.util.HashMap;

public abstract class PlaceholderValues {

    public static final HashMap placeholders = new HashMap();

    /**
     * Allow empty value
     */
    public static void putPlaceholder(String key, String value) {
        // Calls with an empty or null key, a null value, or a value equal to the key are ignored
        // and keep any earlier value. An empty value is stored.
        if (StringUtils.isNotEmpty(key) && value != null && !key.equals(value)) {
            placeholders.put(key, value);
        }
    }

    public static HashMap getPlaceholders() {
        return placeholders;
    }

    public static void setCompanyName(String companyName, String companyLongName) {
        if (StringUtils.isNotEmpty(companyName)) {
            putPlaceholder("${companyName}", companyName);
            // The long name falls back to the short one, so setCompanyName("A", "") stores A for
            // all three keys. Nothing changes when companyName is empty, and companyNameLocal is
            // never touched here.
            putPlaceholder("${companyNameLong}", StringUtils.isNotEmpty(companyLongName) ? companyLongName : companyName);
            putPlaceholder("${companyNameShort}", companyName);
        }
    }

    static {
        String companyName;
        // The company name falls back from the build channel to the build tag, then to the app
        // version name.
        if (StringUtils.isNotEmpty(AppBuildConfig.getBuildChannel())) {
            companyName = AppBuildConfig.getBuildChannel();
        } else if (StringUtils.isNotEmpty(AppBuildConfig.getBuildTag())) {
            companyName = AppBuildConfig.getBuildTag();
        } else {
            companyName = AppBuildConfig.getAppVersionName();
        }
        putPlaceholder("${companyName}", companyName);
        putPlaceholder("${companyNameLocal}", companyName);

        // Both keys, one of them a literal product name, map to the app version name.
        putPlaceholder("${mobileTws}", AppBuildConfig.getAppVersionName());
        putPlaceholder("IB TWS", AppBuildConfig.getAppVersionName());

        // Test mode picks the tradingAccount text, and otherwise the twsAccount text; both are
        // looked up through LocalizedStrings.
        putPlaceholder("%TWS_ACCOUNT", LocalizedStrings.getString(AppBuildConfig.isTestMode() ? LocalizedStrings.tradingAccount : LocalizedStrings.twsAccount));

        putPlaceholder("${keyApp}", AppBuildConfig.getClientVersion());

        // These run after the companyName choice and can store an empty string. With an empty,
        // non-null channel and a tag of T, companyName becomes T while companyNameShort becomes
        // empty.
        putPlaceholder("${companyNameLong}", AppBuildConfig.getBuildTag());
        putPlaceholder("${companyNameShort}", AppBuildConfig.getBuildChannel());
        String os = AndroidResources.getString(StringIds.supportContacts);
        // The leading space keeps the value non-null and unequal to the key, even when getString
        // returns null.
        putPlaceholder("${supportContacts}",  " " + os);

        // Written to the map directly, which bypasses putPlaceholder's checks. Test mode picks one
        // of two addresses.
        placeholders.put("${companyEmail}", AppBuildConfig.isTestMode() ? "app-support@brand-one.example" : "app-support@brand-two.example");
    }
}
