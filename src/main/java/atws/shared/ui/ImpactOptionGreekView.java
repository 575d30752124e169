/*
 * Compound LinearLayout for an option's four greeks. init, run from the constructor, inflates the
 * greek layout and caches the delta, gamma, theta and vega text views. bind writes each record
 * value into its matching view. GREEK_LABELS is a shared FlagSet of four market data fields.
 */
package atws.shared.ui;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import control.Record;

public class ImpactOptionGreekView extends LinearLayout {
    public static final FlagSet GREEK_LABELS = new FlagSet(MarketDataField.tag65, MarketDataField.tag66, MarketDataField.tag68, MarketDataField.tag67);
    public TextView gammaView;
    public TextView thetaView;
    public TextView vegaView;
    public TextView deltaView;

    public ImpactOptionGreekView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {
        inflate(context, LayoutIds.impact_option_greek, this);
        // NO_GRAVITY leaves the children at the layout's default top-start position.
        setGravity(Gravity.NO_GRAVITY);
        gammaView = findViewById(ViewIds.gamma_value);
        thetaView = findViewById(ViewIds.theta_value);
        vegaView = findViewById(ViewIds.vega_value);
        deltaView = findViewById(ViewIds.delta_value);
    }

    /**
     * Each view gets only its own value, so the order of these four calls doesn't matter.
     */
    public void bind(Record record) {
        deltaView.setText(record.delta());
        gammaView.setText(record.gamma());
        thetaView.setText(record.theta());
        vegaView.setText(record.vega());
    }
}
