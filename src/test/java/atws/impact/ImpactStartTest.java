package atws.impact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.buildinfo.AppBuildConfig;
import app.impact.menu.ImpactNavMenu;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import backend.StandInServer;
import control.AppType;
import control.Control;

/**
 * The impact flavour (control.AppType, named by the build flavour that AppBuildConfig holds):
 * its login screen logs in against the back-end stand-in and opens the main screen, whose
 * navigation drawer shows the account summary the app subscribes to: the stand-in's account and
 * the net liquidation the stand-in computed for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactStartTest {

    @Test
    public void loginReachesMainScreenWithAccountSummary() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = null;
            for (Activity a : screens) {
                main = a instanceof RootContainerActivity ? (RootContainerActivity) a : main;
            }
            // while the screen is in front, the drawer reloads its offsets when the account changes
            ImpactNavMenu menu = (ImpactNavMenu) main.delegate.getDrawerMenu();
            assertTrue(Control.getInstance().accountListeners.contains(menu.sessionListener));
            // the user opens the drawer: the account summary is its second item
            main.delegate.getDrawerMenu().getDrawerLayout().openDrawer(GravityCompat.START, false);
            StartTour.waitForNextStart(main);
            StartTour.record(main, "RootContainerActivity-menu", screens.size() + 1);
            TextView netLiq = main.findViewById(R.id.netLiqValue);
            TextView account = ((View) netLiq.getParent()).findViewById(R.id.accountTextPrimarySingle);
            assertEquals(StandInServer.accountOf(StandInServer.defaultUser()), account.getText().toString());
            String shown = netLiq.getText().toString();
            assertTrue(shown + " of " + server.netLiquidationsSent(StandInServer.defaultUser()), server.netLiquidationsSent(StandInServer.defaultUser()).contains(shown));
        } finally {
            server.stop();
        }
    }
}
