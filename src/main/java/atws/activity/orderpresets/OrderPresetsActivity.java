/*
 * Declares an activity whose content setup does nothing, which turns off split layout and reports
 * a fixed name for logging.
 */
package atws.activity.orderpresets;

import android.os.Bundle;

import atws.activity.base.BaseActivity;

public class OrderPresetsActivity extends BaseActivity {
    @Override
    public void onCreateContent(Bundle savedInstanceState) {

    }

    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public String getLogTag() {
        return "OrderPresetsActivity";
    }
}
