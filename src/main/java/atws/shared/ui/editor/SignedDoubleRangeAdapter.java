/*
 * Same descending value list as DoubleRangeAdapter; the only difference is that the number
 * keyboard also accepts a minus sign.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

public class SignedDoubleRangeAdapter extends DoubleRangeAdapter {

    public SignedDoubleRangeAdapter(final Context context, final double minValue_, final double maxValue_,
            final double step_, final int fractionDigits_) {
        super(context, minValue_, maxValue_, step_, fractionDigits_);
    }

    @Override
    public int getInputType() {
        return super.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }
}
