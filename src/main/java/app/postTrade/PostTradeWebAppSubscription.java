/*
 * Configures a REST web app subscription for the post-trade screen. The subscription is dropped on
 * disconnect and reports a fixed web app name. It builds an inner URL logic bound to this
 * subscription and to RestWebAppName.POST_TRADE. That logic takes the account index from the init
 * data's conid, or null when there is no init data.
 */
package app.postTrade;

import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import melneno.RestWebAppName;

public class PostTradeWebAppSubscription extends RestWebAppSubscription {

    public PostTradeWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        super(key, initData);
    }

    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    public String getWebAppName() {
        return "PostTradeWebAppSubscription";
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new PostTradeUrlLogic(getInitData());
    }

    /**
     * An inner, non-static class, so it can hand the enclosing subscription to its superclass.
     */
    public class PostTradeUrlLogic extends RestWebAppInitDataLogic {

        public PostTradeUrlLogic(WebAppParams params) {
            super(PostTradeWebAppSubscription.this, RestWebAppName.POST_TRADE, params);
        }

        @Override
        public Integer getAccountIndex() {
            return initData != null ? initData.getConid() : null;
        }
    }
}
