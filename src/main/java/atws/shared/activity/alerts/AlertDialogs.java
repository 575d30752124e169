/*
 * Static factories build the alert, confirmation, agreement, info and pending-account dialogs for
 * an Activity, and two static checks read stored config, Control state and the build config to
 * decide whether those features apply. Several dialogs wire their own buttons to caller-supplied
 * Runnables after construction, finding the buttons by id in the inflated layout. Factories that
 * take a dialog id call Activity.removeDialog with it on a button press or cancel, so they expect
 * to be shown through the Activity's managed-dialog mechanism under that same id. The agreement
 * and info-link dialogs share one positive path: mark the Control session expired, then post the
 * caller's action to the UI thread.
 */
package atws.shared.activity.alerts;

import app.logging.StringUtils;

import app.dialog3.CheckDialog;
import app.dialog3.ConfirmDialog;
import app.dialog3.ImageMessageDialog;

import resources.AnimationIds;
import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ThemeStyleIds;
import app.resources.ViewIds;

import app.buildinfo.AppBuildConfig;

import disclaimer.DisclaimerCallback;

import resources.StringResources;

import app.strings.LocalizedStrings;

import app.sso.SsoAuthenticator;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;

import control.AppType;
import control.Control;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

import utils.CommonUtils2;

public abstract class AlertDialogs {

    /**
     * Whether alerts can be loaded for the current session.
     */
    /** The interactive advisors dialog may still be offered: it was not shown yet. */
    public static boolean isEnabled() {
        return !ConfigStorage.instance.isInteractiveAdvisorsShown();
    }

    /**
     * True only when all three hold: the chart preferences holder is not hidden, the auth store
     * requires a second factor or the observer registry is enabled, and the build is not in test
     * mode. Because of short-circuiting, Control is not consulted when the holder is hidden.
     */
    public static boolean isAlertsAvailable() {
        return !ConfigStorage.chartPreferencesHolder.isHidden()
            && (Control.getInstance().getAuthStore().isSecondFactorRequired()
            || Control.getInstance().getObserverRegistry().isEnabled())
            && !AppBuildConfig.isTestMode();
    }

    /**
     * A null or empty msg falls back to the default message string; otherwise msg is inserted into
     * the message format. okAction is registered both as the positive button action and as the
     * dismiss action, so it is attached to dismissal as well as to the OK press.
     */
    public static CheckDialog createMessageDialog(Activity a, int id, String msg, Runnable okAction) {
        final CheckDialog dlg = new CheckDialog(a, id);
        dlg.setMessage(StringUtils.isNotEmpty(msg) ? StringResources.formatString(StringIds.message_format, msg) : StringResources.getString(StringIds.message_default));
        dlg.setPositiveButton(StringResources.getString(StringIds.ok), okAction);
        dlg.setDismissAction(okAction);
        return dlg;
    }

    /**
     * Callback surface for the confirm dialog: getActivity2 supplies the owning Activity, which is
     * also checked for destroyed or finishing state, and onDismissed2 is called when the dialog
     * closes while a logout is pending.
     */
    public interface AlertHost {

        boolean isActive();

        Activity getActivity2();

        void onDismissed2();
    }

