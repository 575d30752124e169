/*
 * Shows futures spreads for a symbol, with the symbol, the first exchange and an optional exchange
 * picker in the header, and hosts a FutureSpreadFragment that receives the launch intent's extras.
 * onResumeSetup first moves the spinner to the subscription's current exchange and then attaches
 * its listener. A user selection then passes through onSpinnerItemSelected and
 * applySelectedExchange to the fragment's changeExchange. The toolbar navigation button and the
 * back key both finish with RESULT_CANCELED, and onBeforeDestroy detaches the spinner's listener
 * and adapter.
 */
package atws.activity.futurespread;

import app.logging.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import futurespread.ExchangeHelper;
import subscription.FutureSpreadBaseSubscription;

import java.util.List;

public class FutureSpreadActivity extends FragmentHostActivity implements ConfigMenuSupport {
    /**
     * Set in onCreateContent and nulled in onBeforeDestroy; onResumeSetup and
     * applySelectedExchange check it for null before use.
     */
    public Spinner exchangeSpinner;

    public static Intent createIntent(Context context, String conidExchange, List<String> exchangeList, String symbol, boolean selectContractActivity, int counter) {
        Intent intent = new Intent();
        intent.putExtra("atws.activity.conidExchange", conidExchange);
        // The list is stored as a String array extra; a null exchangeList throws
        // NullPointerException at toArray.
        intent.putExtra("atws.activity.exchangelist", exchangeList.toArray(new String[0]));
        intent.putExtra("atws.activity.symbol", symbol);
        intent.putExtra("atws.selectcontract.target.activity", selectContractActivity);
        intent.putExtra("atws.intent.counter", counter);
        intent.setClass(context, FutureSpreadActivity.class);
        return intent;
    }

    private void launchConfigMenu() {
        startActivity(ExchangeHelper.createConfigMenuIntent(this));
    }

    private void onSearchClicked(View view) {

        launchConfigMenu();
    }

    @Override
    public void onCreateContent(Bundle bundle) {

        super.onCreateContent(bundle);

        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            // The toolbar's navigation button behaves like back: it finishes with RESULT_CANCELED
            // through onBackNavigation.
            toolbar.getNavigationView().setOnClickListener(v -> {
                onBackNavigation(v);
            });
        }

        // Populate header values
        TextView symbH = findViewById(R.id.symbol);
        TextView exchH = findViewById(R.id.exchange);

        // here is the place we expect too see list of the extra exchanges
        // or singe string value if exchange list is empty or contains single element
        // we show exchange spinner if #values > 1
        String symb = null;
        final Bundle extras = getIntent().getExtras();

        // Without extras, symb stays null, so the symbol header shows no text.
        if (null != extras) {
            symb = extras.getString("atws.activity.symbol");
        }

        List<String> exchangeValues = ExchangeHelper.getExchanges(extras);

        symbH.setText(symb);
        BaseUIUtil.tagView(symbH, symb, "SYMBOL");

        // Only the first exchange goes into the header text; with an empty list the exchange
        // header is left as inflated.
        if ( !exchangeValues.isEmpty()) {
            final String exchValue = exchangeValues.get(0);
            exchH.setText(exchValue);
            BaseUIUtil.tagView(exchH, exchValue, "EXCHANGE");
        }

        exchangeSpinner = findViewById(R.id.exchange_spinner);

        // The spinner is shown only when there are at least two exchanges; see
        // initExchangeSpinner.
        initExchangeSpinner(exchangeSpinner, getContext(), exchangeValues);

        BaseUIUtil.tagView(exchangeSpinner, null, "EXCHANGE_SPINNER");
    }

    @Override
    public void onBeforeDestroy() {

        // The listener is an anonymous class holding FutureSpreadActivity.this. Clearing it and
        // the adapter stops the spinner view from referencing this activity after destruction.
        if (exchangeSpinner != null) {
            exchangeSpinner.setOnItemSelectedListener(null);
            exchangeSpinner.setAdapter(null);
            exchangeSpinner = null;
        }

        super.onBeforeDestroy();
    }

    @Override
    public FutureSpreadFragment createMainFragment() {

        FutureSpreadFragment result = new FutureSpreadFragment();
        result.setArguments(getIntent().getExtras());
        return result;
    }

    @Override
    public boolean isThemeable() {

        return true;
    }

    /**
     * Initialize exchange spinner contains allowed exchange values.
     */
    public final void initExchangeSpinner(Spinner spinner, final Context context, final List<String> values) {

        if (spinner == null) {
            getLogger().log(".initExchangeSpinner Exchange spinner is not initialized!");
            return;
        }

        // The spinner does not save or restore its own position. Instead, selectCurrentExchange
        // sets the selection from the subscription on every resume.
        spinner.setSaveEnabled(false);

        // Example: values ["X"] hides the spinner and sets no adapter; values ["X", "Y"] gets an
        // adapter with both items and becomes visible.
        if (values.size() < 2) {
            spinner.setVisibility(View.GONE);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.combo_exch_select_spinner_item, values);
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isMaxWidthDisabled() {

        return true;
    }

    public final void onBackNavigation(View view) {

        // The cancel result tells a caller started for result that no choice was made.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean shouldShowMenu() {

        // The menu follows isMenuEnabled rather than being forced on or off.
        return isMenuEnabled();
    }

    public final void applySelectedExchange() {

        final FutureSpreadFragment content = (FutureSpreadFragment) getMainFragment();

        if (exchangeSpinner != null && content != null) {
            // getSelectedItem returns null when nothing is selected, which the isNotEmpty check
            // below filters out along with an empty string.
            String exch = (String)exchangeSpinner.getSelectedItem();

            if (StringUtils.isNotEmpty(exch)) {
                content.changeExchange(exch);
            }
        }
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();

        if (exchangeSpinner != null) {
            // Any selection callback this triggers reaches changeExchange, which returns early
            // when the exchange equals the subscription's current one, so no reload happens.
            selectCurrentExchange();
            exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    onSpinnerItemSelected(FutureSpreadActivity.this);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Select spinner item according to current exchange value
     * defined in associated subscription.
     */
    public final void selectCurrentExchange() {

        // This can run before the fragment or its subscription exist; in that case the spinner
        // keeps its position.
        final FutureSpreadFragment fragment= (FutureSpreadFragment) getMainFragment();

        if (fragment == null) {
            return; // not initialized yet
        }

        FutureSpreadBaseSubscription subscription = fragment.getSubscription();

        if (subscription == null) {
            return; // not initialized yet
        }

        String exchange = subscription.getExchange();
        AdapterView<?> spinner = exchangeSpinner;

        // The first item equal to the subscription's exchange is selected. Example: items ["X",
        // "Y"] with exchange "Y" selects index 1. If nothing matches, the selection is left
        // unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {

            if (exchange.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    @Override
    public int getHeaderLayoutRes() {

        return R.layout.window_title_future_spread;
    }

    @Override
    public void onBackPressed() {

        // The back key gives the same cancel result as the toolbar navigation button.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public String getSubscriptionName() {

        return "FutureSpreadActivity";
    }

    @Override
    public View.OnClickListener createSearchClickListener() {

        // Search clicks open the exchange config menu built by ExchangeHelper instead of a search
        // screen.
        return this::onSearchClicked;
    }

    /**
     * Static entry point used by the spinner listener to apply the newly selected exchange.
     */
    public static void onSpinnerItemSelected(FutureSpreadActivity activity) {
        activity.applySelectedExchange();
    }
}
