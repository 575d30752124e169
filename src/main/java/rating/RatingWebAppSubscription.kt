/*
 * Runs a rating web app that can hand off to the Play in-app review flow. The web app's URL
 * carries SSO plus type, srcProcess and an optional trigger. Its bridge calls either start a
 * review, storing suppression first, or store suppression from the dismissal data. After the
 * review flow succeeds or fails, and whenever an activity is bound, the host fragment closes the
 * web app if it is a WebDrivenFragmentListener.
 */
package rating

import android.app.Activity
import androidx.fragment.app.Fragment
import atws.activity.base.BaseActivity
import atws.activity.rating2.RatingWebAppFragment
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.WebDrivenHost
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.ConfigStorage
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import app.logging.StringUtils
import utils.Logger
import utils.UrlBuilder
import melneno.RestWebAppName

class RatingWebAppSubscription(
    l_key: BaseSubscription.SubscriptionKey
) : RestWebAppSubscription(l_key, null) {

    /**
     * Must be set before the URL is composed. Null or empty leaves the trigger parameter out.
     */
    private var trigger: String? = null

    fun setTrigger(trigger: String?) {
        this.trigger = trigger
    }

    @Throws(JSONException::class)
    override fun onBridgeCall(params: JSONObject, method: String?): String? {
        return when {
            // Both handled methods return null to the bridge, and every other method goes to the
            // base class.
            REQUEST_RATING == method -> {
                requestRating()
                return null
            }

            REQUEST_RATING_DISMISSED == method -> {
                handleRatingDismissed(params)
                return null
            }

            else -> return super.onBridgeCall(params, method)
        }
    }

    @Throws(JSONException::class)
    fun handleRatingDismissed(params: JSONObject) {
        // A missing data object is skipped. A data object without a boolean infinite makes
        // getBoolean throw JSONException.
        params.optJSONObject(DATA)?.also {
            val infinite = it.getBoolean(INFINITE)
            ConfigStorage.instance.setRatingSuppressed(infinite)
        }
    }

    fun requestRating() {
        // Suppression is stored before anything else, so it holds even when no activity is
        // available and the review never starts.
        ConfigStorage.instance.setRatingSuppressed(true)
        fragmentHost()?.activity?.let { activity ->
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            // The listener runs on both success and failure, and onReviewInfoReady handles each
            // case.
            request.addOnCompleteListener { task ->
                onReviewInfoReady(task, manager, activity)
            }
        }
    }

    private fun onReviewInfoReady(
        task: Task<ReviewInfo>, manager: ReviewManager,
        activity: Activity
    ) {
        when {
            task.isSuccessful -> {
                val reviewInfo = task.result
                // The completion result is not inspected, and the web app closes on any
                // completion.
                manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener { task1 ->
                    Logger.logWithFlag("In-app review in Play is completed.", true)
                    // The host is read again at completion time, so a host that is gone by then
                    // yields null and nothing is closed.
                    val f = fragmentHost()
                    notifyRatingFinished(f?.fragment)
                }
            }

            else -> {
                val ex = task.exception
                Logger.logError("There was some problem while requesting in-app review from Play. Error = ${ex?.message}")
                fragmentHost()?.also {
                    notifyRatingFinished(it.fragment)
                }
            }
        }
    }

    override fun allowNavigation(type: Int, url: String?): Boolean {
        (fragmentHost() as? RatingWebAppFragment)?.enableSheetCancel()
        return super.allowNavigation(type, url)
    }

    override fun onActivityBound(baseActivity: BaseActivity) {
        val f = fragmentHost()
        notifyRatingFinished(f?.fragment)
    }

    inner class RatingUrlLogic(webappSubscription: WebDrivenHost) :
        RestWebAppInitDataLogic(webappSubscription, RestWebAppName.CES_and_RATING2, null) {
        public override fun useSso(): Boolean {
            return true
        }

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeURL(paramsHolder: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
            val res = super.composeURL(paramsHolder)
            // The fixed type and srcProcess parameters follow the base URL, and trigger is added
            // only when non-empty.
            UrlBuilder.appendParam(res, TYPE, "requestRating")
            UrlBuilder.appendParam(res, SRC_PROCESS, "Rating Wizard")
            if (StringUtils.isNotEmpty(trigger)) UrlBuilder.appendParam(res, TRIGGER, trigger)
            return res
        }
    }

    override fun getSubscriptionName(): String {
        return "RatingWebAppSubscription"
    }

    public override fun createUrlLogic(): RestWebAppUrlLogic {
        return RatingUrlLogic(this)
    }

    fun notifyRatingFinished(fragment: Fragment?) {
        // A null fragment, or one that is not a listener, stays open.
        if (fragment is WebDrivenFragment.WebDrivenFragmentListener) fragment.closeWebApp()
    }

    companion object {
        private const val REQUEST_RATING = "request_rating"
        private const val REQUEST_RATING_DISMISSED = "request_rating_dismissed"
        private const val DATA = "data"
        private const val INFINITE = "infinite"
        private const val TYPE = "type"
        private const val SRC_PROCESS = "srcProcess"
        private const val TRIGGER = "trigger"
    }
}
