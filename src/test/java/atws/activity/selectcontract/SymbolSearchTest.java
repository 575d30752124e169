package atws.activity.selectcontract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import atws.StartTour;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import backend.StandInServer;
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
 * Symbol search from the main menu's SEARCH: "m" typed and searched, the stand-in's matches by
 * symbol (MSFT) and by a word of the name (EUROPEAN MONETARY UNION EURO) are listed; picking MSFT's
 * stock row asks the stand-in for its details and, back on the main screen, opens its contract
 * details. The watchlist's toolbar search opens the same search as a local one: "ms" is headed by
 * its "Go to MS on watchlist" row, which hands the text back. A bond issuer typed ("UST") opens the contract
 * selection from its row; it lists the issuer's bonds, and the one picked and applied opens its details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SymbolSearchTest {

    @Test
    public void typedTextListsMatchesAndPickOpensDetails() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("SEARCH"));
            Intent searchIntent = StartTour.waitForNextStart(main);
            Activity search = open(searchIntent);
            Instrumentation host = InstrumentationRegistry.getInstrumentation();
            host.callActivityOnPause(main);
            EditText field = search.findViewById(R.id.EditTextContractSelect);
            field.setText("m");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RecyclerView list = search.findViewById(R.id.query_result_list);
            waitFor(() -> list.isShown() && list.getChildCount() > 2);
            StartTour.record(search, screens.size() + 1);
            List<String> shown = texts(list, new ArrayList<>());
            assertTrue("MSFT listed: " + shown, shown.contains("MSFT"));
            assertTrue("EUR.USD listed: " + shown, shown.contains("EUR.USD"));

            ((ViewGroup) list.getChildAt(1).findViewById(R.id.derivativesList)).getChildAt(0).performClick();
            waitFor(search::isFinishing);
            host.callActivityOnResume(main);
            Intent details = StartTour.waitForNextStart(search);
            assertEquals(ContractDetailsActivity2.class.getName(), details.getComponent().getClassName());
            assertEquals("272093@NASDAQ", details.getStringExtra("atws.activity.conidExchange"));

            // the watchlist's own search (its toolbar's search): an empty query lists nothing; "ms" is headed by the
            // row that goes to MS on the watchlist, which hands the text back to the watchlist
            main.getToolbar().getSearchView().performClick();
            Intent localIntent = StartTour.waitForNextStart(main);
            Activity local = open(localIntent);
            EditText localField = local.findViewById(R.id.EditTextContractSelect);
            RecyclerView localList = local.findViewById(R.id.query_result_list);
            localField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("an empty query lists nothing", 0, localList.getChildCount());
            localField.setText("ms");
            localField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            waitFor(() -> localList.isShown() && localList.getChildCount() > 2);
            StartTour.record(local, screens.size() + 2);
            assertEquals("Go to MS on watchlist", ((TextView) localList.getChildAt(1).findViewById(R.id.text)).getText().toString());
            assertTrue(texts(localList, new ArrayList<>()).contains("MSFT"));
            localList.getChildAt(1).performClick();
            waitFor(local::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(local).getResultCode());
            assertEquals("ms", shadowOf(local).getResultIntent().getStringExtra("atws.selectcontract.local_search_text"));

            // a bond issuer: "UST" typed, its row (a bond section) opens the contract selection, which lists the
            // issuer's bonds; the bond picked and applied, the search opens its details
            host.callActivityOnPause(main);
            Activity bondSearch = open(searchIntent);
            ((EditText) bondSearch.findViewById(R.id.EditTextContractSelect)).setText("UST");
            View typeAhead = bondSearch.findViewById(R.id.type_ahead_pager);
            waitFor(() -> typeAhead.findViewById(R.id.company_name) != null && typeAhead.findViewById(R.id.company_name).isShown());
            ((View) typeAhead.findViewById(R.id.company_name).getParent()).performClick();
            Intent selectIntent = StartTour.waitForNextStart(bondSearch);
            Activity select = open(selectIntent);
            RecyclerView bonds = select.findViewById(R.id.contractListView);
            waitFor(() -> texts(bonds, new ArrayList<>()).stream().filter(t -> t.startsWith("UST ")).count() == 3);
            StartTour.record(select, screens.size() + 3);
            List<String> listed = texts(bonds, new ArrayList<>());
            String picked = listed.stream().filter(t -> t.startsWith("UST ")).skip(1).findFirst().get();
            ((View) bonds.getChildAt(2).findViewById(R.id.contract_label).getParent()).performClick();
            bonds.findViewById(R.id.apply_button).performClick();
            waitFor(select::isFinishing);
            shadowOf(bondSearch).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
            host.callActivityOnResume(main);
            Intent bondDetails = StartTour.waitForNextStart(bondSearch);
            assertEquals(ContractDetailsActivity2.class.getName(), bondDetails.getComponent().getClassName());
            assertTrue(bondDetails.getStringExtra("atws.activity.conidExchange"), bondDetails.getStringExtra("atws.activity.conidExchange").endsWith(":CF:" + picked));
            Activity bondInfo = open(bondDetails);
            waitFor(() -> texts(bondInfo.getWindow().getDecorView(), new ArrayList<>()).contains("UST BOND"));
            StartTour.record(bondInfo, screens.size() + 4);
            assertTrue(texts(bondInfo.getWindow().getDecorView(), new ArrayList<>()).contains("UST BOND"));
        } finally {
            server.stop();
        }
    }

    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
