package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

@Deprecated
public class RangeSeekBarFloat extends RangeSeekBar {

	/**
	 * Creates a float RangeSeekBar with the range -100..100, step 2, and a preselected range of -50..60.
	 */
	public RangeSeekBarFloat( Context context, AttributeSet attrs ) {
		// The Float arguments make the number type FLOAT. The preset range is applied only after
		// the base constructor has set the limits.
		this( -100f, 100f, 2f, context, attrs );
		setSelectedMinValue( -50f );
		setSelectedMaxValue( 60f );
	}

	public RangeSeekBarFloat( Float absoluteMin, Float absoluteMax, Float increment, Context context, AttributeSet attrs ) {
		super( absoluteMin, absoluteMax, increment, context, attrs );
	}
}
