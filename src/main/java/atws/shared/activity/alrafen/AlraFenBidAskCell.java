/*
 * Text cell that paints a size bar and an overlay behind its text. It widens its start padding
 * when the bar shows a type label. The background is a stack of layers: a bottom color, the bar
 * painter in the middle and a fixed overlay on top. The setters change the color, the font size
 * and the bar's column, and each change that can alter the label calls updatePadding.
 */
package atws.shared.activity.alrafen;

import app.fenvenia.SizeBarDrawable;
import app.elvenor.OrderRowModel;
import resources.ResourceUtils;
import app.logging.StringUtils;
import app.resources.DimenRes;
import app.resources.ResourceIds;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import atws.shared.ui.table.FixedColumnTextView;

public class AlraFenBidAskCell extends FixedColumnTextView {

    public AlraFenBidAskCell( Context context, AttributeSet attrs) {
        super( context, attrs);
        initialize( context);
    }

    private void initialize( Context context) {
        backgroundDrawable = new ColorDrawable();

        TextPaint textPaint = getPaint();
        // The bar painter gets its own copy of the cell's paint, so setFontSize must set the text
        // size on both paints.
        TextPaint bidAskPaint = new TextPaint( textPaint);

        cellPainter = new SizeBarDrawable(bidAskPaint, context);

        setBackgroundDrawable(new LayerDrawable(new Drawable[]{backgroundDrawable, cellPainter, ResourceUtils.getDrawable(ResourceIds.cellOverlay)}));
    }

    @Override
    public void setFontSize( float size) {
        super.setFontSize(size);
        cellPainter.getPaint().setTextSize(size);

        updatePadding();
    }

    public final void updatePadding() {
        int paddingStart = 0;

        // The start padding is half the font size rounded up while a type label is present: a font
        // size of 15 gives ceil(7.5) = 8. Without a label it is 0.
        if (cellPainter.getText() != null && !StringUtils.isEmpty(cellPainter.getText().getTypeLabel())) {
            paddingStart = (int) Math.ceil(getFontSize() / 2.0F);
        }

        // Padding is set again only when the start value changes. The other three sides take the
        // fixed padding resource.
        if (paddingStart != getPaddingStart()) {
            setPaddingRelative(paddingStart, padding, padding, padding);
        }
    }

    public void setMainBackgroundColor(int color) {
        backgroundDrawable.setColor(color);
    }

    public void setSizeInfo(OrderRowModel.OrderTypeColumn typeColumn) {
        this.setText(typeColumn.getDisplayLabel());
        cellPainter.setText(typeColumn);

        updatePadding();
    }

    public final int padding = ResourceUtils.getDimensionPixelSize(DimenRes.cellPadding);
    public SizeBarDrawable cellPainter;
    public ColorDrawable backgroundDrawable;
}
