/*
 * Hosts a RaldeViaFragment built from the intent extras in a coordinator layout, with a back-style
 * header, no split layout and resize-on-keyboard behavior.
 */
package atws.activity.alerts.conditions;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentHostActivity;
import atws.app.R;

public final class RaldeViaActivity extends FragmentHostActivity {
    @Override
    public void onCreateContent(Bundle bundle) {
        // The container type and the optional reactivation title are set before delegating to
        // super.onCreateContent.
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        // The title changes only when the reactivation extra is true; a missing extra counts as
        // false.
        if (getIntent().getBooleanExtra("RaldeViaFragment.isReactivate", false)) {
            setTitle(R.string.REACTIVATE_ALERT);
        }
        super.onCreateContent(bundle);
    }

    @Override
    public RaldeViaFragment createMainFragment() {
        return RaldeViaFragment.FACTORY.newInstance(getIntent().getExtras());
    }

    @Override
    public String getActivityName() {
        return "RaldeViaActivity";
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean isMaxWidthDisabled() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }

    @Override
    public boolean hasAdjustResizeMode() {
        return true;
    }

    @Override
    public void onNavMenuClick(View view) {
        // The navigation menu button behaves as the back action.
        onBackPressed();
    }
}
