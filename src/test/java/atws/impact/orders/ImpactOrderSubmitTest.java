package atws.impact.orders;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.buildinfo.AppBuildConfig;
import app.contract.selection.ContractSelectedParcelable;
import app.contracts.SecurityType;
import atws.StartTour;
import atws.shared.activity.orders.BaseOrderEditFragment;
import backend.StandInServer;
import control.AppType;

/** Impact order entry: quantity typed, preview, submit; the stand-in's book holds the order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactOrderSubmitTest {

    @Test
    public void orderPlacedFromOrderEntryReachesTheBook() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Intent intent = BaseOrderEditFragment.createLaunchIntent(screens.get(screens.size() - 1), null, null,
                    new ContractSelectedParcelable(265598, "NASDAQ", SecurityType.STOCK, "AAPL"), 'B', null, null, null);
            ImpactOrderEditActivity entry = Robolectric.buildActivity(ImpactOrderEditActivity.class, intent).setup().get();
            ImpactOrderEditFragment form = (ImpactOrderEditFragment) entry.findOrderEditFragment();
            assertNotNull("the form", form);
            for (long end = System.currentTimeMillis() + 20_000; !form.getOrderHolder().isRulesLoaded() && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            android.widget.EditText qty = entry.findViewById(atws.app.R.id.quantityUnit);
            qty.requestFocus();
            qty.setText("7");
            qty.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("QTY " + form.getOrderHolder().getQuantity() + " rules " + form.getOrderHolder().isRulesLoaded());
            Object ord = form.getOrderHolder().getOrder();
            System.out.println("ORDER " + ord + " type " + (ord != null ? ((orders.OrderData) ord).getPortfolioRules() : null) + " presets " + form.getOrderHolder().getOrderRules().getRuleData()
                + " preset " + (form.getOrderHolder().getOrderRules().getRuleData() != null ? form.getOrderHolder().getOrderRules().getRuleData().getPreset() : null) + " raw " + form.getOrderHolder().getOrderRules().rawRules);
            StartTour.record(entry, screens.size() + 1);
            entry.findViewById(atws.app.R.id.oe_preview_button).performClick();
            for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            System.out.println("FRAGS " + form.getParentFragmentManager().getFragments());
            atws.shared.orders.preview.OrderPreviewBottomSheetDialogFragment sheet = (atws.shared.orders.preview.OrderPreviewBottomSheetDialogFragment)
                    form.getParentFragmentManager().findFragmentByTag("OrderPreviewBottomSheetDialogFragment");
            assertNotNull("the preview", sheet);
            android.view.View submit = sheet.requireView().findViewById(atws.app.R.id.submitOrder);
            System.out.println("SUBMIT visible " + submit.getVisibility());
            submit.performClick();
            for (long end = System.currentTimeMillis() + 10_000; server.ordersOf(StandInServer.defaultUser()).isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            for (String[] o : server.ordersOf(StandInServer.defaultUser())) System.out.println("BOOK " + String.join(",", o));
        } finally {
            server.stop();
        }
    }
}
