package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import backend.StandInServer;

/**
 * A market order typed into the ticket and submitted: the ticket closes and the post-trade screen
 * that it opens shows that order and the status the stand-in's book gives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostTradeTest {

    @Test
    public void submittedOrderOpensThePostTradeScreen() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
            waitFor(((OrderEditFragment) entry.getMainFragment()).getOrderHolder()::isRulesLoaded);
            EditText quantity = entry.findViewById(R.id.quantityUnit);
            quantity.requestFocus();
            quantity.setText("3");
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            entry.findViewById(R.id.submit_button).performClick();

            Intent next = StartTour.waitForNextStart(entry);
            assertEquals(PostTradeExperienceActivity.class.getName(), next.getComponent().getClassName());
            assertTrue("the ticket closes", entry.isFinishing());
            PostTradeExperienceActivity post = Robolectric.buildActivity(PostTradeExperienceActivity.class, next).setup().get();
            String status = server.ordersOf(user).get(0)[5];
            TextView statusText = post.findViewById(R.id.order_status_description);
            waitFor(() -> statusText.getText().toString().startsWith(status));
            StartTour.record(post, screens.size() + 1);
            assertTrue(statusText.getText().toString(), statusText.getText().toString().startsWith(status));
            String order = ((TextView) post.findViewById(R.id.order_description)).getText().toString();
            assertTrue(order, order.contains("BUY 3") && order.contains("AAPL"));
        } finally {
            server.stop();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
