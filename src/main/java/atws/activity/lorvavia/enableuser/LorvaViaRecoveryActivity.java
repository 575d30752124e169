/*
 * Starts the recovery flow. createIntent packs the host fragment's arguments into an intent extra,
 * and createHostFragment reads them back under the same key, so both must use the same key string.
 */
package atws.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.app.R;

import app.lorvavia2.LorvaViaBaseActivity;
import resources.StringResources;

public class LorvaViaRecoveryActivity extends LorvaViaBaseActivity {
    /**
     * isSecondDevice is turned into the host fragment's arguments here, so the flow gets it
     * without reading intent extras itself.
     */
    public static Intent createIntent(Context context, boolean isSecondDevice) {
        Intent intent = new Intent(context, LorvaViaRecoveryActivity.class);
        Bundle arguments = LorvaViaRecoveryHostFragment.createArguments(isSecondDevice);
        intent.putExtra("atws.activity.lorvavia.enableuser.Arguments", arguments);
        return intent;
    }

    public static void start(Context context, boolean isSecondDevice) {
        context.startActivity(createIntent(context, isSecondDevice));
    }

    @Override
    public LorvaViaRecoveryHostFragment createHostFragment() {
        LorvaViaRecoveryHostFragment hostFragment = new LorvaViaRecoveryHostFragment();
        // The fragment receives the exact bundle placed by createIntent; without that extra its
        // arguments are null.
        hostFragment.setArguments(getIntent().getBundleExtra("atws.activity.lorvavia.enableuser.Arguments"));
        return hostFragment;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        // Set after the base content setup, so this recovery title is the one shown.
        setTitle(StringResources.getString(R.string.LORVAVIA_RECOVERY_TITLE));
    }

    @Override
    public String loggerName() {
        return "LorvaViaRecoveryActivity";
    }
}
