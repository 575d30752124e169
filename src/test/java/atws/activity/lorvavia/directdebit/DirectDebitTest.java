package atws.activity.lorvavia.directdebit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.ArrayList;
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
import atws.activity.lorvavia.debitcard.LorvaViaCardPreAuthActivity;
import atws.activity.lorvavia.enableuser.EnableUserTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import backend.StandInServer;
import core.ModelLogger;

/**
 * A direct debit request that the key service raises for the user's account is authorised from the
 * account menu's banking item: its direct debit button asks for the PIN, lists the request with its
 * amount, opens it, and its authorise button sends the answer signed with the PIN's key.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectDebitTest {

    @Test
    public void raisedRequestIsShownAndAuthorised() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.useKeyService(server);
            String user = StandInServer.defaultUser();
            List<Activity> reached = StartTour.tour();
            ChangePinTest.activate(server, user, "2468");
            long id = server.raiseDirectDebit(user, "250", "USD", "First River Bank");
            // the device report that the enabling sends once the key is made (EnableUserModel)
            BaseModel.runForced("2468", new ModelLogger("DirectDebitTest"));
            // Login waits on this, so the banking screen only opens once the client reports direct
            // debit as enabled; idleUntil returns false rather than throwing when time runs out,
            // hence the assertTrue.
            assertTrue(EnableUserTest.idleUntil(() -> LorvaViaClient.isDirectDebitEnabled2(false, BaseModel.getContext().getAccessor())));
            List<Activity> screens = StartTour.logIn(reached, user, StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, true).get("LORVAVIA_BANKING"));
            // waitForNextStart hands back the intent the menu started, and the activity is built
            // from it by hand; every later screen in this test is reached the same way.
            Activity banking = Robolectric.buildActivity(LorvaViaCardPreAuthActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
            assertTrue(EnableUserTest.idleUntil(() -> banking.findViewById(R.id.directDebitButton) != null));
            banking.findViewById(R.id.directDebitButton).performClick();
            Activity a = Robolectric.buildActivity(LorvaViaDdActivity.class, StartTour.waitForNextStart(banking)).setup().visible().get();
            assertTrue(EnableUserTest.idleUntil(() -> a.findViewById(R.id.pinHolder) != null));
            // The first PIN entry opens the list, where the request raised with amount "250" and
            // currency "USD" is expected to read "250.00 USD".
            pin(a, "2468");
            assertTrue(EnableUserTest.idleUntil(() -> EnableUserTest.shows(a, "250.00 USD")));
            StartTour.record(a, 90);
            View row = shown(a, "250.00 USD");
            // Climbs from the matched text view up to the direct child of the RecyclerView, so the
            // click lands on the list's item view rather than on the inner text; the text must sit
            // inside a RecyclerView for this loop to stop.
            while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
                row = (View) row.getParent();
            }
            row.performClick();
            // The result is kept and asserted only after record, so the screen is recorded whether
            // or not the details opened.
            boolean opened = EnableUserTest.idleUntil(() -> a.findViewById(R.id.authorizeButton) != null && a.findViewById(R.id.authorizeButton).isShown());
            StartTour.record(a, 91);
            assertTrue(opened);
            assertTrue(EnableUserTest.shows(a, "First River Bank"));
            a.findViewById(R.id.authorizeButton).performClick();
            // Authorising asks for the PIN a second time, in the same holder, before the signed
            // answer is sent.
            assertTrue(EnableUserTest.idleUntil(() -> a.findViewById(R.id.pinHolder) != null && a.findViewById(R.id.pinHolder).isShown()));
            pin(a, "2468");
            boolean done = EnableUserTest.idleUntil(() -> EnableUserTest.shows(a, a.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_S)));
            StartTour.record(a, 92);
            assertTrue(done);
            assertEquals("AUTHORIZED", server.directDebitStatus(id));
        } finally {
            server.stop();
        }
    }

    /**
     * Types the PIN into the holder's edit text and presses disable_btn, the button both PIN
     * prompts of this screen use to submit.
     */
    private static void pin(Activity a, String pin) {
        ((TextInputLayout) a.findViewById(R.id.pinHolder)).getEditText().setText(pin);
        a.findViewById(R.id.disable_btn).performClick();
    }

    /**
     * Returns the first shown view whose text contains the given text, matched case-insensitively
     * by findViewsWithText; it throws IndexOutOfBoundsException when none is shown, so callers
     * first wait for shows to hold.
     */
    private static View shown(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isShown());
        return found.get(0);
    }
}
