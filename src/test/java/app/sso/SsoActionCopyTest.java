package app.sso;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ssoserver.SsoAction;

/**
 * A page opened from a copy of its action (as the platform adapter opens it) keeps the action's web-view mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoActionCopyTest {

    @Test
    public void copyKeepsTheWebViewMode() {
        assertTrue(SsoAction.FEEDBACK.copy().setRefreshable(false).setStandalone(false).getUseWebView());
    }
}
