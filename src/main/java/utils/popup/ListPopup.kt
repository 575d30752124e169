/*
 * Shows popup items in a PopupWindow dropped down from an anchor view; subclasses supply the items
 * and may change the size ratios. show inflates the list layout, wires a PopupListAdapter whose
 * dismiss callback closes the popup, sizes the window and displays it. After the first list is
 * applied, a data observer re-sizes the window on a later frame whenever the list changes. The
 * popupWindow and adapter fields hold the one live popup: show refuses while it is showing,
 * refresh acts only then, and dismiss clears both.
 */
package utils.popup

import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import app.decor.DividerDecoration
import app.resources.ColorIds
import app.resources.DimenRes
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import resources.StringResources
import atws.shared.util.BaseUIUtil
import control.AppType
import utils.popup.PopupListAdapter.ItemSelectionListener

abstract class ListPopup {

    private var popupWindow: PopupWindow? = null
    private var adapter: PopupListAdapter? = null

    /**
     * Read anew by every show and refresh; an empty list makes show return false without building
     * a window.
     */
    protected abstract val items: List<IPopupListItem>

    /**
     * Also reached through the adapter's DismissListener after a tap. Clearing the fields makes
     * isShowing false so the next show builds a new window.
     */
    fun dismiss() {
        popupWindow?.dismiss()
        popupWindow = null
        adapter = null
    }

    fun isShowing(): Boolean = popupWindow?.isShowing == true

    /**
     * Fractions of the root view size. Example: a 1800px-tall root caps the popup at 1200px high.
     */
    protected open val maxHeightRatio: Double
        get() = 2.0 / 3.0

    protected open val widthRatio: Double
        get() = 2.0 / 3.0

    /**
     * Height spec 0 is UNSPECIFIED, so the content measures at its full height before being
     * capped. Example: measured 900, impact padding 24, root 1800: min(924, 1200) = 924. The first
     * layout sets the size before showing; later ones call update on the shown window.
     */
    private fun layoutWindow(window: PopupWindow, view: View, useViewWidth: Boolean, isSubsequentLayout: Boolean) {
        val isImpact = AppType.impact()
        val windowView = window.contentView
        // Twice the impactOffset dimension is added to the height, only for the impact app type.
        val impactOffset = if (isImpact) (StringResources.getDimension(DimenRes.impactOffset) * 2).toInt() else 0
        windowView.measure(
            /* widthMeasureSpec = */
            if (useViewWidth) {
                View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY)
            } else {
                View.MeasureSpec.makeMeasureSpec((view.rootView.width * widthRatio).toInt(), View.MeasureSpec.AT_MOST)
            },
            /* heightMeasureSpec = */ 0
        )
        val width = windowView.measuredWidth
        val height = minOf(
            a = windowView.measuredHeight + impactOffset,
            b = (view.rootView.height * maxHeightRatio).toInt()
        )
        if (isSubsequentLayout) {
            window.update(width, height)
        } else {
            window.width = width
            window.height = height
        }
        window.setBackgroundDrawable(
            AppCompatResources.getDrawable(view.context, if (isImpact) ResourceIds.popupBackgroundImpact else ResourceIds.popupBackground)
        )
    }

    fun show(
        anchorView: View,
        listener: ItemSelectionListener,
        horizontalOffset: Int = 0,
        useAnchorWidth: Boolean = false,
    ): Boolean {
        // A second show while visible is rejected instead of stacking windows; the return value
        // tells the caller whether a popup opened.
        if (isShowing()) return false
        val popupItems = items
        if (popupItems.isEmpty()) return false
        val view = LayoutInflater.from(anchorView.context).inflate(LayoutIds.popupList, null)

        // Copied from the anchor so rows follow its left-to-right or right-to-left direction,
        // since the view was inflated without a parent.
        view.layoutDirection = anchorView.layoutDirection
        val popupListener = PopupListAdapter.DismissListener { dismiss() }
        val newAdapter = PopupListAdapter(listener, popupListener)
        val itemsView = view.requireViewById<RecyclerView>(ViewIds.popupItemsList)
        itemsView.itemAnimator = null
        itemsView.adapter = newAdapter
        itemsView.addItemDecoration(DividerDecoration(
            listener = object : DividerDecoration.DividerProvider {
                // A divider follows every row except the last; currentList is read at draw time,
                // so it tracks later submissions.
                override fun hasDividerAt(itemPosition: Int): Boolean =
                    itemPosition != (newAdapter.currentList.size - 1)
                override fun getStartInset(itemPosition: Int): Int = 0
                override fun getEndInset(itemPosition: Int): Int = 0
            },
            context = itemsView.context
        ))

        val window = PopupWindow(view.context, null, ColorIds.popupStyleAttr).apply {
            this.isFocusable = true
            this.contentView = view
        }

        // The observer is registered in the commit callback, after this first list is applied, so
        // it only reacts to later changes; the direct layoutWindow call below sizes the first
        // show.
        newAdapter.submitList(popupItems) {
            registerRepositionObserver(newAdapter, view, window, anchorView, useAnchorWidth)
        }
        layoutWindow(window, anchorView, useAnchorWidth, false)
        popupWindow = window
        adapter = newAdapter
        // The pixel offset is negated in right-to-left layouts so it moves away from the anchor's
        // start edge either way.
        window.showAsDropDown(
            anchorView,
            BaseUIUtil.dpToPx(horizontalOffset) * if (BaseUIUtil.isRtlLayout()) -1 else 1,
            0
        )
        return true
    }

    /**
     * The data observer then re-sizes the window on a later frame.
     */
    fun refresh() {
        if (!isShowing()) return
        adapter?.submitList(items)
    }

    private fun registerRepositionObserver(
        adapter: PopupListAdapter,
        popupView: View,
        window: PopupWindow,
        view: View,
        useViewWidth: Boolean
    ) {
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            private fun scheduleReposition() {
                // Re-measures the popup on a later frame, after the list content has changed.
                popupView.post { relayoutWindow(window, view, useViewWidth) }
            }

            override fun onChanged() = scheduleReposition()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = scheduleReposition()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = scheduleReposition()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = scheduleReposition()
        })
    }

    /**
     * Passes true because the window is already shown by the time any list change arrives, so the
     * size must go through update.
     */
    private fun relayoutWindow(window: PopupWindow, view: View, useViewWidth: Boolean) =
        layoutWindow(window, view, useViewWidth, true)
}
