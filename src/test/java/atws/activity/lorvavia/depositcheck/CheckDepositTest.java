package atws.activity.lorvavia.depositcheck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;
import app.action.BaseModel;
import atws.StartTour;
import atws.activity.lorvavia.changepin.ChangePinTest;
import atws.activity.lorvavia.debitcard.LorvaViaCardPreAuthActivity;
import atws.activity.lorvavia.enableuser.EnableUserTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import backend.StandInServer;
import core.ModelLogger;

/**
 * A cheque deposit from the account menu's banking item runs to the cheque capture's licence check:
 * the deposit asks for the PIN to fetch the capture's key with the device report, the key service
 * has none to give, and the screen says the deposit can't go on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckDepositTest {

    @Test
    public void depositStopsAtTheCaptureLicence() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.useKeyService(server);
            String user = StandInServer.defaultUser();
            List<Activity> reached = StartTour.tour();
            ChangePinTest.activate(server, user, "2468");
            server.offerCheckDeposit(user);
            // the device report that the enabling sends once the key is made (EnableUserModel)
            BaseModel.runForced("2468", new ModelLogger("CheckDepositTest"));
            assertTrue(EnableUserTest.idleUntil(() -> LorvaViaClient.isCheckScanEnabled2(false, BaseModel.getContext().getAccessor())));
            List<Activity> screens = StartTour.logIn(reached, user, StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, true).get("LORVAVIA_BANKING"));
            Activity banking = Robolectric.buildActivity(LorvaViaCardPreAuthActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
            assertTrue(EnableUserTest.idleUntil(() -> banking.findViewById(R.id.depositCheckButton) != null));
            banking.findViewById(R.id.depositCheckButton).performClick();
            Activity a = Robolectric.buildActivity(LorvaViaCheckActivity.class, StartTour.waitForNextStart(banking)).setup().visible().get();
            assertTrue(EnableUserTest.idleUntil(() -> a.findViewById(R.id.pinHolder) != null && a.findViewById(R.id.pinHolder).isShown()));
            StartTour.record(a, 90);
            ((TextInputLayout) a.findViewById(R.id.pinHolder)).getEditText().setText("2468");
            a.findViewById(R.id.disable_btn).performClick();
            boolean refused = EnableUserTest.idleUntil(() -> EnableUserTest.shows(a, KeyCallbackError.ERROR.getDescription()));
            StartTour.record(a, 91);
            assertTrue(refused);
            StartTour.record(ShadowDialog.getLatestDialog(), "LorvaViaCheckRefused", 92); // the refusal shows in a dialog over the screen
        } finally {
            server.stop();
        }
    }
}
