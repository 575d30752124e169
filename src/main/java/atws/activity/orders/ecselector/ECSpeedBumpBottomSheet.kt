/*
 * Shows a bottom sheet that the user cannot cancel, built from ECSpeedBumpParams passed in the
 * fragment arguments. It offers one button per position entry and then a final button for the
 * current exchange. The companion's show packs the params into the arguments, and onViewCreated
 * reads them back to build the title, the message and the buttons. Each button click reports the
 * choice to the parent fragment through IListener and then dismisses the sheet. The title and
 * message take a different form when exactly one position is given.
 */
package atws.activity.orders.ecselector

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import atws.shared.control.AEventSide
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import control.EventContractData
import resources.StringResources
import app.marker.ECSpeedBumpParams
import app.marker.ECSpeedBumpPositionEntry
import app.resources.ColorIds
import app.resources.DimenRes
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import utils.PrivacyModeSnackbar

class ECSpeedBumpBottomSheet : TwsBottomSheetDialogFragment() {

    /**
     * Callback the parent fragment implements to receive the user's choice; if the parent does not
     * implement it, no callback is made, though the sheet still closes.
     */
    interface IListener {
        fun onOptionChosen(speedBumpPosition: ECSpeedBumpPositionEntry)
        fun onSideChosen(side: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back press and outside touches cannot close the sheet, so the user can only leave
        // through one of the buttons.
        isCancelable = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The params are required; a missing arguments bundle or missing entry throws instead of
        // showing an empty sheet.
        val params = BundleCompat.getParcelable(requireArguments(), PARAMS, ECSpeedBumpParams::class.java)
            ?: throw IllegalArgumentException("ECSpeedBumpParams must be provided")

        view.requireViewById<TextView>(ViewIds.tvTitle).text = buildTitle(params)
        view.requireViewById<TextView>(ViewIds.tvMessage).text = buildMessage(params)

        val container = view.requireViewById<LinearLayout>(ViewIds.vgButtons)
        params.positions.forEachIndexed { index, position ->
            val isPrimary = index == 0
            val button = createButton(isPrimary).apply {
                text = buildButtonText(position)
                // The cast relies on createButton having set LinearLayout.LayoutParams; the first
                // button gets no top margin, so spacing only falls between buttons.
                if (index > 0) {
                    (layoutParams as LinearLayout.LayoutParams).topMargin =
                        resources.getDimensionPixelSize(DimenRes.button_spacing)
                }
                setOnClickListener { onOptionClick(position, it) }
            }
            container.addView(button)
        }

        // This button is always added after the position buttons, so with an empty positions list
        // it is the only button shown.
        val sideChooserButton = createButton(isPrimary = false).apply {
            text = StringResources.getString(StringIds.EC_SPEED_BUMP_CURRENT_EXCHANGE_OPTION, params.orderSide, params.currentExchange)
            (layoutParams as LinearLayout.LayoutParams).topMargin = resources.getDimensionPixelSize(DimenRes.button_spacing)
            setOnClickListener { onSideClick(params, it) }
        }
        container.addView(sideChooserButton)

        PrivacyModeSnackbar().showInFragmentWithCallback(this, view)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.bottom_sheet_ec_speed_bump, container, false)
    }

    private fun buildTitle(params: ECSpeedBumpParams): String {
        // An empty positions list also takes the generic-title branch, since its size is not 1.
        val singlePosition = params.positions.size == 1
        return if (!singlePosition) {
            StringResources.getString(StringIds.EC_SPEED_BUMP_TITLE)
        } else {
            // Title naming the side of the only position
            StringResources.getString(StringIds.EC_SPEED_BUMP_TITLE_FOR_SIDE, params.positions[0].side)
        }
    }

    private fun buildMessage(params: ECSpeedBumpParams): CharSequence {
        val singlePosition = params.positions.size == 1
        return if (singlePosition) {
            // Single position: side name shown in its color
            buildOptionText(params.positions[0])
        } else {
            // One plain "quantity side @ exchange" line per position
            buildString {
                // Lines are joined by newlines with none after the last, so two positions give "2
                // A @ X" and "1 B @ Y" on two lines, and an empty list gives an empty message; the
                // raw side string is used here rather than a display name.
                params.positions.forEachIndexed { index, position ->
                    if (index > 0) appendLine()
                    append("${position.quantity} ${position.side} @ ${position.exchange}")
                }
            }
        }
    }

