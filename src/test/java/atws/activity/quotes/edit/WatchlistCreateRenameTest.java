package atws.activity.quotes.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.android.material.textfield.TextInputLayout;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.quotes.QuotesFragment;
import atws.app.R;
import atws.fragment.newwatchlist.NewWatchlistBottomSheetFragment;
import backend.StandInServer;

/**
 * After login, the watchlist menu's "New watchlist" sheet takes a typed name and saves it: the
 * stand-in keeps a new page of that name and the main screen gets a tab for it; "Rename watchlist"
 * on that tab then renames the stand-in's page, and "Manage tabs" deletes it from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchlistCreateRenameTest {

    @Test
    public void newWatchlistIsKeptRenamedAndDeleted() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            StartTour.waitFor(() -> { // the watchlist shown with the stand-in's page, as a user sees it before adding one
                QuotesFragment shown = WatchlistEditTest.find(((FragmentActivity) main).getSupportFragmentManager().getFragments());
                return shown != null && shown.getHostFragment() != null && shown.getHostFragment().getCurrentPage() != null
                        && shown.getHostFragment().getCurrentPage().getId() != null;
            });
            QuotesFragment quotes = WatchlistEditTest.find(((FragmentActivity) main).getSupportFragmentManager().getFragments());
            assertNotNull("the watchlist", quotes);
            int before = server.pagesOf(StandInServer.defaultUser()).size();
            quotes.showNewWatchlistDialog2();
            WatchlistEditTest.idle();
            NewWatchlistBottomSheetFragment sheet = (NewWatchlistBottomSheetFragment) quotes.getChildFragmentManager().findFragmentByTag("NewWatchlistBottomSheetFragment");
            assertNotNull("the new watchlist sheet", sheet);
            EditText name = ((TextInputLayout) sheet.requireView().findViewById(R.id.textInputViewHolder)).getEditText();
            name.setText("Tech");
            sheet.requireView().findViewById(R.id.btnSave).performClick();
            for (long end = System.currentTimeMillis() + 60_000; pageNamed(server, "Tech") == null && System.currentTimeMillis() < end; ) {
                WatchlistEditTest.idle();
            }
            assertEquals("the stand-in keeps a new page", before + 1, server.pagesOf(StandInServer.defaultUser()).size());
            // the tab is the stored page once the stand-in's id for it came back
            for (long end = System.currentTimeMillis() + 60_000; !(pageNamed(server, "Tech").equals(quotes.getHostFragment().getCurrentPage().getId())
                    && "Tech".equals(quotes.getHostFragment().getCurrentPage().getName())) && System.currentTimeMillis() < end; ) {
                WatchlistEditTest.idle();
            }
            // the list shows the new tab's own (empty) page, not the rows of the page shown before
            for (long end = System.currentTimeMillis() + 15_000; (quotes.getAdapter() == null || !"Tech".equals(quotes.getAdapter().getPage().getName()))
                    && System.currentTimeMillis() < end; ) {
                WatchlistEditTest.idle();
            }
            StartTour.record(main, screens.size() + 1);
            assertEquals("the new tab is shown", "Tech", quotes.getHostFragment().getCurrentPage().getName());
            assertEquals("the list shows the new tab's page", "Tech", quotes.getAdapter().getPage().getName());
            assertTrue("the new tab's list has no rows", quotes.getAdapter().getRowList().isEmpty());
            String id = pageNamed(server, "Tech");
            assertEquals("the tab holds the stand-in's page", id, quotes.getHostFragment().getCurrentPage().getId());

            quotes.showRenameWatchlistDialog();
            // Robolectric's showDialog asks only onCreateDialog(id), so the test builds it as Android does
            assertEquals(Integer.valueOf(5), shadowOf(main).getLastShownDialogId());
            AlertDialog rename = (AlertDialog) ((RootContainerActivity) main).onCreateDialog(5, null);
            rename.show();
            WatchlistEditTest.idle();
            EditText field = rename.findViewById(R.id.entry_edit);
            field.setText("Chips");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            for (long end = System.currentTimeMillis() + 60_000; pageNamed(server, "Chips") == null && System.currentTimeMillis() < end; ) {
                WatchlistEditTest.idle();
            }
            StartTour.record(main, screens.size() + 2);
            assertEquals("the stand-in's page is renamed", id, pageNamed(server, "Chips"));

            // "Manage tabs": the tab editor lists the watchlists; the picked one deleted and saved
            quotes.openWatchlistEditor();
            Intent intent = StartTour.waitForNextStart(main);
            Instrumentation host = InstrumentationRegistry.getInstrumentation();
            host.callActivityOnPause(main);
            QuoteTabEditActivity editor = Robolectric.buildActivity(QuoteTabEditActivity.class, intent).setup().visible().get();
            WatchlistEditTest.idle();
            RecyclerView rows = editor.findViewById(R.id.recyclerView);
            rows.getChildAt(0).performClick();
            WatchlistEditTest.idle();
            StartTour.record(editor, screens.size() + 3);
            editor.findViewById(R.id.deleteTool).performClick();
            editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            WatchlistEditTest.idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            WatchlistEditTest.idle();
            assertTrue("the editor closes", editor.isFinishing());
            for (long end = System.currentTimeMillis() + 60_000; pageNamed(server, "Chips") != null && System.currentTimeMillis() < end; ) {
                WatchlistEditTest.idle();
            }
            assertNull("the stand-in drops the deleted page", pageNamed(server, "Chips"));
            assertEquals("the stand-in keeps the others", before, server.pagesOf(StandInServer.defaultUser()).size());
        } finally {
            server.stop();
        }
    }

    /** The id of the user's stored page of that name at the stand-in, or null. */
    public static String pageNamed(StandInServer server, String name) {
        for (Map.Entry<String, String[]> e : server.pagesOf(StandInServer.defaultUser()).entrySet()) {
            if (name.equals(e.getValue()[0])) {
                return e.getKey();
            }
        }
        return null;
    }
}
