/*
 * Builds a bare FrameLayout holding TextViews under the ids that QuoteDetailsHeaderHolder looks
 * up. It switches the holder to state 1 and back to 0, and expects the last-price view's
 * background to be null again.
 */
package atws.shared.ui;

import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.fenvano.QuoteDetailsHeaderHolder;
import atws.app.R;

@RunWith(RobolectricTestRunner.class)
public class RecordTextUpdaterTest {

    /** Leaving state 1 gives the status view back its own (empty) background. */
    @Test
    public void statusBackgroundClearsAfterState() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppThemeLight);
        FrameLayout root = new FrameLayout(context);
        // Each id gets a plain TextView. That is enough for the holder's constructor to find views
        // under these ids.
        for (int id : new int[] {R.id.symbol, R.id.pricesContainer, R.id.last_price, R.id.change_price, R.id.change_percent}) {
            TextView view = new TextView(context);
            view.setId(id);
            root.addView(view);
        }
        QuoteDetailsHeaderHolder holder = new QuoteDetailsHeaderHolder(root);
        holder.lastPriceView.setBackground(null);
        holder.applyState(1);
        // m_lastState is set to 1 by hand before applyState(0), so the holder sees a change away
        // from state 1.
        holder.m_lastState = 1;
        holder.applyState(0);
        assertNull(holder.lastPriceView.getBackground());
    }
}
