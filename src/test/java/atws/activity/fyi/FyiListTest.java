package atws.activity.fyi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.shared.fyi.BaseFyiListLogic;
import backend.StandInServer;

/**
 * After login, the notifications screen (opened with the intent the app builds for it) lists the
 * FYI notifications the back-end stand-in sent: each row shows the title the stand-in computed
 * from its market (a contract's move since the previous close).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FyiListTest {

    @Test
    public void notificationsScreenListsTheServersNotifications() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Intent intent = BaseFyiListLogic.createFyiIntent(screens.get(screens.size() - 1));
            Activity fyi = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().visible().get();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < 100 && titles.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                titles = server.sentFyiTitles(StandInServer.defaultUser());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StartTour.record(fyi, screens.size() + 1);
            assertFalse("the stand-in sent notifications", titles.isEmpty());
            for (String title : titles) {
                ArrayList<View> found = new ArrayList<>();
                fyi.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
                assertTrue("a row shows " + title, found.size() == 1 && found.get(0).isShown());
            }
        } finally {
            server.stop();
        }
    }
}