    public static Dialog createConfirmDialog(final AlertHost host) {
        // The anonymous subclass swaps in the two-button layout, and the button and panel lookups
        // below rely on that layout providing the positive, negative and content panel views.
        final CheckDialog dlg = new CheckDialog(host.getActivity2(), 101, false, false, StringResources.getString(StringIds.complete_application_title)) {
            @Override
            public int getLayoutId() {
                return LayoutIds.two_button_dialog;
            }
        };
        dlg.setIcon(null);
        dlg.setCancelable(true);
        dlg.setSubtitle(StringResources.getString(StringIds.complete_application_subtitle));
        dlg.setMessage(StringResources.getString(StringIds.complete_application_message));

        final Button yesButton = (Button) dlg.getContentView().findViewById(ViewIds.positive_button);
        yesButton.setText(StringResources.getString(StringIds.complete_application_button));
        // Dismisses first, then opens the complete-application flow with the host's activity.
        yesButton.setOnClickListener(view -> {
            dlg.dismiss();
            SsoAuthenticator.openCompleteApplication(host.getActivity2());
        });

        final Button noButton = (Button) dlg.getContentView().findViewById(ViewIds.negative_button);
        noButton.setText(StringResources.getString(StringIds.close));
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        // Only the right-side padding is set (setPadding takes left, top, right, bottom), using
        // the content end padding dimension.
        dlg.getContentView().findViewById(ViewIds.content_panel).setPadding(
                0,
                0,
                StringResources.getDimension(DimenRes.content_end_padding),
                0
        );

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Returns early when the activity is going away, so the host is never called back
                // from a destroyed or finishing activity.
                if (host.getActivity2().isDestroyed() || host.getActivity2().isFinishing()) {
                    return;
                }
                Control ctrl = Control.getInstance();
                // Only a pending logout leads to further work: the flag is set to true again and
                // the host is told through onDismissed2. Otherwise dismissal ends here.
                if (ctrl.isLogoutPending()) {
                    ctrl.setLogoutPending(true);
                    host.onDismissed2();
                }
            }
        });

        return dlg;
    }

    public static Dialog createOkCancelDialog(final Activity a, final Runnable okAction, final Runnable cancelAction, String message) {
        // Uses dialog id 164 and hands okAction and cancelAction straight to ConfirmDialog with OK
        // and Cancel labels; the message is set afterwards.
        final CheckDialog dialog = new ConfirmDialog(a,
                164,
                okAction,
                cancelAction,
                StringResources.getString(StringIds.ok),
                StringResources.getString(StringIds.cancel));
        dialog.setMessage(message);
        return dialog;
    }

    public static Dialog createInfoDialog(Activity a) {
        final String title = StringResources.getString(StringIds.info_title);
        final String text1 = StringResources.getString(StringIds.info_subtitle);
        final Drawable image = StringResources.getDrawable(ResourceIds.info_image);
        // Auto-mirroring lets the drawable flip in right-to-left layouts.
        image.setAutoMirrored(true);
        final String text = StringResources.getString(StringIds.info_text);

        ImageMessageDialog dialog = new ImageMessageDialog(a,
                title,
                text1,
                text,
                image,
                null,
                null);
        // The animation is loaded from resources with the activity as context and started on the
        // dialog's image.
        dialog.startImageAnimation(AnimationUtils.loadAnimation(a, AnimationIds.info_image_animation));
        return dialog;
    }

    public static Dialog createLayoutDialog(final Activity a,
            final Runnable positiveAction,
            final Runnable cancelAction,
            final boolean negativeBTNVisibility,
            final int dialogId,
            final String message,
            final String title,
            int layout) {
        // Inflating with the builder's context lets the dialog theme reach the custom view. With a
        // null root, the inflater does not apply the layout params of the layout's root element.
        final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(a);
        LayoutInflater li = LayoutInflater.from(dlgBuilder.getContext());
        final View view = li.inflate(layout, null);

        Dialog dlg = dlgBuilder
                .setView(view)
                .setTitle(title)
                .setCancelable(true)
                .create();

        // The header stub is optional. Layouts without a header_stub skip this step. Layouts with
        // one get the impact header when AppType.impact() is true and the default header
        // otherwise.
        final ViewStub item = (ViewStub) view.findViewById(ViewIds.header_stub);
        if (item != null) {
            item.setLayoutResource(AppType.impact()
                    ? LayoutIds.impact_header
                    : LayoutIds.default_header);
            item.inflate();
        }

        // Because the dialog is cancelable, a non-null cancelAction runs on a cancel such as a
        // back press or a touch outside. The No button below also runs it.
        if (cancelAction != null) {
            dlg.setOnCancelListener(dialog -> cancelAction.run());
        }

        final Button okButton = (Button) view.findViewById(ViewIds.yes_button);
        // The OK button first removes the activity-managed dialog registered under dialogId, then
        // runs positiveAction, which must be non-null here.
        okButton.setOnClickListener(v -> {
            a.removeDialog(dialogId);
            positiveAction.run();
        });
        final Button cancelButton = (Button) view.findViewById(ViewIds.no_button);
        // When negativeBTNVisibility is false, the No button is hidden, so the only way out
        // besides OK is cancelling the dialog.
        if (negativeBTNVisibility) {
            cancelButton.setOnClickListener(v -> {
                a.removeDialog(dialogId);
                if (cancelAction != null) {
                    cancelAction.run();
                }
            });
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        final TextView textView = (TextView) view.findViewById(ViewIds.message_text);
        // The message is rendered as HTML through htmlToSpanned, so callers can pass markup such
        // as the tags supplied by the persistent agreement message.
        textView.setText(BaseUIUtil.htmlToSpanned(message));
        return dlg;
    }

    public static Dialog createAgreementDialog(Activity a, Runnable cancelAction, Runnable runAfterDismiss) {
        // A positive press marks the session expired, then posts runAfterDismiss to the UI thread.
        // No negative button is shown, and the dialog is tracked under id 93.
        return createLayoutDialog(a,
                () -> {
                    Control.getInstance().setSessionExpired(true);
                    a.runOnUiThread(runAfterDismiss);
                },
                cancelAction,
                false,
                93,
                StringResources.getString(StringIds.agreement_message_part1) + System.lineSeparator() + StringResources.getString(StringIds.agreement_message_part2),
                StringResources.getString(StringIds.agreement_title),
                LayoutIds.agreement_dialog
        );
    }

    public static Dialog createPersistentAgreementDialog(final Activity a,
            final Runnable acceptedAction,
            final Runnable cancelAction,
            final boolean negativeBTNVisibility,
            final int dialogId) {
        // The HTML wrapper and the three line breaks are supplied as format arguments, so the
        // format string decides where they fall in the text.
        final String message = StringResources.formatString(StringIds.persistent_agreement_message, "<html>", "<br/><br/>", "<br/><br/>",
                "<br/><br/>", "</html>");
        final String title = StringResources.getString(StringIds.agreement_title);
        return createLayoutDialog(a,
                () -> {
                    // Acceptance is stored in the user's persistent settings before acceptedAction
                    // runs. When no settings object exists, neither the flag nor acceptedAction is
                    // applied, even though the OK press has already removed the dialog.
                    PersistentSettings settings = UserPersistentStorage.getSettings();
                    if (settings != null) {
                        settings.setAccepted(true);
                        acceptedAction.run();
                    }
                },
                cancelAction,
                negativeBTNVisibility,
                dialogId,
                message,
                title,
                LayoutIds.persistent_agreement_dialog);
    }

    public static Dialog createInfoLinkDialog(final Activity a, final Runnable okAction, final Runnable cancelAction, String negativeButtonText) {

        // Same positive path as the agreement dialog: expire the session, then run okAction on the
        // UI thread.
        Runnable dialogPositiveSuccessAction = () -> {
            Control.getInstance().setSessionExpired(true);
            a.runOnUiThread(okAction);
        };

        // Uses a themed builder and, as in createLayoutDialog, inflates the view with the
        // builder's context so the theme reaches it.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(a, ThemeStyleIds.info_link_dialog_theme);
        LayoutInflater li = LayoutInflater.from(dlgBuilder.getContext());
        final View view = li.inflate(LayoutIds.info_link_dialog, null);

        Dialog dialog = dlgBuilder
                .setView(view)
                .setCancelable(true)
                .create();

        if (cancelAction != null) {
            dialog.setOnCancelListener(dialog1 -> cancelAction.run());
        }

        final TextView textView = (TextView) view.findViewById(ViewIds.info_text);
        // Compact mode separates block-level HTML elements with single line breaks rather than
        // blank lines.
        textView.setText(Html.fromHtml(StringResources.getString(StringIds.info_link_message), Html.FROM_HTML_MODE_COMPACT));

        final Button yesButton = (Button) view.findViewById(ViewIds.yes_button);
        yesButton.setOnClickListener(v -> {
            // Both buttons remove the managed dialog under the fixed id 93, the same id
            // createAgreementDialog uses, rather than an id chosen by the caller.
            a.removeDialog(93);
            dialogPositiveSuccessAction.run();
        });
        final Button noButton = (Button) view.findViewById(ViewIds.no_button);
        // A null negativeButtonText keeps the label defined by the layout.
        if (negativeButtonText != null) {
            noButton.setText(negativeButtonText);
        }
        noButton.setOnClickListener(v -> {
            a.removeDialog(93);
            if (cancelAction != null) {
                cancelAction.run();
            }
        });
        return dialog;
    }

    public static Dialog createCustomActionDialog(final Activity a, final Runnable okAction, final int dialogId) {

        // The subclass overrides setPositiveButton to wire both buttons at once. The positive
        // button runs the given action if it is non-null but does not dismiss, so the dialog stays
        // open unless that action closes it. The negative button is relabelled Close and only
        // dismisses.
        final CheckDialog dlg = new CheckDialog(a, dialogId, false, false,
                StringResources.getString(StringIds.custom_action_title)) {
            @Override
            public int getLayoutId() {
                return LayoutIds.two_button_dialog;
            }

            @Override
            public void setPositiveButton(final String text, final Runnable action) {
                final Button okButton = (Button) getContentView().findViewById(ViewIds.positive_button);
                okButton.setText(text);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (action != null) {
                            action.run();
                        }
                    }
                });
                final Button noButton = (Button) getContentView().findViewById(ViewIds.negative_button);
                noButton.setText(StringResources.getString(StringIds.close));
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        };

        final Runnable removeAction = new Runnable() {
            @Override
            public void run() {
                a.removeDialog(dialogId);
            }
        };

        // With the dismiss action cleared, a plain dismissal runs nothing extra. Only a cancel
        // removes the managed dialog entry, through removeAction.
        dlg.setDismissAction(null);
        final String message = LocalizedStrings.replaceTokens(StringResources.getString(StringIds.custom_action_message), "${mobileTws}");

        dlg.setMessage(message);
        // This call goes to the override above, so it is what wires both buttons.
        dlg.setPositiveButton(StringResources.getString(StringIds.custom_action_button), okAction);
        dlg.setCancelable(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeAction.run();
            }
        });
        return dlg;
    }

    /**
     * Creates the pending account dialog.
     */
    public static Dialog createPendingAccountDialog(final Activity a, final int dialogId) {
        // A plain Dialog without a title bar hosts the pending account layout. The window
        // background is made transparent at the end so only the layout's own background shows.
        final Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.pending_account_dialog);
        // One cancel listener serves a back-press cancel and both buttons, and each path removes
        // the activity-managed dialog registered under dialogId.
        final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog1) {
                a.removeDialog(dialogId);
            }
        };
        dialog.setOnCancelListener(dialogCancelListener);
        final Button button = (Button) dialog.findViewById(ViewIds.complete_application_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invokes the cancel listener directly instead of cancelling, so the dialog is
                // removed first and the application flow then opens with the button view's
                // context.
                dialogCancelListener.onCancel(dialog);
                SsoAuthenticator.openCompleteApplication(v.getContext());
            }
        });
        // The button stays hidden until the disclaimer request supplies its text.
        button.setVisibility(View.GONE);
        Control.getInstance().requestDisclaimers(
                new DisclaimerCallback() {
                    @Override
                    public void onResult(Map map) {
                        // The disclaimer result changes view visibility and text, so it is applied
                        // on the UI thread instead of the callback's own thread.
                        BaseTwsPlatform.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A non-empty COMPLETE_IB_APPLICATION value becomes the button
                                // label and makes the button visible. A missing or empty value is
                                // logged and leaves the button hidden.
                                String completeIBApplication = (String) map.get("COMPLETE_IB_APPLICATION");
                                if (StringUtils.isNotEmpty(completeIBApplication)) {
                                    button.setVisibility(View.VISIBLE);
                                    button.setText(completeIBApplication);
                                } else {
                                    CommonUtils2.logError(new StringBuilder().append("PendingAccountAdapter: failed to get disclaimer text for key=").
                                        append("COMPLETE_IB_APPLICATION").toString());
                                    button.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
        );
        final Button cancelButton = (Button) dialog.findViewById(ViewIds.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCancelListener.onCancel(dialog);
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }
}
