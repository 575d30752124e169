/*
 * Displays a generated password passed in as a parcelable argument and closes through the
 * activity's back press when Done is tapped. saveState stores the app's current random bytes, and
 * on recreation the password is shown again only if those bytes still match.
 */
package atws.activity.lorvavia.newpassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

import control.Control;

import java.util.Arrays;

import core.ObservableString;
import ibkeydata.PasswordData;

public class LorvaViaNewPasswordFragment extends LorvaViaBaseFragment {

    private static final String LORVAVIA_NEW_PASSWORD_FRAGMENT_SECURITY_SEED_KEY = "LorvaViaNewPasswordFragment.securitySeed";

    public static LorvaViaNewPasswordFragment newInstance(PasswordData passwordData) {
        LorvaViaNewPasswordFragment fragment = new LorvaViaNewPasswordFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("password", passwordData);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lorvavia_newpassword_fragment, container, false);

        // When the saved bytes differ from the current ones, the text view is left as the layout
        // defines it.
        TextView password = (TextView) rootView.findViewById(R.id.passwordTextView);
        // the password is shown only on first creation or when restored within the same security session
        if (savedInstanceState == null || Arrays.equals(savedInstanceState.getByteArray(LORVAVIA_NEW_PASSWORD_FRAGMENT_SECURITY_SEED_KEY), Control.getInstance().getRandomBytes())) {
            ObservableString passwordData = getArguments().getParcelable("password");
            password.setText(passwordData.getValue());
        }

        rootView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done is handled as a back press by the hosting activity.
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        super.saveState(savedInstanceState);
        // These bytes are what a later createContentView compares against to decide whether the
        // password may be shown again.
        savedInstanceState.putByteArray(LORVAVIA_NEW_PASSWORD_FRAGMENT_SECURITY_SEED_KEY, Control.getInstance().getRandomBytes());

    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaNewPasswordFragment";
    }
}
