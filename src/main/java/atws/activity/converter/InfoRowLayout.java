/*
 * A ConstraintLayout row that answers false to DividerItemDecoration2's showDivider query, so it
 * asks for no divider.
 */
package atws.activity.converter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import atws.shared.ui.table.DividerItemDecoration2;

public class InfoRowLayout extends ConstraintLayout implements DividerItemDecoration2.DividerAware {

    public InfoRowLayout(Context context,
                         AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean showDivider() {
        return false;
    }
}
