/*
 * Static helpers that read a record's trading permission value and open the single-sign-on page to
 * change it. The value comes from getQuantity, with 1 used when it is missing: 1 or no value means
 * enabled, 0 means no permission and -1 means denied. openSso chooses the action, builds the
 * attribute map from either explicit params or the record's conid, and opens it through
 * SsoAuthenticator.
 */
package atws.activity.contractdetails;

import app.logging.StringUtils;
import app.sso.SsoAuthenticator;
import ssoserver.SsoAction;

import android.app.Activity;
import android.text.Html;

import control.AppType;
import control.EventContract;
import control.Record;

import java.util.HashMap;
import java.util.Map;

import utils.CommonUtils2;

public abstract class TradingPermissionUtils {

    /**
     * Null gives an empty string; items are separated by newlines with none at the end, so
     * {"a","b"} gives "a" newline "b".
     */
    public static String joinLines(String[] items) {
        if (items == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            sb.append(items[i]);
            if (i < items.length - 1) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public static CharSequence toHtmlText(String[] items) {
        return Html.fromHtml(joinLines(items), Html.FROM_HTML_MODE_LEGACY);
    }

    public static boolean isEnabled(EventContract eventContract) {
        // A missing value counts as enabled because the default is 1.
        return CommonUtils2.valueOrDefaultInt(eventContract.getQuantity(), 1) == 1;
    }

    /**
     * Returns true when the trading permission value of the record is 0.
     */
    public static boolean hasNoPermission(Record record) {
        return CommonUtils2.valueOrDefaultInt(record.getQuantity(), 1) == 0;
    }

    /**
     * Whether the trading permission value of the record is -1 (denied).
     */
    public static boolean isDenied(Record record) {
        return CommonUtils2.valueOrDefaultInt(record.getQuantity(), 1) == -1;
    }

    /**
     * Opens the sso page to enable trading permission, with explicitly provided URL params.
     */
    public static void openEnableTrade(Activity activity, Map params) {
        openSso(null, activity, params);
    }

    /**
     * Opens the sso page to enable trading permission for the given Record.
     */
    public static void openEnableTradeForRecord(Record record, Activity activity) {
        openSso(record, activity, null);
    }

    public static void openSso(Record record, Activity activity, Map params) {
        if (activity != null) {
            // The impact app type uses the beta action; a denied record below overrides either
            // choice.
            SsoAction ssoAction = AppType.impact()
                    ? SsoAction.TA_TRADE_PERM_BETA
                    : SsoAction.TA_TRADE_PERM;
            Map attrs = new HashMap<>();
            // Without explicit params the record supplies the conid and may switch the action to
            // denied; explicit params are copied in instead, and the record is then ignored.
            if (StringUtils.isNullOrEmpty(params)) {
                if (record != null) {
                    if (isDenied(record)) {
                        ssoAction = SsoAction.TA_TRADE_PERM_DENIED;
                    }
                    attrs.put("conid", String.valueOf(record.getConid().getConId()));
                } else {
                    CommonUtils2.logError("Record should not be null during opening Trading permission page.");
                }
            } else {
                attrs.putAll(params);
            }
            // The action's own params are added last, so they replace any conid or caller param
            // with the same key.
            attrs.putAll(ssoAction.getParams());

            SsoAction action = new SsoAction(ssoAction.getAction(), ssoAction.getService(), true, attrs);
            SsoAuthenticator.openSsoByType(activity, action);

        } else {
            // A null activity only logs an error, and nothing is opened.
            CommonUtils2.logError("Activity is null during opening Enable Trade sso.");
        }
    }

    public static boolean hasRestrictionReasons(Record record) {
        return record.getRestrictionReasons() != null;
    }
}
