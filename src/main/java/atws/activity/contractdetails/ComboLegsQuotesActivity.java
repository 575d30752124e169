/*
 * Quotes screen for the legs of one combo contract. createIntent reads the combo's record,
 * collects each leg's contract spec into a list, and stores that list, the combo's conid-exchange
 * and a null legs position as intent extras. createMainFragment forwards those extras to
 * ComboLegsQuotesFragment, which reads the list and the exchange. The options menu, search and
 * tooltips are turned off here, and the navigation button acts as back.
 */
package atws.activity.contractdetails;

import app.contracts.ComboContract;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import atws.activity.quotes.BaseRegularQuotesFragment;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;

import control.Record;

import java.util.ArrayList;
import java.util.List;

public class ComboLegsQuotesActivity extends QuotesActivity {

    public static Intent createIntent(Context context, ContractDetailsViewModel comboRecord) {
        Intent intent = new Intent(context, ComboLegsQuotesActivity.class);
        Record regularRecord = comboRecord.getRecord();
        ArrayList legsConids = new ArrayList<>();
        for (ComboContract.ComboLeg leg : (List<ComboContract.ComboLeg>) regularRecord.contract().getLegs()) {
            // Each leg contributes its contract spec, which the fragment later looks up in storage
            // to build the row for that leg.
            legsConids.add(leg.getContract().getSpec());
        }
        // The fragment reads these two keys from its arguments, so they must match the strings it
        // uses.
        intent.putExtra("atws.combo.contractdetails.legs.conids", legsConids);
        intent.putExtra("atws.activity.conidExchange", regularRecord.getConidExchange());
        intent.putExtra("atws.activity.legs.position", (String) null);
        return intent;
    }

    @Override
    public BaseRegularQuotesFragment createMainFragment() {
        ComboLegsQuotesFragment comboLegsQuotesFragment = new ComboLegsQuotesFragment();
        comboLegsQuotesFragment.setArguments(getIntent().getExtras());
        return comboLegsQuotesFragment;
    }

    @Override
    public boolean isTransparent() { return false; }

    @Override
    public boolean hasPendingWork() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onNavMenuClick(View view) {
        onBackPressed();
    }

    @Override
    public View.OnClickListener createSearchClickListener() {
        return null;
    }

    @Override
    public boolean supportsTooltips() { return false; }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_privacy_back;
    }
}
