package atws;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * The harness's activity dialogs, as Android runs them (robolectric.properties names it for every test
 * and the start): showDialog builds through onCreateDialog(int, Bundle), where BaseActivity builds its
 * dialogs; Robolectric's own shadow asks onCreateDialog(int) only, so a dialog that nothing builds
 * would pass unseen here.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Direct.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Direct.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Direct.class, activity).removeDialog(id);
    }

    @ForType(value = Activity.class, direct = true)
    interface Direct {
        boolean showDialog(int id, Bundle args);
        void dismissDialog(int id);
        void removeDialog(int id);
    }
}
