/*
 * Connects the column-chooser web app to a ColumnsChooserSubscription configured from launch
 * extras. createSubscription configures a new subscription from the fragment arguments.
 * onNewIntent reconfigures an active one from the new intent and reloads it.
 */
package atws.activity.sydalio;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.WebDrivenFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;

import columns.ColumnsChooserSubscription;

import melneno.WebAppType;

public class WebAppColumnsChooserFragment extends WebDrivenFragment<ColumnsChooserSubscription> implements ConfigMenuSupport {
    @Override
    public WebAppType getWebAppType() {
        return WebAppType.IServer;
    }

    @Override
    public boolean shouldShowMenu() {
        return isMenuAvailable();
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionKey(String type, BaseSubscription.SubscriptionKey key, int viewGroup) {
        // The key is built from the type and parent key only; the view group plays no part.
        return new BaseSubscription.SubscriptionKey(type, key);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        ColumnsChooserSubscription subscription = getSubscription4();
        // A missing or inactive subscription is left alone; new extras reach only an active one,
        // through reload.
        if (subscription != null && subscription.isActive()) {
            initializeSubscription(subscription, intent.getExtras());
            subscription.reload();
        }
    }

    @Override
    public ColumnsChooserSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... additionalArguments) {
        ColumnsChooserSubscription subscription = new ColumnsChooserSubscription(key);
        initializeSubscription(subscription, getArguments());
        return subscription;
    }

    /**
     * Null extras or absent keys give a null layout id, type and security type, which are passed
     * on unchanged.
     */
    public final void initializeSubscription(ColumnsChooserSubscription subscription, Bundle extras) {
        String layoutId = extras != null ? extras.getString("atws.layout_id") : null;
        String layoutType = extras != null ? extras.getString("atws.layout_type") : null;
        String secType = extras != null ? extras.getString("atws.activity.secType") : null;
        getLogger().log(String.format(".initializeSubscription: layoutId=%s, layoutType=%s)", layoutId, layoutType), true);
        subscription.setLayout(layoutId, layoutType);
        subscription.setSecType(secType);
    }

    @Override
    public String getSubscriptionName() {
        return "WebAppColumnsChooserFragment";
    }
}
