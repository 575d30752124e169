package atws.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import backend.StandInServer;
import com.connection.auth2.AuthenticationHandler;
import control.Control;

/**
 * A user name and password typed into the login screen log in against the back-end stand-in (a
 * wrong password is refused first); the app holds the session token of the login's token exchange,
 * opens its main screen (through its router, which shows its two underlined links) with the stand-in's account selected, and its watchlist shows the
 * stand-in's contracts with the last prices of the stand-in's price walk.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandInLoginTest {

    @Test
    public void loginReachesMainScreenWithTheAccount() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            // a wrong password first: the login screen stays and shows the stand-in's refusal, no token is drawn
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), "wrong", StartTour.OPEN_MS);
            assertEquals(FullAccessLoginActivity.class, screens.get(screens.size() - 1).getClass());
            assertEquals("Invalid user name or password.", ShadowToast.getTextOfLatestToast());
            assertNull(server.logins.sessionTokenOf(StandInServer.defaultUser()));
            screens = StartTour.logIn(screens, StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            assertEquals(RootContainerActivity.class, main.getClass());
            assertEquals(StandInServer.accountOf(StandInServer.defaultUser()), Control.instance().account().getAccountId());
            // the login's token exchange: the app holds the session token that the stand-in drew for this login
            assertEquals(new BigInteger(server.logins.sessionTokenOf(StandInServer.defaultUser()), 16),
                    AuthenticationHandler.getActiveToken().getEncodedBytes());
            // the login form's words are light on its dark background: the version over the logo, the login button's word
            for (Activity screen : screens) {
                if (screen instanceof atws.activity.navmenu.NavMenuBlankActivity) {
                    // the login's router on the way: its two links, underlined
                    for (int id : new int[] {R.id.open_navigation, R.id.report_problems}) {
                        CharSequence link = ((TextView) screen.findViewById(id)).getText();
                        assertEquals(id == R.id.open_navigation ? "Open navigation" : "Report problem", link.toString());
                        assertEquals(1, ((android.text.Spanned) link).getSpans(0, link.length(), android.text.style.UnderlineSpan.class).length);
                    }
                }
                if (screen instanceof FullAccessLoginActivity) {
                    for (int id : new int[] {R.id.companyName, R.id.loginButton}) {
                        assertTrue("light text on the login form", Color.luminance(((TextView) screen.findViewById(id)).getCurrentTextColor()) > 0.5f);
                    }
                }
            }

            // the watchlist as a phone screen shows it, once its quotes came (the login waits for them):
            // each quote row, its symbol and last price
            StartTour.record(main, screens.size() + 1);
            List<View> rows = new ArrayList<>();
            collectRows(main.getWindow().getDecorView(), rows);
            int quotes = 0;
            for (View row : rows) {
                TextView symbol = row.findViewById(R.id.symbol);
                double[] range = server.priceRange(symbol.getText().toString());
                assertNotNull("a contract of the stand-in: " + symbol.getText(), range);
                ViewGroup cells = row.findViewById(R.id.columns);
                String last = ((TextView) cells.getChildAt(0)).getText().toString();
                assertFalse("last price of " + symbol.getText(), last.isEmpty());
                double price = Double.parseDouble(last);
                assertTrue(symbol.getText() + " at " + last + " within the walk's " + range[0] + ".." + range[1],
                        price >= range[0] - 1e-6 && price <= range[1] + 1e-6);
                quotes++;
            }
            assertTrue("quote rows shown", quotes > 0);
        } finally {
            server.stop();
        }
    }

    /** The rows of the watchlist tables (quotes_list) that show a symbol. */
    static void collectRows(View view, List<View> rows) {
        if (view.getId() == R.id.quotes_list) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView symbol = ((ViewGroup) view).getChildAt(i).findViewById(R.id.symbol);
                if (symbol != null && symbol.getText().length() > 0) {
                    rows.add(((ViewGroup) view).getChildAt(i));
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectRows(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }
}