    private fun buildOptionText(position: ECSpeedBumpPositionEntry): SpannableString {
        // The raw side string is mapped to an AEventSide; when that yields null, the raw side text
        // and the default side color are used instead.
        val sideValue = EventContractData.Side.side(position.side)
        val aEventSide = AEventSide.fromSide(sideValue)
        val sideName = aEventSide?.displayName?.let { StringResources.getString(it) } ?: position.side
        val prefix = "${position.quantity} $sideName"
        val joinedText = prefix + " @ " + position.exchange
        val spannable = SpannableString(joinedText).apply {
            // Only the prefix is colored: for quantity 3 and side name "Up", the prefix "3 Up"
            // spans characters 0 to 4, and " @ " plus the exchange keep the normal color;
            // INCLUSIVE_EXCLUSIVE means text inserted at the start would join the span, but text
            // added at its end would not.
            setSpan(
                ForegroundColorSpan(
                    BaseUIUtil.getThemeColor(
                        requireContext(),
                        aEventSide?.colorSideAttr ?: ColorIds.defaultSideColor
                    )
                ),
                0,
                prefix.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    private fun buildButtonText(position: ECSpeedBumpPositionEntry): String {
        return if (position.isCloseAction) {
            StringResources.getString(StringIds.EC_SPEED_BUMP_CLOSE_OPTION, position.side, position.exchange)
        } else {
            StringResources.getString(StringIds.EC_SPEED_BUMP_OPEN_OPTION, position.side, position.exchange)
        }
    }

    private fun createButton(isPrimary: Boolean): Button {
        // The third constructor argument is the default style attribute, so primary and secondary
        // buttons differ only in the theme style they resolve.
        return Button(requireContext(), null, if (isPrimary) ColorIds.primaryButtonStyle else ColorIds.secondaryButtonStyle).apply {
            // Full-width LinearLayout params are set here so that onViewCreated can cast them and
            // add a top margin.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            isAllCaps = false
        }
    }

    private fun getListener(): IListener? {
        val parent = parentFragment
        // A missing parent is silent, but a parent of the wrong type is logged; both cases return
        // null.
        if (parent != null && parent !is IListener) {
            logger.warning("Parent fragment does not implement ECSpeedBumpBottomSheet.IListener")
        }
        return parent as? IListener
    }

    private fun onOptionClick(position: ECSpeedBumpPositionEntry, view: View) {
        val fragment = getListener()
        fragment?.onOptionChosen(position)
        // The sheet is dismissed whether or not a listener received the choice.
        dismiss()
    }

    private fun onSideClick(params: ECSpeedBumpParams, view: View) {
        val fragment = getListener()
        // The params' currentConidEx is passed as the chosen value.
        fragment?.onSideChosen(params.currentConidEx)
        dismiss()
    }

    override fun getSubscriptionName(): String = SUBSCRIPTION_NAME

    companion object launcher {
        private const val SUBSCRIPTION_NAME = "ECSpeedBumpBottomSheet"
        private const val PARAMS = "PARAMS"

        fun show(
            fragmentManager: FragmentManager,
            params: ECSpeedBumpParams
        ): Boolean {
            // A dialog can't be shown once the fragment manager has saved its state
            if (fragmentManager.isStateSaved) {
                // Returning false lets the caller tell that the sheet could not be shown at this
                // moment.
                return false
            }

            // The tag lookup prevents a second copy while a sheet is already added; true is still
            // returned in that case.
            if (fragmentManager.findFragmentByTag(SUBSCRIPTION_NAME) == null) {
                ECSpeedBumpBottomSheet().apply {
                    arguments = bundleOf(
                        PARAMS to params
                    )
                }.show(fragmentManager, SUBSCRIPTION_NAME)
            }
            return true
        }
    }
}
