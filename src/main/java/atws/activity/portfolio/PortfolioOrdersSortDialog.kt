/*
 * Shows a bottom sheet where the user picks how portfolio orders are sorted and toggles whether
 * filled and cancelled orders are shown. The constructor inflates the sheet and fills it at once:
 * one radio row for each PortfolioOrdersSortType value, then two switch rows. Picking a sort type
 * writes it to ConfigStorage and closes the sheet. Flipping a switch only changes the switch and
 * notifies the listener, so saving that setting is left to the listener.
 */
package atws.activity.portfolio

import resources.StringResources
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import atws.app.R
import atws.shared.orders.PortfolioOrdersSortType
import atws.shared.persistent.ConfigStorage
import atws.shared.persistent.UserPersistentStorage
import com.google.android.material.bottomsheet.BottomSheetDialog
import atws.shared.util.ThemeUtils

/**
 * Bottom sheet with the portfolio orders config: sort type and additional settings.
 */
internal class PortfolioOrdersSortDialog(
    private val listener: SortDialogListener?,
    activity: Activity,
    darkTheme: Boolean,
) : BottomSheetDialog(
    activity,
    if (ThemeUtils.isDarkTheme(activity) && darkTheme) {
        /**
         * The dark style is used only when the activity is in dark theme and the caller also
         * passes true; if either is false, the light style is used.
         */
        R.style.TwsBottomSheetConfigDialogDark
    } else {
        R.style.TwsBottomSheetConfigDialog
    }
) {
    private var sheetView: ViewGroup? = null

    init {
        ownerActivity = activity
        // Inflated without a parent, then set as the whole content of the dialog.
        sheetView = layoutInflater.inflate(R.layout.portfolio_orders_sort_bottom_sheet, null) as ViewGroup
        setContentView(sheetView!!)

        // Runs from init, after sheetView is set, so all rows exist before the dialog is shown.
        populateSortOptions()
    }

    private fun populateSortOptions() {
        // Read once here; every row compares against this snapshot, not the live stored value.
        val sortType = ConfigStorage.instance.getPortfolioOrdersSortType()
        val container = sheetView?.findViewById<ViewGroup>(R.id.page_items_container)
        for (type in PortfolioOrdersSortType.values()) {
            val item = layoutInflater.inflate(R.layout.portfolio_orders_sort_item, container, false)
            val itemTitle = item?.findViewById<TextView>(R.id.item_title)
            val itemRadioButton = item?.findViewById<RadioButton>(R.id.item_radio_button)

            itemTitle?.text = type.displayName()

            // Deferred to the button's message queue; jumpDrawablesToCurrentState then shows the
            // checked state without the toggle animation.
            itemRadioButton?.post { bindSortOptionState(itemRadioButton, type, sortType) }

            item?.setOnClickListener {
                onSortOptionClicked(type, itemRadioButton, sortType, this, it)
            }

            container?.addView(item)
        }

        // Without a UserPersistentStorage instance, the sort rows remain but both switch rows are
        // left out.
        val storage = UserPersistentStorage.instance() ?: return
        val additionalSettingsContainer = sheetView?.findViewById<ViewGroup>(R.id.container_additional_settings)
        addSettingRow(
            R.string.SHOW_FILLED_ORDERS,
            storage.showFilledOrders(),
            additionalSettingsContainer,
        ) { onShowFilledOrdersClicked(this) }
        addSettingRow(
            R.string.SHOW_CANCELLED_ORDERS,
            storage.showCancelledOrders(),
            additionalSettingsContainer,
        ) { onShowCancelledOrdersClicked(this) }
    }

    private fun addSettingRow(titleStringResId: Int, checked: Boolean, container: ViewGroup?, onClick: Runnable) {
        val settingView = layoutInflater.inflate(R.layout.page_config_item, container, false)
        val settingSwitch = settingView?.findViewById<SwitchCompat>(R.id.item_switch)?.apply { visibility = View.VISIBLE }
        val title = settingView?.findViewById<TextView>(R.id.item_title)

        title?.text = StringResources.getString(titleStringResId)
        settingSwitch?.isChecked = checked

        // A click anywhere on the row toggles the switch and then runs onClick.
        settingView.setOnClickListener { onSettingSwitchClicked(settingSwitch, onClick, it) }

        container?.addView(settingView)
    }

    // Called after the matching switch has been flipped; the methods take no arguments, so the
    // receiver must read or change the stored setting itself.
    internal interface SortDialogListener {
        fun onCancelledOrdersChanged()
        fun onFilledOrdersChanged()
    }

    companion object {
        private fun bindSortOptionState(
            button: RadioButton,
            type: PortfolioOrdersSortType,
            sortType: PortfolioOrdersSortType
        ) {
            button.isChecked = type == sortType
            button.jumpDrawablesToCurrentState()
        }

        private fun onSortOptionClicked(
            optionSortType: PortfolioOrdersSortType,
            button: RadioButton?,
            sortType: PortfolioOrdersSortType,
            dialog: PortfolioOrdersSortDialog,
            @Suppress("UNUSED_PARAMETER") item: View
        ) {
            // The choice is saved and the sheet closes at once; no listener method is called for a
            // sort change.
            ConfigStorage.instance.setPortfolioOrdersSortType(optionSortType)
            button?.let { it.isChecked = true }
            dialog.dismiss()
        }

        private fun onShowFilledOrdersClicked(dialog: PortfolioOrdersSortDialog) {
            dialog.listener?.onFilledOrdersChanged()
        }

        private fun onShowCancelledOrdersClicked(dialog: PortfolioOrdersSortDialog) {
            dialog.listener?.onCancelledOrdersChanged()
        }

        private fun onSettingSwitchClicked(
            settingSwitch: SwitchCompat?,
            onClick: Runnable,
            @Suppress("UNUSED_PARAMETER") item: View
        ) {
            // Flips the switch from its current on-screen state; the stored value is not read
            // again here.
            settingSwitch?.apply { isChecked = !isChecked }
            onClick.run()
        }
    }
}
