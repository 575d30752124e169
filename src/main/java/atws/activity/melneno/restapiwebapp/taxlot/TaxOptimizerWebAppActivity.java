/*
 * Opens the tax optimizer web app in a toolbar activity. createIntent packs the contract id and
 * any non-empty title, company name, trade execution id and account id into WebAppParams, and the
 * main fragment receives those extras as arguments. The toolbar title is reset to the tax
 * optimizer string whenever fragments change. The default config comes from the main fragment's
 * web app helper once that fragment exists.
 */
package atws.activity.melneno.restapiwebapp.taxlot;

import app.logging.StringUtils;

import resources.StringResources;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;
import atws.app.R;
import atws.shared.ui.TwsToolbar;
import atws.shared.web.WebAppParams;

import utils.OptionalValue;

public class TaxOptimizerWebAppActivity extends RestWebAppToolbarActivity {

    /**
     * Each optional string is stored only when isNotEmpty accepts it. accountId is stored as the
     * account allocation id, which the fragment's getInitialAccount reads to pick the starting
     * account.
     */
    public static Intent createIntent(Context context, Integer conid, String title, String companyName, String tradeExecId, String accountId) {
        Intent intent = new Intent(context, TaxOptimizerWebAppActivity.class);
        WebAppParams params = new WebAppParams();
        params.setConid(conid);
        if (StringUtils.isNotEmpty(title)) {
            params.setTitle(title);
        }
        if (StringUtils.isNotEmpty(companyName)) {
            params.setCompanyName(companyName);
        }
        if (StringUtils.isNotEmpty(tradeExecId)) {
            params.setTradeExecId(tradeExecId);
        }
        if (StringUtils.isNotEmpty(accountId)) {
            params.setAccountAllocationId(accountId);
        }
        intent.putExtra("atws.activity.webapp.url.data", params);
        return intent;
    }

    @Override
    public void onFragmentsChanged() {
        TwsToolbar toolbar = getToolbar();
        // The cast requires the toolbar's title view to be a TextView. The same fixed title is set
        // whichever fragment changed.
        TextView titleView = (TextView) toolbar.getTitleView();
        titleView.setText(StringResources.getString(R.string.TAX_OPTIMIZER));
    }

    @Override
    public TaxOptimizerWebAppFragment createMainFragment() {
        TaxOptimizerWebAppFragment fragment = new TaxOptimizerWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public OptionalValue getDefaultConfig() {
        WebDrivenFragment webDrivenFragment = (WebDrivenFragment) getMainFragment();

        // Before the main fragment exists there is no close action to offer, so an empty value is
        // returned.
        return webDrivenFragment != null ?
                webDrivenFragment.getWebAppHelper() :
                OptionalValue.empty();
    }

    @Override
    public String getLogTag() {
        return "TaxOptimizerWebAppActivity";
    }
}
