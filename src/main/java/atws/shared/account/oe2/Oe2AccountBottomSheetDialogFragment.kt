/*
 * Shows the account chooser as a bottom sheet under the fixed tag
 * "AccountBottomSheetDialogFragment". The companion show functions build a DialogData, put it in a
 * Bundle as the fragment's arguments, and either create and show a new sheet or update the one
 * already in the manager. The fragment builds one Oe2AccountChooserLogic from its arguments on
 * first need and forwards view creation, state saving and cancelling to it, pausing its updates
 * when the view goes away. DialogData is a Parcelable that stores its flags as ints and its
 * accounts as account codes, turned back into accounts through AllocationDataHolder when read.
 */
package atws.shared.account.oe2

import account.Account
import account.AllocationDataHolder
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.nav.ActivityDialogs
import app.resources.LayoutIds
import app.resources.ThemeStyleIds
import atws.shared.account.BalanceCallback
import atws.shared.account.ExpandableAllocationDisplayMode
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.ThemeUtils
import control.AppType
import control.Control
import utils.OptionalValue

class Oe2AccountBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * Set on the first getDialogData call and reused after that.
     */
    private var dialogData: Oe2AccountChooserLogic? = null
    /**
     * Held here until createContentView hands it to the chooser logic.
     */
    private var allocationListener: BalanceCallback? = null


    /**
     * showNow commits at once, so a later findFragmentByTag on this manager finds the sheet.
     */
    private fun showDialog(fragmentManager: FragmentManager) {
        super.showNow(fragmentManager, "AccountBottomSheetDialogFragment")
    }


    /**
     * Builds the logic from the arguments only when none is cached; requireArguments throws
     * IllegalStateException if the fragment has no arguments.
     */
    fun getDialogData(): Oe2AccountChooserLogic {
        return (dialogData ?: Oe2AccountChooserLogic(
            requireArguments()
        )).apply { dialogData = this }
    }

    /**
     * Only stores the callback; the logic receives it in createContentView, so a callback set
     * after the view exists doesn't reach the logic through this method.
     */
    fun setAllocationListener(allocationListener: BalanceCallback?) {
        this.allocationListener = allocationListener
    }

    /**
     * For the impact app the sheet style follows the current dark or light theme; other apps, or
     * no attached context, keep the base theme.
     */
    override fun getTheme() =
        if (AppType.impact()) context?.let { if (ThemeUtils.isDarkTheme(it)) ThemeStyleIds.DARK_BOTTOM_SHEET else ThemeStyleIds.LIGHT_BOTTOM_SHEET } ?: super.getTheme() else super.getTheme()

    /**
     * Selection is resumed before the base cancel handling runs.
     */
    override fun onCancel(dialog: DialogInterface) {
        getDialogData().resumeSelection()
        super.onCancel(dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Reads the field rather than getDialogData, so no logic is built just to be paused.
        dialogData?.pauseUpdates()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The logic adds its own state to the same bundle after the base class has saved.
        getDialogData().saveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        // The sheet is closed whenever it stops, allowing state loss because onStop can follow the
        // state save.
        dismissAllowingStateLoss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The logic gets the parent manager along with the created view.
        getDialogData().onViewCreated(view, savedInstanceState, parentFragmentManager)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(LayoutIds.ACCOUNT_BOTTOM_SHEET, container).also {
            // Root view and callback are given to the logic here, before onViewCreated passes the
            // view to it again.
            getDialogData().apply {
                rootView = it
                accountGroupProvider = allocationListener
            }
        }

    companion object {
        /**
         * Falls back to the current activity's manager when the given one is destroyed and that
         * activity is a FragmentActivity; returns null if the manager in use is still destroyed,
         * the existing sheet if one is tagged there, else the new sheet.
         */
        @JvmStatic
        fun show(
            manager: FragmentManager,
            bundleBuilder: DialogData,
            callback: BalanceCallback?
        ) =
            (if (manager.isDestroyed && ActivityDialogs.getCurrentActivity() is FragmentActivity) {
                (ActivityDialogs.getCurrentActivity() as FragmentActivity).supportFragmentManager
            } else {
                manager
            }).run {
                // Reached with a destroyed manager when no FragmentActivity was available to
                // replace it.
                if (isDestroyed) {
                    null
                } else {
                    // An existing sheet is reused so one manager never holds two under this tag.
                    val existing = findFragmentByTag("AccountBottomSheetDialogFragment")
                    if (existing == null) {
                        newInstance(
                            bundleBuilder.toBundle(),
                            callback
                        ).also {
                            it.showDialog(this)
                        }
                    } else {
                        (existing as Oe2AccountBottomSheetDialogFragment).apply {
                            setAllocationListener(callback)
                            // Replaces the arguments of the shown sheet; the framework throws
                            // IllegalStateException here once the manager has saved its state.
                            arguments = bundleBuilder.toBundle()
                        }
                    }
                }
            }


        /**
         * Same as show, under the name builder-based callers use.
         */
        @JvmStatic
        fun showWithBuilder(manager: FragmentManager, builder: DialogData, callback: BalanceCallback?) =
            show(manager, builder, callback)

        /**
         * Closes the sheet shown in this manager, if any; allowStateLoss closes it even after the
         * state was saved.
         */
        @JvmStatic
        fun dismiss(manager: FragmentManager, allowStateLoss: Boolean) {
            (manager.findFragmentByTag("AccountBottomSheetDialogFragment") as Oe2AccountBottomSheetDialogFragment?)?.apply {
                if (allowStateLoss) dismissAllowingStateLoss() else dismiss()
            }
        }

        /**
         * Arguments and callback are set before the sheet is added, so createContentView finds
         * both.
         */
        fun newInstance(bundle: Bundle?, callback: BalanceCallback?) =
            Oe2AccountBottomSheetDialogFragment().apply {
                arguments = bundle
                setAllocationListener(callback)
            }

        /**
         * Does nothing when no sheet is tagged in this manager.
         */
        fun updateListener(manager: FragmentManager, allocationListener: BalanceCallback?) {
            (manager.findFragmentByTag("AccountBottomSheetDialogFragment") as Oe2AccountBottomSheetDialogFragment?)?.setAllocationListener(
                allocationListener
            )
        }

        /**
         * Primary chooser with no summary and no callback.
         */
        fun show(manager: FragmentManager) = showPrimaryChooser(manager, false, null)

        @JvmStatic
        fun show(manager: FragmentManager, showSummary: Boolean, callback: BalanceCallback?) =
            showPrimaryChooser(manager, showSummary, callback)

        @JvmStatic
        fun showPrimaryChooser(manager: FragmentManager, showSummary: Boolean) =
            showPrimaryChooser(manager, showSummary, null)

        /**
         * Opens on the selected account, which may be absent, with positions and totals shown.
         */
        fun showPrimaryChooser(manager: FragmentManager, showSummary: Boolean, balanceCallback: BalanceCallback?) {
            show(
                manager, DialogData()
                    .setPrimaryAllocations(OptionalValue.ofNullable(Control.getInstance().getSelectedAccount()))
                    .setShowPositions(true)
                    .setShowTotals(true)
                    .setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER)
                    .setShowSummary(showSummary), balanceCallback
            )
        }
    }

    override fun getSubscriptionName() = "Oe2AccountBottomSheetDialogFragment"

    /** The dialog data under the name the callers that build it use. */
    class Builder : DialogData()

    /** The dialog data as the order ticket's account sheet is given it. */
    class Args : DialogData()

    /**
     * Every setter returns this through apply, so calls chain; the declared return type is
     * DialogData, also on Builder and Args.
     */
    open class DialogData : Parcelable {
        var displayMode: ExpandableAllocationDisplayMode = ExpandableAllocationDisplayMode.PRIMARY_CHOOSER
            private set
        var isExpanded = false
            private set
        var isVisible = true
            private set
        var hasHeader = false
            private set
        var isShowPositions = false
            private set
        var isShowTotals = false
            private set
        /**
         * Private setter-less storage read through getPrimaryAllocations.
         */
        private var primaryAllocations: OptionalValue<Account> = OptionalValue.empty()
        var secondaryAllocations: OptionalValue<Account> = OptionalValue.empty()
            private set
        var isCompact = false
            private set
        var isShowSummary = false
            private set

        constructor()

        /**
         * Reads in exactly the order writeToParcel writes: seven flags, the mode name, then the
         * primary and secondary account codes; a code that finds no account gives an empty value.
         */
        constructor(parcel: Parcel) {
            isShowPositions = parcel.readInt() != 0
            isShowTotals = parcel.readInt() != 0
            isShowSummary = parcel.readInt() != 0
            isCompact = parcel.readInt() != 0
            isExpanded = parcel.readInt() != 0
            hasHeader = parcel.readInt() != 0
            isVisible = parcel.readInt() != 0
            displayMode = ExpandableAllocationDisplayMode.modeByName(parcel.readString())
            primaryAllocations = OptionalValue.ofNullable(AllocationDataHolder.findAccount(parcel.readString()))
            secondaryAllocations = OptionalValue.ofNullable(AllocationDataHolder.findAccount(parcel.readString()))
        }


        override fun describeContents() = 0

        fun setDisplayMode(v: ExpandableAllocationDisplayMode) = apply { this.displayMode = v }

        fun setExpanded(expanded: Boolean) = apply { this.isExpanded = expanded }

        fun setVisible(visible: Boolean) = apply { this.isVisible = visible }

        fun setHasHeader(hasHeader: Boolean) = apply { this.hasHeader = hasHeader }

        fun setShowPositions(showPositions: Boolean) = apply { this.isShowPositions = showPositions }

        fun setShowTotals(showTotals: Boolean) = apply { this.isShowTotals = showTotals }

        fun setSecondaryAllocations(v: OptionalValue<Account>) =
            apply { this.secondaryAllocations = v }

        fun setCompact(isCompact: Boolean) = apply { this.isCompact = isCompact }

        fun setShowSummary(showSummary: Boolean) = apply { this.isShowSummary = showSummary }

        fun setPrimaryAllocations(v: OptionalValue<Account>) =
            apply { this.primaryAllocations = v }

        fun getPrimaryAllocations() = primaryAllocations

        /**
         * Booleans go out as 1 or 0; an empty account is written as a null string.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(if (isShowPositions) 1 else 0)
            parcel.writeInt(if (isShowTotals) 1 else 0)
            parcel.writeInt(if (isShowSummary) 1 else 0)
            parcel.writeInt(if (isCompact) 1 else 0)
            parcel.writeInt(if (isExpanded) 1 else 0)
            parcel.writeInt(if (hasHeader) 1 else 0)
            parcel.writeInt(if (isVisible) 1 else 0)
            parcel.writeString(displayMode.name)
            parcel.writeString(primaryAllocations.map { it.getAccountCode() }.orElse(null))
            parcel.writeString(secondaryAllocations.map { it.getAccountCode() }.orElse(null))
        }

        /**
         * The same instance is stored, not a copy made here.
         */
        fun toBundle() = Bundle().also { it.putParcelable("impact.account.dialog.data", this) }


        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DialogData> = object : Parcelable.Creator<DialogData> {
                // Always rebuilds a plain DialogData, so a Builder or Args comes back as its base
                // class.
                override fun createFromParcel(parcel: Parcel) = DialogData(parcel)

                override fun newArray(size: Int): Array<DialogData?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
