/*
 * Dialog holding a single BulletinDetailsFragment. Once the base view is created, it turns on
 * bulletin handling in that fragment and passes itself in as the Dismissible, so pressing Done on
 * the last bulletin closes the dialog.
 */
package atws.activity.bulletin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.shared.ui.Dismissible;
import atws.shared.ui.SingleFragmentDialog;

public class BulletinFragmentDialog extends SingleFragmentDialog implements Dismissible {
    @Override
    public String getLogTag() {
        return "Bulletins Fragment";
    }

    @Override
    public Fragment createFragment(FragmentManager fm) {
        return new BulletinDetailsFragment();
    }

    @Override
    public View onCreateViewGuarded2(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View view = super.onCreateViewGuarded2(inflater, container, savedInstanceState);
        ((BulletinDetailsFragment) getFragment()).onLoadingChanged(true);
        ((BulletinDetailsFragment) getFragment()).setParentDialog(this);
        return view;
    }
}
