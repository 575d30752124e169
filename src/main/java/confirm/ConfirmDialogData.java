/*
 * Reads an optional confirmation prompt from a JSON string and shows it in an AlertDialog. parse
 * returns an instance holding the title, message and two button labels from the nested "confirm"
 * object. It returns the shared EMPTY instance when the string is empty, is not JSON, or lacks
 * that key. createDialog builds a new dialog and applyToDialog fills an existing one, each only
 * when all four texts are non-empty. Only the positive button runs the given action.
 */
package confirm;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.logging.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmDialogData {
    
    /**
     * A shared instance with all fields null; its isValid always returns false.
     */
    public static final ConfirmDialogData EMPTY = new ConfirmDialogData((ConfirmBase) null) {
        @Override
        public boolean isValid() {
            return false;
        }
    };
    public String m_title;
    public String m_message;
    public String m_positive;
    public String m_negative;

    public ConfirmDialogData(ConfirmBase base) {
        this();
    }

    public ConfirmDialogData() {
    }

    public ConfirmDialogData(JSONObject data) {
        // Example: {"confirm":{"title":"T","msg":"M","pos_action":"Yes","neg_action":"No"}} fills
        // all four fields. Input without a "confirm" object leaves them null.
        if (data != null && data.optJSONObject(JSON_CONFIRM) != null) {
            JSONObject confirm = data.optJSONObject(JSON_CONFIRM);
            m_title = confirm.optString(JSON_TITLE);
            m_message = confirm.optString(JSON_MSG);
            m_positive = confirm.optString(JSON_POS);
            m_negative = confirm.optString(JSON_NEG);
        }
    }

    public static AlertDialog createDialog(Activity activity, Runnable action, String extraData) {
        AlertDialog result = null;
        ConfirmDialogData confirm = ConfirmDialogData.parse(extraData);
        // Returns null when the data holds no valid confirmation, so callers must handle that.
        if (confirm.isValid()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder
                    .setCancelable(true)
                    .setTitle(confirm.m_title)
                    .setMessage(confirm.m_message)
                    .setPositiveButton(confirm.m_positive, (dialog, which) -> onConfirmClick(action, dialog, which))
                    .setNegativeButton(confirm.m_negative, null);
            result = builder.create();
        }
        return result;
    }

    public static void onConfirmButtonClick(Runnable action, DialogInterface dialog, int which) {
        action.run();
    }

    public static void onConfirmClick(Runnable action, DialogInterface dialog, int which) {
        action.run();
    }

    public static ConfirmDialogData parse(String extraData) {
        // Empty input, a JSON syntax error and a missing "confirm" key all lead to EMPTY.
        if (StringUtils.isEmpty(extraData)) {
            return EMPTY;
        }

        try {
            JSONObject jsonObject = new JSONObject(extraData);
            if (jsonObject.has(JSON_CONFIRM)) {
                return new ConfirmDialogData(jsonObject);
            }
        } catch (JSONException ignored) {
            // It's OK just ignore
        }
        return EMPTY;
    }

    public static String parseMessage(String extraData) {
        try {
            // Reads the top-level "message" key; any exception while parsing returns null.
            JSONObject jsonObject = new JSONObject(extraData);
            return jsonObject.optString(JSON_MESSAGE);
        } catch (Exception ignore) {
            return null;
        }
    }

    public static boolean hasConfirm(JSONObject jsonObject) {
        return jsonObject != null && jsonObject.has(JSON_CONFIRM);
    }

    private static final String JSON_CONFIRM = "confirm";
    private static final String JSON_TITLE = "title";
    private static final String JSON_MSG = "msg";
    private static final String JSON_POS = "pos_action";
    private static final String JSON_NEG = "neg_action";
    private static final String JSON_MESSAGE = "message";

    public static boolean applyToDialog(AlertDialog d, Runnable action, String extraData) {
        ConfirmDialogData confirm = ConfirmDialogData.parse(extraData);
        // The return value tells whether the dialog was changed; invalid data leaves it untouched.
        if (confirm.isValid()) {
            d.setTitle(confirm.m_title);
            d.setMessage(confirm.m_message);
            d.setButton(AlertDialog.BUTTON_POSITIVE, confirm.m_positive, (dialog, which) -> onConfirmButtonClick(action, dialog, which));
            d.setButton(AlertDialog.BUTTON_NEGATIVE, confirm.m_negative, (DialogInterface.OnClickListener) null);
         
            return true;
        }
        return false;
    }

    public boolean isValid() {
        // All four texts must be non-empty, so a confirmation missing either button label is not
        // shown.
        return StringUtils.isNotEmpty(m_title) && StringUtils.isNotEmpty(m_message) &&
                StringUtils.isNotEmpty(m_positive) && StringUtils.isNotEmpty(m_negative);
    }
}
