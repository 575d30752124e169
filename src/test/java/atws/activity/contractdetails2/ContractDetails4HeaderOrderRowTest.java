/*
 * Shows a single working limit order for a contract the user holds no position in, both in the
 * bottom sheet's header and in the order sheet opened from there. System properties select the
 * details variant and the user before the server starts. A buy limit below the contract's price
 * range is placed, then the details open from the first quotes row. The test waits for the
 * header's order row and compares its full text with the expected line. Clicking the row must
 * leave the orders section's ORDER_SHEET dialog showing, with the same description.
 */
package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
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
import atws.activity.contractdetails4.ContractDetails4TabEditActivity;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.jaltavio.WorkingLimitOrderTest;
import atws.activity.melneno.restapiwebapp.priteno.PriteNoWebAppActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The bottom sheet's header with one working order on a contract without position (user olga holds no AAPL): the
 * header shows the order's row (the orders section hides its list and hands the row over); a tap on it reaches the
 * orders section, which shows the order's sheet. A class of its own: the app starts once a process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ContractDetails4HeaderOrderRowTest {

    @Test
    public void headerOrderRow() throws Exception {
        // Both properties are set before StandInServer.start so the server sees them, and the
        // finally block clears them so later tests in the same JVM start without them.
        System.setProperty("standin.features", "264"); // the newer details (CONTRACT_DETAILS_4)
        System.setProperty("standin.user", "olga"); // holds MSFT and SPY: AAPL's sheet is in orders mode
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            FragmentActivity main = (FragmentActivity) screens.get(screens.size() - 1);
            // The limit is half the low end of AAPL's range, rounded down, so it sits below that
            // range: a low end of 180.40 gives 90.20, floored to 90.0.
            double low = Math.floor(server.priceRange("AAPL")[0] * 0.5);
            WorkingLimitOrderTest.placeWorkingOrder(server, StandInServer.defaultUser(), screens, low);
            QuotesFragment quotes = ContractDetailsTest.find(main.getSupportFragmentManager().getFragments());
            quotes.onRowSelected((QuotesTableRow) quotes.getAdapter().getAllRows().get(0), quotes.getAdapter(), 0);
            ContractDetailsActivity4 details = Robolectric.buildActivity(ContractDetailsActivity4.class, StartTour.waitForNextStart(main)).setup().visible().get();
            // The order row is looked up only after the active fragment exists, since it is shown
            // inside the details' content.
            ContractDetailsTest.waitFor(() -> details.getActiveFragment() != null);
            View row = details.findViewById(R.id.order_row_container);
            TextView text = row.findViewById(R.id.tv_description);
            // Visibility alone is not enough, because the text is filled in later; the wait also
            // requires the description to end with the order's status.
            ContractDetailsTest.waitFor(() -> row.getVisibility() == View.VISIBLE && text.getText().toString().endsWith("DAY: Submitted"));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            StartTour.record(details.findViewById(R.id.bottom_sheet_header_container), "HeaderOrderRow", screens.size() + 1);
            assertEquals(View.VISIBLE, row.getVisibility());
            // Locale.ROOT fixes the decimal point and two decimals, so the 90.0 above is expected
            // as "BUY 5 LMT @ 90.00 DAY: Submitted".
            assertEquals(String.format(java.util.Locale.ROOT, "BUY 5 LMT @ %.2f DAY: Submitted", low), text.getText().toString());
            row.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The orders section is found by its descriptor's tag among the active fragment's
            // children, and its own child manager holds the sheet; requireDialog throws if that
            // sheet has no dialog.
            androidx.fragment.app.Fragment orders = details.getActiveFragment().getChildFragmentManager().findFragmentByTag(
                    atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor.ORDERS.fragmentTag());
            Dialog sheet = ((atws.activity.contractdetails.ContractDetailsOrderBottomSheet) orders.getChildFragmentManager().findFragmentByTag("ORDER_SHEET")).requireDialog();
            assertTrue(sheet.isShowing());
            StartTour.record(sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet), "HeaderOrderSheet", screens.size() + 2);
            // The sheet's description must equal the header's, so both show the same order.
            assertEquals(text.getText().toString(), ((TextView) sheet.findViewById(R.id.tv_description)).getText().toString());
        } finally {
            // Stopping the server and clearing both properties runs even when an assertion above
            // fails.
            server.stop();
            System.clearProperty("standin.features");
            System.clearProperty("standin.user");
        }
    }
}
