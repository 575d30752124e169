/*
 * Shows an alert dialog whose title, HTML message, up to three buttons and theme come from an
 * AlertDialogArgs object. newInstance serialises those args to JSON with Gson and stores them
 * under one bundle key. onCreateGuarded and onCreateDialog each parse that JSON back: the first
 * keeps the request code, and the second builds the AlertDialog. Button clicks, cancel and dismiss
 * are passed to an optional listener together with the request code, so one listener can tell
 * several dialogs apart. The listener lives in a plain field and is not restored from the
 * arguments, so a recreated fragment has no listener until setListener is called again.
 */
package atws.shared.ui;

import app.logging.StringUtils;
import app.logging.Logger;

import app.resources.ThemeStyleIds;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.util.ThemeUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import utils.PrefixedLogger2;

public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    public final PrefixedLogger2 logger = new PrefixedLogger2("AlertDialogFragment");
    /**
     * When null, events are dropped; each callback checks for null first.
     */
    public AlertDialogListener listener;
    /**
     * Set from the arguments in onCreateGuarded and stays 0 until then. It becomes
     * Integer.MIN_VALUE when the args never had a code set.
     */
    public int requestCode;

    public static AlertDialogFragment newInstance(final AlertDialogArgs args) {
        // The args are turned into JSON at this point, so later changes to the same args object do
        // not reach the fragment.
        final AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args.toBundle());
        return fragment;
    }

    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onDialogCancelled(requestCode, dialog);
        }
    }

    @Override
    public void onClick(@NonNull final DialogInterface dialog, final int which) {
        if (listener != null) {
            listener.onDialogButtonClicked(requestCode, dialog, which);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        // Parses the JSON again instead of reusing a field. requireArguments throws when the
        // fragment has no arguments, and fromBundle throws when the JSON key is missing.
        final AlertDialogArgs args = AlertDialogArgs.fromBundle(requireArguments());
        final FragmentActivity activity = requireActivity();
        // With the alternative theme, the dark or light alert style is chosen from the activity's
        // current theme; otherwise the builder's default theme is used.
        final AlertDialog.Builder builder = args.isUseAltTheme()
                ? new AlertDialog.Builder(activity, ThemeUtils.isDarkTheme(activity) ? ThemeStyleIds.alert_dialog_theme_dark : ThemeStyleIds.alert_dialog_theme_light)
                : new AlertDialog.Builder(activity);

        if (StringUtils.isNotEmpty(args.getMessage())) {
            // The message is parsed as HTML in legacy mode, so its tags and links are rendered. An
            // empty message only logs a warning, and the dialog is built without a message.
            builder.setMessage(Html.fromHtml(args.getMessage(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            logger.warning("Message is null or empty");
        }
        if (args.getTitle() != null) {
            builder.setTitle(args.getTitle());
        }
        // Only buttons whose text is non-null are added, and each one reports to onClick.
        if (args.getPositiveButtonText() != null) {
            builder.setPositiveButton(args.getPositiveButtonText(), this);
        }
        if (args.getNegativeButtonText() != null) {
            builder.setNegativeButton(args.getNegativeButtonText(), this);
        }
        if (args.getNeutralButtonText() != null) {
            builder.setNeutralButton(args.getNeutralButtonText(), this);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed(requestCode, dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once the dialog is started, so its message view exists. LinkMovementMethod makes
        // links from the HTML message respond to taps. requireViewById throws if no view with this
        // id is found.
        final TextView messageTextView = requireDialog().requireViewById(android.R.id.message);
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public String getLogTag() {
        return "Alert Dialog";
    }

    public Logger getLogger() {
        return logger;
    }

    @Override
    public void onCreateGuarded(@Nullable final Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Reads the request code from the same JSON that onCreateDialog parses later.
        requestCode = AlertDialogArgs.getRequestCode(AlertDialogArgs.fromBundle(requireArguments()));
    }

    public void setListener(final AlertDialogListener listener) {
        this.listener = listener;
    }

    public interface AlertDialogListener {
        void onDialogButtonClicked(int requestCode, DialogInterface dialog, int which);

        void onDialogDismissed(int requestCode, DialogInterface dialog);

        void onDialogCancelled(int requestCode, DialogInterface dialog);
    }

    public static class AlertDialogArgs {
        /**
         * Integer.MIN_VALUE marks a request code that was never set.
         */
        public int requestCode = Integer.MIN_VALUE;
        public String title = null;
        public String message = null;
        public String positiveButtonText = null;
        public String negativeButtonText = null;
        public String neutralButtonText = null;
        public boolean useAltTheme = false;

        /**
         * Request code that is passed back to the listener.
         */
        public AlertDialogArgs setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public static int getRequestCode(final AlertDialogArgs args) {
            // Returns the field as it is, with no check for the unset marker.
            return args.requestCode;
        }

        public AlertDialogArgs setTitle(final String title) {
            this.title = title;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public AlertDialogArgs setMessage(final String message) {
            this.message = message;
            return this;
        }

        public String getMessage() {
            return message;
        }

        public AlertDialogArgs setPositiveButtonText(final String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            return this;
        }

        public String getPositiveButtonText() {
            return positiveButtonText;
        }

        public AlertDialogArgs setNegativeButtonText(final String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public String getNegativeButtonText() {
            return negativeButtonText;
        }

        public AlertDialogArgs setNeutralButtonText(final String neutralButtonText) {
            this.neutralButtonText = neutralButtonText;
            return this;
        }

        public String getNeutralButtonText() {
            return neutralButtonText;
        }

        public AlertDialogArgs setUseAltTheme(final boolean useAltTheme) {
            this.useAltTheme = useAltTheme;
            return this;
        }

        public boolean isUseAltTheme() {
            return useAltTheme;
        }

        public static AlertDialogArgs fromBundle(final Bundle bundle) {
            // Throws IllegalArgumentException when the key is missing or empty. Otherwise Gson
            // fills a new AlertDialogArgs from the JSON, and fields absent from it keep the values
            // their initialisers give.
            final String serializedArgs = bundle.getString("AlertDialogInitData");
            if (StringUtils.isEmpty(serializedArgs)) {
                throw new IllegalArgumentException("Init data was not found in bundle");
            }
            final Gson gson = new GsonBuilder().create();
            return gson.fromJson(serializedArgs, AlertDialogArgs.class);
        }

        public Bundle toBundle() {
            final Bundle bundle = new Bundle();
            final Gson gson = new GsonBuilder().create();
            // Gson leaves out null fields by default, so unset texts are absent from the JSON and
            // come back as null.
            bundle.putString("AlertDialogInitData", gson.toJson(this));
            return bundle;
        }
    }
}
