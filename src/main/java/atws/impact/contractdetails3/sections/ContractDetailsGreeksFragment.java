/*
 * Shows option greeks for a contract record as a section whose market data is never hidden. Each
 * record passed through setRecord2 while resumed is bound to the greek view found in onViewReady.
 */
package atws.impact.contractdetails3.sections;

import app.impact.icons.FlagSet;

import android.os.Bundle;
import android.view.View;

import atws.app.R;
import atws.shared.ui.ImpactOptionGreekView;
import atws.shared.util.LinksUtils2;

import control.Record;

import org.json.JSONException;

public class ContractDetailsGreeksFragment extends BaseMarketDataFragment {

    public ImpactOptionGreekView greekView;

    @Override
    public FlagSet getRowFlags() {
        // Returns the greek label set as this section's row flags.
        return ImpactOptionGreekView.GREEK_LABELS;
    }

    @Override
    public void onViewReady(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(v, savedInstanceState);
        greekView = v.findViewById(R.id.greek_section);

        // The info icon is bound to the options greeks FAQ entry.
        LinksUtils2.bindFaqClick(
                v.findViewById(R.id.infoSign),
                "options_greeks");
    }

    @Override
    public boolean isMarketDataHidden() {
        return false;
    }

    @Override
    public void updateMarketData(Record record) {
        greekView.bind(record);
    }

    @Override
    public String loggerName() {
        return "ContractDetailsGreeksFragment";
    }
}
