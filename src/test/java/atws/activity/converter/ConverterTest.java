/*
 * Opens the converter from the portfolio menu, picks USD to JPY, types 1000 and checks the rate
 * and the computed JPY amount against StandInServer's USD.JPY range. It then slides the transmit
 * slider and checks the order the server records. Intermediate screens are started by hand through
 * opened and the started-intent loop, since Robolectric only records started intents. The static
 * helpers portfolio, opened, pick, idle and slide are shared with CloseCurrenciesTest.
 */
package atws.activity.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.component.TwsSlider;
import backend.StandInServer;
import currency.Currency2;

/**
 * The portfolio's "Convert currency": USD and JPY picked, 1000 typed as the USD amount; the converter shows the rate
 * that the stand-in's USD.JPY quote has at that time and the JPY amount computed with it; the slider slid to its end
 * sends the conversion order, which the stand-in fills from the account's USD at once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConverterTest {

    @Test
    public void convertsTheTypedAmountAtTheStandInsRateAndSendsIt() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            StartTour.openTab(main, R.string.PORTFOLIO);
            // The wait holds until the portfolio fragment exists and its menu contains an item
            // titled Convert currency; the menu may fill after the tab opens.
            StartTour.waitFor(() -> portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments()) != null && portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments()).getMenuItems().stream()
                    .anyMatch(item -> main.getString(R.string.CONVERT_CURRENCY).equals(((PageConfigContext) item).getTitle())));
            // The action of every item with that title is run, not just the first.
            for (Object item : portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments()).getMenuItems()) {
                if (main.getString(R.string.CONVERT_CURRENCY).equals(((PageConfigContext) item).getTitle())) {
                    ((PageConfigContext) item).getAction().run();
                }
            }
            Intent next = opened(main, ConverterActivity.class);
            assertTrue("the converter opens", next != null);
            Activity converter = Robolectric.buildActivity(ConverterActivity.class, next).setup().get();
            TextView rateView = converter.findViewById(R.id.currency_rate);
            // pick returns false until each spinner's adapter lists the currency, so both picks
            // are retried together with the rate check; the regex only needs "USD =", a number and
            // "JPY" somewhere in the text.
            StartTour.waitFor(() -> pick(converter.findViewById(R.id.from_currency_spinner), "USD") && pick(converter.findViewById(R.id.to_currency_spinner), "JPY")
                    && rateView.getText().toString().matches(".*USD = *[0-9.]+ JPY.*"));
            CurrencyAmountEditor from = converter.findViewById(R.id.from_amount_spinner);
            from.editText.setText("1000");
            from.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
            CurrencyAmountEditor to = converter.findViewById(R.id.to_amount_spinner);
            // The JPY amount is parsed with its commas removed and compared with 1000 times the
            // rate taken from the rate text, allowing an error of 1. For example, at a rate of
            // 150.25 the field must read about "150,250".
            StartTour.waitFor(() -> to.getText().toString().matches("[0-9,.]+") && Math.abs(Double.parseDouble(to.getText().toString().replace(",", ""))
                    - 1000 * Double.parseDouble(rateView.getText().toString().replaceAll(".*= *([0-9.]+) JPY.*", "$1"))) <= 1);
            StartTour.record(converter, screens.size() + 1);
            String rateText = rateView.getText().toString();
            double rate = Double.parseDouble(rateText.replaceAll(".*= *([0-9.]+) JPY.*", "$1"));
            // priceRange gives the low and high of the server's USD.JPY quote, and the shown rate
            // must lie inside it, bounds included.
            double[] range = server.priceRange("USD.JPY");
            assertTrue(rateText + " within the stand-in's USD.JPY " + range[0] + ".." + range[1], rate >= range[0] && rate <= range[1]);
            assertEquals("1000 USD in JPY at " + rate, 1000 * rate, Double.parseDouble(to.getText().toString().replace(",", "")), 1);

            // the slider slid to its end sends the conversion; the stand-in converts the account's USD at once
            TwsSlider slider = converter.findViewById(R.id.SliderTransmit);
            assertTrue("the slider is enabled", slider.isEnabled());
            slide(slider);
            // peek leaves the intent queued, so the loop below still takes it with
            // getNextStartedActivity.
            StartTour.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                    || !server.ordersOf(StandInServer.defaultUser()).isEmpty());
            // the read-write switch runs through the start screen, which hands the request back to the converter
            for (Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); started != null;
                    started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                // Each started screen is built and set up from its own intent, and the queue is
                // read again until it is empty.
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                idle(2000);
            }
            // Whether or not a screen was started in between, the order must arrive at the server.
            StartTour.waitFor(() -> !server.ordersOf(StandInServer.defaultUser()).isEmpty());
            StartTour.record(converter, screens.size() + 2);
            String[] order = server.ordersOf(StandInServer.defaultUser()).get(0);
            assertEquals("SELL 1000.00 USD.JPY Filled", order[2] + " " + order[3] + " " + order[4] + " " + order[5]);
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first search through child fragment managers that returns the first
     * PortfolioContainerFragment; a match's own children are not searched.
     */
    static PortfolioContainerFragment portfolio(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            PortfolioContainerFragment p = f instanceof PortfolioContainerFragment ? (PortfolioContainerFragment) f : portfolio(f.getChildFragmentManager().getFragments());
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * The intent of the screen of the class that the activity starts; a screen started before it (the main screen that
     * runs the parked start) is opened and followed.
     */
    static Intent opened(Activity activity, Class<? extends Activity> screen) throws Exception {
        // StartTour.waitForNextStart gives the next intent the activity started; a null ends the
        // loop and is returned.
        Intent next = StartTour.waitForNextStart(activity);
        while (next != null && !screen.getName().equals(next.getComponent().getClassName())) {
            // An intent for some other class is set up as its own activity, and the wait continues
            // on the intent that screen starts.
            Activity between = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            next = StartTour.waitForNextStart(between);
        }
        return next;
    }

    /** Picks the currency in the spinner, once the spinner lists it; whether it did. */
    static boolean pick(Spinner spinner, String code) {
        // The adapter is re-read on each call, so the result is false until it holds a Currency2
        // whose name equals the code.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            if (item instanceof Currency2 && code.equals(((Currency2) item).getName())) {
                spinner.setSelection(i);
                return true;
            }
        }
        return false;
    }

    static void idle(long ms) throws InterruptedException {
        // The loop runs for ms of wall-clock time, and each pass advances the main looper by 100
        // ms of virtual time and then sleeps 20 ms; idle(500) runs the body at most 25 times.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Drags the slider's thumb from its start to its end. */
    static void slide(TwsSlider slider) {
        // All three events share one down time and are 50 ms apart, so the drag looks like a
        // single gesture.
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        // The down event is at (h/2, h/2) for a slider of height h; for a 120-pixel-high slider
        // that is (60, 60).
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, y, y, 0));
        // The move and the up go to the slider's right edge, x = width, at the same height.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
    }
}
