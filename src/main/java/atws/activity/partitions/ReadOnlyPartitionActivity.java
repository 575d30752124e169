/*
 * Hosts ReadOnlyPartitionFragment and passes it the launching intent's extras as its arguments,
 * under a toolbar titled from the PORTFOLIO string with a back drawable. The static entry points
 * build that intent. They pick the impact or the standard activity class and put the partition id.
 * When a model id is given, they also put the model id and, if the store holds that model, its raw
 * data as a string. They then start the activity from the current one. Nothing is started when the
 * partition id is empty or there is no current activity.
 */
package atws.activity.partitions;

import resources.AndroidResources;

import app.logging.StringUtils;

import app.nav.ActivityDialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.impact.portfolio.ia.ImpactReadOnlyPartitionActivity;
import atws.shared.ui.TwsToolbar;

import control.AppType;

import ui.logo.IaPartitionData;

public class ReadOnlyPartitionActivity extends FragmentHostActivity {
    @Override
    public ReadOnlyPartitionFragment createMainFragment() {
        ReadOnlyPartitionFragment f = new ReadOnlyPartitionFragment();
        // The fragment reads PARTITION_ID in onCreateGuarded2 and the model extras in onViewReady
        // from these arguments, so the launching intent must carry them.
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        TwsToolbar toolbar = getToolbar();
        toolbar.setTitleText(getPortfolioTitle());
        setNavDrawable(TwsToolbar.NavDefaultDrawable.BACK);
        onMenuChanged(8);
    }

    public String getPortfolioTitle() {
        return AndroidResources.getString(R.string.PORTFOLIO);
    }

    @Override
    public String getSubscriptionName() {
        return "ReadOnlyPartitionActivity";
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean isFeedbackAllowed() {
        return false;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_privacy_back;
    }

    @Override
    public boolean isImpactApp() { return false; }

    @Override
    public void onNavMenuClick(View navMenuView) {
        // The navigation icon is set to the back drawable, so tapping it just closes this screen.
        finish();
    }

    public static void showPartition(String partitionId, String modelId) {
        startPartitionActivity(partitionId, modelId);
    }

    public static void showPartitionById(String partitionId) {
        // With a null model id, no model extras are put, so the fragment does not register its
        // logo listener and loads no partition data.
        startPartitionActivity(partitionId, null);
    }

    public static void startPartitionActivity(String partitionId, String modelId) {
        Activity currentActivity = ActivityDialogs.getCurrentActivity();
        if (StringUtils.isNotEmpty(partitionId) && currentActivity != null) {
            Class<?> activityClass;
            if (AppType.impact()) {
                activityClass = ImpactReadOnlyPartitionActivity.class;
            } else {
                activityClass = ReadOnlyPartitionActivity.class;
            }

            Intent intent = new Intent(currentActivity, activityClass);
            intent.putExtra(ReadOnlyPartitionFragment.PARTITION_ID, partitionId);
            if (StringUtils.isNotEmpty(modelId)) {
                intent.putExtra(ReadOnlyPartitionFragment.PARTITION_IA_CONTRACT_DETAILS_MODEL, modelId);
                // Raw data is added only when the store already holds this model; without it, the
                // fragment falls back to loading the partition by model id.
                IaPartitionData.PartitionData data = IaPartitionData.Store.getById(modelId);
                if (data != null) {
                    intent.putExtra(ReadOnlyPartitionFragment.PARTITION_IA_CONTRACT_DETAILS_DATA, data.getRawData().toString());
                }
            }

            currentActivity.startActivity(intent);
        }
    }
}
