/*
 * Swipes to the portfolio's Options page and checks it against the option positions StandInServer
 * reports. It opens the row's exercise action and drives the exercise web page through its
 * JavaScript bridge. The book from positionsOf is read before anything changes and is used for
 * every later comparison. The helpers page, sheet and list walk the activity's fragments; texts,
 * shows and find walk views; waitFor polls the main looper for up to 60 s.
 */
package atws.activity.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
import atws.StartTour;
import atws.app.R;
import atws.shared.web.WebAppParams;
import backend.StandInServer;
import com.google.android.material.tabs.TabLayout;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The portfolio's Options page (the option exercise list): the stand-in's counters tell of the
 * account's option positions, so the page is offered; swiped to, it lists the book's option
 * position with its quantity and none of the stocks. Its row's actions offer the exercise, which
 * opens the exercise screen for that option. Its page loads and gets the position in the option
 * from the stand-in; one above the position is refused, one is exercised and the result (100 shares
 * of the underlying bought) reaches the page and the book.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionExerciseTest {

    @Test
    public void optionsPageListsTheAccountsOptionPositions() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            StartTour.openTab(main, R.string.PORTFOLIO);
            // The tab's title only appears once the server's data makes the page available, so the
            // test waits for it.
            waitFor(() -> shows(main, main.getString(R.string.OPTIONS)));
            // find returns the first TabLayout in a depth-first walk of the decor view.
            TabLayout pages = find(main.getWindow().getDecorView(), TabLayout.class);
            for (int i = 0; i < pages.getTabCount(); i++) {
                if (main.getString(R.string.OPTIONS).contentEquals(pages.getTabAt(i).getText())) {
                    find(main.getWindow().getDecorView(), ViewPager2.class).setCurrentItem(i, false); // swiped to
                }
            }
            List<String[]> book = server.positionsOf(StandInServer.defaultUser());
            List<String> options = new ArrayList<>();
            String conid = null;
            // Each book entry is read as field 0 the symbol, 1 the quantity text, 2 the security
            // type and 3 the contract id; only OPT entries count.
            for (String[] position : book) {
                if ("OPT".equals(position[2])) {
                    options.add(position[1]);
                    // conid ends up as the last option's id, which is unambiguous because the
                    // assertion below requires exactly one option.
                    conid = position[3];
                }
            }
            assertEquals("the stand-in's book holds a call", 1, options.size());
            waitFor(() -> !list(main).isEmpty() && list(main).containsAll(options));
            View tip = main.getWindow().getDecorView().findViewById(R.id.tooltip_message);
            if (tip != null) {
                tip.performClick(); // the one-time tip over the page's tabs: the user taps it away
            }
            shadowOf(Looper.getMainLooper()).idle();
            StartTour.record(main, screens.size() + 1);
            List<String> shown = list(main);
            assertTrue("the option position " + options + " in " + shown, shown.containsAll(options));
            // Some shown text must begin with the option's field 0.
            assertTrue("the option's symbol in " + shown, shown.stream().anyMatch(t -> t.startsWith(book.stream().filter(p -> "OPT".equals(p[2])).findFirst().get()[0])));
            for (String[] position : book) {
                assertFalse("no stock " + position[0] + " in " + shown, !"OPT".equals(position[2]) && shown.contains(position[1]));
            }
            OptionExerciseListFragment page = page(main);
            ViewGroup rows = page.getView().findViewById(R.id.option_exercise_list);
            // Every row whose shown texts include all the option quantities is clicked.
            for (int i = 0; i < rows.getChildCount(); i++) {
                List<String> row = new ArrayList<>();
                texts(rows.getChildAt(i), row);
                if (row.containsAll(options)) {
                    rows.getChildAt(i).performClick();
                }
            }
            // The sheet is looked up by tag and counts only once its dialog exists, since its
            // buttons live in the dialog window.
            waitFor(() -> sheet(page) != null && sheet(page).getDialog() != null);
            OptionExerciseActionsBottomSheetFragment sheet = sheet(page);
            List<String> actions = new ArrayList<>();
            texts(sheet.getDialog().getWindow().getDecorView(), actions);
            assertTrue("the sheet offers " + actions, actions.contains(main.getString(R.string.EXERCISE_OPTION)));
            // Screens started earlier are drained so that the next intent taken is the one the
            // exercise button starts.
            while (shadowOf(main).getNextStartedActivity() != null) {
                // the screens opened before
            }
            sheet.exerciseButton.performClick();
            Intent opened = StartTour.waitForNextStart(main);
            assertEquals(OptionExerciseActivity.class.getName(), opened.getComponent().getClassName());
            // The extra under this key is read as WebAppParams, and its conidEx must equal the
            // option's contract id from the book.
            WebAppParams params = (WebAppParams) opened.getExtras().get("atws.activity.webapp.url.data");
            assertEquals("the exercise screen is opened for the option", conid, params.getConidExStr());

            // its page loads; the handshake names the option and the page gets the position in it
            OptionExerciseActivity<?> exercise = Robolectric.buildActivity(OptionExerciseActivity.class, opened).setup().visible().get();
            WebView web = exercise.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/option_exercise?"));
            // onPageFinished is called on the view's client by hand with the loaded URL; the wait
            // after it looks for the position in the JavaScript the app then evaluates.
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            String held = book.stream().filter(p -> "OPT".equals(p[2])).findFirst().get()[1];
            // The match is on the JSON text "position":" followed by the held quantity, so held
            // "2" would also match "2.0".
            waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"position\":\"" + held));
            StartTour.record(exercise, screens.size() + 2);
            // one above the position is refused; one is exercised: 100 shares of the underlying come into the book
            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            Method send = bridge.getClass().getMethod("sendJSON", String.class);
            // The prefix stops just after the quantity key, and each call below appends a number
            // and the closing braces.
            String input = "{\"action\":\"user_input\",\"data\":{\"type\":\"exercise\",\"conidEx\":\"" + params.getConidExStr() + "\",\"quantity\":";
            // The quantity is one above the held amount, parsed as a double; for held "2" it sends
            // 3.0.
            send.invoke(bridge, input + (Double.parseDouble(held) + 1) + "}}");
            waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("Cannot exercise"));
            assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("the position is " + held));
            // After the refusal the option quantity in the book must be unchanged.
            assertEquals(held, server.positionsOf(StandInServer.defaultUser()).stream().filter(p -> "OPT".equals(p[2])).findFirst().get()[1]);
            String underlying = book.stream().filter(p -> "OPT".equals(p[2])).findFirst().get()[0];
            // This sums the underlying's stock quantities before the exercise, giving 0 when there
            // are none, so the check after the exercise measures the change.
            double shares = book.stream().filter(p -> p[0].equals(underlying) && "STK".equals(p[2])).mapToDouble(p -> Double.parseDouble(p[1])).sum();
            send.invoke(bridge, input + "1}}");
            waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("Exercised 1.00"));
            String result = shadowOf(web).getLastEvaluatedJavascript();
            assertTrue(result, result.contains("bought 100.00 " + underlying));
            List<String[]> after = server.positionsOf(StandInServer.defaultUser());
            // Both checks use a delta of 0: the option sum must drop by exactly 1, and the stock
            // sum must rise by exactly 100.
            assertEquals(Double.parseDouble(held) - 1, after.stream().filter(p -> "OPT".equals(p[2])).mapToDouble(p -> Double.parseDouble(p[1])).sum(), 0);
            assertEquals(shares + 100, after.stream().filter(p -> p[0].equals(underlying) && "STK".equals(p[2])).mapToDouble(p -> Double.parseDouble(p[1])).sum(), 0);
        } finally {
            server.stop();
        }
    }

    /**
     * Only two levels are searched, the activity's fragments and their direct children; the first
     * OptionExerciseListFragment wins, and null means the page is not there.
     */
    static OptionExerciseListFragment page(Activity main) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page instanceof OptionExerciseListFragment) {
                    return (OptionExerciseListFragment) page;
                }
            }
        }
        return null;
    }

    static OptionExerciseActionsBottomSheetFragment sheet(OptionExerciseListFragment page) {
        // This returns null while no fragment with the tag is in the page's child manager.
        return (OptionExerciseActionsBottomSheetFragment) page.getChildFragmentManager().findFragmentByTag("optionExerciseActionsBottomSheet");
    }

    /** The texts of the option exercise list's rows. */
    static List<String> list(Activity main) {
        // Texts from every matching page that has a view are added, in view order.
        List<String> out = new ArrayList<>();
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page instanceof OptionExerciseListFragment && page.getView() != null) {
                    texts(page.getView().findViewById(R.id.option_exercise_list), out);
                }
            }
        }
        return out;
    }

    static void texts(View v, List<String> out) {
        // Only shown, non-empty TextViews count, and a view's own text comes before its
        // children's, depth-first.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Whether the screen, laid out as a phone screen, shows the text. */
    static boolean shows(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        // An exact 1080 by 1920 measure and layout runs before texts collects, so lists have laid
        // out their rows; the text must then equal one entry exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        texts(root, out);
        return out.contains(text);
    }

    static <V extends View> V find(View view, Class<V> type) {
        // The view itself is tested before its children, so the first match in depth-first order
        // is returned.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass advances the main looper by 100 ms and sleeps 50 ms. On timeout it returns
        // without failing, and the assertions after the wait decide the test.
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
