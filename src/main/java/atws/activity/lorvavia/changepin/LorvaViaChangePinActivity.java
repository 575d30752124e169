/*
 * Opens the change-PIN screen: start() launches it from a fragment, and the activity supplies a
 * LorvaViaChangePinHostFragment as its host.
 */
package atws.activity.lorvavia.changepin;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.lorvavia2.LorvaViaBaseActivity;

public class LorvaViaChangePinActivity extends LorvaViaBaseActivity
{
    public static void start(Fragment fromFragment)
    {
        // requireContext throws if the fragment is not attached, so start must be called from an
        // attached fragment.
        Context context = fromFragment.requireContext();
        Intent intent = new Intent(context, LorvaViaChangePinActivity.class);
        fromFragment.startActivity(intent);
    }

    @Override
    public String getScreenName()
    {
        return "LorvaViaChangePinActivity";
    }

    @Override
    public LorvaViaChangePinHostFragment createHostFragment()
    {
        return new LorvaViaChangePinHostFragment();
    }
}
