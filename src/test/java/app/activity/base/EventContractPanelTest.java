/*
 * Builds by hand the view tree that EventContractPanel looks up by id, binds a record, then
 * updates it with a new company name. It checks that the update redraws the name, not only the
 * first bind.
 */
package app.activity.base;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contracts.ComboContract;
import atws.app.R;
import control.Record;

@RunWith(RobolectricTestRunner.class)
public class EventContractPanelTest {

    /**
     * Sets the id before adding the child, so lookups by id from the panel find it. Returns the
     * child so the caller can cast it.
     */
    private static View add(ViewGroup parent, View child, int id) {
        child.setId(id);
        parent.addView(child);
        return child;
    }

    @Test
    public void updatesRedrawAfterTheInitializingBind() {
        Context context = RuntimeEnvironment.getApplication();
        // The theme is set before any view is made from the context, because views read theme
        // attributes when they are created.
        context.setTheme(R.style.AppThemeLight);
        FrameLayout panel = new FrameLayout(context);
        LinearLayout data = (LinearLayout) add(panel, new LinearLayout(context), R.id.event_data);
        TextView name = (TextView) add(data, new TextView(context), R.id.event_company_name);
        // The remaining text views of the data row, each added under the same parent as the name.
        int[] texts = {R.id.event_strike_month, R.id.event_bid_label, R.id.event_bid_price, R.id.event_ask_label, R.id.event_ask_price};
        for (int id : texts) {
            add(data, new TextView(context), id);
        }
        add(data, new RecyclerView(context), R.id.rvQuoteInfoAndPermission);
        add(data, new FrameLayout(context), R.id.quote_info_and_permission_bar_holder);
        EventContractPanel sides = new EventContractPanel(panel);
        Record record = new Record(new ComboContract(1, "SMART"));
        record.setCompanyName("First");
        // The initializing bind, with the side 'B' and the flags as shown. After it, the name view
        // shows "First".
        sides.bindRecord(record, null, 'B', true, true, false);
        record.setCompanyName("Second");
        // A plain update after the bind must replace the shown name. The assertion fails if only
        // the initializing bind draws the name.
        sides.updateRecord(record, null);
        assertEquals("Second", name.getText().toString());
    }
}
