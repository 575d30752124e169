/*
 * Drives the visibility lifecycle of a fragment for its BaseFragmentHost. hide/onHide and
 * show/onVisible pause or resume the shared FragmentState, the AccountChooserLogic helper, the
 * subscription and telemetry. When the host's own visibility changes, they also forward the same
 * call to its child fragments. m_visible records the last transition, and onHide reads it to
 * decide whether to save state. Static helpers check whether a fragment or FragmentManager can be
 * used and log lifecycle messages. The subscription methods all act on the host's current
 * subscription and skip their work when it is null.
 */
package atws.activity.base;

import app.nav.AppFacade;

import app.resources.ViewIds;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.FragmentState;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ui.component.VisibilityTextView;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import control.AppType;
import control.Control;

import java.util.List;

import utils.CommonUtils2;
import utils.ConfigHolder;

/**
 * Perform actions required by {@link SharedBaseFragment}
 */
public class BaseFragmentLogic {
    public final BaseFragmentHost host;
    public final FragmentState sharedLogic;
    /**
     * Cleared as the first step of onHide and set only as the last step of onVisible. onHide reads
     * the earlier value, so state is saved only for a fragment that had actually been shown.
     */
    public boolean m_visible;
    /**
     * Created by attachView only when the host fragment is a SharedBaseFragment; otherwise it
     * stays null, which is why every use checks it first.
     */
    public AccountChooserLogic viewHelper;

    public BaseFragmentLogic(BaseFragmentHost host, FragmentState sharedLogic) {
        this.host = host;
        this.sharedLogic = sharedLogic;
    }

    /**
     * Returns the activity only when all six checks pass: resumed, not removing, activity present,
     * not detached, added, and a view exists. For example, a paused fragment still has a non-null
     * getActivity() but fails isResumed(), so the result is null. With verbose config, each flag
     * is logged on failure.
     */
    public static FragmentActivity safeActivityOf(Fragment fragment) {
        final FragmentActivity activity = fragment.getActivity();
        final boolean fragmentSafe = fragment.isResumed() && !fragment.isRemoving() && null != activity &&
                !fragment.isDetached() && fragment.isAdded() && (null != fragment.getView());
        if (!fragmentSafe && ConfigHolder.instance().isVerbose()) {
            final String msg = "Fragment is NOT safe: isResumed=" + fragment.isResumed() +
                    "|isRemoving=" + fragment.isRemoving() + "|" + "getActivity=" + activity + "|isDetached=" +
                    fragment.isDetached() + "|isAdded=" + fragment.isAdded() + "|" + "getView=" + fragment.getView();
            CommonUtils2.logWarning(msg);
        }
        return fragmentSafe ? activity : null;
    }

    /**
     * A manager counts as usable only when it is present, has not saved its state and is not
     * destroyed; androidx throws on a commit after state is saved.
     */
    public static boolean isManagerSafe(FragmentManager fm) {
        return null != fm && !fm.isStateSaved() && !fm.isDestroyed();
    }

    /**
     * Used as a method reference over child fragments in onHide. Children that are not a
     * BaseFragmentHost, or that have no footer logic, are skipped. Passing true makes each child
     * hide its own children in turn.
     */
    public static void hideFragment(Fragment f) {
        if (f instanceof BaseFragmentHost) {
            BaseFragmentLogic logic = ((BaseFragmentHost) f).getFooter();
            if (logic != null) {
                logic.onHide(true);
            }
        }
    }

    /**
     * Mirror of hideFragment for onVisible; passing true propagates the show down through nested
     * child fragments.
     */
    public static void showFragment(Fragment f) {
        if (f instanceof BaseFragmentHost) {
            BaseFragmentLogic logic = ((BaseFragmentHost) f).getFooter();
            if (logic != null) {
                logic.onVisible(true);
            }
        }
    }

    /**
     * When log sending is enabled, the message goes through CommonUtils2 with the flag set;
     * otherwise it goes only to Logcat at info level under the tag "aTws".
     */
    public static void logState(Fragment f, String state) {
        String msg = "FragmentState:(" + f + ")." + state;
        final boolean needSendLog = AppFacade.getLogSettings().isLogEnabled();
        if (needSendLog) {
            CommonUtils2.logWithFlag(msg, true);
        } else {
            Log.i("aTws", msg);
        }
    }

    /**
     * Returns false here; a subclass returning true makes pauseSubscription also detach the host
     * as a listener.
     */
    public boolean keepsSubscription() {
        return false;
    }

    /**
     * Null whenever the host fragment fails any check in safeActivityOf.
     */
    public FragmentActivity getHostActivity() {
        return safeActivityOf(host.getFragment());
    }

