/*
 * Collects the helpers for the direct debit feature: carrying a request's id, type and account,
 * routing the user to the matching account or transaction screen, and reporting analytics.
 * Incoming URIs go through resolveEntryPoint, which both reportEntryPoint and handleDdUri use to
 * classify push, notification, web app and deep link entries. When the feature is available,
 * handleDdUri shows the review bottom sheet for push entries; when it is not, it tells the user
 * why. DirectDebitData travels between screens as a Serializable in a Bundle under one key,
 * written by putTransactionData and read back by getTransactionData.
 */
package atws.shared.util;

import resources.StringResources;

import action.AccountRelatedDataSubscription;
import app.action.BaseModel;
import atws.activity.base.RequestCodeHost;
import app.logging.Logger;
import app.logging.StringUtils;
import app.nav.AppFacade;
import app.resources.StringIds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.lorvavia.DirectDebitNotificationBottomSheetDialogFragment;
import atws.lorvavia.DirectDebitNotificationType;
import atws.shared.app.Analytics;
import atws.shared.persistent.ConfigStorage;
import atws.shared.transactionhistory.TransactionHistoryMode;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import atws.shared.transactionhistory.TransactionHistoryUtils;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import control.AllowedFeatures;
import control.Control;

import lorvavia.platform.LorvaViaPlatformAccessor;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.FeaturesHelper;
import utils.TripleData;
import utils.UrlSchemeChecks;

public abstract class DirectDebitUtils {

    private static final String DD_TRANSACTION_DATA = "dd_transaction_data";

    /**
     * Serializable so it can be stored in a Bundle; the constructor order is request id, type,
     * account, which the getters map to values one, two and three.
     */
    public static class DirectDebitData extends TripleData<String, String, String> implements Serializable {
        public DirectDebitData(String requestId, String type, String account) {
            super(requestId, type, account);
        }

        public String getAccount() {
            return getValueThree();
        }

        public String getRequestId() {
            return getValueOne();
        }

        public String getType() {
            return getValueTwo();
        }
    }

