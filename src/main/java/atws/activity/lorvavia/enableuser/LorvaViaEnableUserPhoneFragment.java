/*
 * Lists the user's phone numbers, lets one be picked, and reports either the picked number or a
 * request to add a phone through a PhoneSelectionCallback. The numbers can arrive through
 * setPhoneNumbers before or after the view exists, and both paths end by attaching the adapter
 * with the current selection. The chosen position is kept in the fragment, copied into the adapter
 * for drawing, and saved to and restored from the instance state. Rows are drawn by
 * PhoneNumberAdapter through recycled NumberViewHolder instances.
 */
package atws.activity.lorvavia.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import com.ib.lorvavia.model.enableuser.PhoneNumber;

import java.util.List;
import java.util.Locale;

public class LorvaViaEnableUserPhoneFragment extends LorvaViaBaseFragment {

    /**
     * Rebuilt on every setPhoneNumbers call, so it can exist before the list view does.
     */
    private PhoneNumberAdapter adapter;
    private ListView phoneList;
    private Button smsButton;
    private Button addPhoneButton;
    /**
     * Position of the chosen number, kept here so that it survives view recreation through
     * saveState; the adapter keeps its own copy only for drawing.
     */
    private int selectedIndex = 0;
    private PhoneSelectionCallback callback;
    private View rootView;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

    }

    /**
     * When no list view exists yet, the adapter is only stored and createContentView attaches it
     * later. Otherwise it is attached at once with the current selection, and the SMS button is
     * enabled only when the list is not empty.
     */
    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        adapter = new PhoneNumberAdapter();
        adapter.setItems(phoneNumbers);

        if (phoneList != null) {
            adapter.setSelected(selectedIndex);
            phoneList.setAdapter(adapter);
            smsButton.setEnabled(!adapter.isEmpty());
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.lorvavia_enable_user_phone_fragment, container, false);
        phoneList = (ListView) rootView.findViewById(R.id.number_selector_list);

        View emptyView = rootView.findViewById(R.id.emptyListView);
        // The ListView shows this view in place of rows whenever the adapter has no items.
        phoneList.setEmptyView(emptyView);
        smsButton = (Button) rootView.findViewById(R.id.sms_btn);
        addPhoneButton = (Button) rootView.findViewById(R.id.add_phone_btn);

        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection can point past the end of the list, for example a restored index 2
                // with a new list of two numbers; in that case nothing is sent.
                if (selectedIndex < adapter.getCount()) {
                    PhoneNumber phoneNumber = (PhoneNumber) adapter.getItem(selectedIndex);
                    callback.onPhoneNumber(phoneNumber);
                }
            }
        });
        addPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAddPhone();
            }
        });

        phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                             @Override
                                             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                 // Both copies of the selection are updated, and
                                                 // notifyDataSetChanged redraws the rows so that the
                                                 // tick and the highlight move to the tapped row.
                                                 PhoneNumberAdapter phoneNumberAdapter = (PhoneNumberAdapter) parent.getAdapter();
                                                 selectedIndex = position;
                                                 phoneNumberAdapter.setSelected(position);
                                                 phoneNumberAdapter.notifyDataSetChanged();
                                             }
                                         }
        );

        // The selection is restored before the adapter is attached below, so the restored row is
        // drawn as selected.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("selected_item");
        }

        // Covers the case where setPhoneNumbers ran before this view existed.
        if (adapter != null) {
            adapter.setSelected(selectedIndex);
            phoneList.setAdapter(adapter);
            smsButton.setEnabled(!adapter.isEmpty());
        }

        return rootView;
    }

    public void setCallback(PhoneSelectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
        // Pairs with the "selected_item" read in createContentView.
        bundle.putInt("selected_item", selectedIndex);
    }

    @Override
    public String loggerName() {
        return "LorvaViaEnableUserPhoneFragment";
    }

    public interface PhoneSelectionCallback {
        void onPhoneNumber(PhoneNumber phoneNumber);

        void onAddPhone();
    }

    public class PhoneNumberAdapter extends BaseAdapter {
        /**
         * Raw list whose elements getView and the SMS click cast to PhoneNumber; getCount needs
         * setItems to have been called first.
         */
        private List items;

        private int selectedIndex;

        public void setItems(List items) {
            this.items = items;
        }

        public void setSelected(int index) {
            selectedIndex = index;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are addressed by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            NumberViewHolder holder;
            // Recycles row views: a new row is inflated and given a holder as its tag once, and a
            // reused row takes its holder back from the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.lorvavia_phone_number_element, null);
                holder = new NumberViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (NumberViewHolder) convertView.getTag();
            }

            PhoneNumber phoneNumber = (PhoneNumber) items.get(position);

            boolean selected = selectedIndex == position;
            holder.bind(phoneNumber, selected);
            return convertView;
        }
    }

    public class NumberViewHolder {
        private final TextView numberText;
        private final TextView addInfoText;
        private final ImageView tickView;
        private final View rootView;

        public NumberViewHolder(View view) {
            this.rootView = view;
            numberText = (TextView) view.findViewById(R.id.number);
            addInfoText = (TextView) view.findViewById(R.id.add_info);
            tickView = (ImageView) view.findViewById(R.id.tick);
        }

        public void bind(PhoneNumber phoneNumber, boolean selected) {
            CharSequence numberSpanned = BaseUIUtil.wrapWithBidi(phoneNumber.getNumber());
            numberText.setText(numberSpanned);
            // A Locale with an empty language and only a country code yields that country's name
            // in the device's default locale, for example "DE" gives "Germany" in English.
            String country = new Locale("", phoneNumber.getCountryCode()).getDisplayCountry();
            addInfoText.setText(country + " - " + phoneNumber.getAdditionalInfo());
            BaseUIUtil.setVisibleOrInvisible(tickView, selected);

            // Unselected rows get 0, so a recycled row that was selected earlier does not keep its
            // highlight.
            int backgroundColor = 0;  // transparent
            if (selected) {
                backgroundColor = BaseUIUtil.getThemeColorForView(rootView, R.attr.colorPrimaryContainer);
            }
            rootView.setBackgroundColor(backgroundColor);
        }
    }
}
