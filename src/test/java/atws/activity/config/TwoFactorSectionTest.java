package atws.activity.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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

import atws.StartTour;
import atws.activity.lorvavia.changepin.ChangePinTest;
import atws.activity.lorvavia.enableuser.EnableUserTest;
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.navmenu.NavMenuItem2;
import atws.app.R;
import backend.StandInServer;
import resources.StringResources;
import com.google.android.material.textfield.TextInputLayout;
import l10n.L10n;

/**
 * The account menu's two-factor item, which a user with the authenticator enabled on the device gets,
 * opens the security settings, whose two-factor section shows the state of the device's key (enabled:
 * its recovery is offered); the section's action opens the recovery screen, whose steps re-activate
 * the device: the user's login, the code the key service sends to the user's phone, the device's PIN.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoFactorSectionTest {

    @Test
    public void accountMenuItemOpensTheSectionAndItsAction() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.useKeyService(server);
            String user = StandInServer.defaultUser();
            List<Activity> reached = StartTour.tour();
            ChangePinTest.activate(server, user, "2468");
            List<Activity> screens = StartTour.logIn(reached, user, StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            NavMenuItem2 twoFactor = DefaultNavMenu.INSTANCE.getMenuItems(main, true).get("ACCOUNT_MENU_TWO_FACTOR");
            assertNotNull("the account menu offers the two-factor item", twoFactor);
            main.getCurrentNavMenu().handleNavTarget(twoFactor);
            Activity settings = Robolectric.buildActivity(SettingsActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            StartTour.record(settings, 94);
            assertTrue(EnableUserTest.shows(settings, StringResources.getWhiteLabeledString(R.string.NAVMENU_TWOFACTOR_CONTENT_RECOVERY_CODE, "${keyApp}")));
            assertTrue(EnableUserTest.shows(settings, StringResources.getWhiteLabeledString(R.string.IB_KEY_RECOVERY_TITLE, "${keyApp}")));
            Thread.sleep(600);
            settings.findViewById(R.id.primaryActionButton).performClick();
            Intent next = StartTour.waitForNextStart(settings);
            assertEquals(LorvaViaRecoveryActivity.class.getName(), next.getComponent().getClassName());
            Activity recovery = Robolectric.buildActivity(LorvaViaRecoveryActivity.class, next).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StartTour.record(recovery, 95);
            assertEquals(settings.getString(R.string.LORVAVIA_RECOVERY_TITLE), String.valueOf(recovery.getTitle()));

            // its steps: recover, the instructions, the user's login, the code the key service sent to the
            // user's phone and the PIN of the device's key: the service activates the device again
            recovery.findViewById(R.id.recoverButton).performClick();
            EnableUserTest.idleUntil(() -> recovery.findViewById(R.id.primaryButton) != null && recovery.findViewById(R.id.primaryButton).isShown());
            recovery.findViewById(R.id.primaryButton).performClick();
            EnableUserTest.idleUntil(() -> recovery.findViewById(R.id.username_holder) != null);
            ((TextInputLayout) recovery.findViewById(R.id.username_holder)).getEditText().setText(user);
            ((TextInputLayout) recovery.findViewById(R.id.password_holder)).getEditText().setText(StandInServer.defaultPassword());
            recovery.findViewById(R.id.actionButton).performClick();
            EnableUserTest.idleUntil(() -> recovery.findViewById(R.id.activation_code_holder) != null && recovery.findViewById(R.id.activation_code_holder).isShown());
            StartTour.record(recovery, 96);
            ((TextInputLayout) recovery.findViewById(R.id.activation_code_holder)).getEditText().setText(server.smsSentTo(StandInServer.phoneOf(user)));
            ((TextInputLayout) recovery.findViewById(R.id.pin_holder)).getEditText().setText("2468");
            recovery.findViewById(R.id.actionButton).performClick();
            String activated = L10n.format(R.string.LORVAVIA_RECOVERY_ACTIVATED, "${companyNameShort}", "${keyApp}");
            assertTrue(EnableUserTest.idleUntil(() -> EnableUserTest.shows(recovery, activated)));
            StartTour.record(org.robolectric.shadows.ShadowDialog.getLatestDialog(), "RecoveryActivated", 97);
            assertEquals(1, server.keyDevicesOf(user).size());
        } finally {
            server.stop();
        }
    }
}
