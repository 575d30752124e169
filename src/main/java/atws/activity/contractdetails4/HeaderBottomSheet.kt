/*
 * Base for a bottom sheet whose header row switches it between collapsed and expanded. A Header
 * supplies the view shown in the header container, says whether expanding is allowed, and is told
 * every state change. The sheet keeps its peek height equal to the header container's height and
 * reports that height to a subclass-provided listener. Collapsed and expanded states are announced
 * through a local broadcast.
 */
package atws.activity.contractdetails4

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.logging.Logger
import atws.app.R
import atws.app.TwsApp
import atws.shared.util.BaseUIUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import utils.PrefixedLogger2

abstract class HeaderBottomSheet(val bottomSheet: ViewGroup) {
    abstract val sheetName: String

    private val headerContainer: ViewGroup = bottomSheet.findViewById(R.id.bottom_sheet_header_container)
    val behavior: BottomSheetBehavior<ViewGroup> = BottomSheetBehavior.from(bottomSheet)
    /**
     * Null until setHeader; header clicks and state notifications do nothing while it is null.
     */
    private var header: Header? = null
    val uniqueId: Logger = PrefixedLogger2("${sheetName}@${this.hashCode()}")
    private var heightListener: HeightListener? = null

    interface HeightListener {
        fun onHeightChanged(height: Int)
    }

    protected abstract fun createHeightListener(): HeightListener?

    open fun reset() {
        header = null
        heightListener = null
    }

    init {
        // Tapping toggles the sheet only for an expandable header. The header learns the new state
        // before the behavior applies it, and the content is scrolled back to the top.
        headerContainer.setOnClickListener {
            header?.let {
                if (it.isExpandable()) {
                    val newState = if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                        BottomSheetBehavior.STATE_COLLAPSED
                    } else {
                        BottomSheetBehavior.STATE_EXPANDED
                    }
                    header?.onStateChanged2(newState)
                    bottomSheet.scrollTo(0, 0)
                    behavior.state = newState
                }
            }
        }

        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            private fun sendExpandedBroadcast(expanded: Boolean) {
                val intent = Intent(ACTION_EXPANDED).putExtra(EXPANDED, expanded)
                LocalBroadcastManager.getInstance(TwsApp.getInstance()).sendBroadcast(intent)
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                header?.let {
                    // A header that cannot expand pushes any expansion, such as one from dragging,
                    // back to collapsed.
                    if (!it.isExpandable() && newState == BottomSheetBehavior.STATE_EXPANDED) {
                        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                }
                header?.onStateChanged2(newState)

                // Only collapsed and expanded are broadcast; intermediate states such as dragging
                // or settling send nothing.
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> sendExpandedBroadcast(false)
                    BottomSheetBehavior.STATE_EXPANDED -> sendExpandedBroadcast(true)
                }
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) { }
        })
        heightListener = createHeightListener()
    }

    fun getState() = behavior.state
    fun getHeaderHeight() = headerContainer.height

    fun notifyHeaderState() {
        header?.onStateChanged2(behavior.state)
    }

    /**
     * The header is told the current state before its view is made, and this replaces any earlier
     * header view. Its layout listener resyncs the peek height whenever the header's layout
     * changes.
     */
    fun setHeader(header: Header) {
        header.onStateChanged2(behavior.state)
        header.setLayoutListener { updatePeekHeight() }
        headerContainer.removeAllViews()
        val headerView = header.createView(headerContainer)
        headerView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        headerContainer.addView(headerView)
        this.header = header
    }

    fun setSheetVisible(visible: Boolean) {
        BaseUIUtil.setVisibleOrGone(bottomSheet, visible)
        // Posted so the peek height is read after layout, once the header container has been
        // measured.
        bottomSheet.post { updatePeekHeight(visible) }
    }

    /**
     * Peek height always follows the header height, but the listener gets 0 while the sheet is
     * hidden.
     */
    private fun updatePeekHeight(visibility: Boolean = bottomSheet.isVisible) {
        behavior.peekHeight = headerContainer.height
        heightListener?.onHeightChanged(if (visibility) headerContainer.height else 0)
    }

    interface Header {
        fun setLayoutListener(listener: Runnable)
        fun createView(headerContainer: ViewGroup): View
        fun onStateChanged2(newState: Int)
        fun isExpandable(): Boolean
    }

    companion object {
        const val ACTION_EXPANDED = "atws.contractdetails.bottomsheet.ACTION_EXPANDED"
        const val EXPANDED = "atws.contractdetails.bottomsheet.EXPANDED"
    }
}
