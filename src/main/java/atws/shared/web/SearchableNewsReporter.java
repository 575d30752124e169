/*
 * Reports the current app language to the searchable-news service and retries on failure.
 * sendLanguageReport posts {"dtws_lang":[code]} through RestWebAppSsoParamsMgr, whose outcome
 * reaches LanguageReportCallback. Success saves the language in user settings and cancels any
 * retry timer. A failure with retry enabled starts a periodic 10-minute TimerThread running
 * RetryTask, which resends with retry off up to three times and then cancels itself. The static
 * retryTimer holds at most one timer, each new one replacing and cancelling the previous.
 */
package atws.shared.web;

import app.logging.Logger;

import app.locale.LanguageManager;

import app.nav.AppFacade;

import app.request.HttpRequestExecutorProvider;

import app.service.request.CallbackDelegate;
import app.service.request.JsonServiceRequest;

import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.PrefixedLogger2;
import utils.StringCallback;
import utils.TimerThread;

public abstract class SearchableNewsReporter {
    public static final Logger logger = new PrefixedLogger2("SearchableNewsRemoteAPI");
    /**
     * Holds the running retry TimerThread, or null when no retries are scheduled.
     */
    public static final AtomicReference retryTimer = new AtomicReference();

    public static Logger getLogger() {
        return logger;
    }

    public static AtomicReference getRetryTimer() {
        return retryTimer;
    }

    public static void cancelRetries() {
        cancelRetryTimer();
    }

    /**
     * Unlike restartLanguageReport, leaves any existing retry timer running.
     */
    public static void reportLanguagesAfter(String baseUrl, boolean retryOnFailure) {
        sendLanguageReport(baseUrl, retryOnFailure);
    }

    public static void cancelRetryTimer() {
        // getAndSet(null) means that when two callers cancel at once, only one receives the timer
        // and cancels it.
        TimerThread timerThread = (TimerThread) retryTimer.getAndSet(null);
        if (timerThread != null) {
            timerThread.cancel();
        }
    }

    public static class LanguageReportCallback implements StringCallback {
        public final String baseUrl;
        public final boolean retryOnFailure;

        public LanguageReportCallback(String baseUrl, boolean retryOnFailure) {
            this.baseUrl = baseUrl;
            this.retryOnFailure = retryOnFailure;
        }

        @Override
        public void onResult(Object result) {
            onLanguageReportDone((String) result);
        }

        @Override
        public void onError2(String error) {
            logger.warning(".LanguageRequestCallback.fail: Language report for searchable news failed: " + error);
            // Retries are scheduled only for reports sent with retry on; retry sends themselves
            // pass false, so their failures just log.
            if (retryOnFailure) {
                SearchableNewsReporter.getLogger().debug(".LanguageRequestCallback.fail: retry to report languages in 10 minutes...");
                final LanguageReportCallback languageReportCallback = this;
                // Starts a timer whose first run is 10 minutes away (600000 ms) and then repeats
                // every 10 minutes, and swaps it into retryTimer so the previous timer can be
                // cancelled below.
                TimerThread previous = (TimerThread) SearchableNewsReporter.getRetryTimer().getAndSet(TimerThread.startPeriodic("SearchableNewsRetryTimer", TimeUnit.MINUTES.toMillis(10L), TimeUnit.MINUTES.toMillis(10L), new RetryTask(
                        new Runnable() {
                            @Override
                            public void run() {
                                languageReportCallback.retryReport();
                            }
                        }, 3)));
                if (previous != null) {
                    previous.cancel();
                }
            }
        }

        private void retryReport() {
            // Sent with retry off so a failed retry doesn't start a second, nested timer.
            SearchableNewsReporter.reportLanguagesAfter(baseUrl, false);
        }

        public void onLanguageReportDone(String response) {
            PersistentSettings settings = UserPersistentStorage.getSettings();
            // With no user settings available the language isn't saved, but the report still
            // counts as done.
            if (settings != null) {
                settings.setNewsLanguage(LanguageManager.getCurrentLanguageCode());
            }
            SearchableNewsReporter.getLogger().debug(".LanguageRequestCallback.done: Language report for searchable news completed");
            if (SearchableNewsReporter.getLogger().isDebugEnabled()) {
                SearchableNewsReporter.getLogger().debug(".LanguageRequestCallback.done: Response: " + response);
            }
            // Success stops any pending retries, including when the success came from a retry.
            SearchableNewsReporter.cancelRetries();
        }
    }

    /** Runs the task until it has been retried the given number of times, then stops the retry timer. */
    public static class RetryTask implements Runnable {
        public int attempts;
        public final int maxAttempts;
        public final Runnable task;

        public RetryTask(Runnable task, int maxAttempts) {
            this.attempts = 0;
            this.task = task;
            this.maxAttempts = maxAttempts;
        }

        @Override
        public void run() {
            // With maxAttempts 3 the task runs at 10, 20 and 30 minutes; the fourth tick at 40
            // minutes finds attempts at 3 and cancels the timer.
            if (this.attempts < this.maxAttempts) {
                int next = attempts + 1;
                this.attempts = next;
                SearchableNewsReporter.getLogger().debug(".TaskWithCounter.run: Retry number: " + this.attempts);
                this.task.run();
            } else {
                SearchableNewsReporter.cancelRetries();
            }
        }

        /**
         * Delegates to the two-argument constructor; the third argument is not used.
         */
        public RetryTask(Runnable task, int maxAttempts, WebDataBase ignored) {
            this(task, maxAttempts);
        }
    }

    public static void restartLanguageReport(String baseUrl) {
        // Cancels first so a stale timer can't resend alongside the fresh report.
        cancelRetryTimer();
        sendLanguageReport(baseUrl, true);
    }

    public static void sendLanguageReport(String baseUrl, boolean retryOnFailure) {
        try {
            Hashtable hashtable = new Hashtable();
            hashtable.put("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            JSONArray languages = new JSONArray();
            languages.put(LanguageManager.getCurrentLanguageCode());
            body.put("dtws_lang", languages);
            // The endpoint is baseUrl plus "tws.proxy/news2/mysearches/default", so baseUrl must
            // end with "/"; the cache key is fixed for every report.
            RestWebAppSsoParamsMgr.requestParams(AppFacade.getPlatformAccess().getContext(), RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, new JsonServiceRequest("SearchableNewsLanguageReportRequest", baseUrl + "tws.proxy/news2/mysearches/default", hashtable, body.toString(), new CallbackDelegate(new LanguageReportCallback(baseUrl, retryOnFailure)), HttpRequestExecutorProvider.RequestType.NEWS2_LANGUAGES) {
                @Override
                public String getCacheKey() {
                    return "SearchableNewsRemoteAPI";
                }
            });
        } catch (JSONException e) {
            // A body that can't be built is only logged: no callback runs and no retry is
            // scheduled.
            logger.error(".reportLanguages: Can't build request body", e);
        }
    }
}
