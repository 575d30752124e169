/*
 * Provides the native rating prompt inside RatingBottomSheet: a title and two buttons, backed by a
 * RatingWebAppSubscription that carries the TRIGGER argument inherited from the sheet. Like asks
 * the subscription for a rating, sends a LIKE telemetry event, and closes the sheet as rated.
 * Dismiss closes it without marking it rated, so the sheet's onDismiss can report a DISMISS event.
 * Both paths go through closeSheet, which assumes the parent fragment is a RatingBottomSheet.
 */
package atws.activity.rating2

import resources.StringResources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import control.AccountKey
import rating.RatingWebAppSubscription
import telemetry.RatingsTelemetryHolder

class RatingNativeFragment : BaseFragment<RatingWebAppSubscription>() {
    override fun loggerName(): String? {
        return "RatingNativeFragment"
    }

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // The result is discarded; the call is made only for its effect of obtaining the
        // subscription during creation, before any button can be clicked.
        getSubscription()
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): RatingWebAppSubscription {
        return RatingWebAppSubscription(key).apply {
            setTrigger(this@RatingNativeFragment.arguments?.getString("TRIGGER"))
        }
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.rating_native_fragment, parent, false).apply {
            // The escaped dollar sign makes "${mobileTws}" a literal placeholder string passed as
            // the format argument, not a Kotlin string template.
            requireViewById<TextView>(R.id.title_textview).text = StringResources.getString(R.string.ENJOYING_IB_TWS, "\${mobileTws}")
            requireViewById<View>(R.id.dismiss_button).setOnClickListener(this@RatingNativeFragment::onDismissClicked)
            requireViewById<View>(R.id.like_button).setOnClickListener(this@RatingNativeFragment::onLikeClicked)
        }
    }

    private fun onDismissClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        closeSheet()
    }

    private fun onLikeClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        getSubscription().requestRating()
        (requireActivity() as BaseActivity).run {
            AccountKey.getInstance().parametersSink.sendRatingsEvent(
                RatingsTelemetryHolder.create(
                    this@run.toolbarTitle ?: "FeedbackFragment",
                    RatingsTelemetryHolder.Companion.RatingTypes.LIKE
                )
            )
        }
        // Passing true routes through dismissAsRated, so the parent marks the rating as submitted
        // and skips its DISMISS event.
        closeSheet(true)
    }

    /**
     * The cast fails with an exception if this fragment is not hosted directly inside a
     * RatingBottomSheet.
     */
    fun closeSheet(asRated: Boolean = false) {
        (parentFragment as RatingBottomSheet).apply {
            if (asRated) {
                dismissAsRated()
            } else {
                dismiss()
            }
        }
    }
}
