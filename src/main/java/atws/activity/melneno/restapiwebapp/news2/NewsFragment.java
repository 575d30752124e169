/*
 * Shows the news web app on the classic screens, titled with the NEWS string, with a
 * NewsSubscription built from the screen's params.
 */
package atws.activity.melneno.restapiwebapp.news2;

import app.news.NewsSubscription;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

/**
 * The news web app of the classic screens.
 */
public class NewsFragment extends BaseNewsFragment<NewsSubscription> {
    @Override
    public int getTitleResId() {
        return R.string.NEWS;
    }

    @Override
    public NewsSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        // Null params become an empty WebAppParams.
        return new NewsSubscription(key, params != null ? params : new WebAppParams());
    }
}
