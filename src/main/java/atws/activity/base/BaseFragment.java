/*
 * Lets a fragment reach its hosting activity: when visible it reports itself as the main fragment
 * to a FragmentHostActivity, and it takes its account logic, base-activity handle and right-pane
 * flag from a BaseActivity host. When the host is another type or absent, these fall back to null,
 * or to true for the right-pane flag.
 */
package atws.activity.base;

import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;

public abstract class BaseFragment<T extends BaseSubscription> extends SharedBaseFragment<T> {
    @Override
    public void onFragmentVisible() {
        FragmentActivity activity = getActivity();

        // A host of any other type is not notified.
        if (activity instanceof FragmentHostActivity) {
            ((FragmentHostActivity) activity).onMainFragmentSet(this);
        }
    }

    public BaseActivity getBaseActivity() {
        FragmentActivity activity = getActivity();
        return (activity instanceof BaseActivity) ? (BaseActivity) activity : null;
    }

    @Override
    public ActivityStateMask createAccountLogic() {
        FragmentActivity activity = getActivity();
        return (activity instanceof BaseActivity) ? ((BaseActivity) activity).getModel2() : null;
    }

    @Override
    public boolean hasRightPane() {
        FragmentActivity activity = getActivity();
        return !(activity instanceof BaseActivity) || ((BaseActivity)activity).isMaxWidthDisabled();
    }
}
