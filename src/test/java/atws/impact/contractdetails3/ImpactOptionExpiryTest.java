package atws.impact.contractdetails3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.buildinfo.AppBuildConfig;
import atws.StartTour;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.impact.options.exercise.ImpactOptionExerciseActivity;
import atws.shared.web.WebAppParams;
import backend.StandInServer;
import control.AppType;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The second flavour's details of an option that expires within eight days (the stand-in's book
 * holds a call expiring on a Friday within the week), opened from the symbol search: the option exercise section shows how many
 * days are left; its exercise action opens
 * the exercise screen for that option (its conid, no longer its symbol), whose page gets the position from the stand-in and exercises one: 100 shares of the
 * underlying bought.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactOptionExpiryTest {

    @Test
    public void expiringOptionsDetailsOfferTheExercise() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            // Position arrays are read by index: [2] is the type checked for "OPT", [1] the
            // quantity, [3] the conid, and [0] the name the exercise reports buying. get() throws
            // if the user holds no option.
            String[] held = server.positionsOf(StandInServer.defaultUser()).stream().filter(p -> "OPT".equals(p[2])).findFirst().get();
            // the held call's details, opened through the symbol search: "AAPL" typed, the call's row picked
            ((BaseActivity) main).startDefaultActivity();
            Intent intent = StartTour.waitForNextStart(main);
            // The started screen's class is read from the intent, so the test builds whatever
            // screen the default action opens.
            Activity search = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
            ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("AAPL");
            RecyclerView list = search.findViewById(R.id.type_ahead_result_list);
            waitFor(() -> callRow(list) != null);
            StartTour.record(search, screens.size() + 1);
            callRow(list).performClick();
            // The search screen finishes itself after the pick; the test waits for that before
            // reading the start it made.
            waitFor(search::isFinishing);
            Intent opened = StartTour.waitForNextStart(search);
            assertEquals(ContractDetailsActivity3.class.getName(), opened.getComponent().getClassName());
            Activity details = Robolectric.buildActivity(ContractDetailsActivity3.class, opened).setup().visible().get();
            TextView header = details.findViewById(R.id.section_header);
            waitFor(() -> header != null && header.isShown() && header.getText().length() > 0);
            // the section tells the days left to the stand-in's expiry (a Friday within the week)
            long days = ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), LocalDate.now(ZoneOffset.UTC).plusDays(7).with(TemporalAdjusters.previousOrSame(DayOfWeek.FRIDAY)));
            // days is at least 1 and at most 7: on a Monday it is 4 (the coming Friday), and on a
            // Friday it is 7. For a count of 1 the header must equal the fixed "tomorrow" string;
            // for any other count it only has to contain the number.
            String expected = days == 1 ? details.getString(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_TOMORROW) : null;
            assertTrue(header.getText().toString(), expected == null ? header.getText().toString().contains(Long.toString(days)) : expected.contentEquals(header.getText()));

            // its exercise opens the exercise screen for that option, whose page exercises one at the stand-in
            waitFor(() -> details.findViewById(R.id.exercise_it).isShown());
            assertTrue(details.findViewById(R.id.exercise_it).isShown());
            StartTour.record(details, screens.size() + 1);
            details.findViewById(R.id.exercise_it).performClick();
            opened = StartTour.waitForNextStart(details);
            assertEquals(ImpactOptionExerciseActivity.class.getName(), opened.getComponent().getClassName());
            // The screen's parameters arrive as a WebAppParams extra under this key.
            WebAppParams params = (WebAppParams) opened.getExtras().get("atws.activity.webapp.url.data");
            // Only the text before the first "@" of conidEx is compared, and it must be the held
            // option's conid.
            assertEquals(held[3], params.getConidExStr().split("@")[0]);
            Activity exercise = Robolectric.buildActivity(ImpactOptionExerciseActivity.class, opened).setup().visible().get();
            WebView web = exercise.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            // Calls the web view client's onPageFinished for the last loaded URL directly; the
            // next wait expects the page then to receive JavaScript holding the held quantity.
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"position\":\"" + held[1]));
            StartTour.record(exercise, screens.size() + 2);
            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            // The bridge registered as "$app" is called by reflection with a user_input message
            // that exercises quantity 1 of the option's conidEx.
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"user_input\",\"data\":{\"type\":\"exercise\",\"conidEx\":\""
                    + params.getConidExStr() + "\",\"quantity\":1}}");
            waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("Exercised 1.00"));
            assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("bought 100.00 " + held[0]));
            // A delta of 0 demands an exact match: for example, a held quantity of 2 must read 1
            // after the exercise.
            assertEquals(Double.parseDouble(held[1]) - 1, Double.parseDouble(server.positionsOf(StandInServer.defaultUser()).stream()
                    .filter(p -> p[3].equals(held[3])).findFirst().get()[1]), 0);
        } finally {
            server.stop();
        }
    }

    /** The listed row whose text tells a call. */
    static View callRow(RecyclerView list) {
        // Returns null while the list is hidden, so waitFor keeps polling until the search shows
        // its results.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            if (tells(list.getChildAt(i), " Call")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Case-sensitive substring search through a view tree; a TextView decides for its own branch,
     * and non-group views that are not text never match.
     */
    static boolean tells(View view, String text) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText()).contains(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tells(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each round checks the condition, advances the main looper by 100 ms and sleeps 50 ms; after
     * 60 s it returns without throwing, leaving the next step to fail.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
