package atws.activity.lorvavia.challenge;

import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A challenge deep link whose S parameter is not Base64 (a cut link) gives no sign-in address
 * instead of failing the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvaViaChallengeHostFragmentTest {

    @Test
    public void cutSeamlessLinkGivesNoAddress() {
        assertNull(new LorvaViaChallengeHostFragment().parseSeamlessUrl(Uri.parse("https://login.example/sso/auth?S=eyJhb")));
    }
}