    /**
     * Each call builds a new helper bound to the given view and passes needSubscription on to it.
     */
    public void attachView(View view, boolean needSubscription) {
        final Fragment current = host.getFragment();
        if (current instanceof SharedBaseFragment) {
            viewHelper = new AccountChooserLogic((SharedBaseFragment) current, needSubscription);
            viewHelper.init(view);
        }
    }

    /**
     * Binds the activity's subscription only when the activity is a SubscriptionHost and
     * BaseSubscription.isInvalid rejects nothing; otherwise the host stays unbound.
     */
    public void attachSubscription() {
        Activity activity = host.getActivity();
        if (activity instanceof SubscriptionHost) {
            BaseSubscription subscription = ((SubscriptionHost) activity).getSubscription4();
            if (!BaseSubscription.isInvalid(subscription)) {
                host.bindSubscription(subscription);
            }
        }
    }

    /**
     * Releases the view helper first, then both removes and releases the host as a listener of its
     * subscription.
     */
    public void detachSubscription() {
        if (null != viewHelper) {
            viewHelper.release();
        }
        BaseSubscription subscription = host.getSubscription();
        if (subscription != null) {
            subscription.removeListener(host);
            subscription.releaseListener(host);
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onAttachHook() {
        // default implementation does nothing
    }

    /**
     * Passing false hides this fragment only and leaves child fragments untouched.
     */
    public final void hide() {
        onHide(false);
    }

    /**
     * Steps run in this order: mark invisible, pause the shared logic and helper, hide children if
     * the host itself went invisible, report telemetry, save state, then call onPauseGuarded.
     */
    public void onHide(boolean isHostInvisible) {
        final boolean wasVisible = m_visible;
        m_visible = false;
        if (null != sharedLogic) {
            sharedLogic.onPause();
        }
        if (null != viewHelper) {
            viewHelper.onPause();
        }
        final Fragment frag = host.getFragment();

        if (isHostInvisible) {
            frag
                    .getChildFragmentManager()
                    .getFragments()
                    .forEach(BaseFragmentLogic::hideFragment);
        }

        if (host.isTelemetryEnabled()) {
            Control.getInstance().getParametersSink().onFragmentHidden(host.getFragment(), host.getTelemetry());
        }

        if (frag instanceof SharedBaseFragment) {
            final SharedBaseFragment baseFragment = ((SharedBaseFragment) frag);
            // The Bundle is local to this method, so only the side effects of saveInstanceState
            // last beyond this call.
            if (wasVisible && shouldSaveState()) {
                boolean isRemoving = frag.isRemoving();
                boolean isActivityFinishing = null == frag.getActivity() || frag.getActivity().isFinishing();

                // Check if Activity or Fragment are being finished/removed (e.g. during 'back' pressing)
                boolean isFragmentFinishingAndResumeIsNotCalled = isRemoving || isActivityFinishing;

                // Saving is skipped when the fragment is being removed or the activity is null or
                // finishing, as on a back press.
                if (!isFragmentFinishingAndResumeIsNotCalled) {
                    Bundle bundle = new Bundle();
                    baseFragment.saveInstanceState(bundle);
                }
            }

            // Any Throwable from onPauseGuarded is logged with its cause instead of being passed
            // to the caller.
            try {
                baseFragment.onPauseGuarded();
            } catch (Throwable e) {
                baseFragment
                        .logger()
                        .logError(".BaseFragmentLogic.onHide Error in onPauseGuarded() on " + this + " : " + e, e);
            }
        }
    }

    /**
     * The fragment is shown again inside its parent: its subscription requests the data.
     */
    public void subscribe() {
        BaseSubscription subscription = host.getSubscription();
        if (subscription != null) {
            subscription.setActive(true);
        }
    }

    /**
     * The fragment is hidden inside its parent: its subscription stops the data.
     */
    public void unsubscribe() {
        BaseSubscription subscription = host.getSubscription();
        if (subscription != null) {
            subscription.setActive(false);
        }
    }

    /**
     * Registers the host through addHost; when keepsSubscription() is true, the host is also
     * removed as a listener.
     */
    public void pauseSubscription() {
        BaseSubscription subscription = host.getSubscription();
        if (subscription != null) {
            subscription.addHost(host);
            if (keepsSubscription()) {
                subscription.removeListener(host);
            }
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onShowHook() {
        // default implementation does nothing
    }

    /**
     * Passing false resumes the shared logic instead of showing child fragments.
     */
    public final void show() {
        onVisible(false);
    }

    /**
     * Steps run in this order: onResumeGuarded, mark the subscription visible and foreground,
     * resume the helper, update the toolbar, send telemetry, then either show children or resume
     * the shared logic, then onPostResumeGuarded. m_visible is set only at the end.
     */
    public void onVisible(boolean isHostVisible) {
        if (host instanceof SharedBaseFragment) {
            final SharedBaseFragment baseFragment = (SharedBaseFragment) host;
            try {
                baseFragment.onResumeGuarded(); // Notify the fragment that it will be RESUMED now
            } catch (Throwable e) {
                baseFragment.logger().logError(".BaseFragmentLogic.onVisible Error in onResumeGuarded() on " + this + " : " + e, e);
            }
        }

        final BaseSubscription subscription = host.getSubscription();
        if (null != subscription) {
            subscription.addHostVisible(host);
            subscription.setForeground(true);
        }

        if (null != viewHelper) {
            viewHelper.onResume();
        }

        // Toolbar button and feedback updates are skipped for fragments hosted inside a
        // BottomSheetDialogFragment.
        if (!(host.getFragment().getParentFragment() instanceof BottomSheetDialogFragment)) {
            updateBottomButtons();
            updateFeedbackViews();
        }

        if (host.isTelemetryEnabled()) {
            Control.getInstance().getParametersSink().onFragmentShown(host.getFragment(), host.getTelemetry());
        }

        // The shared logic resumes only on the show() path, whereas onHide pauses it on both
        // paths.
        if (isHostVisible) {
            host.getFragment().getChildFragmentManager()
                    .getFragments()
                    .forEach(BaseFragmentLogic::showFragment);
        } else {
            if (null != sharedLogic) {
                sharedLogic.onResume();
            }
        }

        if (host instanceof SharedBaseFragment) {
            final SharedBaseFragment baseFragment = (SharedBaseFragment) host;
            try {
                baseFragment.onPostResumeGuarded();
            } catch (Throwable e) {
                baseFragment.logger().logError(".BaseFragmentLogic.onVisible Error in onPostResumeGuarded() on " + this + " : " + e, e);
            }
        }
        m_visible = true;
    }

    /**
     * Whether onHide may save the fragment state.
     */
    public boolean shouldSaveState() {
        return true;
    }

    /**
     * True when either the host or its activity is a ConfigMenuSupport whose shouldShowMenu()
     * returns true. Because && binds tighter than ||, each pair is tested on its own.
     */
    public final boolean isFullWidth() {
        boolean fullWidth;
        final Activity activity = host.getActivity();
        fullWidth = host instanceof ConfigMenuSupport && ((ConfigMenuSupport) host).shouldShowMenu()
                || (activity instanceof ConfigMenuSupport && ((ConfigMenuSupport) activity).shouldShowMenu());

        return fullWidth;
    }

    /**
     * Runs only when the app type is not impact. Feedback items are shown when the device is
     * allowed and the activity is a RequestCodeHost that allows feedback; otherwise they are gone.
     */
    public void updateFeedbackViews() {
        if (!AppType.impact()) {
            Fragment f = host.getFragment();
            if (f instanceof SharedBaseFragment) {
                Activity activity = host.getActivity();

                boolean isFeedbackAllowed = host.isDeviceAllowed() && activity instanceof RequestCodeHost && ((RequestCodeHost) activity).isFeedbackAllowed();
                ToolbarHelper helper = ((SharedBaseFragment) f).getToolbarHelper();
                if (helper != null) {
                    for (View view : (List<View>) helper.findToolbarItems("feedback")) {
                        BaseUIUtil.setVisibleOrGone(view, isFeedbackAllowed);
                    }
                    // The activity content is refreshed only when feedback is allowed.
                    if (isFeedbackAllowed) {
                        ((RequestCodeHost) activity).refreshContent();
                    }
                }
            }
        }
    }

    /**
     * Bottom buttons are visible exactly when isFullWidth() is true. This requires the host to be
     * both a SharedBaseFragment and a ConfigMenuSupport with a toolbar helper.
     */
    public void updateBottomButtons() {
        if (host instanceof SharedBaseFragment) {
            final SharedBaseFragment baseFragment = (SharedBaseFragment) host;
            final ToolbarHelper helper = baseFragment.getToolbarHelper();
            if (helper != null &&
                    baseFragment instanceof ConfigMenuSupport) {
                List<View> bottomButtons = helper.getItemsForPage(ViewIds.BOTTOM_BUTTONS);
                boolean isVisible = isFullWidth();
                for (View button : bottomButtons) {
                    VisibilityTextView.applyVisibility(isVisible, button);
                }
            }
        }
    }
}
