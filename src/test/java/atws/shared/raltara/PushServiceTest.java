package atws.shared.raltara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import app.nav.AppFacade;
import atws.StartTour;
import atws.app.TwsApp;
import atws.shared.app.BaseClient;
import backend.PushFarm;
import backend.StandInServer;
import com.raltara.service.PushListener;

/**
 * The push socket after a stand-in login: the push service that the app binds at its start takes
 * the push farm from the settings (the stand-in's push farm) and the logon's token from the stored
 * SSO token. A password login stores no such token, so when a push wakes the service after the
 * login, it opens no socket: the app's push listener is told "no push token" and the farm sees
 * no connection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushServiceTest {

    @Test
    public void pushWakeUpAfterPasswordLoginHasNoTokenForTheFarm() throws Exception {
        StandInServer server = StandInServer.start(0);
        PushFarm farm = PushFarm.start(server);
        try {
            StartTour.useStandIn(server);
            StartTour.usePushFarm(farm);
            Application app = RuntimeEnvironment.getApplication();
            // Android's part: the service that the app binds is created and hands out its binder
            ServiceController<TwsPushService> service = Robolectric.buildService(TwsPushService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TwsPushService.class), service.get().binder);
            List<Activity> screens = StartTour.tour();
            assertSame("the service the app bound at its start", service.get(), TwsApp.getInstance().getPushConnection());
            service.bind();
            StartTour.logIn(screens, StandInServer.defaultUser(), StandInServer.defaultPassword());

            List<String> statuses = new CopyOnWriteArrayList<>();
            AppFacade.getPlatformAccess().registerPushListener(new PushListener() {
                @Override
                public void onPushData(String data) {
                    statuses.add("data: " + data);
                }

                @Override
                public void onPushStatus(String status) {
                    statuses.add(status);
                }
            });
            // a push wakes the app: its receiver starts the push service, which Android runs
            new TwsPushBroadcastReceiver().onReceive(app, new Intent("standin.push"));
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(TwsPushService.class.getName(), started.getComponent().getClassName());
            service.withIntent(started).startCommand(0, 1);
            for (long end = System.currentTimeMillis() + 15_000; statuses.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50); // the service tells the listener from its own thread
            }

            assertNull("stored SSO token after the password login", BaseClient.getInstance().getSsoTokens().loadValidToken(false));
            assertEquals(List.of("no push token"), statuses);
            assertNull(service.get().getSession());
            assertEquals(List.of(), farm.events());
        } finally {
            farm.stop();
            server.stop();
        }
    }
}
