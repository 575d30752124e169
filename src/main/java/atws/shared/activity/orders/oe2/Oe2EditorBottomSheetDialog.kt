/*
 * A Fragment that shows the order-entry editors in a bottom sheet and hands all editor logic to
 * one lazily created Oe2EditorViewPagerController. The static helpers look the fragment up by its
 * tag in an activity's fragment manager and pass notifications to its presenter. Each helper does
 * nothing when the host is null or no fragment of this type is under the tag. onCreate restores
 * the presenter from the saved state and the arguments, and onViewCreated sets up the sheet and
 * binds the view. dismiss resets the host's form before it removes the fragment.
 */
package atws.shared.activity.orders.oe2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.orders.ui.EditorTypeParcel
import app.resources.LayoutIds

open class Oe2EditorBottomSheetDialog : Fragment(), Oe2EditorViewPagerController.DismissListener {

    companion object {
        private const val ARG_INITIALIZER_DATA = "ARG_INITIALIZER_DATA"
        /**
         * The static helpers find the fragment only if it was added under this tag.
         */
        private const val OE2_BOTTOM_SHEET_FRAGMENT = "OrderEntryEditorBottomSheetDialog"

        @JvmStatic
        fun newInstance(initialConfiguration: EditorTypeParcel): Oe2EditorBottomSheetDialog = Oe2EditorBottomSheetDialog().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_INITIALIZER_DATA, initialConfiguration)
            }
        }

        /**
         * Returns true only when a fragment of this type is found under the tag and dismissed.
         */
        @JvmStatic
        fun dismissEditor(fragmentActivity: FragmentActivity): Boolean = fragmentActivity.supportFragmentManager.findFragmentByTag(OE2_BOTTOM_SHEET_FRAGMENT)?.let {
            if (it is Oe2EditorBottomSheetDialog) {
                it.dismiss()
                true
            } else {
                false
            }
        } ?: false

        @JvmStatic
        fun setEditorEnabled(host: FragmentActivity?, enabled: Boolean, editorToEnable: Oe2EditorType) = findDialog(host)?.run {
            presenter.setEditorEnabled(enabled, editorToEnable)
        } ?: Unit

        /**
         * takeIf and the cast give null, not an exception, when the tag holds some other fragment
         * type.
         */
        fun findDialog(host: FragmentActivity?): Oe2EditorBottomSheetDialog? = host?.supportFragmentManager?.findFragmentByTag(OE2_BOTTOM_SHEET_FRAGMENT)
            ?.takeIf { it is Oe2EditorBottomSheetDialog } as Oe2EditorBottomSheetDialog?

        @JvmStatic
        fun showEditor(host: FragmentActivity?, editorType: Oe2EditorType) = findDialog(host)?.run {
            presenter.notifyEditorChanged(editorType)
        } ?: Unit

        /**
         * Both the amount editor and the quantity editor are told of the change, with the same
         * reason string.
         */
        @JvmStatic
        fun notifyEstimatedAmountChanged(host: FragmentActivity?) = findDialog(host)?.run {
            presenter.run {
                notifyEditorChanged(Oe2EditorType.AMOUNT, "ESTIMATED_AMOUNT_CHANGE")
                notifyEditorChanged(Oe2EditorType.QUANTITY, "ESTIMATED_AMOUNT_CHANGE")
            }
        } ?: Unit

        @JvmStatic
        fun refreshEditor(host: FragmentActivity?) = findDialog(host)?.run {
            presenter.notifyPercentInputChanged()
        } ?: Unit

        @JvmStatic
        fun onSpinnerSelectionChanged(host: FragmentActivity?, editorType: Oe2EditorType) = findDialog(host)?.run {
            presenter.notifyEditorChanged(editorType, "SPINNER_SELECTION_CHANGED")
        } ?: Unit
    }

    /**
     * It is created on first use, so the lifecycle methods and the static helpers share one
     * instance.
     */
    private val presenter: Oe2EditorViewPagerController by lazy {
        Oe2EditorViewPagerController(this)
    }

    /**
     * The form is reset first, then the fragment is removed through a transaction whose commit
     * runs later, not at once.
     */
    override fun dismiss() {
        presenter.host?.resetForm()

        val ft = parentFragmentManager.beginTransaction()
        ft.remove(this)
        ft.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.restoreState(savedInstanceState, arguments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(LayoutIds.oe2EditorBottomSheet, container, false)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.saveState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // BottomSheetBehavior.from throws IllegalArgumentException when the view has no
        // bottom-sheet behavior, and then the sheet setup is skipped but the view is still bound.
        try {
            BottomSheetBehavior.from(view).apply {
                // With a peek height of 0 and no collapsed state, a drag down goes straight to
                // hidden, and the callback below turns hidden into dismiss().
                state = BottomSheetBehavior.STATE_EXPANDED
                peekHeight = 0
                skipCollapsed = true
                isHideable = true

                addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                        // do nothing
                    }

                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dismiss()
                        }
                    }
                })
            }
        } catch (e: IllegalArgumentException) {
            //Ignore
        }

        presenter.bindView(view)

        // Accessibility, report focus on the sheet to accessibility services.
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    fun setListener(listener: Oe2EditorViewPagerController.EditorHost) {
        presenter.setEditorHost(listener)
    }

    fun resetEditor() {
        // The reset goes through the same presenter step as the Next action.
        presenter.onNextPressed()
    }

    fun selectEditor(editorType: Oe2EditorType) {
        presenter.selectEditor(editorType)
    }
}
