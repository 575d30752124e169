/*
 * Runs a three-step navigation intro as tooltips over an activity's content view, built on
 * BaseTooltipWindow. Each step anchors to a view id and carries a title, button label, body text
 * and gravity. Every step sends its next-button click to nextIntro and its dismiss to dismiss,
 * both on this same window. The base window gets the steps through getTooltips. The companion
 * checks a saved Bundle for whether tour 0 was already shown.
 */
package atws.shared.ui

import resources.StringResources
import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import app.resources.StringIds
import app.resources.ViewIds

class NavigationIntroOverlay(activity: Activity, contentView: View) : BaseTooltipWindow(activity, contentView) {

    /**
     * Starts at 0, the first entry of steps.
     */
    override var currentIndex = 0

    /**
     * Must stay equal to the 0 passed to wasShown in isShownBefore, or the check would look up a
     * different tour.
     */
    override val tourId: Int = 0

    /**
     * Declared before steps because Kotlin runs property initializers in order; moved below steps,
     * these references would still be null when the TooltipData list is built.
     */
    private val dismissAction = this::dismiss
    private val nextIntroAction = this::nextIntro

    /**
     * All strings are resolved once, at construction. Only the third step uses a circular
     * highlight and isOffset, and it has its own body text.
     */
    private val steps: List<TooltipData> = listOf(
        TooltipData(
            anchorId = ViewIds.bottom_navigation,
            title = StringResources.getString(StringIds.WelcomeToNavigationCheckYourInboxNotificationsAndTrades),
            buttonLabelText = StringResources.getString(StringIds.PrimaryButtonLabelText),
            normalText = StringResources.getString(StringIds.TooltipNormalText),
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            actionOnNextClick = nextIntroAction,
            actionOnDismiss = dismissAction,
            isCircle = false,
            anchorName = "Bottom Navigation"
        ),
        TooltipData(
            anchorId = ViewIds.trade_launchpad_fab,
            title = StringResources.getString(StringIds.WelcomeToNavigationTapTheFabToSeeAQuickListOfAvailableActions),
            buttonLabelText = StringResources.getString(StringIds.PrimaryButtonLabelText),
            normalText = StringResources.getString(StringIds.TooltipNormalText),
            gravity = Gravity.BOTTOM or Gravity.RIGHT,
            actionOnNextClick = nextIntroAction,
            actionOnDismiss = dismissAction,
            isCircle = false,
            anchorName = "Trade Launchpad Fab"
        ),
        TooltipData(
            anchorId = ViewIds.account_icon,
            title = StringResources.getString(StringIds.WelcomeToNavigationAccessYourAlertsSettingsAndAccountInformation),
            buttonLabelText = StringResources.getString(StringIds.PrimaryButtonLabelText),
            normalText = StringResources.getString(StringIds.FYIConsiderSettingALoadActionSoYouDoNotHaveToSearch),
            gravity = Gravity.TOP,
            actionOnNextClick = nextIntroAction,
            actionOnDismiss = dismissAction,
            isCircle = true,
            anchorName = "Account icon",
            isOffset = true
        )
    )

    override fun getTooltips(): List<TooltipData> = steps

    companion object {
        /**
         * JvmStatic so Java callers can reach this without going through Companion.
         */
        @JvmStatic
        fun isShownBefore(savedInstanceState: Bundle) = BaseTooltipWindow.wasShown(savedInstanceState, 0)
    }
}
