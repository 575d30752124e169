/*
 * Shows post-trade data for a combo contract as a REST web app section. createArguments stores the
 * contract id and the contract's string form in WebAppParams under the web app data key.
 * createSubscription wraps the key and params it is given in a PostTradeWebAppSubscription, and
 * the fragment uses the section layout with the plain RestApi web app type.
 */
package atws.activity.melneno.restapiwebapp.posttrade;

import app.contracts.ComboContract;

import android.os.Bundle;

import app.postTrade.PostTradeWebAppSubscription;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import melneno.WebAppType;

public class PostTradeWebAppFragment extends RestWebAppFragment<PostTradeWebAppSubscription> {
    public static Bundle createArguments(ComboContract comboContract) {
        Bundle bundle = new Bundle();
        WebAppParams params = new WebAppParams();
        params.setConid(comboContract.getConId());
        params.setConidExStr(comboContract.toString());
        bundle.putParcelable("atws.activity.webapp.url.data", params);
        return bundle;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.web_driven_layout_section;
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi;
    }

    @Override
    public PostTradeWebAppSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams params) {
        return new PostTradeWebAppSubscription(subscriptionKey, params);
    }

    @Override
    public String getLogTag() {
        return "PostTradeWebAppFragment";
    }
}
