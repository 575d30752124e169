package atws.activity.base;

import android.content.res.Configuration;
import android.content.res.Resources;

import atws.shared.util.BaseUIUtil;

/**
 * Tells how screens are hosted: one fragment per activity on phones, several fragments side by side
 * in MultiFragmentActivity on a tablet held in landscape.
 */
public final class FragmentMode {

    private FragmentMode() {
    }

    public static boolean isMultiFragmentMode() {
        return BaseUIUtil.isTabletLayout()
                && Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isSingleFragmentMode() {
        return !isMultiFragmentMode();
    }
}
