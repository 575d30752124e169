/*
 * Routes screen navigation through a start path that checks app readiness and authentication, and
 * back into the requesting screen when a read-only session is switched to read-write. Each
 * instance holds its host in an optional that release() empties. It also listens for local upgrade
 * broadcasts carrying its own originator name and, while the host is visible, launches the
 * activity or dialog named in the intent extras. The static helpers wrap the requested intent.
 * startActivityOrAuth then either opens the app's start activity or falls back to handleRoRwIntent
 * or a callback. release() must be called when the host goes away.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.Logger;
import app.logging.StringUtils;
import app.nav.AppFacade;

import atws.shared.app.BaseClient;
import atws.shared.orders.swap.SwapBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ObjectCallback;
import atws.shared.util.PipUtils;

import com.connection.auth2.AuthenticationHandler;

import control.Control;
import control.Record;

import ssoserver.SsoAction;

import utils.CommonUtils2;
import utils.OptionalValue;
import utils.PrefixedLogger2;

/**
 * Provides common logic for switching between RO and RW mode.
 */
public class RoRwSwitchLogic implements ToggleDropDownEvent {

    /**
     * The prefix joins getLogTag() with the identity hash, so messages from several live instances
     * can be told apart.
     */
    public final Logger log = new PrefixedLogger2(getLogTag() + "@" + hashCode());
    /**
     * Shared warning action that the start wrappers run instead of starting anything once
     * release() has emptied the provider.
     */
    public final Runnable providerAbsentAction = this::logProviderAbsentStart;
    /**
     * Name of the host's subscription callbacks, captured once in the constructor; incoming
     * broadcasts and outgoing upgrade intents are matched against it.
     */
    public final String originator;
    /**
     * Set on every received upgrade broadcast to whether its originator matched, even when the
     * host was not visible and nothing was launched; false until a broadcast arrives.
     */
    public boolean handled;
    /**
     * Instance entry points reach the host only through this optional, so after release() they log
     * a warning or do nothing instead of using a stale host.
     */
    public OptionalValue<ContractDetailsHost> contextProvider;
    /**
     * Registered in the constructor; release() unregisters it and sets it to null, so a second
     * release() skips the unregister.
     */
    public BroadcastReceiver receiver;
    /** The result intent of a screen section that has no activity result of its own. */
    public Intent intent;

