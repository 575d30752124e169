package atws.shared.util;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class CanvasTextUtils {

	/**
	 * @param c - canvas to draw on
	 * @param txtPaint - paint to draw with
	 * @param text - text to draw
	 * @param align - alignment flags: low 3 bits horizontal (5 right, 6 center), bits 0x38 vertical (40 bottom, 32 center)
	 * @param containerExtraPadding - x coordinate to draw at
	 * @param verticalSpaceToCenter - y coordinate to draw at
	 * @param textRotationAngle - width of the area to align the text within horizontally
	 */
	public static void drawAlignedText(Canvas c, Paint txtPaint, String text, int align, float containerExtraPadding, float verticalSpaceToCenter, int textRotationAngle) {
		// Right: x moves by area width minus text width; x 10, width 100, text 40 gives 70. Values
		// other than 5 and 6 leave x unchanged.
		if ((align & 7) == 5) {
			containerExtraPadding = containerExtraPadding + textRotationAngle - txtPaint.measureText(text);
		} else if ((align & 7) == 6) {
			// Center: half the leftover width; x 10, width 100, text 40 gives 40.
			containerExtraPadding = containerExtraPadding + (textRotationAngle - txtPaint.measureText(text)) / 2;
		}

		if ((align & 0x38) == 40) {
			verticalSpaceToCenter = verticalSpaceToCenter - (txtPaint.descent() - txtPaint.ascent());
		} else if ((align & 0x38) == 32) {
			verticalSpaceToCenter = verticalSpaceToCenter - (txtPaint.descent() - txtPaint.ascent()) / 2;
		}
		txtPaint.setAntiAlias(true);
		c.drawText(text, containerExtraPadding, verticalSpaceToCenter, txtPaint);
		txtPaint.setAntiAlias(true);
	}
}
