/*
 * Test page that launches the combo web app activity for one fixed contract in each of three
 * startup modes and logs what happens. Buttons are bound in onViewReady. The two selection modes
 * start the activity for a result with request code 1000. Because the activity, not the fragment,
 * starts it, the result arrives through DebugActivity, which forwards it to onActivityResult2 for
 * logging. Log entries are time-stamped, colored and appended on the UI thread, and the log text
 * survives state saving through saveState and onViewReady.
 */
package atws.activity.debug;

import app.contracts.ComboContract;
import app.contracts.SecurityType;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseFragment;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.options.OptionsUtils;
import atws.shared.util.BaseUIUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;

public class OpenSpreadsWebAppTestFragment extends BaseFragment<BaseSubscription> {

    /**
     * Every launch uses this one combo contract, as an option combo over a stock.
     */
    public final static ComboContract contract = new ComboContract(265598, "NASDAQ");

    public static final SecurityType secType = SecurityType.OPTION;

    /**
     * Used only in appendLogEntry, which appendLogAsync runs on the UI thread.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

    public OpenSpreadsWebAppTestFragment() {
        super();
    }

    public static void clearLog(TextView log, View v) {
        // Empties the whole log; the clicked view is not used.
        log.setText("");
    }

    public static void bindClearLog(TextView log, View button) {
        button.setOnClickListener(v -> clearLog(log, v));
    }

    private static void copyLog(TextView log, View v) {
        Context ctx = log.getContext();
        // Copies the log as plain text, so entry colors are lost, and confirms with a short toast.
        BaseUIUtil.copyToClipboard(ctx, log.getText().toString(), "Log");
        Toast.makeText(ctx, "Log copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    private static void bindCopyLog(TextView log, View button) {
        button.setOnClickListener(v -> copyLog(log, v));
    }

    private void startSingleSelection(View v) {
        // The startup mode is the only argument that differs between the three start methods.
        OptionsUtils.WebAppStartParams data = OptionsUtils.WebAppStartParams.create(
                OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION,
                contract, "AAPL",
                secType, SecurityType.STOCK, true);
        startWebApp(data);
    }

    private void bindSingleSelection(View button) {
        button.setOnClickListener(v -> startSingleSelection(v));
    }

    private void startMultiSelection(View v) {
        OptionsUtils.WebAppStartParams data = OptionsUtils.WebAppStartParams.create(
                OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION,
                contract, "AAPL",
                secType, SecurityType.STOCK, true);
        startWebApp(data);
    }

    private void bindMultiSelection(View button) {
        button.setOnClickListener(v -> startMultiSelection(v));
    }

    private void startRegular(View v) {
        OptionsUtils.WebAppStartParams data = OptionsUtils.WebAppStartParams.create(
                OptionsUtils.ComboWebAppStartupMode.REGULAR,
                contract, "AAPL",
                secType, SecurityType.STOCK, true);
        startWebApp(data);
    }

    private void bindRegular(View button) {
        button.setOnClickListener(v -> startRegular(v));
    }

    public final void startWebApp(OptionsUtils.WebAppStartParams data) {
        FragmentActivity activity = requireActivity();
        OptionsUtils.ComboWebAppStartupMode mode = data.getStartupMode();
        appendLog("Starting Spreads webapp in " + mode.codeName(), Color.BLACK);
        // Selection modes expect the web app to return a chosen contract, so they wait for a
        // result; regular mode only opens the web app.
        switch (mode) {
            case SINGLE_SELECTION, MULTIPLE_SELECTION -> {
                Intent webAppIntent = WebAppComboActivity.createIntent(activity, data, false);
                // Code 1000 is the value onActivityResult2 checks. Starting from the activity
                // routes the result to the activity's handler first.
                activity.startActivityForResult(webAppIntent, 1000);
                appendLog("Activity started with awaiting a result", Color.BLACK);
            }
            default -> {
                Intent webAppIntent = WebAppComboActivity.createIntent(activity, data, false);
                activity.startActivity(webAppIntent);
                appendLog("Activity started", Color.BLACK);
            }
        }
    }

    /**
     * Fragment entry point.
     */
    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    /**
     * Inflates fragment view.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.spreads_webapp_test_fragment, container, false);
        return view;
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        // The log text is saved under the key that onViewReady reads back.
        TextView log = (TextView) requireViewById(R.id.log);
        outState.putString("Bundle.Key.Log", log.getText().toString());
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);

        TextView log = view.requireViewById(R.id.log);
        // The bundle is null on first creation, so the log starts empty.
        if (savedInstanceState != null) {
            log.setText(savedInstanceState.getString("Bundle.Key.Log"));
        }

        // Each button is bound only if the helper finds its view in the layout.
        BaseUIUtil.findViewAndAccept(view, R.id.clearLog, button -> bindClearLog(log, button));
        BaseUIUtil.findViewAndAccept(view, R.id.copyLog, button -> bindCopyLog(log, button));

        BaseUIUtil.findViewAndAccept(view, R.id.singleSelMode, button -> bindSingleSelection(button));
        BaseUIUtil.findViewAndAccept(view, R.id.multiSelMode, button -> bindMultiSelection(button));
        BaseUIUtil.findViewAndAccept(view, R.id.regularMode, button -> bindRegular(button));
    }

    @Override
    public String toString() {
        return "Spreads Webapp";
    }

    /**
     * Logs the result of the Spreads webapp activity.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are not logged, but all results are still passed to
        // super.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // On success the selected contract is read from this extra; it may be null if
                    // the extra is absent.
                    String conidEx = data.getStringExtra("atws.activity.conidExchange");
                    appendLog("Activity finished with OK code. ConidEx: " + conidEx, Color.GREEN);
                } else {
                    appendLog("Activity finished with OK code, but no data in intent", Color.RED);
                }
            } else {
                appendLog("Activity finished with not OK code", Color.BLUE);
            }
        }
        super.onActivityResult2(requestCode, resultCode, data);
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return BaseSubscription.EMPTY;
    }

    public final void appendLogAsync(String msg, boolean newLine, int color) {
        // Posts to the UI thread, so logging is allowed from any thread.
        BaseUIUtil.runOnUiThread(() -> appendLogEntry(newLine, msg, color));
    }

    @Override
    public String getSubscriptionName() {
        return "OpenSpreadsWebAppTestFragment";
    }

    public void appendLog(String msg, int color) {
        // Every entry gets the extra newline, which leaves a blank line between entries.
        appendLogAsync(msg, true, color);
    }

    public final void appendLogEntry(boolean withNewLine, String msg, int color) {
        TextView log = (TextView) requireViewById(R.id.log);
        SpannableStringBuilder builder = new SpannableStringBuilder(log.getText());
        // A message "x" logged at 12:03:04.567 with newLine true appends "\n\n12:03:04.567 x", and
        // the color span covers that whole appended text.
        SpannableString msgColored = new SpannableString(
                "\n" + (withNewLine ? "\n" : "")
                        + timeFormat.format(System.currentTimeMillis()) + " "
                        + msg);
        msgColored.setSpan(new ForegroundColorSpan(color), 0, msgColored.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(msgColored);
        // The existing text and its spans are copied into the builder first, so earlier entries
        // keep their colors.
        log.setText(builder);
    }
}
