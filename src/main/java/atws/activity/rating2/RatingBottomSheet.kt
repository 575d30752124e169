/*
 * Shows a bottom-sheet dialog that hosts the rating screen: a RatingNativeFragment when
 * AppType.hsbc() is true, otherwise a RatingWebAppFragment. showRatingSheet shows the sheet only
 * when isRatingDue passes, puts the trigger into the sheet's arguments, and then stamps the show
 * time so the next check waits again. For the first 3 seconds after its view is created, the sheet
 * cannot be cancelled. The child rating fragment reports its outcome through dismissAsRated or
 * dismiss, and onDismiss uses the ratingSubmitted flag to decide whether to send a DISMISS
 * telemetry event.
 */
package atws.activity.rating2

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import atws.activity.base.BaseActivity
import atws.app.R
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import control.AccountKey
import control.AppType
import app.gcm.GcmRegistrationService
import telemetry.RatingsTelemetryHolder
import utils.CommonUtils2
import utils.FeaturesHelper
import java.util.Timer
import java.util.TimerTask

class RatingBottomSheet : TwsBottomSheetDialogFragment() {

    private var ratingFragment: Fragment? = null
    private var timer: Timer? = null
    /**
     * Only dismissAsRated sets this; onDismiss reads it, so a closing that follows a rating sends
     * no DISMISS event.
     */
    private var ratingSubmitted = false

    fun dismissAsRated() {
        // This must be set before dismiss(), because dismiss leads to onDismiss, which checks the
        // flag.
        ratingSubmitted = true
        dismiss()
    }

    fun isHsbc(): Boolean {
        return AppType.hsbc()
    }

    override fun loggerName(): String? {
        return "RatingBottomSheet"
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.scrollable_single_fragment, container, false /* attachToRoot */)
    }

    /**
     * Make user wait 3 seconds before being able to dismiss the rating wizard.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CommonUtils2.logDebug("Rating Wizard started")
        isCancelable = false
        // java.util.Timer runs the task on its own background thread after 3000 ms; the task turns
        // on cancelling and clears the field so onDestroyView has nothing left to cancel.
        timer = Timer().also {
            it.schedule(
                object : TimerTask() {
                    override fun run() {
                        isCancelable = true
                        timer = null
                        CommonUtils2.logDebug("Rating Wizard dialog cancel allowed")
                    }
                },
                3000L
            )
        }
        if (ratingFragment == null) {
            childFragmentManager.apply {
                // A child already added under the tag, for example after the view was re-created,
                // is reused, so a second rating fragment is never stacked into fragment_holder.
                ratingFragment = this.findFragmentByTag("RATING_FRAGMENT_TAG")
                if (ratingFragment == null) {
                    ratingFragment = if (isHsbc()) RatingNativeFragment() else RatingWebAppFragment()
                    // The sheet's arguments, including TRIGGER, are shared with the child, which
                    // reads TRIGGER when it builds its subscription.
                    ratingFragment?.arguments = this@RatingBottomSheet.arguments
                    this.beginTransaction().add(R.id.fragment_holder, ratingFragment!!, "RATING_FRAGMENT_TAG").commit()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        ratingFragment = null
        // Cancelling here stops a pending 3-second task from touching isCancelable after the view
        // is gone.
        timer?.cancel()
        timer = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The event is sent only for hsbc and only when no rating was submitted; the toolbar title
        // names the screen, with "FeedbackFragment" used when it is null.
        if (!ratingSubmitted && isHsbc()) {
            val ba = requireActivity() as BaseActivity
            AccountKey.getInstance().parametersSink.sendRatingsEvent(
                RatingsTelemetryHolder.create(
                    ba.toolbarTitle ?: "FeedbackFragment",
                    RatingsTelemetryHolder.Companion.RatingTypes.DISMISS
                )
            )
        }
        super.onDismiss(dialog)
    }

    companion object {
        /**
         * All four checks must pass, and the elapsed-time check is strict: 130 days × 86,400,000
         * ms = 11,232,000,000 ms, so a gap of exactly that many ms is not yet due.
         */
        fun isRatingDue(now: Long): Boolean {
            // 130 days since the wizard was last shown
            return !ConfigStorage.instance.isRatingWizardDisabled() &&
                (now - ConfigStorage.instance.ratingWizardShowTime > 11232000000L) &&
                GcmRegistrationService.checkPlayServices() &&
                FeaturesHelper.instance().isRatingWizardEnabled()
        }

        @JvmStatic
        fun showRatingSheet(fragmentManager: FragmentManager, trigger: String?) {
            val now = System.currentTimeMillis()
            if (isRatingDue(now)) {
                val sheet = RatingBottomSheet()
                sheet.arguments = Bundle().apply {
                    putString("TRIGGER", trigger)
                }
                sheet.show(fragmentManager, "RATING_BOTTOM_SHEET")
                // The time is stamped only when the sheet is actually shown, so a call that is not
                // due leaves the 130-day window unchanged.
                ConfigStorage.instance.ratingWizardShowTime = now
            }
        }
    }
}
