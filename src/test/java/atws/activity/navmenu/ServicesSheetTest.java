package atws.activity.navmenu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import AlvoVik.LorvaViaClient;
import app.action.BaseModel;
import atws.StartTour;
import atws.activity.lorvavia.changepin.ChangePinTest;
import atws.activity.lorvavia.enableuser.EnableUserTest;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.persistent.ConfigStorage;
import backend.StandInServer;
import core.ModelLogger;

/**
 * The classic menu's services button (in its header, for a user whose authenticator is activated on
 * the device) opens the services sheet, whose entries follow the key service's state of the device:
 * the debit card it holds for the user; a tap on an entry closes the sheet. (Its own class: the
 * device key that the test activates stays for the tests after it in the same JVM.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesSheetTest {

    @Test
    public void servicesSheetOfTheClassicMenuFollowsTheKeyService() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.useKeyService(server);
            String user = StandInServer.defaultUser();
            List<Activity> reached = StartTour.tour();
            ChangePinTest.activate(server, user, "2468");
            // the device report that the enabling sends once the key is made (EnableUserModel)
            BaseModel.runForced("2468", new ModelLogger("ServicesSheetTest"));
            assertTrue(EnableUserTest.idleUntil(() -> LorvaViaClient.getDebitCards(BaseModel.getContext().getAccessor()).length() > 0));
            ConfigStorage.instance.putBoolean("SHOW_LEGACY_MENU", true); // the menu setting's value (AppConfigLogic)
            List<Activity> screens = StartTour.logIn(reached, user, StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            main.getDrawerMenu().getDrawerLayout().openDrawer(Gravity.START, false);
            assertTrue("the services button", EnableUserTest.idleUntil(() -> main.findViewById(R.id.servicesButton) != null
                    && main.findViewById(R.id.servicesButton).isShown()));
            main.findViewById(R.id.servicesButton).performClick();
            assertTrue("the services sheet", EnableUserTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.twoFactorButton) != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.twoFactorButton).isShown()));
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue("the debit card entry", sheet.findViewById(R.id.debitCardsButton).isShown());
            StartTour.record(sheet, "ServicesSheet", 98);
            sheet.findViewById(R.id.twoFactorButton).performClick();
            assertTrue("the sheet closes", EnableUserTest.idleUntil(() -> !sheet.isShowing()));
            StartTour.record(main, 99);
        } finally {
            server.stop();
        }
    }
}
