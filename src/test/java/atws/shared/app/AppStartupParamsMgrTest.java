/*
 * Feeds two deep links in a row to the AppStartupParamsMgr singleton and checks that the
 * login-code flag follows only the latest link.
 */
package atws.shared.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartupParamsMgrTest {

    /** A link without a login code, after one with it, leaves no code to log in with. */
    @Test
    public void laterLinkDropsTheLoginCode() {
        AppStartupParamsMgr mgr = AppStartupParamsMgr.getInstance();
        // A link carrying tk turns on the login-code authentication.
        mgr.processIntentParams(Uri.parse("tws://open?tk=abc"), Collections.singletonMap("tk", "abc"));
        assertTrue(AppStartupParamsMgr.isDhRestAuth());
        // The second link replaces the first link's parameters rather than merging with them, so
        // the tk flag goes away.
        mgr.processIntentParams(Uri.parse("tws://open?campaign=x"), Collections.singletonMap("campaign", "x"));
        assertFalse(AppStartupParamsMgr.isDhRestAuth());
        assertFalse(AppStartupParamsMgr.isStartupParamsProcessed());
    }
}