    /**
     * Composes a refresh message that may be sent to a web application for the given Direct Debit request
     */
    public static String composeCallbackMessage(String requestId, Logger l) {
        // A null or empty request id, or a JSON failure, falls through to the bare refresh message
        // without data.
        if (StringUtils.isNotEmpty(requestId)) {
            try {
                JSONObject data = new JSONObject();
                data.put("request_id", requestId);
                data.put("type", "lorvavia/dd");
                JSONObject message = new JSONObject();
                message.put("action", "refresh");
                message.put("data", data);
                // org.json escapes forward slashes, so without this the type would read lorvavia\/dd
                // instead of lorvavia/dd.
                return new String(message.toString().replace("\\/", "/"));
            } catch (JSONException je) {
                l.err("DirectDebitUtils.composeCallBackMessageForWebApp can't create JSON Object", je);
            }
        }
        return "{\"action\":\"refresh\"}";
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static boolean isDirectDebitAvailable() {
        // Passes the current busy state and an accessor built from the platform context to the
        // feature check.
        return AllowedFeatures.isLorvaViaDirectDebitAllowed(BaseModel.isBusy(), new LorvaViaPlatformAccessor(AppFacade.getPlatformAccess().getContext()));
    }

    public static void dismissDdBottomSheets(FragmentManager fragmentManager) {
        // Dismisses every bottom sheet fragment except the one tagged
        // DirectDebitNotificationBottomSheetDialogFragment; handleDdUri calls this right before
        // showing that sheet.
        fragmentManager.getFragments().stream()
                .filter(DirectDebitUtils::isBottomSheet)
                .filter(DirectDebitUtils::isNotDdSheet)
                .forEach(DirectDebitUtils::dismissFragment);
    }

    public static boolean isBottomSheet(Fragment i) {
        return i instanceof BottomSheetDialogFragment;
    }

    public static boolean isNotDdSheet(Fragment i) {
        return !"DirectDebitNotificationBottomSheetDialogFragment".equals(i.getTag());
    }

    /**
     * The cast holds only because dismissDdBottomSheets filters with isBottomSheet first; any
     * other fragment passed here would throw ClassCastException.
     */
    public static void dismissFragment(Fragment i) {
        ((BottomSheetDialogFragment) i).dismiss();
    }

    public static void openDdSettings(View v) {
        Context context = v.getContext();
        boolean uuidChanged = ConfigStorage.instance.isUuidChanged();
        AppFacade.getOptionsIntents().openAccountScreen(context, uuidChanged, AccountRelatedDataSubscription.current());
    }

    /**
     * Without data, an open account screen gets a plain account detail and an invalidate
     * broadcast. Otherwise the transaction history direct debits page opens if the transaction
     * manager is enabled, or else the account activity starts. With data, an open account screen
     * shows the detail directly; otherwise the detail activity starts for a result under the
     * DIRECT_DEBIT request code.
     */
    public static void openDirectDebit(Activity activity, DirectDebitData ddd) {
        boolean isTransactionManagerEnabled = Control.getInstance().isTransactionManagerEnabled();
        var accountIntents = AppFacade.getOptionsIntents();
        if (ddd == null) {
            if (accountIntents.isAccountOpen(activity)) {
                accountIntents.openAccountDetail(activity, null);
                sendInvalidateBroadcast();
            } else if (isTransactionManagerEnabled) {
                var openResult = TransactionHistoryUtils.openTransactionHistory(activity, TransactionHistoryPageType.DIRECT_DEBITS, TransactionHistoryMode.TRANSFER_HISTORY, false);
                // The invalidate broadcast goes out only when the history screen was opened as a
                // leaf or an existing leaf was reconfigured.
                if (openResult == TransactionHistoryUtils.ScreenOpenResult.OPENED_AS_LEAF
                        || openResult == TransactionHistoryUtils.ScreenOpenResult.LEAF_RECONFIGURED) {
                    sendInvalidateBroadcast();
                }
            } else {
                activity.startActivity(AppFacade.getOptionsIntents().createAccountIntent(activity));
            }
        } else {
            if (accountIntents.isAccountOpen(activity)) {
                accountIntents.openAccountDetail(activity, ddd);
            } else {
                activity.startActivityForResult(accountIntents.createAccountDetailIntent(activity, ddd), ActivityRequestCodes.DIRECT_DEBIT);
            }
        }
    }

    public static boolean isAppDdSupported() {
        return AllowedFeatures.isStandardTradingAllowed();
    }

    public static boolean isDdEnabledForUser() {
        // Both the app-level trading permission and the user's feature flag must be on.
        return isAppDdSupported() && FeaturesHelper.instance().isDirectDebitEnabled();
    }

    public static void trackDdEnabled() {
        Analytics.logEvent(Analytics.Event.DD_ENABLED, Boolean.toString(true));
    }

    public static AppFuncEntryPoints resolveEntryPoint(Uri uri) {
        if (uri != null) {
            // Host plus path must form lorvavia/dd; for example host lorvavia with path /dd matches. The
            // entry point then comes from the query parameter and may be null.
            if (UrlSchemeChecks.isTwsUrl(uri.getScheme()) && "lorvavia/dd".equals(uri.getHost() + uri.getPath())) {
                return AppFuncEntryPoints.getEntryPoint(uri);
            } else if ("/ibkr/lorvavia/dd".equals(uri.getPath())) {
                return AppFuncEntryPoints.DEEP_LINK;
            }
        }
        return null;
    }

    public static void reportEntryPoint(Uri uri, Logger logger) {
        AppFuncEntryPoints ep = resolveEntryPoint(uri);
        Analytics.Event event = null;
        if (ep != null) {
            // Push messages and system notifications are reported as the same DD_PUSH event.
            switch (ep) {
                case PUSH_MSG:
                case NOTIFICATION:
                    event = Analytics.Event.DD_PUSH;
                    break;
                case WEBAPP:
                    event = Analytics.Event.DD_WEBAPP;
                    break;
                case DEEP_LINK:
                    event = Analytics.Event.DD_LINK;
                    break;
            }
        }
        // An unrecognised URI, including null, is logged with its text instead of being reported.
        if (event != null) {
            Analytics.logEvent(event, Boolean.toString(true));
        } else {
            logger.warning(String.format(".DirectDebitUtils.reportEntryPoint: can't report event. URI = %s]", uri));
        }
    }

    /**
     * The flag says whether the decision covered all requests, and it is sent as the event value.
     */
    public static void trackDdApproved(boolean forAll) {
        Analytics.logEvent(Analytics.Event.DD_APPROVED, Boolean.toString(forAll));
    }

    public static void trackDdDenied(boolean forAll) {
        Analytics.logEvent(Analytics.Event.DD_DENIED, Boolean.toString(forAll));
    }

    public static Bundle putTransactionData(Bundle into, DirectDebitData ddd) {
        // A null record leaves the bundle unchanged; the same bundle is returned so calls can be
        // chained.
        if (ddd != null) {
            into.putSerializable(DD_TRANSACTION_DATA, ddd);
        }
        return into;
    }

    public static Bundle createTransactionArgs(DirectDebitData ddd) {
        return putTransactionData(new Bundle(), ddd);
    }

    public static DirectDebitData getTransactionData(Bundle data) {
        if (data != null) {
            // From API 33 the typed getSerializable is used, and older releases fall back to the
            // untyped call and a cast; a missing key gives null either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return data.getSerializable(DD_TRANSACTION_DATA, DirectDebitData.class);
            } else {
                //noinspection deprecation
                return (DirectDebitData) data.getSerializable(DD_TRANSACTION_DATA);
            }
        }
        return null;
    }

