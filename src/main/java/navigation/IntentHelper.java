package navigation;

import android.app.Activity;
import android.content.Intent;

import atws.activity.base.BaseActivity;
import atws.activity.base.RequestCodeHost;

/**
 * Prepares an intent that a fragment starts: like the screens' own starts
 * (BaseActivity.prepareIntent), the started screen gets a counter of its own, which keys its
 * subscription.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    public static void prepare(Activity activity, Intent intent) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).prepareIntent(intent);
        } else if (!intent.hasExtra("atws.intent.counter")) {
            intent.putExtra("atws.intent.counter", RequestCodeHost.nextRequestCode());
        }
    }
}
