package atws.activity.lorvavia.debitcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import AlvoVik.LorvaViaClient;
import app.action.BaseModel;
import atws.StartTour;
import atws.activity.lorvavia.changepin.ChangePinTest;
import atws.activity.lorvavia.enableuser.EnableUserTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.navmenu.NavMenuItem2;
import atws.app.R;
import backend.StandInServer;
import core.ModelLogger;

/**
 * A debit card payment pre-authorised from the account menu's banking item, which a user with the
 * authenticator enabled on the device gets: the card that the key service's device report lists
 * for the user opens, its pre-authorise button asks for a
 * merchant, an amount and a currency, the PIN signs the request and the key service keeps the
 * payment for the merchant's hours, which the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardPreAuthTest {

    @Test
    public void typedAmountIsPreAuthorisedWithThePin() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.useKeyService(server);
            String user = StandInServer.defaultUser();
            List<Activity> reached = StartTour.tour();
            ChangePinTest.activate(server, user, "2468");
            // the device report that the enabling sends once the key is made (EnableUserModel)
            BaseModel.runForced("2468", new ModelLogger("CardPreAuthTest"));
            assertTrue(EnableUserTest.idleUntil(() -> LorvaViaClient.getDebitCards(BaseModel.getContext().getAccessor()).length() > 0));
            List<Activity> screens = StartTour.logIn(reached, user, StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            NavMenuItem2 banking = DefaultNavMenu.INSTANCE.getMenuItems(main, true).get("LORVAVIA_BANKING");
            assertNotNull("the account menu offers banking", banking);
            main.getCurrentNavMenu().handleNavTarget(banking);
            Activity a = Robolectric.buildActivity(LorvaViaCardPreAuthActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
            assertTrue(EnableUserTest.idleUntil(() -> a.findViewById(R.id.preAuthButton) != null));
            String card = server.cardOf(user);
            assertTrue(String.valueOf(((TextView) a.findViewById(R.id.prnTextView)).getText()).endsWith(card.substring(12)));
            StartTour.record(a, 90);
            a.findViewById(R.id.preAuthButton).performClick();
            assertTrue(EnableUserTest.idleUntil(() -> a.findViewById(R.id.merchantSpinner) != null && a.findViewById(R.id.merchantSpinner).isShown()));
            ((Spinner) a.findViewById(R.id.merchantSpinner)).setSelection(1);
            ((TextInputLayout) a.findViewById(R.id.amountHolder)).getEditText().setText("75");
            ((Spinner) a.findViewById(R.id.currencySpinner)).setSelection(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            StartTour.record(a, 91);
            a.findViewById(R.id.actionButton).performClick();
            assertTrue(EnableUserTest.idleUntil(() -> a.findViewById(R.id.authorizeButton) != null && EnableUserTest.shows(a, "75 EUR")));
            ((TextInputLayout) a.findViewById(R.id.pinHolder)).getEditText().setText("2468");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the hint moves above the typed PIN
            StartTour.record(a, 92);
            a.findViewById(R.id.authorizeButton).performClick();
            boolean done = EnableUserTest.idleUntil(() -> EnableUserTest.shows(a, a.getString(R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_RECEIVED)));
            StartTour.record(a, 93);
            assertTrue(done);
            // the merchant's 72 hours, less the moments since
            assertTrue(EnableUserTest.shows(a, a.getString(R.string.LORVAVIA_DEBITCARD_PREAUTHORIZE_SUCCESS_PERIOD, "2 days")));
            List<String[]> kept = server.preAuthorisationsOf(user);
            assertEquals(1, kept.size());
            assertEquals(List.of(card, "75", "EUR", "Corner Grocer"), java.util.Arrays.asList(kept.get(0)).subList(0, 4));
        } finally {
            server.stop();
        }
    }
}
