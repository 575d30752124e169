package atws.activity.quotes.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import atws.StartTour;
import atws.activity.quotes.QuotesFragment;
import atws.app.R;
import backend.StandInServer;

/**
 * After login, the watchlist's "edit instruments" action opens the page editor with a row for each
 * contract of the page the stand-in keeps; a row picked there, deleted and saved leaves the page
 * that the editor returns; back on the main screen, its watchlist and the stand-in's stored page
 * are without it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchlistEditTest {

    @Test
    public void deletedContractLeavesTheEditedPage() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            StartTour.waitFor(() -> find(((FragmentActivity) main).getSupportFragmentManager().getFragments()) != null);
            int before = contracts(server);
            QuotesFragment quotes = find(((FragmentActivity) main).getSupportFragmentManager().getFragments());
            assertNotNull("the watchlist", quotes);
            Object removed = quotes.getAdapter().getPage().getRows().get(0); // the editor's first row
            quotes.onEditInstruments();
            Intent intent = StartTour.waitForNextStart(main);
            Instrumentation host = InstrumentationRegistry.getInstrumentation();
            host.callActivityOnPause(main);
            QuotesPageEditActivity editor = Robolectric.buildActivity(QuotesPageEditActivity.class, intent).setup().visible().get();
            idle();
            RecyclerView rows = editor.findViewById(R.id.recyclerView);
            StartTour.record(editor, screens.size() + 1);
            assertEquals("a row a contract", before, editor.getAdapter().getDataSize());
            rows.getChildAt(0).performClick();
            idle();
            StartTour.record(editor, screens.size() + 2);
            editor.findViewById(R.id.deleteTool).performClick();
            editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            idle();
            // the editor asks whether to save the change: save
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue("the editor closes", editor.isFinishing());
            String[] kept = shadowOf(editor).getResultIntent().getStringArrayExtra("atws.form.quotes.quotesPageContentModified");
            assertEquals("the page less the deleted contract", before - 1, kept.length);
            // back on the main screen, its watchlist and the stand-in's stored page lose the contract
            shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
            host.callActivityOnResume(main);
            Method postResume = Activity.class.getDeclaredMethod("onPostResume"); // resumes the fragments
            postResume.setAccessible(true);
            postResume.invoke(main);
            idle();
            assertEquals("watchlist rows", before - 1, quotes.getAdapter().getPage().getRows().size());
            // the list shows the page's rows: the deleted contract's row is gone
            for (long end = System.currentTimeMillis() + 15_000; quotes.getAdapter().getRowList().size() != before - 1 && System.currentTimeMillis() < end; ) {
                idle();
            }
            assertEquals("the list's rows", before - 1, quotes.getAdapter().getRowList().size());
            for (app.quotes2.QuotesTableRow row : quotes.getAdapter().getRowList()) {
                assertTrue("the deleted contract's row is gone", !removed.equals(row.getItem()));
            }
            for (long end = System.currentTimeMillis() + 30_000; contracts(server) != before - 1 && System.currentTimeMillis() < end; ) {
                idle();
            }
            View tip = main.getWindow().getDecorView().findViewById(R.id.tooltip_message);
            if (tip != null) {
                tip.performClick(); // the one-time tip over the list's top, closed as the user does
            }
            idle();
            StartTour.record(main, screens.size() + 3);
            assertEquals("the stand-in keeps the page", before - 1, contracts(server));
        } finally {
            server.stop();
        }
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(50);
    }

    /** The contracts of the user's stored page at the stand-in. */
    public static int contracts(StandInServer server) {
        Map<String, String[]> pages = server.pagesOf(StandInServer.defaultUser());
        String data = pages.values().iterator().next()[1];
        return data.split("\"C\"").length - 1;
    }

    public static QuotesFragment find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof QuotesFragment) {
                return (QuotesFragment) f;
            }
            QuotesFragment inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments()) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
