package atws.activity.lorvavia.debitcard;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import card.DebitCardConfig;

/**
 * The "how much can I spend" panel of the card screen: a button that asks for the amount, and the
 * last amount given with how long ago it was given (kept current while the panel is shown).
 */
public class HowMuchCanISpendAdapter {
    /**
     * The card screen asks for the amount (the PIN is needed first).
     */
    public interface Callback {
        void shouldListenLayoutChanges();
    }

    private static final long REFRESH_MS = DateUtils.MINUTE_IN_MILLIS;

    private final TextView amountView;
    private final TextView updatedView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            showUpdated();
            handler.postDelayed(this, REFRESH_MS);
        }
    };
    private String lastAmount;
    private long lastTimestamp;

    public HowMuchCanISpendAdapter(View root, String lastAmount, long lastTimestamp, final Callback callback) {
        amountView = root.findViewById(R.id.hmcisAmountTextView);
        updatedView = root.findViewById(R.id.hmcisUpdatedTextView);
        root.findViewById(R.id.hmcisButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.shouldListenLayoutChanges();
            }
        });
        this.lastAmount = lastAmount;
        this.lastTimestamp = lastTimestamp;
        bind();
    }

    public String getLastAmount() {
        return lastAmount;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public void setState(DebitCardConfig.SpendingState state) {
        lastAmount = state.getAmountText();
        lastTimestamp = state.getTimestamp();
        bind();
    }

    /**
     * Stops keeping the time text current.
     */
    public void release() {
        handler.removeCallbacks(refresher);
    }

    private void bind() {
        handler.removeCallbacks(refresher);
        boolean known = lastAmount != null;
        BaseUIUtil.setVisibleOrGone(amountView, known);
        BaseUIUtil.setVisibleOrGone(updatedView, known);
        if (known) {
            amountView.setText(lastAmount);
            refresher.run();
        }
    }

    private void showUpdated() {
        updatedView.setText(DateUtils.getRelativeTimeSpanString(lastTimestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
    }
}
