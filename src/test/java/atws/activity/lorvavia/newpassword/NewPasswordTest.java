package atws.activity.lorvavia.newpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.activity.lorvavia.changepin.ChangePinTest;
import atws.activity.lorvavia.enableuser.EnableUserTest;
import atws.app.R;
import backend.StandInServer;

/**
 * A new password through the authenticator: the link of a password reset that the key service
 * sends to the user's device opens the new-password screen; the PIN typed signs the service's
 * challenge, and the new password the service then sets in the stand-in's user table is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPasswordTest {

    @Test
    public void signedChallengeGivesTheNewPasswordOfTheUserTable() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.useKeyService(server);
            String user = StandInServer.defaultUser();
            StartTour.tour();
            ChangePinTest.activate(server, user, "2468");
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.issuePasswordReset(user)));
            // resolveActivity with flags 0 picks the activity declared for this view link; a null
            // result fails on target.activityInfo.
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
            assertEquals(LorvaViaNewPasswordActivity.class.getName(), target.activityInfo.name);
            Activity a = Robolectric.buildActivity(LorvaViaNewPasswordActivity.class, link).setup().get();
            assertTrue(EnableUserTest.idleUntil(() -> a.findViewById(R.id.pinHolder) != null));
            ((TextInputLayout) a.findViewById(R.id.pinHolder)).getEditText().setText("2468");
            a.findViewById(R.id.disable_btn).performClick();
            // The view may exist before the password arrives, so the wait also needs its text to
            // be non-empty.
            assertTrue(EnableUserTest.idleUntil(() -> a.findViewById(R.id.passwordTextView) != null
                    && ((TextView) a.findViewById(R.id.passwordTextView)).length() > 0));
            StartTour.record(a, 91);
            String shown = ((TextView) a.findViewById(R.id.passwordTextView)).getText().toString();
            assertTrue(server.acceptsPassword(user, shown));
            // The default password must no longer be accepted, proving the user table's entry was
            // replaced.
            assertFalse(server.acceptsPassword(user, StandInServer.defaultPassword()));
        } finally {
            server.stop();
        }
    }
}
