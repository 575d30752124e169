/*
 * Hosts the combo web app in a WebAppComboContainerLeafFragment and fills a header with the symbol
 * and exchange from the start parameters in the intent extras. createIntent packs those
 * parameters. The header is set up both on creation and when a new intent arrives. Creation may
 * also open TrySpreadsBottomSheet, and an OK result from combo order entry closes the screen.
 */
package atws.activity.combo.webapp;

import app.logging.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.optionsintent.MultiSelectionIntents;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.app.BaseClient;
import atws.shared.options.OptionsUtils;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.util.UiUtil;

import contract.OptionsWizardMode;

public class WebAppComboActivity extends RestWebAppActivity implements ConfigMenuSupport {
    public TextView exchangeView;
    public TextView symbolView;

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        // Phones get a fixed orientation, while tablets keep rotating freely.
        if (!BaseUIUtil.isTablet(this)) {
            UiUtil.lockOrientation(this, 7);
        }

        View header = findViewById(R.id.header_label);
        if (header != null) {
            exchangeView = header.findViewById(R.id.exchange);
            symbolView = header.findViewById(R.id.symbol);
        }

        Intent intent = getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            setupHeader(extras);
        } else {
            getLogger().warning(".onCreateGuarded header doesn't setup. Intent extras absent");
        }

        // The hint sheet appears only when the screen is not embedded, is not finishing, and the
        // hint has not yet been marked shown.
        if (!getModel2().isEmbedded() && !isFinishing() && BaseClient.getInstance().getFeatureHints().shouldShow("TRY_SPREADS")) {
            TrySpreadsBottomSheet.show4(getSupportFragmentManager());
        }
    }

    @Override
    public WebAppComboContainerLeafFragment createMainFragment() {
        WebAppComboContainerLeafFragment fragment = new WebAppComboContainerLeafFragment();
        // The container gets the same extras, so the web app starts from the parameters the header
        // shows.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public void startDefaultActivity() {
        Intent intent = MultiSelectionIntents.createDefaultIntent(this);
        // The default screen is opened in DO_NOT_ADD wizard mode.
        intent.putExtra("atws.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.getId());
        startActivity(intent);
    }

    @Override
    public boolean hasAdjustResizeMode() {
        return false;
    }

    /**
     * An empty symbol or exchange hides its view rather than keeping old text, and a missing view
     * only logs a warning. Shown values also get test ids, and the symbol is formatted for
     * display.
     */
    public final void setupHeader(Bundle extras) {
        OptionsUtils.WebAppStartParams startParams = WebAppComboFragment.getStartParams(extras);
        String symbol = startParams.getSymbol();
        String exchange = startParams.getUnderlyingContract().getExchange();

        if (symbolView != null) {
            if (StringUtils.isNotEmpty(symbol)) {
                symbolView.setVisibility(View.VISIBLE);
                BaseUIUtil.setTestId(symbolView, symbol, "SYMBOL");
                symbolView.setText(BaseUIUtil.formatSymbol(symbol));

            } else {
                symbolView.setVisibility(View.GONE);
            }
        } else {
            getLogger().warning(". setupHeader symbol was not setup. Text view was not found");
        }

        if (exchangeView != null) {
            if (StringUtils.isNotEmpty(exchange)) {
                exchangeView.setVisibility(View.VISIBLE);
                BaseUIUtil.setTestId(exchangeView, exchange, "EXCHANGE");
                exchangeView.setText(exchange);
            } else {
                exchangeView.setVisibility(View.GONE);
            }
        } else {
            getLogger().warning(". setupHeader exchange was not setup. Text view was not found");
        }
    }

    @Override
    public String getToolbarTitle() {
        return "Option chain";
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_combo_builder_in_web_app;
    }

    @Override
    public void onNewIntentHook(Intent intent) {
        // Updates the header from the new extras before the base class handles the intent.
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            setupHeader(extras);
        } else {
            getLogger().warning(".onNewIntentGuarded header doesn't setup. Intent extras absent");
        }
        super.onNewIntentHook(intent);
    }

    public static Intent createIntent(Context context, OptionsUtils.WebAppStartParams comboContract, boolean targetActivity) {
        Bundle args = WebAppComboFragment.putStartParams(new Bundle(), comboContract);
        Intent intent = new Intent();
        intent.setClass(context, WebAppComboActivity.class);
        // Stored as a flag in the extras beside the start parameters.
        intent.putExtra("atws.selectcontract.target.activity", targetActivity);
        intent.putExtras(args);
        return intent;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only an OK result from combo order entry closes this screen; every result still reaches
        // the base class.
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequestCodes.COMBO_ORDER_ENTRY) {
            finish();
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public String getSubscriptionName() {
        return "WebAppComboActivity";
    }
}
