/*
 * Shows a feedback web page inside a bottom sheet and, the first time the keyboard appears,
 * expands the sheet and scrolls its content to the bottom. onViewCreated adds a
 * FeedbackWebAppFragment as a child, passing the screen name given to show() as the web app's
 * source process and the host activity's title as its navigation hint. onResume and onPause add
 * and remove one global layout listener on the content root; that listener reads the scroll view
 * saved in onViewCreated. When the sheet is dismissed, onDismiss posts an empty result to the
 * parent fragment manager before passing the dismissal on.
 */
package atws.activity.feedback

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import atws.activity.base.NavigationHost
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.ThemeUtils
import atws.shared.web.WebAppParams
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import control.AppType
import java.util.concurrent.atomic.AtomicBoolean

class FeedbackBottomSheet : TwsBottomSheetDialogFragment() {

    private var scrollView: NestedScrollView? = null
    /**
     * Records whether the sheet already auto-scrolled for the keyboard currently shown, so layout
     * passes while the keyboard stays open do not scroll again.
     */
    private val autoScrolled = AtomicBoolean(false)

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // auto-scroll only once the keyboard is shown
        scrollView?.let { scrollView ->
            val handled = isKeyboardShown()
            // With the keyboard shown, compareAndSet(false, true) succeeds only on the first pass
            // and scrolls; later passes fail the swap and do nothing. With it hidden,
            // compareAndSet(true, false) resets the flag, and "&& handled" blocks any scroll.
            // Show, hide, show therefore scrolls twice.
            if (autoScrolled.compareAndSet(!handled, handled) && handled) {
                // expand the sheet fully and skip the collapsed state
                val dialog = dialog as BottomSheetDialog
                // The !! throws if the dialog lacks the standard bottom-sheet container view.
                val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)!!
                val behaviour = BottomSheetBehavior.from(bottomSheet)
                behaviour.setSkipCollapsed(true)
                behaviour.state = BottomSheetBehavior.STATE_EXPANDED

                // scroll to the bottom after a short delay
                scrollView.postDelayed({
                    // Scrolling to the height of the only child targets the bottom of the content.
                    // The delay lets the expansion and the keyboard layout settle first.
                    scrollView.smoothScrollTo(0, scrollView.getChildAt(0).height)
                }, SCROLL_DELAY_MS)
            }
        }
    }

    override fun getTheme(): Int {
        return if (AppType.impact()) {
            if (context?.let { ThemeUtils.isDarkTheme(it) } == true) {
                R.style.Theme_Impact_Dark_BottomSheetDialog
            } else {
                R.style.Theme_Impact_Light_BottomSheetDialog
            }
        } else {
            super.getTheme()
        }
    }

    fun dismissSheet() {
        dismissAllowingStateLoss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // notifies the parent fragment manager that the sheet was dismissed
        parentFragmentManager.setFragmentResult(REQUEST_KEY, Bundle())
        super.onDismiss(dialog)
    }

    /**
     * Captures dynamic height changes of the content.
     */
    override fun onPause() {
        super.onPause()
        // Paired with onResume, so the listener is registered exactly once while resumed and never
        // fires while paused.
        contentRoot.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    override fun onResume() {
        super.onResume()
        contentRoot.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only on first creation: after recreation the child fragment manager restores the web
        // fragment itself, and adding it again would create a duplicate.
        if (savedInstanceState == null) {
            val args = requireArguments()
            val screenName: String? = args.getString(ARGS_KEY)
            val title = (requireActivity() as? NavigationHost)?.titleText
            val targetFragment = FeedbackWebAppFragment()

            targetFragment.arguments = Bundle().apply {
                // A null screen name or a missing NavigationHost title is passed on as null.
                putParcelable("atws.activity.webapp.url.data", WebAppParams().setSrcProcess(screenName).setNavigationHint(title))
            }
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_holder, targetFragment, "FeedbackWebAppFragment")
                .commit()
        }
        // Set on every view creation, including recreation. The layout listener does nothing while
        // this is still null.
        scrollView = view.findViewById(R.id.nested_scroll)
    }

    override fun getSubscriptionName() = "FeedbackBottomSheet"

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.scrollable_single_fragment, container, false)
    }

    companion object {

        private const val SCROLL_DELAY_MS = 100L

        private const val ARGS_KEY = "FeedbackBottomSheet.ScreenName"

        /**
         * Only the screen name travels in the arguments; onViewCreated reads it back under
         * ARGS_KEY.
         */
        fun show(fragmentManager: FragmentManager, screenName: String?) {
            FeedbackBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(ARGS_KEY, screenName)
                }
            }.show(fragmentManager, "FeedbackBottomSheet")
        }

        private const val REQUEST_KEY = "atws.activity.feedback.feedback_bottom_sheet"
    }
}
