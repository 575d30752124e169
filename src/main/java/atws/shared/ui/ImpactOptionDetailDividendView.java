/*
 * Compound LinearLayout for three dividend lines. init runs from the constructor: it inflates the
 * dividend layout into the view, centers children vertically, applies the background and one
 * padding value, and caches the three text views. bind then copies the record's primary, secondary
 * and tertiary dividend values into them, so it can be called as soon as the view exists.
 */
package atws.shared.ui;

import resources.StringResources;

import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import control.Record;

public class ImpactOptionDetailDividendView extends LinearLayout {
    public TextView primaryText;
    public TextView secondaryText;
    public TextView tertiaryText;

    public ImpactOptionDetailDividendView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {
        // Inflating with this as root adds the layout's views as children, which is why the
        // findViewById calls below find them.
        inflate(context, LayoutIds.impact_option_detail_dividend, this);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(ResourceIds.impact_option_detail_dividend_background);
        int padding = StringResources.getDimensionPixelSize(DimenRes.impact_option_detail_dividend_padding);
        // The same dimension is used on all four sides.
        setPadding(padding, padding, padding, padding);
        primaryText = findViewById(ViewIds.dividend_primary);
        secondaryText = findViewById(ViewIds.dividend_secondary);
        tertiaryText = findViewById(ViewIds.dividend_tertiary);
    }

    /**
     * Needs a non-null record; each value is set as returned, with no formatting here.
     */
    public void bind(Record record) {
        primaryText.setText(record.dividendPrimaryValue());
        secondaryText.setText(record.dividendSecondaryValue());
        tertiaryText.setText(record.dividendTertiaryValue());
    }
}
