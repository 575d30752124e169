/*
 * Turns account notices (DirectDebitAccount) into UI on a BaseActivity. showPopup is the entry
 * point. A CqeNotice of kind pending_portal_tasks becomes a pending tasks bottom sheet, and other
 * CqeNotice kinds show nothing. Any other notice goes to showMessage, which shows an
 * account-approved dialog for type ACCOUNT_APPROVED and a snackbar otherwise. Snackbar clicks open
 * URLs in the browser through Client, or show every action in a bottom sheet. hidePopup dismisses
 * the pending tasks sheet again.
 */
package atws.activity.base;

import notices.DirectDebitAccount;

import app.attrs.Client;
import app.http2.CqeManager;
import app.http2.CqeNotice;
import app.logging.StringUtils;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.activity.openaccount.AccountApprovedDialog;
import atws.app.R;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.AlertDialogFragment;
import atws.shared.ui.component.ActionSnackbar;
import atws.shared.ui.component.ActionsBottomSheetFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import java.util.List;

import utils.CommonUtils2;

/**
 * Shows account notifications as a dialog, snackbar or bottom sheet.
 */
public abstract class NotificationDisplay {
    /**
     * True when at least one item's URL resolves to the RELOGIN_LIVE tool. showSnackbar uses this
     * to keep the snackbar up indefinitely.
     */
    public static boolean hasReloginMessages(List items) {
        return CommonUtils2.isNotEmpty(BaseUIUtil.filterItems(items, item -> isReloginMessage((DirectDebitAccount.Item) item)));
    }

    /**
     * Any exception from parsing the URL or looking up the tool is logged rather than thrown.
     * mobileTool then stays null and is compared with RELOGIN_LIVE as is.
     */
    public static boolean isReloginMessage(DirectDebitAccount.Item item) {
        MobileTool mobileTool = null;
        try {
            mobileTool = MobileTool.getMobileToolByURI(Uri.parse(item.getUrl()));
        } catch (Exception e) {
            CommonUtils2.logException(e);
        }
        return StringUtils.isSameValue(mobileTool, MobileTool.RELOGIN_LIVE);
    }

    public static void onOpenLink(DirectDebitAccount account, View view) {
        Client.getInstance2().launchBrowserUrl(account.getUrl(), true);
    }

    public static void onOpenItem(DirectDebitAccount.Item item, View view) {
        Client.getInstance2().launchBrowserUrl(item.getUrl(), true);
    }

    public static void onShowAll(BaseActivity activity, DirectDebitAccount account, View view) {
        ActionsBottomSheetFragment.Companion.showActions(activity, account);
    }

    public static void showAccountApprovedDialog(BaseActivity activity, DirectDebitAccount account) {
        FragmentManager fm = activity.getSupportFragmentManager();

        // Only ACCOUNT_APPROVED notices get the dialog; callers passing any other type fall back
        // to the snackbar in the else branch.
        if ("ACCOUNT_APPROVED".equalsIgnoreCase(account.getType())) {
            List<DirectDebitAccount.Item> items = account.getItems();
            // nItems is 0 for a null or empty list. The first item supplies the positive button
            // label and the URL argument, and the second supplies the negative label. A third or
            // later item is ignored, so three items give two buttons.
            int nItems = CommonUtils2.isCollectionEmpty(items) ? 0 : items.size();
            Bundle args = new AlertDialogFragment.AlertDialogArgs()
                    .setMessage(account.getMessage())
                    .setPositiveButtonText((nItems > 0) ? items.get(0).getLabel() : null)
                    .setNegativeButtonText((nItems > 1) ? items.get(1).getLabel() : null)
                    .toBundle();

            args.putString(AccountApprovedDialog.Companion.getUrlArg(), (nItems > 0) ? items.get(0).getUrl() : null);
            AccountApprovedDialog accountApprovedDialog = new AccountApprovedDialog();
            accountApprovedDialog.setArguments(args);
            accountApprovedDialog.show(fm, null);
        } else {
            CommonUtils2.logError("Not impact build or ACCOUNT_APPROVED_DISPLAY_RULE missing. Showing old style toast.");
            showSnackbar(activity, account);
        }
    }

