/*
 * Hosts the post-trade screen: the launching bundle becomes the arguments of a
 * PostTradeExperienceFragment, and exit strategy results are routed to OrderActionsHelper before
 * the base class handling runs.
 */
package atws.activity.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.contractdetails2.OrderActionsHelper;
import atws.shared.activity.base.BaseSubscription;

import app.activity.base.FinishingBaseActivity;

public class PostTradeExperienceActivity extends FinishingBaseActivity {

    /**
     * Copies every entry of args into the intent extras, and createMainFragment passes them to the
     * fragment.
     */
    public static Intent createIntent(Context context, Bundle args) {
        Intent intent = new Intent(context, PostTradeExperienceActivity.class);
        intent.putExtras(args);
        return intent;
    }

    @Override
    public PostTradeExperienceFragment createMainFragment() {
        PostTradeExperienceFragment postTradeExperienceFragment = new PostTradeExperienceFragment();
        postTradeExperienceFragment.setArguments(getIntent().getExtras());
        return postTradeExperienceFragment;
    }

    @Override
    public BaseSubscription getSubscription4() {
        return BaseSubscription.DEFAULT;
    }

    @Override
    public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data) {
        // The exit strategy helper gets the result first, then the base class processes it.
        OrderActionsHelper.onExitStrategyResult(this, requestCode, resultCode, data);
        super.onActivityResultGuarded2(requestCode, resultCode, data);
    }

    @Override
    public String loggerName() {
        return "PostTradeExperienceActivity";
    }
}
