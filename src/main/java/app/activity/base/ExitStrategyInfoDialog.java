package app.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import atws.activity.orders.ExitStrategyActivity;
import atws.app.R;

import resources.StringResources;

/**
 * The exit strategy's information dialog: the profit-taker and stop-loss prices that the strategy
 * will submit, read from the screen's subscription each time the dialog is shown.
 */
public class ExitStrategyInfoDialog extends Dialog {
    private static final String NO_PRICE = "\u2014";

    private final TextView messageView;

    public ExitStrategyInfoDialog(Activity activity) {
        super(activity);
        setTitle(StringResources.getString(R.string.EXIT_STRATEGY));
        messageView = new TextView(activity);
        int padding = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 3;
        messageView.setPadding(padding, padding, padding, padding);
        setContentView(messageView);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Fills the dialog from the exit strategy screen before it shows. A side without a price shows
     * a dash.
     */
    public void prepare(Activity activity, Bundle savedState) {
        Double profitTaker = null;
        Double stopLoss = null;
        if (activity instanceof ExitStrategyActivity) {
            ExitStrategyController controller = ((ExitStrategyActivity) activity).getSubscriptions();
            if (controller != null) {
                profitTaker = controller.getPrice(true);
                stopLoss = controller.getPrice(false);
            }
        }
        messageView.setText(createMessage(profitTaker, stopLoss));
    }

    /**
     * For example "Profit taker: 12.5\nStop loss: —".
     */
    public static String createMessage(Double profitTaker, Double stopLoss) {
        return StringResources.getString(R.string.profit_taker) + ": " + format(profitTaker) + "\n"
                + StringResources.getString(R.string.stop_loss) + ": " + format(stopLoss);
    }

    private static String format(Double price) {
        return price != null ? String.valueOf(price) : NO_PRICE;
    }
}
