/*
 * Builds and shows a text list of exchange names for an exchange key, filtered against a value
 * string. show16 checks up front that Control has a non-empty map for the key and that the value
 * is non-empty, then passes both strings through a Bundle to Activity.showDialog with id 123. The
 * constructor reads them back, formats them with buildExchangesText, and cancels itself when the
 * text is null or empty. cancel is overridden to remove dialog 123 from the owner activity, so the
 * dialog is discarded rather than kept for reuse.
 */
package app.quoteinfo.ui;

import app.logging.StringUtils;

import resources.StringResources;

import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import atws.shared.app.BaseAlertDialog;

import control.Control;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import utils.CommonUtils2;

/**
 * Display list of exchanges participating in BBO
 */
public class BboExchangesDialog extends BaseAlertDialog {

    public static final String unavailableMessage = StringResources.getString(StringIds.unavailableMessage);
    public final Activity ownerActivity;
    public final String exchangeKey;

    /** Create dialog instance based on the bundle data */
    public BboExchangesDialog(Activity activity, Bundle bundle) {
        super(activity, getThemeDialogStyle(activity));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ownerActivity = activity;
        LayoutInflater inflater = getLayoutInflater();
        setView(inflater.inflate(LayoutIds.bboExchangesLayout, /*root*/null));
        // A null bundle gives a null key and value, which buildExchangesText turns into a null
        // result and so a cancel.
        exchangeKey = bundle != null ? bundle.getString("bbo_exchange_key") : null;
        String exchanges = buildExchangesText(exchangeKey, bundle != null ? bundle.getString("value_key") : null);
        if (StringUtils.isEmpty(exchanges)) {
            // This runs inside the constructor, before the dialog is shown; it only asks the owner
            // activity to remove dialog 123.
            cancel();
        } else {
            TextView textData = (TextView) findViewById(ViewIds.exchangesText);
            textData.setText(exchanges);
            setButton(DialogInterface.BUTTON_POSITIVE, StringResources.getString(StringIds.okButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel();
                }
            });
        }
    }

    /**
     * An exchange code is included when value contains it anywhere as a substring, so value
     * "AAA;CC" with the map {AAA: Alpha, BB: Beta} gives "Alpha(AAA)". Output follows the map's
     * iteration order. Logs and returns null when the key or value is empty or the map is null or
     * empty, and returns an empty string when no code matches.
     */
    public static String buildExchangesText(String exchangeKey, String value) {
        Map<String, String> exchanges = StringUtils.isNotEmpty(exchangeKey) ? Control.getInstance().getBboExchanges(exchangeKey) : null;
        if (StringUtils.isEmpty(value) || exchanges == null || exchanges.isEmpty()) {
            String msg = String.format("BBOExchangesDialog: forcing to close since %s ",
                    StringUtils.isEmpty(exchangeKey) ? "no 'bbo_exchange_key' value" : " no BBO data");
            CommonUtils2.logError(msg);
            return null;
        }
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, String> entry: exchanges.entrySet()) {
            String exchange = entry.getKey();
            if (value.contains(exchange)) {
                // The separator goes only between entries, so a single match has no leading comma.
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(entry.getValue().toString());
                buf.append("(");
                buf.append(exchange);
                buf.append(")");
            }
        }
        return buf.toString();
    }

    public static BboExchangesDialog create(Activity context, Bundle data) {
        return new BboExchangesDialog(context, data);
    }

    /**
     * Resolving with true follows attribute references to the final style; an unresolved attribute
     * leaves resourceId at 0.
     */
    public static int getThemeDialogStyle(Activity context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(ColorIds.dialogThemeAttr, outValue, true);
        return outValue.resourceId;
    }

    /**
     * Unlike buildExchangesText, this fetches the map without first checking the key. An empty
     * value or missing map data shows a long toast instead of the dialog, and a null activity is
     * logged and ignored.
     */
    public static void show16(Activity activity, String exchangeKey, String value) {
        if (activity == null) {
            CommonUtils2.logError("No activity to show BBO Exchanges dialog");
            return;
        }
        Map<String, String> exchanges = Control.getInstance().getBboExchanges(exchangeKey);
        if (!StringUtils.isNotEmpty(value) || exchanges == null || exchanges.isEmpty()) {
            Toast.makeText(activity, unavailableMessage, Toast.LENGTH_LONG).show();
        } else {
            Bundle args = new Bundle();
            args.putString("bbo_exchange_key", exchangeKey);
            args.putString("value_key", value);
            activity.showDialog(123, args);
        }
    }

    @Override
    public void cancel() {
        // super.cancel is not called; removeDialog dismisses the managed dialog for id 123 and
        // drops it from the activity's set of managed dialogs.
        ownerActivity.removeDialog(123);
    }

}
