/*
 * Shows a full-screen welcome dialog that the user cannot cancel. Its texts come from the default
 * region, a forecast label and whether the session is in paper mode. onCreateViewGuarded2 builds
 * and fills the views, onViewCreatedGuarded wires the close button, and onCreateDialog applies the
 * full-screen setup. The companion shows the dialog under its tag only when no fragment already
 * holds that tag.
 */
package atws.shared.ui

import resources.StringResources
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import atws.shared.activity.launcher.BaseDialogFragment
import atws.shared.util.BaseUIUtil
import control.Control
import app.dialog3.TaggedDialog
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import utils.FeaturesHelper
import utils.OrderUiUtils

class GT2WelcomeDialogFragment : BaseDialogFragment(), TaggedDialog {
    override fun getLogTag(): String = "GT2WelcomeBottomSheetFragment"
    override fun dialogTag(): String = "GT_2_WELCOME_BOTTOM_SHEET_FRAGMENT"

    override fun onCreateViewGuarded2(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back presses and taps outside do not dismiss it; the close button does.
        setCancelable(false)
        val view = inflater.inflate(
            if (OrderUiUtils.isCompactLayout(inflater.context)) LayoutIds.gt2WelcomeDialogCompact else LayoutIds.gt2WelcomeDialog,
            container,
            false
        )

        view.requireViewById<TextView>(ViewIds.gt2WelcomeTitle).text =
            StringResources.getFormattedString(StringIds.gt2WelcomeTitle, Control.getDefaultRegion())
        view.requireViewById<TextView>(ViewIds.gt2WelcomeDescription).text =
            StringResources.getFormattedString(StringIds.gt2WelcomeDescription, Control.getDefaultRegion())
        view.requireViewById<TextView>(ViewIds.gt2WelcomeForecast).text = StringResources.getFormattedString(
            StringIds.gt2WelcomeForecast,
            FeaturesHelper.ABStrings.ForecastTraderLabels.FORECAST_LABEL.get()
        )
        // Paper sessions get the paper note; all other sessions get the live note.
        view.requireViewById<TextView>(ViewIds.gt2WelcomeAccountNote).text =
            if (Control.isPaperMode()) StringResources.getString(StringIds.gt2WelcomePaperNote) else StringResources.getString(StringIds.gt2WelcomeLiveNote)

        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        view.requireViewById<Button>(ViewIds.gt2WelcomeCloseButton).setOnClickListener { dismiss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {
            BaseUIUtil.setupFullscreenDialog(it, requireActivity())
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    /**
     * Returns this fragment as the dialog for TaggedDialog.
     */
    override fun createDialog(): GT2WelcomeDialogFragment {
        return this
    }

    companion object {
        fun showIfNotShown(fragmentManager: FragmentManager) {
            // The tag check keeps a second copy from being added while one is already in the
            // fragment manager.
            if (fragmentManager.findFragmentByTag("GT_2_WELCOME_BOTTOM_SHEET_FRAGMENT") == null) {
                GT2WelcomeDialogFragment().show(fragmentManager, "GT_2_WELCOME_BOTTOM_SHEET_FRAGMENT")
            }
        }
    }
}
