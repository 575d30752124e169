/*
 * Hosts a customer effort score survey in a bottom sheet that cannot be cancelled by back press or
 * outside taps. The companion launcher picks the sheet subclass by app type, marks the trigger
 * answered and shows the sheet under one shared tag, so a second call while a sheet is attached
 * returns false. On first creation the sheet inflates its subclass header into a stub and adds a
 * child web app fragment carrying the same trigger id. The dismiss button asks that child to close
 * only when it is idle, and the child closes the sheet through dismissSheet. While the sheet is
 * resumed, a global layout listener expands it and scrolls to the bottom each time the keyboard
 * appears.
 */
package atws.activity.customereffortscore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.impact.customereffortscore.ImpactCustomerEffortScoreBottomSheet
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.ces.CesConfigManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import control.AppType
import utils.FeaturesHelper
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseCustomerEffortScoreBottomSheet : TwsBottomSheetDialogFragment(), CustomerEffortScoreWebAppFragment.DismissListener {
    /**
     * Last keyboard visibility seen by expandIfNeeded; layout callbacks fire often, and comparing
     * against this flag makes the sheet expand only on a hidden-to-shown change rather than on
     * every layout pass.
     */
    private val wasExpanded = AtomicBoolean()
    private var scrollView: NestedScrollView? = null
    /**
     * Layout that onViewCreated inflates into the header stub; each subclass supplies its own.
     */
    abstract fun getHeaderLayoutRes(): Int
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.ces_configuration_bottom_sheet_dialog_fragment, container, false)

    /**
     * Called back by the child web app fragment; allowing state loss lets the dismissal go through
     * even after the host's state has been saved.
     */
    override fun dismissSheet() {
        dismissAllowingStateLoss()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the add in onResume, so keyboard checks run only while the sheet is in the
        // foreground and the same listener is never registered twice.
        contentRoot.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    override fun onResume() {
        super.onResume()
        contentRoot.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scrollView = view.findViewById(R.id.nested_scroll)
        // Back press and outside taps do nothing; the sheet closes only through the dismiss button
        // and the child fragment.
        isCancelable = false

        val headerStub = view.findViewById<ViewStub>(R.id.header_stub)
        headerStub.layoutResource = getHeaderLayoutRes()
        headerStub.inflate()
        // Runs only on first creation, because after recreation the fragment manager restores the
        // child under its tag, and adding it again would stack a second web app.
        if (savedInstanceState == null) {
            val fragment = CustomerEffortScoreWebAppFragment()
            val args = Bundle()
            // The trigger id set by showIfNeeded is forwarded unchanged; the child asserts it is
            // non-null in onCreateGuarded.
            args.putString("BUNDLE_KEY_TRIGGER_ID", requireArguments().getString("BUNDLE_KEY_TRIGGER_ID"))
            fragment.arguments = args
            childFragmentManager
                .beginTransaction()
                .add(R.id.fragment_holder, fragment, "CUSTOMER_EFFORT_WEB_APP_FRAGMENT_TAG")
                .commit()
        }
        view.findViewById<View>(R.id.dismiss).setOnClickListener { onDismissClicked(it) }
    }

    /**
     * When no child is found, the safe call does nothing; when the child is busy, closeIfIdle
     * ignores the tap.
     */
    private fun onDismissClicked(view: View) {
        (childFragmentManager.findFragmentByTag("CUSTOMER_EFFORT_WEB_APP_FRAGMENT_TAG") as CustomerEffortScoreWebAppFragment?)
            ?.closeIfIdle()
    }

    private fun expandIfNeeded() {
        val scrollView = scrollView ?: return
        val isKeyboardShown = isKeyboardShown()
        // Example: the keyboard opens, so the flag goes from false to true and the sheet expands.
        // Later layouts with the keyboard still open do nothing. When the keyboard closes, the
        // flag resets to false without collapsing the sheet, so the next opening expands it again.
        if (wasExpanded.get() != isKeyboardShown) {
            wasExpanded.set(isKeyboardShown)

            if (isKeyboardShown) {
                val dialog = dialog as BottomSheetDialog
                val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
                val behavior = BottomSheetBehavior.from(bottomSheet!!)

                // Expand the sheet fully while the keyboard is shown, then scroll its content to the bottom
                behavior.skipCollapsed = true
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // The scroll is posted 100 ms after the expand request rather than run inside the
                // layout callback.
                scrollView.postDelayed({ scrollToEnd(scrollView) }, 100)
            }
        }
    }

    private fun scrollToEnd(view: NestedScrollView) {
        // Targeting the first child's height brings its bottom edge into view; smoothScrollTo
        // clamps the target to the scrollable range.
        view.smoothScrollTo(0, view.getChildAt(0).height)
    }

    /**
     * A single stored instance, so onPause removes exactly the object that onResume added.
     */
    private val layoutListener =
        ViewTreeObserver.OnGlobalLayoutListener {
            expandIfNeeded()
        }

    companion object SheetLauncher {
        /**
         * The base class name is shared by both subclasses, so the duplicate check in showIfNeeded
         * covers either variant.
         */
        val tag: String = BaseCustomerEffortScoreBottomSheet::class.java.name

        /**
         * Shows the CES sheet for the given trigger when it is pending and the feature is enabled.
         * @return true if CES was shown
         */
        @JvmStatic
        fun showIfNeeded(
            triggerId: String,
            fragmentManager: FragmentManager,
        ): Boolean =
            if (CesConfigManager.isPending(triggerId) &&
                fragmentManager.findFragmentByTag(tag) == null &&
                FeaturesHelper.instance().customerEffortScoreEnabled()
            ) {
                val instance: BaseCustomerEffortScoreBottomSheet =
                    if (AppType.impact()) {
                        ImpactCustomerEffortScoreBottomSheet()
                    } else {
                        CustomerEffortScoreBottomSheet()
                    }
                val args = Bundle()
                args.putString("BUNDLE_KEY_TRIGGER_ID", triggerId)
                instance.arguments = args
                // The trigger is marked answered as soon as the sheet is shown, before any survey
                // response exists.
                CesConfigManager.markAnswered(triggerId)
                instance.show(fragmentManager, tag)
                true
            } else {
                false
            }
    }
}
