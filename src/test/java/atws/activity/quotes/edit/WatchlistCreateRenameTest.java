package atws.activity.quotes.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.android.material.textfield.TextInputLayout;
import java.lang.reflect.Method;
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
            AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog(); // dialog 5, the rename
            WatchlistEditTest.idle();
            EditText field = rename.findViewById(R.id.entry_edit);
            field.setText("Chips");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            for (long end = System.currentTimeMillis() + 60_000; pageNamed(server, "Chips") == null && System.currentTimeMillis() < end; ) {
                WatchlistEditTest.idle();
            }
            StartTour.record(main, screens.size() + 2);
            assertEquals("the stand-in's page is renamed", id, pageNamed(server, "Chips"));

            // "Manage tabs": the new tab (first) dragged by its handle below the stand-in's page, and saved
            QuoteTabEditActivity editor = openTabEditor(main);
            RecyclerView rows = editor.findViewById(R.id.recyclerView);
            drag(rows, 0, 1);
            StartTour.record(editor, "QuoteTabEditActivity-reordered", screens.size() + 3);
            saveAndClose(editor);
            Instrumentation host = InstrumentationRegistry.getInstrumentation();
            host.callActivityOnResume(main);
            Method postResume = Activity.class.getDeclaredMethod("onPostResume"); // resumes the fragments
            postResume.setAccessible(true);
            postResume.invoke(main);
            for (long end = System.currentTimeMillis() + 15_000; !tabs(quotes).equals(List.of("Stand-in", "Chips")) && System.currentTimeMillis() < end; ) {
                WatchlistEditTest.idle();
            }
            assertEquals("the tabs' new order", List.of("Stand-in", "Chips"), tabs(quotes));

            // a new login of the same user, after the app's logout from the menu: the tabs keep their order and name
            RootContainerActivity root = (RootContainerActivity) main;
            root.getDrawerMenu().getDrawerLayout().openDrawer(GravityCompat.START, false);
            RecyclerView menu = root.getDrawerMenu().recyclerView;
            menu.scrollToPosition(menu.getAdapter().getItemCount() - 1); // the menu's footer, under its items
            WatchlistEditTest.idle();
            StartTour.record(main, "RootContainerActivity-menu", screens.size() + 4);
            menu.findViewById(R.id.logout_btn).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog(); // dialog 3, the logout confirmation
            WatchlistEditTest.idle();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartTour.follow(StartTour.waitForNextStart(main), screens);
            StartTour.logIn(screens, StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main2 = screens.get(screens.size() - 1);
            StartTour.waitFor(() -> {
                QuotesFragment shown = WatchlistEditTest.find(((FragmentActivity) main2).getSupportFragmentManager().getFragments());
                return shown != null && shown.getHostFragment() != null && tabs(shown).contains("Chips");
            });
            QuotesFragment quotes2 = WatchlistEditTest.find(((FragmentActivity) main2).getSupportFragmentManager().getFragments());
            StartTour.record(main2, "RootContainerActivity-relogin", screens.size() + 1);
            assertEquals("after the new login, the kept order and name", List.of("Stand-in", "Chips"), tabs(quotes2));

            // "Manage tabs" again: the renamed tab (now second) deleted and saved
            editor = openTabEditor(main2);
            rows = editor.findViewById(R.id.recyclerView);
            rows.getChildAt(1).performClick();
            WatchlistEditTest.idle();
            editor.findViewById(R.id.deleteTool).performClick();
            saveAndClose(editor);
            for (long end = System.currentTimeMillis() + 60_000; pageNamed(server, "Chips") != null && System.currentTimeMillis() < end; ) {
                WatchlistEditTest.idle();
            }
            assertNull("the stand-in drops the deleted page", pageNamed(server, "Chips"));
            assertEquals("the stand-in keeps the others", before, server.pagesOf(StandInServer.defaultUser()).size());
        } finally {
            server.stop();
        }
    }

    /** "Manage tabs" from the watchlist of the main screen: the tab editor that it starts. */
    static QuoteTabEditActivity openTabEditor(Activity main) throws Exception {
        WatchlistEditTest.find(((FragmentActivity) main).getSupportFragmentManager().getFragments()).openWatchlistEditor();
        Intent intent = StartTour.waitForNextStart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        QuoteTabEditActivity editor = Robolectric.buildActivity(QuoteTabEditActivity.class, intent).setup().visible().get();
        WatchlistEditTest.idle();
        return editor;
    }

    /** Back from the editor and "save" in its question: the editor closes. */
    static void saveAndClose(QuoteTabEditActivity editor) throws InterruptedException {
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        WatchlistEditTest.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WatchlistEditTest.idle();
        assertTrue("the editor closes", editor.isFinishing());
    }

    /** Drags the row at from by its handle down onto the row at to, as a finger does. */
    public static void drag(RecyclerView rows, int from, int to) throws InterruptedException {
        View row = rows.getChildAt(from);
        View handle = row.findViewById(R.id.ImageButtonRearrange);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        rows.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        float dy = rows.getChildAt(to).getTop() - row.getTop() + row.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
            WatchlistEditTest.idle();
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + dy, 0));
        WatchlistEditTest.idle();
    }

    /** The names of the watchlist's tabs, in their order. */
    static List<String> tabs(QuotesFragment quotes) {
        List<String> names = new java.util.ArrayList<>();
        for (Object page : quotes.getHostFragment().getPages()) {
            names.add(((app.quotes2.QuotePage) page).getName());
        }
        return names;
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
