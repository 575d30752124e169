/*
 * Opens a contract's details from the first quotes row and reaches the section editor through the
 * menu entry whose automation id is "Sections". It unticks the "Market data" row and accepts the
 * save dialog shown on leaving. It then builds the details again from the very same intent and
 * expects "Position" but no "Market data". The edit must therefore outlast both the editor and the
 * first details activity. ContractDetailsTest supplies the polling wait, the fragment lookup and
 * the collection of texts from a view tree.
 */
package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.quotes.QuotesFragment;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import backend.StandInServer;
import control.Control;
import control.Record;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The details' section editor, from AAPL's details (menu: Customize page): its rows list the
 * sections (untouched, no change); "Market data" is unticked, and leaving asks to save the change (Save); the details
 * opened again show the position section but no longer the market data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CdSectionEditorTest {

    @Test
    public void hiddenSectionLeavesTheDetails() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            FragmentActivity main = (FragmentActivity) screens.get(screens.size() - 1);
            Record aapl = Control.instance().getRecord("265598@NASDAQ");
            // Selection is deferred until the record has a last price, so the quotes row and the
            // details it opens carry live data.
            ContractDetailsTest.waitFor(() -> aapl.lastPrice() != null);
            QuotesFragment quotes = ContractDetailsTest.find(main.getSupportFragmentManager().getFragments());
            quotes.onRowSelected((QuotesTableRow) quotes.getAdapter().getAllRows().get(0), quotes.getAdapter(), 0);
            Intent intent = StartTour.waitForNextStart(main);
            ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, intent).setup().visible().get();
            ViewGroup sections = details.findViewById(R.id.sections_container);
            // Seeing "Market data" here first makes its absence at the end a result of the edit
            // rather than of an unfinished load.
            ContractDetailsTest.waitFor(() -> ContractDetailsTest.texts(sections, new ArrayList<>()).contains("Market data"));

            ((List<PageConfigContext>) details.getMenuItems()).stream().filter(c -> "Sections".equals(c.getAutomationId())).findFirst().get().getAction().run();
            Intent editorIntent = StartTour.waitForNextStart(details);
            CdSectionEditorActivity editor = Robolectric.buildActivity(CdSectionEditorActivity.class, editorIntent).setup().visible().get();
            RecyclerView rows = editor.findViewById(R.id.recyclerView);
            // More than two bound rows are awaited, since a RecyclerView holds as children only
            // the rows it has laid out.
            ContractDetailsTest.waitFor(() -> rows.getChildCount() > 2);
            View marketData = null;
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = rows.getChildAt(i).findViewById(R.id.row_text);
                // The loop keeps the last row whose title is exactly "Market data"; it stays null
                // if no bound row matches, which the next assertion reports along with every row
                // text.
                marketData = "Market data".contentEquals(title.getText()) ? rows.getChildAt(i) : marketData;
            }
            assertTrue(ContractDetailsTest.texts(rows, new ArrayList<>()).toString(), marketData != null);
            // With nothing edited, the dialog that appears after the row click can come only from
            // that change.
            assertFalse(editor.isChanged()); // nothing edited yet
            marketData.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            StartTour.record(editor, screens.size() + 1);
            // The toolbar's navigation view leaves the editor, and with a change pending the
            // latest dialog asks whether to save; android.R.id.button1 is an AlertDialog's
            // positive button.
            editor.getToolbar().getNavigationView().performClick();
            Dialog save = ShadowDialog.getLatestDialog();
            assertTrue(save.isShowing());
            save.findViewById(android.R.id.button1).performClick();
            // Polling until isFinishing confirms that the save was followed through before the
            // details are rebuilt.
            ContractDetailsTest.waitFor(editor::isFinishing);
            assertTrue(editor.isFinishing());

            details.finish();
            ContractDetailsActivity2 again = Robolectric.buildActivity(ContractDetailsActivity2.class, intent).setup().visible().get();
            ViewGroup shown = again.findViewById(R.id.sections_container);
            // Waiting for "Position" shows the rebuilt sections have loaded, so the missing
            // "Market data" below is not merely unloaded.
            ContractDetailsTest.waitFor(() -> ContractDetailsTest.texts(shown, new ArrayList<>()).contains("Position"));
            StartTour.record(again, screens.size() + 2);
            List<String> texts = ContractDetailsTest.texts(shown, new ArrayList<>());
            assertTrue(texts.toString(), texts.contains("Position"));
            assertFalse(texts.toString(), texts.contains("Market data"));
        } finally {
            server.stop();
        }
    }
}
