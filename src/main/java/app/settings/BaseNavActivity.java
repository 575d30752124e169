/*
 * Base for fragment-hosting activities whose toolbar button depends on whether the activity was
 * opened at the root. hasPendingWork simply reports isOpenInRoot. onCreateContent uses that flag
 * to choose the menu drawable or a back arrow. onNavMenuClick uses the same flag, opening the menu
 * at the root and acting as back everywhere else.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.FragmentHostActivity;
import atws.activity.base.GuardedActivity;
import atws.shared.ui.TwsToolbar;

/**
 * Base navigation activity.
 */
public abstract class BaseNavActivity extends FragmentHostActivity implements GuardedActivity {

  @Override public void onCreateContent(Bundle state) {
    super.onCreateContent(state);
    // Menu icon when opened at the root, back arrow otherwise.
    getToolbar().setNavigationType(hasPendingWork() ? TwsToolbar.defaultNavDrawable() : TwsToolbar.NavDefaultDrawable.BACK);
  }

  @Override public boolean isThemeable() {
    return true;
  }

  @Override public boolean hasPendingWork() {
    return isOpenInRoot();
  }

  @Override public void onNavMenuClick(View view) {
    if (isOpenInRoot()) {
      super.onNavMenuClick(view);
    } else {
      // Back pressed instead.
      super.onBackPressed();
    }
  }
}