    public RoRwSwitchLogic(ContractDetailsHost contextProvider) {
        this.contextProvider = OptionalValue.of(contextProvider);
        originator = contextProvider.getSubscriptionCallbacks().getName();
        // The anonymous receiver reads the provider through the outer field, so after release() it
        // only logs.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                RoRwSwitchLogic.this.contextProvider.ifPresentOrElse(
                        (ContractDetailsHost provider) -> {
                            final String originatorStr = intent.getStringExtra("atws.base.RO_RW.originator");
                            ActivityStateMask currState = provider.getModel2();
                            // Broadcasts tagged with a different originator are ignored by this
                            // instance.
                            if (StringUtils.areEqual(originatorStr, originator)) {
                                // A host that is not visible gets only a warning; the requested
                                // activity or dialog is not launched.
                                if (currState.isVisible()) {
                                    handleRoRwIntent(context, intent);
                                } else {
                                    CommonUtils2.logWarning(String.format("onRoRwUpgrade:provider \"%s\" handled RO-RW switch but skipped due current state=\"%s\"", provider.getActivity(), currState));
                                }
                            }
                            handled = StringUtils.areEqual(originatorStr, originator);
                        },
                        this::onProviderAbsent
                );
            }

            private void onProviderAbsent() {
                log.warning(".BroadcastReceiver.onReceive. Context provider is absent");
            }
        };
        // Listens on the app-wide local broadcast manager for the upgrade action until release()
        // unregisters the receiver.
        LocalBroadcastManager.getInstance(
                AppFacade.getPlatformAccess().getContext().getApplicationContext()).registerReceiver(
                receiver,
                new IntentFilter("atws.RO_RW_UPGRADE_ACTION"));

    }

    /**
     * Same as startActivityWithBundle with no bundle; startIntent below passes a null request code
     * through the same path.
     */
    public static void startActivityForIntent(ContractDetailsHost contextProvider, Intent intent, Integer requestCode) {
        startActivityWithBundle(contextProvider, intent, requestCode, null);
    }

    public static void startActivityWithBundle(ContractDetailsHost contextProvider, Intent intent, Integer requestCode, Bundle bundle) {
        try {
            Activity activity = contextProvider.getActivity();
            // The intent must name an explicit component: its class is loaded by name and
            // rewrapped by ContractDetailsHost.createStartIntent with the extras, flags, request
            // code, bundle and the host's originator name.
            Class<?> sourceClass = Class.forName(intent.getComponent().getClassName());
            Intent newIntent = ContractDetailsHost.createStartIntent(sourceClass, intent.getExtras(), contextProvider.getSubscriptionCallbacks().getName(), intent.getFlags(), requestCode, bundle);
            // The host's own switch logic is the fallback, so when startActivityOrAuth does not
            // open the start activity, handleRoRwIntent launches the wrapped intent on the host.
            startActivityOrAuth(activity, null, null, newIntent, contextProvider.getSwitchLogic());
        } catch (ClassNotFoundException e) {
            CommonUtils2.logError("RoRwSwitchLogic.startActivity due class was not found in start Intent. " + e.getMessage());
        }
    }

    /**
     * createPackageContext throws NameNotFoundException if BaseUIUtil.appPackageName cannot be
     * found. As a side effect the pending work is handed to BaseClient: the intent wins over the
     * callback, and with both null nothing is stored.
     */
    public static Intent buildStartIntent(Context ctx, Intent intent, ObjectCallback callback) throws PackageManager.NameNotFoundException {
        Intent rc = new Intent(ctx.createPackageContext(BaseUIUtil.appPackageName, 0), AppFacade.getAlertIntents().getStartActivityClass());

        if (intent != null) {
            BaseClient.getInstance().setIntent(intent);
        } else if (callback != null) {
            BaseClient.getInstance().setPendingLoginData(callback);
        }
        // Stores the result of PipUtils.isCurrentActivity(ctx) under the video-task extra for the
        // start screen.
        rc.putExtra("atws.activity.video.extra_started_from_video_task", PipUtils.isCurrentActivity(ctx));
        return rc;
    }

    /**
     * Starts the full authentication procedure.
     */
    public static boolean startFullAuth(Context ctx) {
        // Returns true in every case, including a null ctx or an intent that cannot be built;
        // those failures are only logged.
        try {
            if (ctx != null) {
                Intent intent = buildStartIntent(ctx, null, null);
                intent.putExtra("atws.app.auto.approval.relogin", true);
                ctx.startActivity(intent);
            } else {
                CommonUtils2.logError("Unable to start full auth procedure due to missing caller activity!");
            }
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils2.logException(e);
        }
        return true;
    }

    /**
     * With no SSO action the callback is called at once with ctx when the app is not ready, and
     * stored on BaseClient as pending login data when it is ready.
     */
    public static boolean startWithCallback(Activity ctx, ObjectCallback<Context> callback) {
        return startWithSso(ctx, null, callback);
    }

    public static boolean startWithSso(Context ctx, SsoAction sso, ObjectCallback callback) {
        return startActivityOrAuth(ctx, sso, callback, null, null);
    }

    /**
     * With the app ready, the start activity opens unless an SSO action requires authentication.
     * If the app is not ready but a TST token is active, it opens only for an SSO action.
     * Otherwise the fallback runs. Returns false exactly when the fallback ran; a failed intent
     * build still returns true. Example: app not ready, token active and sso null lead to
     * notifyFallback and false.
     */
    public static boolean startActivityOrAuth(Context ctx, SsoAction sso, ObjectCallback<Context> callback, Intent intent, ToggleDropDownEvent ffa) {
        BaseClient appClient = BaseClient.getInstance();
        boolean appReady = appClient.isReady();
        boolean authReady = AuthenticationHandler.isTstTokenActive();
        if (appReady) {
            if (sso == null || !sso.isAuthRequired()) {
                try {
                    ctx.startActivity(buildStartIntent(ctx, intent, callback));
                } catch (PackageManager.NameNotFoundException e) {
                    CommonUtils2.logException(e);
                }
            } else {
                notifyFallback(ctx, callback, intent, ffa);
                return false;
            }
        } else if (authReady) {
            if (sso != null) {
                try {
                    ctx.startActivity(buildStartIntent(ctx, intent, callback));
                } catch (PackageManager.NameNotFoundException e) {
                    CommonUtils2.logException(e);
                }
            } else {
                notifyFallback(ctx, callback, intent, ffa);
                return false;
            }
        } else {
            notifyFallback(ctx, callback, intent, ffa);
            return false;
        }
        return true;
    }

    /**
     * The toggle handler takes priority over the callback; with both null the request is dropped
     * without a log.
     */
    public static void notifyFallback(Context ctx, ObjectCallback callback, Intent intent, ToggleDropDownEvent ffa) {
        if (ffa != null) {
            ffa.handleRoRwIntent(ctx, intent);
        } else if (callback != null) {
            callback.onResult(ctx);
        }
    }

    /**
     * Starts without a result code or bundle through the explicit-component path of
     * startActivityWithBundle.
     */
    public static void startIntent(Intent intent, ContractDetailsHost contextProvider) {
        startActivityWithBundle(contextProvider, intent, null, null);
    }

    public static void startIntentForResult(Intent intent, Integer requestCode, ContractDetailsHost contextProvider) {
        startActivityWithBundle(contextProvider, intent, requestCode, null);
    }

    public static void startIntentWithBundle(Intent intent, Integer requestCode, Bundle bundle, ContractDetailsHost contextProvider) {
        startActivityWithBundle(contextProvider, intent, requestCode, bundle);
    }

    /**
     * Instance form of startIntent that uses the held host, or only logs through
     * providerAbsentAction after release().
     */
    public void startWhenReady(final Intent intent) {
        contextProvider.ifPresentOrElse(
                (ContractDetailsHost provider) -> startIntent(intent, provider),
                providerAbsentAction
        );
    }

    public void startWhenReadyForResult(final Intent intent, final Integer requestCode) {
        contextProvider.ifPresentOrElse(
                (ContractDetailsHost provider) -> startIntentForResult(intent, requestCode, provider),
                providerAbsentAction
        );
    }

    public void startWhenReadyWithBundle(final Intent intent, final Integer requestCode, final Bundle bundle) {
        contextProvider.ifPresentOrElse(
                (ContractDetailsHost provider) -> startIntentWithBundle(intent, requestCode, bundle, provider),
                providerAbsentAction
        );
    }

    /**
     * Requests the read-only to read-write upgrade on the held host; after release() only
     * logRoRwStartMissing's warning is written.
     */
    public void upgradeWhenReady(final Bundle bundle) {
        contextProvider.ifPresentOrElse(
                (ContractDetailsHost provider) -> startUpgradeActivity(bundle, provider),
                this::logRoRwStartMissing
        );
    }

    public boolean isHandled() {
        return handled;
    }

    @Override
    public final boolean handleRoRwIntent(Context context, Intent intent) {
        // launchRequestedActivity needs an Activity for startActivityForResult and showDialog, so
        // a non-activity context is replaced by the host's activity.
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = contextProvider.map(ContractDetailsHost::getActivity).orElse(null);
        }
        if (activity != null) {
            return launchRequestedActivity(activity, intent);
        } else {
            // No activity is available after release() when the context itself is not an activity.
            return false;
        }
    }

    /**
     * After this the WhenReady requests only log, and the receiver no longer gets upgrade
     * broadcasts.
     */
    public void release() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(AppFacade.getPlatformAccess().getContext().getApplicationContext()).unregisterReceiver(receiver);
        }
        contextProvider = OptionalValue.empty();
        receiver = null;
    }

    public final void logProviderAbsentStart() {
        log.warning(".startActivityRwMode. Context provider is absent");
    }

    /**
     * Does nothing when the host has no activity. The intent comes from
     * ContractDetailsHost.createDialogIntent with this originator and the id; with this object as
     * fallback, launchRequestedActivity handles it when the start activity is not opened.
     */
    public final void startRwActivity(int dialogId, ContractDetailsHost provider) {
        Activity activity = provider.getActivity();
        if (activity != null) {
            Intent intent = ContractDetailsHost.createDialogIntent(originator, dialogId);
            startActivityOrAuth(activity, null, null, intent, this);
        }
    }

    public final void logRwDialogMissing() {
        log.warning(".showDialogInRwMode: Context provider is null");
    }

    /**
     * Uses the same action the receiver listens for, tagged with this originator. A given bundle
     * is changed in place by adding the originator key before its extras are copied. On the
     * fallback path launchRequestedActivity reads the bundle's activity-class or dialog-id extras;
     * with a null bundle neither exists, so it returns false.
     */
    public final void startUpgradeActivity(final Bundle bundle, ContractDetailsHost provider) {
        Activity activity = provider.getActivity();
        if (activity != null) {
            Intent intent = new Intent("atws.RO_RW_UPGRADE_ACTION");
            if (bundle != null) {
                bundle.putString("atws.base.RO_RW.originator", originator);
                intent.putExtras(bundle);
            } else {
                intent.putExtra("atws.base.RO_RW.originator", originator);
            }
            startActivityOrAuth(activity, null, null, intent, this);
        }
    }

    public final void logRoRwStartMissing() {
        log.warning(".startRoRwSwitch: Context provider is null");
    }

    /**
     * Overridable; its value forms the prefix of log when that field is initialized.
     */
    public String getLogTag() {
        return "RoRwSwitchLogic";
    }

    /**
     * Returns true whenever an activity class name is present, even if that class cannot be loaded
     * and nothing starts; false for a null intent or one with neither a class name nor a dialog
     * id.
     */
    public boolean launchRequestedActivity(Activity app, final Intent intent) {
        log.debug("onRoRwUpgrade app = " + app + " intent = " + intent);
        if (intent != null) {
            final String activityClassName = intent.getStringExtra("atws.base.RO_RW.activityclass");
            if (StringUtils.isNotEmpty(activityClassName)) {
                try {
                    Class<?> activityClass = Class.forName(activityClassName);
                    Intent activityIntent = new Intent();
                    activityIntent.setClass(app, activityClass);
                    // The target's extras come from the nested activity bundle, not from the
                    // carrier intent's top level.
                    Bundle bundle = intent.getBundleExtra("atws.base.RO_RW.activitybundle");
                    if (bundle != null) {
                        activityIntent.putExtras(bundle);
                    }

                    activityIntent.setFlags(intent.getFlags());
                    // Integer.MIN_VALUE is the sentinel for no result code; any other value,
                    // including 0 or a negative one, goes to startActivityForResult.
                    final int startForResultCode = intent.getIntExtra("atws.base.RO_RW.startForResultCode", Integer.MIN_VALUE);
                    if (startForResultCode == Integer.MIN_VALUE) {
                        app.startActivity(activityIntent);
                    } else {
                        app.startActivityForResult(activityIntent, startForResultCode);
                    }
                } catch (ClassNotFoundException e) {
                    log.warning(" can't process intent. Class was not found for name " + activityClassName);
                }
                return true;
            } else {
                // Checked only when no activity class is given; the same MIN_VALUE sentinel means
                // no dialog was requested.
                final int dialogId = intent.getIntExtra("atws.base.RO_RW.dialogId", Integer.MIN_VALUE);
                if (dialogId != Integer.MIN_VALUE) {
                    // got dialog request
                    app.showDialog(dialogId);
                    return true;
                }
            }
        }
        return false;
    }

    // Under the names the screens call.

    public static void startActivity(ContractDetailsHost contextProvider, Intent intent, Integer requestCode) {
        // This static variant takes the host explicitly, so it works without a RoRwSwitchLogic
        // instance.
        startActivityForIntent(contextProvider, intent, requestCode);
    }

    /**
     * This and the following one-line aliases resolve the host through contextProvider and only
     * log after release().
     */
    public void startActivity(Intent intent) {
        startWhenReady(intent);
    }

    public void openActivity(Intent intent) {
        startWhenReady(intent);
    }

    public void start(Intent intent) {
        startWhenReady(intent);
    }

    public void navigate(Intent intent) {
        startWhenReady(intent);
    }

    public void openIntent(Intent intent) {
        startWhenReady(intent);
    }

    public void openActivityForResult(Intent intent, Integer requestCode) {
        startWhenReadyForResult(intent, requestCode);
    }

    public void requestSwitch(Bundle bundle) {
        upgradeWhenReady(bundle);
    }

    /**
     * Opens the swap sheet on the host's screen, for the record's holding or empty without a
     * record. A read-only session asks for the read-write switch instead (requestSwitch).
     */
    public void openSwap(Record record) {
        // With no bundle the upgrade intent carries only the originator, so the swap sheet is not
        // part of the request.
        if (Control.instance().isReadOnly()) {
            requestSwitch(null);
            return;
        }
        Activity activity = contextProvider.map(ContractDetailsHost::getActivity).orElse(null);
        // The sheet needs a support FragmentManager, so a released host or a plain Activity gets
        // only a warning.
        if (!(activity instanceof FragmentActivity)) {
            log.warning(".openSwap: no screen to show the swap sheet on");
            return;
        }
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        if (record != null) {
            SwapBottomSheetDialogFragment.showForMarketData(record, manager);
        } else {
            new SwapBottomSheetDialogFragment().show(manager);
        }
    }

    public void requestWithData(Bundle bundle) {
        upgradeWhenReady(bundle);
    }

    public void showDialog(int dialogId) {
        showDialogWhenReady(dialogId);
    }

    public void showDialogWhenReady(int dialogId) {
        contextProvider.ifPresentOrElse(
                (ContractDetailsHost provider) -> startRwActivity(dialogId, provider),
                this::logRwDialogMissing
        );
    }
}
