/*
 * Shows a bottom sheet that cannot be cancelled, listing second-factor AuthToken choices. It
 * reports the chosen token and every dismissal to an AuthSelectionListener. The list is passed in
 * the fragment arguments: createArguments stores it under a key that createContentView reads back
 * to build the adapter. So the arguments from createArguments must be set before the content view
 * is created.
 */
package atws.shared.activity.login;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.ui.SelectableAdapter;

import app.locale.SecondFactorAdapter;

import java.util.ArrayList;

import app.auth.AuthToken;

public class SelectAuthFragment extends TwsBottomSheetDialogFragment {
    public SecondFactorAdapter m_adapter;
    public AuthSelectionListener m_listener;

    public static Bundle createArguments(final ArrayList<AuthToken> list_) {
        Bundle b = new Bundle();
        // This key must match the one read in createContentView.
        b.putSerializable("atws.auth.second_factor.list", list_);
        return b;
    }

    @SuppressWarnings("WeakerAccess")
    public interface AuthSelectionListener {
        void onAuthSelected(SelectAuthFragment dialog, AuthToken authToken_);

        void onDismissed();
    }

    public void setListener(AuthSelectionListener listener_) {
        m_listener = listener_;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps do not close the sheet, so it is only dismissed from code.
        setCancelable(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener hears about every dismissal, whatever caused it.
        if (m_listener != null) m_listener.onDismissed();
    }

    @Override
    public View createContentView(LayoutInflater inflater_, ViewGroup container_, Bundle savedInstanceState_) {
        final View v = inflater_.inflate(LayoutIds.select_auth, container_, false);
        final RecyclerView recyclerView = (RecyclerView) v.findViewById(ViewIds.auth_list);
        final ArrayList<AuthToken> authTokens = (ArrayList<AuthToken>) getArguments().getSerializable("atws.auth.second_factor.list");
        m_adapter = new SecondFactorAdapter(authTokens, getContext());
        recyclerView.setAdapter(m_adapter);
        m_adapter.setItemClickListener(new SelectableAdapter.ItemClickListener() {
            @Override
            public void onItemClick(SelectableAdapter adapter_, Object item_, View view_) {
                // Each item is cast to AuthToken and passed on together with this fragment.
                // Nothing here closes the sheet, so it stays open unless the listener dismisses
                // it.
                selectAuth(adapter_, (AuthToken) item_, view_);
            }

            public void selectAuth(SelectableAdapter adapter_, AuthToken item_, View view_) {
                if (m_listener != null) m_listener.onAuthSelected(SelectAuthFragment.this, item_);
            }
        });

        return v;
    }

    @Override
    public String getSubscriptionName() {
        return "SelectAuthFragment";
    }
}
