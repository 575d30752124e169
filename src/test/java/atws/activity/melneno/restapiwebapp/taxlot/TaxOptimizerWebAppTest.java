package atws.activity.melneno.restapiwebapp.taxlot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import atws.StartTour;
import atws.activity.jaltavio.TransactionHistoryActivity;
import atws.activity.jaltavio.TransactionHistoryFragment;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import backend.StandInServer;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The trades page's "Change tax lots" menu action opens the contract search; the contract picked there
 * opens the tax optimizer, which loads the stand-in's page of the tax optimizer link with the picked
 * contract and symbol (the trades page starts it through its switch logic, which the app's start screen
 * hands it on to) and shows its own title. Back asks the page ({"action":"cancel"}); the page's "cancel"
 * reply with exit through the $app bridge closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaxOptimizerWebAppTest {

    @Test
    public void pickedContractOpensTheTaxOptimizerPage() throws Exception {
        StartTour.useWebView();
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            StartTour.follow(new TransactionHistoryIntentBuilder(TransactionHistoryPageType.TRADES).toIntent(screens.get(screens.size() - 1)), screens);
            TransactionHistoryActivity history = (TransactionHistoryActivity) screens.get(screens.size() - 1);
            PageConfigContext change = null;
            for (PageConfigContext item : ((TransactionHistoryFragment) history.getMainFragment()).getMenuItems()) {
                if ("Change tax lots".equals(item.getTitle())) {
                    change = item;
                }
            }
            assertNotNull("the trades page offers the tax optimizer", change);
            while (shadowOf(history).getNextStartedActivity() != null || shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // the screens that the login started are behind us
            }
            change.getAction().run();
            open(StartTour.waitForNextStart(history)); // the app's start screen, which hands the search on to the trades page
            Activity search = open(StartTour.waitForNextStart(history));
            EditText field = search.findViewById(R.id.EditTextContractSelect);
            field.setText("AAPL");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RecyclerView list = search.findViewById(R.id.query_result_list);
            waitFor(() -> list.isShown() && list.getChildCount() > 1);
            ((ViewGroup) list.getChildAt(1).findViewById(R.id.derivativesList)).getChildAt(0).performClick();
            waitFor(search::isFinishing);
            Intent opened = StartTour.waitForNextStart(search);
            assertEquals(TaxOptimizerWebAppActivity.class.getName(), opened.getComponent().getClassName());
            Activity taxOptimizer = open(opened);
            WebView web = taxOptimizer.findViewById(R.id.tws_web_view);
            waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
            StartTour.record(taxOptimizer, screens.size() + 1);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/taxopt?"));
            assertTrue(url, url.contains("conid=265598") && url.contains("symbol=AAPL"));
            assertEquals("its own title", "Tax optimizer", titleOf(taxOptimizer).getText().toString());
            // back asks the page whether the screen may close; the page's "cancel" with exit closes it
            taxOptimizer.onBackPressed();
            String sent = String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
            assertTrue(sent, sent.contains("{\"action\":\"cancel\"}") && !taxOptimizer.isFinishing());
            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"cancel\",\"data\":{\"exit\":true}}");
            waitFor(taxOptimizer::isFinishing);
            assertTrue("the page's cancel closed the screen", taxOptimizer.isFinishing());
        } finally {
            server.stop();
        }
    }

    static TextView titleOf(Activity activity) {
        return (TextView) ((TaxOptimizerWebAppActivity) activity).getToolbar().getTitleView();
    }

    static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
