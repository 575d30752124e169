package atws.shared.persistent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atws.shared.app.MiscUrlsProcessor;
import atws.shared.ui.table.LayoutManager;

/**
 * What the stored data lets a start do: the SSL switch follows the host storage's SSL state of a
 * server until the user chooses.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredAccessTest {

    @Test
    public void sslFollowsTheServerUntilTheUserChooses() {
        LayoutManager.setInstance(new LayoutManager() { }); // as the platform's start does
        SharedPersistentStorage.setInstance(new SharedPersistentStorage(RuntimeEnvironment.getApplication()));
        SharedPersistentStorage.getInstance().conmanSsl.updateStatus(0, "ssl.gw", MiscUrlsProcessor.SslStatus.ENABLED);
        assertTrue(ConfigStorage.instance.isUseSslFor("ssl.gw"));
        ConfigStorage.instance.setUseSsl(false);
        assertFalse(ConfigStorage.instance.isUseSslFor("plain.gw"));
    }
}
