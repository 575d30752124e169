/*
 * Text view that, when built from XML, shows the brand label string resolved with two named
 * tokens, and hides itself in paper mode.
 */
package atws.shared.ui;

import resources.StringResources;

import app.resources.StringIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import control.Control;

public class ImpactBrandLabelView extends AppCompatTextView {
    public ImpactBrandLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setText(StringResources.getStringWithTokens(StringIds.impact_brand_label, "${mobileTws}", "${companyNameLong}"));
        // GONE rather than INVISIBLE, so the label takes no layout space in paper mode.
        setVisibility(Control.isPaperMode() ? View.GONE : View.VISIBLE);
    }
}
