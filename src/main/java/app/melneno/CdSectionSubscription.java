/*
 * Connects a web-driven subscription to one named section view inside a hosting activity or
 * fragment. Binding the host through onActivityBind, preBind or preBindFragment calls
 * bindProvider, which asks the SectionProvider for the section matching sectionName and attaches
 * it through bindSection. Unbinding deactivates the subscription and clears the view.
 * pendingUnbind links the two: unbind sets it, so the next bindProvider makes the subscription
 * active again. Received JSON is reduced to its "P" payload before the page gets it.
 */
package app.melneno;

import android.app.Activity;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebDrivenView;
import atws.shared.activity.base.BaseSubscription;

import org.json.JSONObject;

import app.gardenor.PerformanceDetailsWebViewWrapper;

import utils.CommonUtils2;

/**
 * Encapsulates subscription to the field of BaseActivity section.
 */
public abstract class CdSectionSubscription extends WebDrivenSubscription {

    public SectionProvider boundActivity;
    public boolean pendingUnbind;
    public final String sectionName;
    public String sectionKey;

    public CdSectionSubscription(String name) {
        super(BaseSubscription.SubscriptionKey.DEFAULT);
        sectionName = name;
    }

    /**
     * Sets pendingUnbind so that a later bindProvider knows to reactivate; the activity argument
     * is not used.
     */
    public void unbindActivity(BaseActivity activity) {
        setActive(false);
        pendingUnbind = true;
        boundActivity = null;
        setGuiComponent(null);
    }

    public final void bindSection(PerformanceDetailsWebViewWrapper wrapper) {
        // A null wrapper means the host has no such section, so the view is cleared rather than
        // left pointing at an older one.
        if (wrapper != null) {
            wrapper.setSubscription(this);
            setGuiComponent(wrapper);
        } else {
            setGuiComponent(null);
            CommonUtils2.logDebug(this.getClass().getSimpleName() + ".bindGuiComponent(...): nothing to bind - GUI section could be disabled by user. ");
        }
    }

    /**
     * The section view that shows the page, null while the section has none.
     */
    public WebDrivenView getWrapper() {
        return getConsumer();
    }

    public void attachToActivity(Activity activity) {
        attachActivity(activity);
    }

    /**
     * Requests the page data now; with force even while not subscribed.
     */
    public void forceSubscribe(boolean force) {
        resubscribe(force);
    }

    public final void bindProvider(SectionProvider provider) {
        boundActivity = provider;
        bindSection(provider.findSection(sectionName));
        // Reactivates only after an unbind, and a first bind leaves the active state as it was;
        // this runs even when findSection returned null.
        if (pendingUnbind) {
            setActive(true);
            pendingUnbind = false;
        }
    }

    @Override
    public void preBind(BaseActivity activity) {
        // A host that is not a SectionProvider is only logged, and the superclass preBind still
        // runs.
        if (activity instanceof SectionProvider) {
            bindProvider((SectionProvider) activity);
        } else {
            CommonUtils2.logError(String.format(this.getClass().getSimpleName() + ".preBind(...): activity type %s isn't ready for CdSectionWebApp", activity));
        }
        super.preBind(activity);
    }

    @Override
    public void onActivityUnbind(Activity activity) {
        unbindActivity((BaseActivity) activity);
    }

    @Override
    public void onActivityBind(Activity activity) {
        preBind((BaseActivity) activity);
    }

    @Override
    public void preBindFragment(BaseFragmentHost fragment) {
        if (fragment instanceof SectionProvider) {
            bindProvider((SectionProvider) fragment);
            // Unlike the activity path, a fragment bind refreshes right away.
            refresh();
        } else {
            CommonUtils2.logError(String.format(this.getClass().getSimpleName() + ".preBind(...): fragment type %s isn't ready for CdSectionWebApp", fragment));
        }
        super.preBindFragment(fragment);
    }


    @Override
    public String preProcessReceivedData(JSONObject input) {
        JSONObject payload = input.optJSONObject("P");
        if (logger().extLogEnabled()) {
            logger().log(String.format(".preProcessReceivedData(...): type=%s (data=%s)", input.optString("T"), input));
        }
        String res = null;
        // Returns null when "P" is absent or an empty object; for example {"T":"x","P":{"a":1}}
        // yields {"a":1} as text.
        if (payload != null && payload.length() > 0) {
            res = payload.toString();
        }
        return res;
    }

    /**
     * Lets the section fill a watchlist item built for its contract; by default the builder is
     * left as it is.
     */
    public void updateQuoteItem(app.quote.QuotePersistentItem.Builder b) {
    }

    public String getSectionKey() {
        return sectionKey;
    }

    public void setSectionKey(String key) {
        sectionKey = key;
    }
}
