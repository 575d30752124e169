/*
 * Hosts one root fragment in R.id.fragment_container and routes the Activity dialog callbacks to
 * the fragments it holds. On creation it either hands off to NavMenuBlankActivity when
 * single-fragment mode is on, or restores the fragment class saved in the user's settings, falling
 * back to TestFragment. Back presses first dismiss the dialogs whose ids are in dialogIds, then
 * pop one back-stack entry and call onRefresh on a fragment picked by the back-stack count.
 * Callers add ids to dialogIds; this class only reads and clears it.
 */
package atws.activity.base;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import atws.activity.debug.TestFragment;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.shared.activity.base.MultiFragmentHost;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.util.List;
import java.util.Vector;

import utils.CommonUtils2;

/**
 * Activity that hosts fragments as its main content.
 */
public class MultiFragmentActivity extends BaseFragmentActivity implements MultiFragmentHost {

    // track all active dialogs to dismiss them on back button pressed.
    public Vector<Integer> dialogIds = new Vector<>();

    /**
     * Used when no user settings exist or when the saved class is null.
     */
    public static final Class defaultFragmentClass = TestFragment.class;

    /**
     * Puts a new instance of fragmentClass into R.id.fragment_container. It is added when the
     * container is empty, replaces the current fragment when that is another class, and is skipped
     * when the container already holds that class. Any failure is logged and nothing changes.
     */
    public static void startRootFragment(AppCompatActivity activity, Class fragmentClass) {
        if (Control.isDebugEnabled()) {
            CommonUtils2.logInfo("MultiFragmentActivity.startRootFragment() fragmentClass=" + fragmentClass);
        }
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            if (Control.isDebugEnabled()) {
                CommonUtils2.logInfo(" fragments=" + fragments);
            }

            Fragment rootFragment = fragmentManager.findFragmentById(R.id.fragment_container);
            if (Control.isDebugEnabled()) {
                CommonUtils2.logInfo("  rootFragment=" + rootFragment);
            }

            // null means the root fragment is already of the requested class
            Boolean replace;
            // An empty container means adding rather than replacing, since there is nothing to
            // swap out.
            if (rootFragment == null) {
                replace = false;
            } else {
                boolean sameClass = rootFragment.getClass().equals(fragmentClass);
                if (Control.isDebugEnabled()) {
                    CommonUtils2.logInfo("   sameClass=" + sameClass);
                }
                // Three-way result: true replaces, false adds, and null skips the transaction
                // entirely.
                replace = sameClass ? null : true;
            }

            if (Control.isDebugEnabled()) {
                CommonUtils2.logInfo("   replace=" + replace);
            }

            if (replace != null) {
                // Class.newInstance is reflective, so fragmentClass needs an accessible no-arg
                // constructor; otherwise it throws and the catch below logs it.
                Fragment newFragment = (Fragment) fragmentClass.newInstance();
                if (Control.isDebugEnabled()) {
                    CommonUtils2.logInfo("   new fragment created: " + newFragment);
                }
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                if (replace) {
                    if (Control.isDebugEnabled()) {
                        CommonUtils2.logInfo("  replace fragment in transaction: " + newFragment);
                    }
                    transaction.replace(R.id.fragment_container, newFragment);
                } else {
                    if (Control.isDebugEnabled()) {
                        CommonUtils2.logInfo("  add fragment to transaction: " + newFragment);
                    }
                    transaction.add(R.id.fragment_container, newFragment);
                }
                // There is no addToBackStack call, so the back-press handling does not undo a root
                // fragment switch.
                transaction.commit();
            } else {
                if (Control.isDebugEnabled()) {
                    CommonUtils2.logInfo("  no rootFragment change needed");
                }
            }
        } catch (Exception e1) {
            CommonUtils2.logErrorWithCause("Error creating new Fragment " + fragmentClass + ": " + e1, e1);
        }
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        // In single-fragment mode, fragments are removed and the activity finishes after starting
        // the single-fragment entry screen, so no layout is set.
        if (FragmentMode.isSingleFragmentMode()) {
            CommonUtils2.logWithFlag("cfg change -> switch to single fragment mode", true);
            removeAllFragments();
            NavMenuBlankActivity.startInitialActivity(this);
            finish();
            return;
        }
        setContentView(R.layout.multiple_fragment);

        PersistentSettings persistentSettings = UserPersistentStorage.currentSettings();
        // Before login the settings are null and the default class is used; a null saved class is
        // also replaced by the default below.
        Class fragmentClass = persistentSettings == null ? defaultFragmentClass : persistentSettings.getLastFragmentClass();
        CommonUtils2.logDebug("Restoring last fragment: " + persistentSettings + " " + fragmentClass);

        startRootFragment(this, fragmentClass == null ? defaultFragmentClass : fragmentClass);
    }

    @Override
    public void handleBackPressed() {
        // Tracked dialogs are dismissed on every back press, even when the back stack is empty.
        dismissTrackedDialogs();

        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        boolean fragPoped = backStackEntryCount > 0;
        if (fragPoped) {
            // The fragment is taken from getFragments at index count-1 before popping, and
            // onRefresh is then called on it if it implements BaseFragmentHost.
            Fragment lastFragment = fragmentManager.getFragments().get(backStackEntryCount - 1);
            fragmentManager.popBackStack();
            if (lastFragment instanceof BaseFragmentHost) {
                ((BaseFragmentHost) lastFragment).onRefresh();
            }
        }
        BaseUIUtil.hideKeyboard(this);
    }

    /**
     * removeDialog drops the dialog for each tracked id, and clearing afterwards leaves the list
     * empty for the next dialogs.
     */
    public final void dismissTrackedDialogs() {
        for (Integer id : dialogIds) {
            removeDialog(id);
        }
        dialogIds.clear();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Asks each added BaseFragmentHost in fragment-manager order and returns the first
        // non-null dialog; when none supplies one, the miss is logged and the base implementation
        // decides.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (Control.isDebugEnabled()) {
            CommonUtils2.logInfo("onCreateDialog(id=" + id + ") fragments=" + fragments);
        }

        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded() && fragment instanceof BaseFragmentHost) {
                final Dialog dialog = ((BaseFragmentHost) fragment).createDialog(id, args, this);
                if (dialog != null) {
                    if (Control.isDebugEnabled()) {
                        CommonUtils2.logInfo("got dialog[id=" + id + "] provided by fragment:" + fragments + "; " + dialog);
                    }
                    return dialog;
                }
            }
        }
        CommonUtils2.logError("requested dialog[id=" + id + "] not created. fragments=" + fragments);
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Control.isDebugEnabled()) {
            CommonUtils2.logInfo("onPrepareDialog(id=" + id + ") fragments=" + fragments);
        }
        // Stops at the first fragment that reports it handled the id; super.onPrepareDialog still
        // runs afterwards in every case.
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded() && fragment instanceof BaseFragmentHost) {
                if (((BaseFragmentHost) fragment).onDialogAction(id, dialog, args)) {
                    break;
                }
            }
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @StyleRes
    @Override
    public int getThemeResId() {
        return R.style.MultiFragmentTheme;
    }

    @Override
    public String getSubscriptionName() {
        return "MultiFragmentActivity";
    }
}
