package atws.impact.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.reflect.Method;
import java.util.List;
import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import app.buildinfo.AppBuildConfig;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.quotes.edit.WatchlistEditTest;
import atws.app.R;
import backend.StandInServer;
import control.AppType;

/**
 * The second flavour's watchlist: its toolbar's edit button opens the watchlist editor
 * (WatchlistEditorActivity) with a row for each contract of the page the stand-in keeps; a row
 * picked, deleted and the edit saved (Done, then yes) leaves the stand-in's stored page without it;
 * back on the main screen, its list shows the page without it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactWatchlistEditorTest {

    @Test
    public void deletedContractLeavesTheStoredPage() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = null;
            // Keeps the last RootContainerActivity among the screens; if there is none, main stays
            // null and the next line throws.
            for (Activity a : screens) {
                main = a instanceof RootContainerActivity ? a : main;
            }
            ImpactQuotesFragment<?> watchlist = ImpactWatchlistTest.find(((FragmentActivity) main).getSupportFragmentManager().getFragments());
            assertNotNull("the watchlist", watchlist);
            // The rows must be loaded before the first one can be read below.
            StartTour.waitFor(() -> !watchlist.getAdapter().getRowList().isEmpty());
            int before = WatchlistEditTest.contracts(server);
            // The symbol is read before editing so that its absence can be checked afterwards.
            String removed = watchlist.getAdapter().getRowList().get(0).getRecord().getSymbol(); // the editor's first row
            // The button is found by its tag anywhere in the window's view tree.
            View edit = main.getWindow().getDecorView().findViewWithTag("modify");
            assertNotNull("the toolbar's edit button", edit);
            edit.performClick();
            Intent intent = StartTour.waitForNextStart(main);
            assertEquals("the editor", "atws.activity.quotes.edit2.WatchlistEditorActivity", intent.getComponent().getClassName());
            // The editor is built as a separate activity, so main's lifecycle is stepped by hand:
            // paused here and resumed after the save.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // visible() lets the list lay out its rows; getChildCount counts only row views that
            // have been laid out.
            FragmentActivity editor = (FragmentActivity) Robolectric.buildActivity(type, intent).setup().visible().get();
            RecyclerView rows = editor.findViewById(R.id.editor_list);
            StartTour.waitFor(() -> rows.getChildCount() == before);
            StartTour.record(editor, screens.size() + 1);
            // the first row's label names its contract's exchange
            String label = ((TextView) rows.getChildAt(0).findViewById(R.id.secondaryInfo)).getText().toString();
            // The regex strips Unicode direction marks, embeddings, overrides and isolates, so
            // only the visible text is compared.
            assertEquals("the first row's label", "Stocks " + watchlist.getAdapter().getRowList().get(0).getRecord().getExchange(),
                    label.replaceAll("[\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069]", ""));
            rows.getChildAt(0).performClick(); // picks the first contract
            WatchlistEditTest.idle();
            editor.findViewById(R.id.delete_button).performClick();
            WatchlistEditTest.idle();
            StartTour.waitFor(() -> rows.getChildCount() == before - 1);
            StartTour.record(editor, screens.size() + 2);
            editor.findViewById(R.id.done_button).performClick();
            WatchlistEditTest.idle();
            // the editor asks whether to save the change: yes
            Dialog ask = dialog(editor.getSupportFragmentManager().getFragments());
            assertNotNull("save the changes?", ask);
            ask.findViewById(R.id.tv_ok).performClick();
            StartTour.waitFor(() -> editor.isFinishing() && WatchlistEditTest.contracts(server) == before - 1);
            assertTrue("the editor closes", editor.isFinishing());
            assertEquals("the stand-in keeps the page less the contract", before - 1, WatchlistEditTest.contracts(server));
            // back on the main screen, its list shows the page less the contract
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
            // onPostResume is protected, so it is reached by reflection, and setAccessible lifts
            // the access check.
            Method postResume = Activity.class.getDeclaredMethod("onPostResume"); // resumes the fragments
            postResume.setAccessible(true);
            postResume.invoke(main);
            StartTour.waitFor(() -> watchlist.getAdapter().getRowList().size() == before - 1);
            StartTour.record(main, screens.size() + 3);
            assertEquals("the list's rows", before - 1, watchlist.getAdapter().getRowList().size());
            // Each remaining row is checked against the symbol taken before the delete.
            for (QuotesTableRow row : watchlist.getAdapter().getRowList()) {
                assertTrue("the deleted contract's row is gone", !removed.equals(row.getRecord().getSymbol()));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first search that returns the first DialogFragment whose dialog exists. It descends
     * only into added fragments, because a fragment that is not attached has no child manager to
     * ask. It returns null when nothing is found, which makes the caller's assertNotNull fail.
     */
    private static Dialog dialog(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                return ((DialogFragment) f).getDialog();
            }
            Dialog inner = f.isAdded() ? dialog(f.getChildFragmentManager().getFragments()) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
