/*
 * Parses a JSON configuration of row types into PermissionDescriptor objects indexed by id and
 * exposes them through a static instance. initialize must run before getInstance returns non-null,
 * and a failed parse is logged and leaves the previous instance, or null, in place. The section
 * checks look up a descriptor by id and compare its section string; the equals-based checks yield
 * false for unknown ids. The descriptor that carries a tradable_badge supplies the text returned
 * by getBboText.
 */
package app.quoteinfo.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import atws.shared.sydalio.ColumnIconRegistry;
import atws.shared.util.ThemeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

public class QuoteInfoPermissions {
    /**
     * Set only by initialize, and stays null until a parse succeeds.
     */
    public static QuoteInfoPermissions instance;
    /**
     * When several rows carry a tradable_badge the last one parsed wins; it stays null when none
     * do, and getBboText dereferences it without a check.
     */
    public PermissionDescriptor bboDescriptor;
    /**
     * Keyed by descriptor id, so a duplicate id replaces the earlier descriptor.
     */
    public final Map descriptorsById = new HashMap();

    public QuoteInfoPermissions(String s) throws JSONException {
        // A missing or non-array "row_types" key, or a non-object element, throws JSONException
        // and aborts the whole parse.
        JSONArray array = new JSONObject(s).getJSONArray("row_types");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            PermissionDescriptor descriptor = new PermissionDescriptor(obj, null);
            if (descriptor.hasTradableBadge()) {
                bboDescriptor = descriptor;
            }
            descriptorsById.put(descriptor.getId(), descriptor);
        }
    }

    public static QuoteInfoPermissions getInstance() {
        return instance;
    }

    public static void initialize(String s) {
        try {
            instance = new QuoteInfoPermissions(s);
        }
        catch (Throwable throwable) {
            CommonUtils2.logErrorWithCause("QuoteInfoPermissionDescriptor.initialize failed", throwable);
        }
    }

    public PermissionDescriptor getDescriptor(String s) {
        return (QuoteInfoPermissions.PermissionDescriptor) descriptorsById.get(s);
    }

    public String getBboText(boolean flag) {
        return bboDescriptor.getTradableBadgeText(flag);
    }

    public String getSection(String s) {
        PermissionDescriptor descriptor = getDescriptor(s);
        return descriptor == null ? null : descriptor.getSection();
    }

    public boolean isContractClarification(String s) {
        return "contract_clarification".equals(getSection(s));
    }

    public boolean isMarginInfo(String s) {
        return "margin_info".equals(getSection(s));
    }

    public boolean isMarketData(String s) {
        return "market_data".equals(getSection(s));
    }

    public boolean isShariahClassification(String s) {
        // Unlike the other checks this comparison ignores case, so a section written
        // "Shariah_Classification" also matches.
        return CommonUtils2.equalsIgnoreCase("shariah_classification", getSection(s));
    }

    public boolean isShortAvailability(String s) {
        return "short_availability".equals(getSection(s));
    }

    public boolean isOtherInfo(String s) {
        return "other_info".equals(getSection(s));
    }

    public boolean isTradingPermissions(String s) {
        return "trading_permissions".equals(getSection(s));
    }

    /**
     * One parsed row type. id and section are read with getString and so are required; every other
     * key is optional and falls back to null or false.
     */
    public static class PermissionDescriptor {

        public final String id;
        public final String section;
        public final TradableBadge tradableBadge;
        public final String icon;
        public final String iconLight;
        public final String iconDark;
        public final String topLine;
        public final String secondLine;
        public final String faqTag;
        public final boolean upgradeAvailable;
        public final String clarificationType;
        public final boolean checkmark;
        public final boolean hideFromBar;
        public final boolean placeholders;
        public final boolean showOrderEntry;
        public final String tooltip;

        /**
         * The second argument is ignored; this overload delegates straight to the one-argument
         * constructor.
         */
        public PermissionDescriptor(JSONObject jsonobj, QuoteInfoBase unused) throws JSONException {
            this(jsonobj);
        }

        public PermissionDescriptor(JSONObject jsonobj) throws JSONException {
            id = jsonobj.getString("id");
            section = jsonobj.getString("section");
            JSONObject tradedobj = jsonobj.optJSONObject("tradable_badge");
            tradableBadge = tradedobj == null ? null : new TradableBadge(tradedobj);
            icon = jsonobj.optString("icon", null);
            iconLight = jsonobj.optString("icon_light", null);
            iconDark = jsonobj.optString("icon_dark", null);
            topLine = jsonobj.optString("top_line", null);
            secondLine = jsonobj.optString("second_line", null);
            faqTag = jsonobj.optString("faq_tag", null);
            upgradeAvailable = jsonobj.optBoolean("upgrade_available", false);
            clarificationType = jsonobj.optString("clarification_type", null);
            checkmark = jsonobj.optBoolean("checkmark", false);
            hideFromBar = jsonobj.optBoolean("hide_from_bar", false);
            showOrderEntry = jsonobj.optBoolean("show_order_entry", false);
            placeholders = jsonobj.optBoolean("has_placeholders", false);
            tooltip = jsonobj.optString("tooltip", null);
        }

        public boolean isUpgradeAvailable() {
            return upgradeAvailable;
        }

        public String getClarificationType() {
            return clarificationType;
        }

        public boolean isCheckmark() {
            return checkmark;
        }

        public String getFaqTag() {
            return faqTag;
        }

        public String getTradableBadgeText(boolean flag) {
            return tradableBadge == null ? null : tradableBadge.getText(flag);
        }

        public Drawable getIconDrawable(Context context) {
            return ColumnIconRegistry.getDrawable(context, getIconUrl(context));
        }

        public boolean hasTradableBadge() {
            return tradableBadge != null;
        }

        public boolean hasPlaceholders() {
            return placeholders;
        }

        public boolean isHiddenFromBar() {
            return hideFromBar;
        }

        /**
         * An explicit icon wins for both themes; otherwise the dark or light variant is chosen
         * from the current theme, and the result can still be null.
         */
        public String getIconUrl(Context context) {
            String s = icon;
            if (s == null) {
                if (ThemeUtils.isDarkTheme(context)) {
                    s = iconDark;
                } else {
                    s = iconLight;
                }
            }

            return s;
        }

        public String getId() {
            return id;
        }

        public String getSecondLine() {
            return secondLine;
        }

        public String getSection() {
            return section;
        }

        public boolean showsOrderEntry() {
            return showOrderEntry;
        }

        public String getTooltip () {
            return tooltip;
        }

        public String getTopLine() {
            return topLine;
        }
   }

    /**
     * Badge texts are read from the JSON keys "1" and "0", and both are required.
     */
    public static class TradableBadge {
        public final String activeText;
        public final String inactiveText;

        public TradableBadge(JSONObject jsonobj) throws JSONException {
            activeText = jsonobj.getString("1");
            inactiveText = jsonobj.getString("0");
        }

        /**
         * true selects the text stored under "1", false the text under "0".
         */
        public String getText(boolean flag) {
            return flag ? activeText : inactiveText;
        }
    }
}
