/*
 * Shows a debug list of the app counters stored as one JSON object in user persistent storage, one
 * row per top-level key, with buttons to increment, reset or mark a counter processed. The
 * fragment inflates the layout and attaches a CountersAdapter, which parses the stored JSON as
 * soon as it is constructed. Each row holder sends its clicks to the adapter's listener, held
 * weakly. The listener maps the row position back to a CounterMgr.CounterType by name, calls
 * CounterMgr, then reloads every entry from storage and redraws the whole list.
 */
package atws.activity.debug;

import app.logging.StringUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.CounterMgr;
import atws.shared.persistent.UserPersistentStorage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CountersTestFragment extends BaseFragment {

    public CountersTestFragment() {
    }

    /**
     * Fragment entry point.
     */
    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    /**
     * Inflates fragment view and initializes its controls.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container; the returned view is what
        // the fragment base class places on screen.
        View view = inflater.inflate(getLayoutId7(), container, false);

        RecyclerView recyclerView = view.findViewById(R.id.counters);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Building the adapter here reads the counters from storage immediately, because the
        // adapter's item list is filled when the adapter is constructed.
        recyclerView.setAdapter(new CountersAdapter());

        return view;
    }

    /**
     * Returns layout ID.
     */
    public int getLayoutId7() {
        return R.layout.counters_test;
    }

    @Override
    public String toString() {
        // DebugActivity's pager adapter uses this string as the tab label.
        return "App Counters";
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // The page shows only stored data, so no live subscription is needed.
        return BaseSubscription.EMPTY;
    }

    @Override
    public String getSubscriptionName() {
        return "CountersTestFragment";
    }

    public static class CountersAdapter extends RecyclerView.Adapter<CountersAdapter.CounterViewHolder> {

        /**
         * Click handlers listener.
         */
        public final CounterActionListener listener = new CounterActionListener() {
            // After CounterMgr changes a counter, the item list is rebuilt from storage rather
            // than patched, and every row is rebound. A position that no counter type matches does
            // nothing.
            @Override
            public void onIncrease(int position) {
                CounterMgr.CounterType type = findCounterType(position);
                if (type != null) {
                    CounterMgr.increment(type);
                    items = loadEntries();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onReset(int position) {
                CounterMgr.CounterType type = findCounterType(position);
                if (type != null) {
                    // Reset follows the same pattern as increase: look up the type, change it in
                    // CounterMgr, reload and rebind all rows.
                    CounterMgr.resetCounter(type);
                    items = loadEntries();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onProcessedChanged(int position, boolean isChecked) {
                CounterMgr.CounterType type = findCounterType(position);
                if (type != null) {
                    // The processed flag comes from the row's checkbox at the moment the process
                    // button was clicked.
                    CounterMgr.markProcessed(type, isChecked);
                    items = loadEntries();
                    notifyDataSetChanged();
                }
            }

            /**
             * Finds counter type.
             */
            public CounterMgr.CounterType findCounterType(int adapterPosition) {
                // A holder that is no longer bound reports NO_POSITION, and the click is then
                // ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return null;
                }
                // The position indexes the current item list, so that list must match what is
                // displayed. Every change reloads it before notifyDataSetChanged for this reason.
                CounterEntry entry = items.get(adapterPosition);
                // The type is found by a linear search that compares each enum's counter name with
                // the stored JSON key. A key with no matching type gives null, and the click is
                // dropped.
                for (CounterMgr.CounterType counterType : CounterMgr.CounterType.values()) {
                    if (StringUtils.equals(counterType.getCounterName(), entry.name())) {
                        return counterType;
                    }
                }
                return null;
            }
        };

        /**
         * Loaded items.
         */
        public List<CounterEntry> items = loadEntries();

        /**
         * Binds data to the view.
         */
        @Override
        public void onBindViewHolder(@NonNull CounterViewHolder holder, int position) {
            // The item list is read on every bind, so rows always show the latest loaded snapshot.
            holder.bind(items.get(position));
        }

        /**
         * Loads entries from persisntent storage.
         */
        public final List<CounterEntry> loadEntries() {
            // Items come out in the order JSONObject's key iterator yields them. If parsing fails,
            // or a key's value is not a JSON object, the exception is printed and the entries read
            // before the failure are returned. For keys a and b where b maps to a number, only a's
            // entry is returned.
            final List<CounterEntry> result = new ArrayList<>();

            try {
                JSONObject counters = new JSONObject(UserPersistentStorage.getInstance().getCountersJson());
                Iterator<String> keys = counters.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.add(new CounterEntry(key, counters.getJSONObject(key)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Creates view holder.
         */
        @NonNull
        @Override
        public CounterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.counters_test_row, parent, false);

            // Every holder gets the same listener instance, which the adapter keeps alive through
            // its final field.
            return new CounterViewHolder(v, listener);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        public class CounterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView dataView;

            public Button increaseButton;

            public Button resetButton;

            public Button processButton;

            public CheckBox processCheck;

            /**
             * The holder holds the listener weakly, so the adapter's strong field is what keeps it
             * alive; onClick does nothing once the reference has been cleared.
             */
            public WeakReference<CounterActionListener> listenerRef;

            public CounterViewHolder(@NonNull View itemView, CounterActionListener listener) {
                super(itemView);
                this.listenerRef = new WeakReference<>(listener);

                dataView = itemView.findViewById(R.id.data);
                processCheck = itemView.findViewById(R.id.process_check);
                increaseButton = itemView.findViewById(R.id.increase);
                resetButton = itemView.findViewById(R.id.reset);
                processButton = itemView.findViewById(R.id.process);

                // All three buttons route to onClick, which tells them apart by view id. The
                // checkbox has no listener of its own and is only read when process is clicked.
                resetButton.setOnClickListener(this);
                increaseButton.setOnClickListener(this);
                processButton.setOnClickListener(this);
            }

            public void bind(CounterEntry counterEntry) {
                dataView.setText(counterEntry.json().toString());
                // The checkbox is cleared on every bind. Since each action rebinds all rows, any
                // ticked box resets to unchecked after the next action.
                processCheck.setChecked(false);
            }

            @Override
            public void onClick(View v) {
                CounterActionListener listener = listenerRef.get();
                if (listener == null) {
                    return;
                }
                if (v.getId() == increaseButton.getId()) {
                    listener.onIncrease(getAdapterPosition());
                } else if (v.getId() == resetButton.getId()) {
                    listener.onReset(getAdapterPosition());
                } else if (v.getId() == processButton.getId()) {
                    // The process button sends the checkbox's current state, so the stored flag
                    // can be set or cleared.
                    listener.onProcessedChanged(getAdapterPosition(), processCheck.isChecked());
                }
            }
        }
    }

    /**
     * Holds one storage key together with its JSON value. The name is used for the type lookup,
     * and the JSON is shown as text in the row.
     */
    public static class CounterEntry {

        public final String name;

        public final JSONObject json;

        public CounterEntry(String name, JSONObject json) {
            this.name = name;
            this.json = json;
        }

        public String name() {
            return name;
        }

        public JSONObject json() {
            return json;
        }
    }

    /**
     * Implemented by the adapter. Positions are adapter positions and may be NO_POSITION.
     */
    public interface CounterActionListener {
        void onIncrease(int position);

        void onReset(int position);

        void onProcessedChanged(int adapterPosition, boolean isChecked);
    }

}
