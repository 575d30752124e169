package atws.activity.navmenu.accountmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.rating.RatingActivity;
import atws.activity.rating.TwsFriendReferralActivity;
import atws.app.R;
import backend.StandInServer;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Help and feedback offers the logged-in user its feedback entries and the rating entry; the
 * rating screen's button opens the app's store page. The menu's referral entry (an A/B feature of
 * the user) opens the referral page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpRatingTest {

    @Test
    public void ratingOpensTheStorePage() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("HELP_AND_FEEDBACK"));
            Intent open = StartTour.waitForNextStart(main);
            // The screen is built as AccountMenuSubActivity from the intent whatever class the
            // intent names, unlike HelpAndFeedbackTest, which takes the class from the intent.
            Activity help = Robolectric.buildActivity(AccountMenuSubActivity.class, open).setup().visible().get();
            // If the wait ends without the entry, the assertion below reports the failure with its
            // message.
            StartTour.waitFor(() -> !HelpAndFeedbackTest.shown(help, help.getString(R.string.BETA_TESTER)).isEmpty());
            StartTour.record(help, screens.size() + 1);
            assertFalse("the feedback entries", HelpAndFeedbackTest.shown(help, help.getString(R.string.BETA_TESTER)).isEmpty());
            help.findViewById(R.id.enjoying_the_app_component).performClick();
            Intent rate = StartTour.waitForNextStart(help);
            assertEquals(RatingActivity.class.getName(), rate.getComponent().getClassName());

            // The rating screen is built from the intent that was checked above, and half a second
            // of looper time lets its queued layout work run before it is recorded.
            Activity rating = Robolectric.buildActivity(RatingActivity.class, rate).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StartTour.record(rating, screens.size() + 2);
            rating.findViewById(R.id.ratingButton).performClick();
            Intent store = StartTour.waitForNextStart(rating);
            String url = ((atws.shared.web.WebAppParams) store.getParcelableExtra("atws.activity.webapp.url.data")).getBaseUrl();
            // The expected address ends with the package name, so for a package named p it ends in
            // details?id=p.
            assertEquals("https://play.google.com/store/apps/details?id=" + rating.getPackageName(), url);

            // the A/B feature that the stand-in grants (ALLOCATION_PAGE) adds the referral entry to the same menu
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("FRIEND_REFERRAL"));
            Intent refer = StartTour.waitForNextStart(main);
            assertEquals(TwsFriendReferralActivity.class.getName(), refer.getComponent().getClassName());
            Activity referral = Robolectric.buildActivity(TwsFriendReferralActivity.class, refer).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StartTour.record(referral, screens.size() + 3);
            assertFalse("the referral page's title", HelpAndFeedbackTest.shown(referral, referral.getString(R.string.FRIEND_REFERRAL_2_DESCRIPTION_TITLE)).isEmpty());
        } finally {
            server.stop();
        }
    }
}
