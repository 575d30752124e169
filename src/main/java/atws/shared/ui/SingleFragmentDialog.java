package atws.shared.ui;

import resources.StringResources;

import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.util.ScreenMetrics;

import java.util.List;

/**
 * A single fragment dialog could be used to host any single child fragment.
 * You need to supply only a method createFragment(FragmentManager) where to instantiate and return
 * a child fragment. A child fragment already attached with the tag "FRAGMENT_IN_DIALOG" is reused
 * instead of creating a new one.
 * */
public abstract class SingleFragmentDialog extends BaseDialogFragment {
    public ViewGroup contentView;
    public Fragment contentFragment;

    public abstract Fragment createFragment(FragmentManager fragmentManager);

    @Override
    public View onCreateViewGuarded2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so its layout params come from the dialog window once it is
        // attached.
        contentView = (ViewGroup) inflater.inflate(LayoutIds.single_fragment_dialog, null);
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            // After recreation the child fragment manager has already restored the child. Reusing
            // it by tag avoids adding a second copy.
            for (Fragment f : fragments) {      // firstly - retrieve a contentFragment from savedInstanceState
                if ("FRAGMENT_IN_DIALOG".equals(f.getTag())) {
                    contentFragment = f;
                    break;
                }
            }
        }

        if (contentFragment == null) {        // if none - create a new instance explicitly
            contentFragment = createFragment(fm);
            fm.beginTransaction().add(ViewIds.fragment_container, contentFragment, "FRAGMENT_IN_DIALOG").commit();
        }
        return contentView;
    }

    @Override public void onResume() {
        super.onResume();
        if (contentView != null) {
            // Slightly adjust the dimensions of this modal screen
            contentView.getLayoutParams().height = (int) (ScreenMetrics.getMetrics2(getContext()).heightPixels * 0.7); // 70% height
            // For example, a 1080px-wide screen gives 972px, capped at dialog_max_width.
            contentView.getLayoutParams().width = Math.min((int) (ScreenMetrics.getMetrics2(getContext()).widthPixels * 0.9),
                    StringResources.getDimensionPixelSize(DimenRes.dialog_max_width)); // 90% width, but no more than max
        }
    }

    /**
     * Arguments are never stored on this dialog itself. They go only to the child fragment, and
     * are dropped before onCreateViewGuarded2 has set it.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        if (contentFragment != null) {
            contentFragment.setArguments(args);
        }
    }

    public Fragment getFragment() {
        return contentFragment;
    }
}
