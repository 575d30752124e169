package atws.activity.converter;

import static atws.activity.converter.ConverterTest.idle;
import static atws.activity.converter.ConverterTest.opened;
import static atws.activity.converter.ConverterTest.pick;
import static atws.activity.converter.ConverterTest.portfolio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.component.TwsSlider;
import backend.StandInServer;

/**
 * The portfolio's "Convert currency": USD to JPY, 1000 typed as the USD amount, the slider slid to its end; the
 * conversion order reaches the stand-in, which converts the account's USD into JPY at once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConverterSubmitTest {

    @Test
    public void sendsTheConversion() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            StartTour.openTab(main, R.string.PORTFOLIO);
            StartTour.waitForNextStart(main);
            for (Object item : portfolio(((FragmentActivity) main).getSupportFragmentManager().getFragments()).getMenuItems()) {
                if (main.getString(R.string.CONVERT_CURRENCY).equals(((PageConfigContext) item).getTitle())) {
                    ((PageConfigContext) item).getAction().run();
                }
            }
            Intent next = opened(main, ConverterActivity.class);
            Activity converter = Robolectric.buildActivity(ConverterActivity.class, next).setup().get();
            idle(3000);
            pick(converter.findViewById(R.id.from_currency_spinner), "USD");
            idle(2000);
            pick(converter.findViewById(R.id.to_currency_spinner), "JPY");
            idle(3000);
            CurrencyAmountEditor from = converter.findViewById(R.id.from_amount_spinner);
            from.editText.setText("1000");
            from.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle(2000);
            TwsSlider slider = converter.findViewById(R.id.SliderTransmit);
            assertTrue("the slider is enabled", slider.isEnabled());
            slide(slider);
            idle(1000);
            // the read-write switch runs through the start screen, which hands the request back to the converter
            for (Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); started != null;
                    started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                idle(2000);
            }
            idle(2000);
            StartTour.record(converter, screens.size() + 1);
            String[] order = server.ordersOf(StandInServer.defaultUser()).get(0);
            assertEquals("SELL 1000.00 USD.JPY Filled", order[2] + " " + order[3] + " " + order[4] + " " + order[5]);
        } finally {
            server.stop();
        }
    }

    /** Drags the slider's thumb from its start to its end. */
    static void slide(TwsSlider slider) {
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, y, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
    }
}
