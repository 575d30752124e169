/*
 * Configures the page configuration menu dialog, overriding the layout, item container and window
 * placement hooks of PageConfigurationDialog. The window is pinned to the top edge, on the right
 * in left-to-right layouts and on the left in right-to-left ones, and sized to its content.
 */
package app.configmenu;

import android.app.Activity;
import android.view.Gravity;
import android.view.WindowManager;

import atws.activity.base.PageConfigurationDialog;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.util.BaseUIUtil;

public class PageConfigDialog extends PageConfigurationDialog {
    public PageConfigDialog(Activity activity_, ConfigMenuSupport controller_, boolean candleRender, int theme) {
        // The caller's theme is used only when candleRender is true; otherwise the fixed
        // AppCompatConfigDialog style is used.
        super(activity_, controller_, candleRender ? theme : R.style.AppCompatConfigDialog);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.page_config_menu_new;
    }

    @Override public void initViews() {
        WindowManager.LayoutParams wlp = getWindow().getAttributes();

        int gravityHorizontal = 0;

        if (BaseUIUtil.isRtlLayout()) {
            gravityHorizontal |= Gravity.LEFT;
        } else {
            gravityHorizontal |= Gravity.RIGHT;
        }
        // Combines top with the side chosen above, e.g. TOP|RIGHT in a left-to-right layout, so
        // the dialog sits in a top corner.
        wlp.gravity = Gravity.TOP | gravityHorizontal;

        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;

        // Zero offsets keep the dialog flush against the corner chosen by gravity.
        wlp.y = 0;
        wlp.x = 0;
    }

    @Override public int getContainerId() {
        return R.id.page_items_container_new;
    }
}
