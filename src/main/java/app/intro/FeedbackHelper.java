/*
 * Static helpers for user feedback and ratings prompts. isFeedbackAvailable requires a logged-in
 * user, non-paper mode and an active trading-intents facade. openFeedback chooses among a
 * sound-player intent, a relogin on a navigation host, or an SSO feedback page, and it logs only
 * when the SSO page actually opened. The ratings pair computes a 180-day expiry and passes
 * clearMatching a predicate for the FYI intro manager.
 */
package app.intro;

import android.content.Context;
import atws.activity.base.NavigationHost;
import atws.shared.app.BaseClient;
import atws.shared.intro.FyiIntroManager;
import control.AppType;
import control.Control;
import fyi.TradePageCounterAdapter;
import text.StringHelper;
import app.nav.AppFacade;
import notify.LoggingMessage;
import app.sso.SsoAuthenticator;
import ssoserver.SsoAction;
import timing.TimingCallback;

import java.time.Duration;
import java.util.Objects;

public abstract class FeedbackHelper {

    public static boolean isFeedbackAvailable() {
        // All three conditions must hold, so paper-mode sessions never report feedback as
        // available.
        return Control.getInstance().getAuthStore().isLoggedIn() && !Control.isPaperMode() && AppFacade.getTradingIntents().isActive();
    }

    public static String formatAction(String category, String action) {
        return category + ": action - " + action;
    }

    public static void showRatingsSolicitation(final long expiresAtTime, AndroidIntroDescriptor introDescriptor) {
        TradePageCounterAdapter fyiCounter = BaseClient.getInstance().getFyiCounterInstance();
        // Without an FYI counter instance, the call does nothing.
        if (fyiCounter != null) {
            FyiIntroManager introManager = fyiCounter.getIntroManager();
            // The suffix is added so the id compares equal to descriptors whose ids were built
            // with withAndroidSuffix.
            final String ratingsId = AndroidIntroDescriptor.withAndroidSuffix("Mobile_Ratings_Solicitation");
            introManager.clearMatching(new TimingCallback<AndroidIntroDescriptor, Boolean>() {
                @Override
                public Boolean toBoolean(AndroidIntroDescriptor item) {
                    // An expiry of 0 matches nothing. Otherwise, a descriptor matches only when it
                    // has both the suffixed ratings id and exactly this expiry time.
                    return expiresAtTime != 0 &&
                            Objects.equals(ratingsId, item.getId()) &&
                            item.expireTime() == expiresAtTime;
                }
            });
        }
    }

    public static void scheduleRatingsSolicitation(AndroidIntroDescriptor introDescriptor) {
        // Example: at time T, the expiry is T + 180 × 86,400,000 = T + 15,552,000,000 ms.
        long expireTime = System.currentTimeMillis() + Duration.ofDays(180).toMillis();
        showRatingsSolicitation(expireTime, introDescriptor);
    }

    public static void logFeedbackAction(String action) {
        String m = formatAction("USER_FEEDBACK", action);
        Control.getInstance().logMessage(m, LoggingMessage.Severity.INFO);
    }

    public static void sendFeedback(Context ctx) {
        openFeedback(ctx, null, null);
    }

    public static void openFeedback(Context ctx, String mainTypeName, String subTypeName) {
        // Branch order decides the route. "userVoice" wins even for a NavigationHost context, a
        // NavigationHost never reaches SSO, and impact app types fall through with no action.
        if (StringHelper.areEqual(mainTypeName, "userVoice")) {
            ctx.startActivity(AppFacade.getSoundPlayer().createIntent(ctx));
        } else if (ctx instanceof NavigationHost) {
            ((NavigationHost) ctx).onRelogin();
        } else if (!AppType.impact()) {
            // The subtype is stored on the shared FEEDBACK action before opening, because
            // openSsoByType receives only the action constant.
            SsoAction.FEEDBACK.initParams(subTypeName);
            if (SsoAuthenticator.openSsoByType(ctx, SsoAction.FEEDBACK)) {
                logFeedbackAction("FEEDBACK");
            }
        }
    }
}
