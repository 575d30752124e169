/*
 * Lets table code reach its host without knowing whether it is a fragment or an activity: it can
 * post work to the UI thread, get the activity, find views and get a lifecycle owner.
 * FragmentViewHost goes through a BaseFragmentHost and reports failure when the fragment has no
 * activity. ActivityViewHost holds the activity directly, and its lifecycle owner is null unless
 * the activity is a FragmentActivity.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import atws.activity.base.BaseFragmentHost;
import utils.CommonUtils2;

/**
 * Hides fragment/activity references behind an interface.
 */
public interface ViewHost {

    /**
     * Runs the runnable on the UI thread.
     *
     * @param runnable everything to run
     * @return true on success
     */
    boolean postToUi(Runnable runnable);

    Activity getActivity5();

    /**
     * Lets callers use getActivity while implementers provide getActivity5.
     */
    default Activity getActivity() {
        return getActivity5();
    }

    View findViewById(int viewId);

    LifecycleOwner getViewLifecycleOwner();


    class FragmentViewHost implements ViewHost {

        public final BaseFragmentHost fragment;

        public FragmentViewHost(BaseFragmentHost fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean postToUi(Runnable runnable) {
            // Returns false when the fragment has no activity, or when getting it or posting
            // throws; the exception is logged, not rethrown.
            try {
                Activity activity = getActivity5();
                if (activity != null) {
                    // runOnUiThread runs the runnable at once when already on the UI thread, and
                    // otherwise queues it.
                    activity.runOnUiThread(runnable);
                    return true;
                }
            } catch (Exception e) {
                CommonUtils2.logError("error: " + e);
            }
            return false;
        }

        @Override
        public Activity getActivity5() {
            return fragment.getActivity();
        }

        @Override
        public View findViewById(int viewId) {
            return fragment.findViewById(viewId);
        }

        @Override
        public LifecycleOwner getViewLifecycleOwner() {
            // The fragment's view lifecycle owner is reached through getFragment4.
            return fragment.getFragment4().getViewLifecycleOwner();
        }
    }

    class ActivityViewHost implements ViewHost {

        public final Activity activity;
        /**
         * Stays null when the activity is not a FragmentActivity.
         */
        public FragmentActivity fragmentActivity;

        public ActivityViewHost(Activity activity) {
            this.activity = activity;
            if (activity instanceof FragmentActivity) {
                this.fragmentActivity = (FragmentActivity) activity;
            }
        }

        @Override
        public boolean postToUi(Runnable runnable) {
            // The activity is held for the host's whole life, so posting always reports success.
            activity.runOnUiThread(runnable);
            return true;
        }

        @Override
        public Activity getActivity5() {
            return this.activity;
        }

        @Override
        public View findViewById(int viewId) {
            return activity.findViewById(viewId);
        }

        @Override
        public LifecycleOwner getViewLifecycleOwner() {
            // Returns null for a plain Activity, because only a FragmentActivity is kept as the
            // owner.
            return fragmentActivity;
        }
    }
}
