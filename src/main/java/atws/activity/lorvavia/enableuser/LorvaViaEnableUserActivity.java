/*
 * Hosts the enable-user flow in a LorvaViaEnableUserHostFragment, sets the title before the base
 * content is built, and decides streamline mode for the fragments that ask through
 * isStreamlineMode. Streamline mode is on when the static streamlineForced flag is set or the
 * launching intent carries STREAMLINE_MODE as true. Both launch helpers put that extra.
 */
package atws.activity.lorvavia.enableuser;

import app.nav.AppFacade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import AlvoVik.LorvaViaClient;
import app.action.BaseModel;
import app.lorvavia2.LorvaViaBaseActivity;
import atws.app.R;
import lorvavia.platform.LorvaViaPlatformAccessor;

public class LorvaViaEnableUserActivity extends LorvaViaBaseActivity {
    /**
     * While true, isStreamlineMode returns true for any activity, whatever its intent extra says.
     */
    public static boolean streamlineForced;

    public static int getActivityTitleId() {
        LorvaViaPlatformAccessor client = new LorvaViaPlatformAccessor(AppFacade.getPlatformAccess().getContext());
        // Uses the ADD_USER title when isAppActivatedLite2 reports true, and LORVAVIA_ENABLE_USER
        // otherwise.
        return LorvaViaClient.isAppActivatedLite2(BaseModel.isBusy(), client) ? R.string.ADD_USER : R.string.LORVAVIA_ENABLE_USER;
    }

    @Override
    public LorvaViaEnableUserHostFragment createHostFragment() {
        return new LorvaViaEnableUserHostFragment();
    }

    @Override
    public void onCreateContent(Bundle instance) {
        // Set before super.onCreateContent so the title is already in place when the base content
        // is created.
        setTitle(getActivityTitleId());
        super.onCreateContent(instance);
    }

    public static boolean isStreamlineMode(Activity activity) {
        return streamlineForced || activity.getIntent().getBooleanExtra("STREAMLINE_MODE", false);
    }

    public static void launch(Context context, boolean isStreamlineMode) {
        Intent intent = new Intent(context, LorvaViaEnableUserActivity.class);
        intent.putExtra("STREAMLINE_MODE", isStreamlineMode);
        context.startActivity(intent);
    }

    public static void launchFromFragment(Fragment fragment, boolean isStreamlineMode) {
        Intent intent = new Intent(fragment.requireContext(), LorvaViaEnableUserActivity.class);
        intent.putExtra("STREAMLINE_MODE", isStreamlineMode);
        fragment.startActivity(intent);
    }

    @Override
    public String loggerName(){return "LorvaViaEnableUserActivity"; }
}
