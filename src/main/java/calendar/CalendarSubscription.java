package calendar;

import app.logging.StringUtils;

import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import melneno.RestWebAppName;

/**
 * The calendar web app: events and earnings, of all contracts or, after an inline search, of one.
 */
public class CalendarSubscription extends RestWebAppSubscription {

    public CalendarSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppInitDataLogic(this, RestWebAppName.CALENDAR, getInitData());
    }

    /**
     * The title of the params; null when they have none.
     */
    public String getTitle() {
        return getInitDataOrEmpty().getTitle();
    }

    /**
     * The page reported that it is ready.
     */
    public boolean isReady() {
        return isWebAppReady();
    }

    /**
     * The calendar shows one contract, chosen by an inline search.
     */
    public boolean isInlineSearch() {
        return StringUtils.isNotEmpty(getInitDataOrEmpty().getConidExStr());
    }

    /**
     * The page is loaded again at the address composed from the params (an inline search changes
     * their contract).
     */
    @Override
    public void reload() {
        reloadWebApp();
    }

    @Override
    public String getSubscriptionName() {
        return "CalendarSubscription";
    }
}