    public static void showSnackbar(BaseActivity activity, DirectDebitAccount account) {
        boolean hasLink = StringUtils.hasText(account.getLinkUrl());
        // Minimal means no items, or a single item with no link URL. With one item and no link,
        // that item becomes the snackbar's action. Two items make the snackbar non-minimal, and it
        // gets a close action instead.
        boolean minimal = (account.getItems().size() == 0 || (account.getItems().size() == 1 && !hasLink));
        // With no link, this is true when there are no items or the first label is a single word:
        // "Deposit" gives true, "Open account" gives false. With a link it is always false.
        boolean initials = (account.getItems().size() == 0 || account.getItems().get(0).getLabel().split(" ").length == 1) && !hasLink;

        // Relogin notices stay on screen until acted on; all others use ActionSnackbar's default
        // duration.
        int duration = hasReloginMessages(account.getItems()) ? BaseTransientBottomBar.LENGTH_INDEFINITE : ActionSnackbar.defaultDuration;

        ActionSnackbar snackbar = ActionSnackbar.make(activity.getSnackbarContainer(), duration, minimal, initials);
        CharSequence message = Html.fromHtml(account.getMessage());
        SpannableString spannableString = new SpannableString(message);
        spannableString.setSpan(new RelativeSizeSpan(0.9f), message.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        snackbar.setMessage(spannableString);

        // A URL on the notice makes the message text open that URL in the browser when tapped.
        if (StringUtils.hasText(account.getUrl())) {
            //noinspection ConstantConditions
            snackbar.getView().findViewById(R.id.snackbar_text).setOnClickListener((view) -> onOpenLink(account, view));
        }

        if (hasLink) {
            snackbar.setLink(true, account.getLinkUrl());
        }

        // Minimal with at least one item: the first item's label opens its URL. Not minimal: the
        // close action opens the bottom sheet listing all actions. Minimal with no items: neither
        // action is set.
        if (account.getItems().size() > 0 && minimal) {
            // first action:
            final DirectDebitAccount.Item item = account.getItems().get(0);
            snackbar.setAction(item.getLabel(), (view) -> onOpenItem(item, view));
        } else if (!minimal) {
            // close action:
            snackbar.setCloseAction((view) -> onShowAll(activity, account, view));
        }

        snackbar.show();
    }

    public static void showMessage(BaseActivity activity, DirectDebitAccount account) {
        if ("ACCOUNT_APPROVED".equalsIgnoreCase(account.getType())) {
            showAccountApprovedDialog(activity, account);
        } else {
            showSnackbar(activity, account);
        }
    }

    public static void showPopup(BaseActivity activity, DirectDebitAccount account) {
        // show pending tasks
        FragmentManager fm = activity.getSupportFragmentManager();

        // The CqeNotice check comes first, so a CqeNotice never reaches showMessage, whatever its
        // type.
        if (account instanceof CqeNotice) {
            CqeNotice notice = ((CqeNotice) account);

            if (StringUtils.isEqual("pending_portal_tasks", notice.getKind())) {

                Bundle args = new Bundle();
                args.putString("cqe.url", notice.getUrl());
                args.putString("cqe.message", notice.getMessage());
                args.putString("cqe.linkcaption", notice.getLabel());

                CqePendingTasksBottomSheetFragment popup = new CqePendingTasksBottomSheetFragment();
                popup.setArguments(args);
                popup.show(fm, null);

                // The pending notice is cleared right after the sheet is shown. The last popup
                // time is stored only when user settings exist.
                CqeManager.getCqeManager().clearPendingNotice();

                PersistentSettings pstorage = UserPersistentStorage.getSettings();
                if (pstorage != null) {
                    pstorage.setLastPopupTime(System.currentTimeMillis());
                }
            }
        } else {
            showMessage(activity, account);
        }
    }

    /**
     * Takes down the pending tasks sheet that showPopup put up for a CqeNotice. Other notices are
     * shown as snackbars or dialogs that close themselves, so nothing is taken down for them.
     */
    public static void hidePopup(BaseActivity activity, DirectDebitAccount account) {
        if (account instanceof CqeNotice) {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CqePendingTasksBottomSheetFragment) {
                    ((CqePendingTasksBottomSheetFragment) fragment).dismissAllowingStateLoss();
                }
            }
        }
    }
}
