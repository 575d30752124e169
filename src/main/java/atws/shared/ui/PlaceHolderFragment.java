/*
 * Fragment that shows a section number. newInstance stores the number in the arguments bundle
 * under "section_number". onCreateView inflates the placeholder layout and writes a greeting with
 * that number into its label.
 */
package atws.shared.ui;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class PlaceHolderFragment extends Fragment {
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PlaceHolderFragment newInstance(int sectionNumber) {
        // Passing the number through arguments, not a constructor, lets the fragment manager
        // recreate the fragment with the same number.
        PlaceHolderFragment fragment = new PlaceHolderFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to container itself.
        View rootView = inflater.inflate(LayoutIds.placeholder_fragment, container, false);
        TextView textView = rootView.findViewById(ViewIds.section_label);
        textView.setText("Hello world from section: "
                + (getArguments() != null ? getArguments().getInt("section_number") : 1));
        return rootView;
    }
}
