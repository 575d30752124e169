/*
 * Lets a user start and stop server pinging through a ServerPingSubscription, at an interval typed
 * in seconds. The subscription is set up when the fragment is created, and both buttons call it
 * through getSubscription. showStats and showStatus write into the text views found in
 * createContentView, so they work only after the view has been created.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.activity.main.ServerPingSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

public class DebugPingFragment extends BaseFragment<ServerPingSubscription> {

    public TextView statusText;
    public TextView statsText;
    public EditText intervalText;

    /**
     * Fragment entry point.
     */
    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        // Must run before any button click, since both click handlers use getSubscription.
        initSubscription();
    }

    /**
     * Inflates fragment view and initializes its controls.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.debug_ping_fragment, container,false);

        Button startButton = view.findViewById(R.id.start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field holds seconds, and the value is converted to milliseconds. "3" gives
                // 3000, "0.5" gives 500, and empty or non-numeric text keeps the 2000 ms default.
                long interval = 2000;
                try {
                    interval = (long) (Double.parseDouble(intervalText.getText().toString()) * 1000);
                } catch (NumberFormatException ex) {
                    // Ignore
                }
                // The interval is raised to at least 1000 ms, so "0.5" starts pinging every 1000
                // ms.
                getSubscription().startPing(Math.max(interval, 1000));
            }
        });

        Button stopButton = view.findViewById(R.id.stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSubscription().stopPing();
            }
        });

        statusText = view.findViewById(R.id.status);
        statsText = view.findViewById(R.id.stats_data);
        intervalText = view.findViewById(R.id.ping_interval_text);

        return view;
    }

    @Override
    public String toString() {
         return "Ping";
    }

    @Override
    public String getSubscriptionName() {
        return "DebugPingFragment";
    }

    @Override
    public ServerPingSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new ServerPingSubscription();
    }

    public final String formatStats(ServerPingSubscription.PingStats stats) {
        // Builds a multi-line report with latencies in milliseconds and a blank line after the
        // count.
        return "Msg processed: " +  stats.getCount() + "\n\n" +
                "Average time: " + stats.getAverage() + " ms\n" +
                "Fastest time: " + stats.getMinLatency() + " ms\n" +
                "Slowest time: " + stats.getMaxLatency() + " ms \n" +
                "Last time: " + stats.getLatency() + " ms " + "\n";
    }

    public void showStats(ServerPingSubscription.PingStats stats) {
        statsText.setText(formatStats(stats));
    }

    public void showStatus(String status) {
        statusText.setText(status);
    }
}