    public static void sendInvalidateBroadcast() {
        // Sent through the local broadcast manager of the application context, so only receivers
        // registered in this process receive it.
        LocalBroadcastManager.getInstance(AppFacade.getPlatformAccess().getContext().getApplicationContext()).sendBroadcast(new Intent("INVALIDATE_LORVAVIA_PAGES"));
    }

    public static DirectDebitData parseTransactionData(Map map) {
        if (map == null) {
            return null;
        }
        // Values are cast to String, so a non-string value under any of these keys throws
        // ClassCastException.
        String requestId = (String) map.get("request_id");
        String account = (String) map.get("account");
        String ddType = (String) map.get("type");
        // All three fields must be non-empty; note that the constructor takes the type before the
        // account.
        if (StringUtils.isNotEmpty(requestId) &&
                StringUtils.isNotEmpty(account) &&
                StringUtils.isNotEmpty(ddType)) {
            return new DirectDebitData(requestId, ddType, account);
        } else {
            return null;
        }
    }

    public static void showDdNotAvailableSnackbar(Activity activity, final Logger l) {
        boolean isSupported = BaseModel.isSupported();
        // Supported users get the no-direct-debit message; other users get the not-enabled message
        // plus a Settings action that opens the account screen.
        String text = isSupported ? StringResources.getString(StringIds.ACCOUNT_NO_DD_AVAILABLE_MSG) : StringResources.formatString(StringIds.DIRECT_DEBIT_NOT_ENABLED_MSG, "${keyApp}");
        try {
            // The activity must implement RequestCodeHost and supply a container; a missing
            // container and any other activity type both fall back to a long Toast.
            ViewGroup snackbarContainerView = ((RequestCodeHost) activity).getSnackbarContainer();
            if (snackbarContainerView != null) {
                Snackbar snackbar = Snackbar.make(snackbarContainerView, text, Snackbar.LENGTH_SHORT);
                if (!isSupported) {
                    snackbar.setAction(StringResources.formatString(StringIds.SETTINGS, "${keyApp}"), DirectDebitUtils::openDdSettings);
                }
                snackbar.show();
            } else {
                l.warning("DirectDebitUtils.showDdNotAvailableSnackbar(...) - Activity doesn't provide View for Snackbar. Falling back to Toast.");
                showToast(activity, text);
            }
        } catch (ClassCastException cce) {
            l.warning("DirectDebitUtils.showDdNotAvailableSnackbar(...) - Activity doesn't provide View for Snackbar. Falling back to Toast.");
            showToast(activity, text);
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean handleDdUri(Activity activity, Uri uri, DirectDebitData ddd, Logger logger) {
        boolean consumed = false;
        // When the feature is available, only a push entry inside a FragmentActivity is consumed
        // and every other URI returns false; when it is unavailable, the snackbar is shown and
        // true is returned whatever the URI.
        if (isDirectDebitAvailable()) {
            // Only push notifications are handled here.
            if (resolveEntryPoint(uri) == AppFuncEntryPoints.PUSH_MSG && activity instanceof FragmentActivity) {
                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                dismissDdBottomSheets(fragmentManager);
                // The notification sheet receives the data under the shared key; a null record
                // gives empty arguments.
                Bundle args = createTransactionArgs(ddd);
                DirectDebitNotificationBottomSheetDialogFragment.showNotification(fragmentManager, DirectDebitNotificationType.REVIEW_DIRECT_DEBITS, args);
                consumed = true;
            }
        } else {
            showDdNotAvailableSnackbar(activity, logger);
            consumed = true;
        }
        return consumed;
    }
}
