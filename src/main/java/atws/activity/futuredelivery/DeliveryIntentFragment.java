/*
 * Shows a web app of type IServer_AccountSupport_SSO, with a DeliveryIntentSubscription keyed by a
 * delivery key taken from the fragment arguments. createSubscription reads the key from the
 * "atws.activity.conidExchange" extra, or from a "conid" uri query when that extra is empty.
 * onNewIntent replaces the arguments and reloads the existing subscription with the new key. Once
 * the view is ready, a privacy-mode snackbar is attached to the web view.
 */
package atws.activity.futuredelivery;

import app.logging.StringUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.StateFlags;
import atws.activity.melneno.WebDrivenFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;

import delivery.DeliveryIntentSubscription;

import org.json.JSONException;

import utils.PrivacyModeSnackbar;

import melneno.WebAppType;

public class DeliveryIntentFragment extends WebDrivenFragment<DeliveryIntentSubscription> {

    public static DeliveryIntentFragment newInstance(Bundle bundle) {
        DeliveryIntentFragment result = new DeliveryIntentFragment();
        result.setArguments(bundle);
        return result;
    }

    @Override
    public boolean shouldShowTitleBar() {
        return true;
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.IServer_AccountSupport_SSO;
    }

    @Override
    public void onNewIntent(Intent intent) {
        setArguments(intent.getExtras());
        DeliveryIntentSubscription subscription = getWebSubscription();
        // Unlike createSubscription, this reads only the conidExchange extra. requireArguments
        // throws if the new intent carried no extras, because setArguments above stored null.
        subscription.setDeliveryKey(requireArguments().getString("atws.activity.conidExchange"));
        subscription.reload();
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);

        new PrivacyModeSnackbar().showInFragment(this, getContentView().findViewById(R.id.tws_web_view));
    }

    @Override
    public DeliveryIntentSubscription createSubscription(SubscriptionKey key, Object ... args) {
        DeliveryIntentSubscription subscription = new DeliveryIntentSubscription(key);
        String string = getArguments().getString("atws.activity.conidExchange");
        // fall back to the conid given in the uri query ("conid=...")
        if (StringUtils.isEmpty(string)) {
            String string2 = getArguments().getString("atws.uri.query");
            // Example: the query "conid=12345" has '=' at index 5, so substring(6) gives "12345".
            // A query that starts with "conid" but has no '=' gives indexOf -1, so the whole query
            // string becomes the key.
            if (string2 != null && string2.startsWith("conid")) {
                string = string2.substring(string2.indexOf('=') + 1);
            }
        }
        subscription.setDeliveryKey(string);
        return subscription;
    }

    @Override
    public StateFlags getContentType() {
        return StateFlags.COMPACT;
    }

    @Override
    public String getSubscriptionName() {
        return "DeliveryIntentFragment";
    }
}
