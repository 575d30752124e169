package atws.shared.log;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import backend.StandInServer;

/**
 * The app's logging (AppLogManager, started with the app, writing on its own log thread) keeps
 * the start and the login in the log files of the app's private storage, the files that a
 * diagnostics upload sends: after a login against the stand-in they hold the stand-in's account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainLogFileTest {

    @Test
    public void loginIsWrittenToTheLogFiles() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            String account = StandInServer.accountOf(StandInServer.defaultUser());
            StringBuilder log = new StringBuilder();
            for (int i = 0; i < 300 && log.indexOf(account) < 0; i++) {
                Thread.sleep(50); // the log thread writes behind the app
                log.setLength(0);
                for (File f : RuntimeEnvironment.getApplication().getFilesDir().listFiles((d, n) -> n.startsWith(FileSink.PREFIX))) {
                    log.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                }
            }
            assertTrue(log.toString(), log.indexOf(account) >= 0);
        } finally {
            server.stop();
        }
    }
}
