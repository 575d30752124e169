package atws.impact.melneno.restapiwebapp.news2;

import app.news.NewsSubscription;

import atws.activity.melneno.restapiwebapp.news2.BaseNewsFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

/**
 * The news web app of the impact screens. It is opened with the page to show in its arguments
 * (the news of a contract, or a story), which the subscription takes over.
 */
public class ImpactNewsFragment extends BaseNewsFragment<NewsSubscription> {
    @Override
    public int getTitleResId() {
        return R.string.NEWS;
    }

    @Override
    public NewsSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        NewsSubscription subscription = new NewsSubscription(key, params != null ? params : new WebAppParams());
        subscription.restoreFromBundle(getArguments());
        return subscription;
    }
}
