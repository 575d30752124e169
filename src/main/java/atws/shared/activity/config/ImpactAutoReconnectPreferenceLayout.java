/*
 * Constraint-layout row whose icon opens dialog 132, the same id the relative-layout auto
 * reconnect row uses.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

public class ImpactAutoReconnectPreferenceLayout extends IconDialogConstraintLayout {

    public ImpactAutoReconnectPreferenceLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public int getDialogId() {
        return 132;
    }
}
