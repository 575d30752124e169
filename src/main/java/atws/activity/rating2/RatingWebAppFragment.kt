/*
 * Provides the web-based rating screen that RatingBottomSheet hosts, loading a RestApi_SSO web app
 * whose subscription carries the TRIGGER argument. When loading fails, or when an error arrives
 * with an id, the parent sheet becomes cancelable at once instead of waiting out its 3-second
 * lock. Closing the web app dismisses the parent, so both behaviours need the parent to be a
 * BottomSheetDialogFragment.
 */
package atws.activity.rating2

import android.os.Bundle
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import rating.RatingWebAppSubscription
import melneno.WebAppType

class RatingWebAppFragment : RestWebAppFragment<RatingWebAppSubscription>(),
    WebDrivenFragment.WebDrivenFragmentListener {

    override fun contentLayoutId(): Int {
        return R.layout.scrolling_web_driven_layout
    }

    override fun showError(error: String?, errorId: Int?) {
        super.showError(error, errorId)
        // Only an error that has an id unlocks cancelling; an error given only as a message leaves
        // the sheet's current state as it is.
        errorId?.run {
            enableSheetCancel()
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?): RatingWebAppSubscription {
        return RatingWebAppSubscription(key).apply {
            setTrigger(this@RatingWebAppFragment.arguments?.getString("TRIGGER"))
        }
    }

    override fun loggerName(): String? {
        return "RatingWebAppFragment"
    }

    override fun getWebAppType(): WebAppType {
        return WebAppType.RestApi_SSO
    }

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        super.onCreateGuarded2(savedInstanceState)
        // The instance is kept across configuration changes, so the sheet's tag lookup finds this
        // same fragment again.
        retainInstance = true
    }

    override fun showLoadingFailed() {
        super.showLoadingFailed()
        enableSheetCancel()
    }

    override fun closeWebApp() {
        (parentFragment as BottomSheetDialogFragment).dismissAllowingStateLoss()
    }

    fun enableSheetCancel() {
        (parentFragment as BottomSheetDialogFragment).isCancelable = true
    }

    companion object
}
