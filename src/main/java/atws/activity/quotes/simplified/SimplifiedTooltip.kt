/*
 * Builds the simplified watchlist tooltip and wires its three buttons: close and maybe-later just
 * dismiss it, while try-it runs the caller's Runnable and then dismisses. The highlight is a
 * square cut from the anchor's visible bounds and extended downward for the arrow.
 */
package atws.activity.quotes.simplified

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import atws.app.R
import atws.shared.ui.tooltip.Tooltip
import atws.shared.ui.tooltip.TooltipType
import atws.shared.util.BaseUIUtil
import resources.StringResources

/**
 * Passes the tooltip layout, the highlight circle drawable, the themed tooltip background and
 * top-end gravity to the base class, tagged as SIMPLIFIED_WATCHLIST.
 */
class SimplifiedTooltip(context: Context, onTryPressed: Runnable) : Tooltip(
    context, R.layout.simplified_quotes_tooltip, AppCompatResources.getDrawable(context, R.drawable.highlight_circle),
    BaseUIUtil.getThemeColor(context, R.attr.tooltip_bg_color), Gravity.TOP or Gravity.END, false, TooltipType.SIMPLIFIED_WATCHLIST,
    true, null
) {
    init {
        contentView.apply {
            findViewById<View>(R.id.btnClose).setOnClickListener { it: View? -> onCloseClicked(it, this@SimplifiedTooltip) }
            findViewById<View>(R.id.btnMaybeLater).setOnClickListener { it: View? -> onMaybeLaterClicked(it, this@SimplifiedTooltip) }
            findViewById<View>(R.id.btnTryIt).setOnClickListener { it: View? -> onTryClicked(onTryPressed, it, this@SimplifiedTooltip) }
        }
    }

    override fun getHighlightRect(anchor: View): Rect {
        val highlightRect = Rect()
        anchor.getGlobalVisibleRect(highlightRect)
        // Squares the rect by trimming the longer side evenly: a 100x40 anchor gives diff 60, so
        // left and right move in 30 each, leaving 40x40; odd diffs round down.
        if (highlightRect.height() > highlightRect.width()) {
            val diff = highlightRect.height() - highlightRect.width()
            highlightRect.top += diff / 2
            highlightRect.bottom -= diff / 2
        } else if (highlightRect.width() > highlightRect.height()) {
            val diff = highlightRect.width() - highlightRect.height()
            highlightRect.left += diff / 2
            highlightRect.right -= diff / 2
        }
        // Extends the bottom by two arrow sizes, so the returned rect is taller than it is wide.
        highlightRect.bottom = highlightRect.bottom + arrowSize * 2
        return highlightRect
    }

    override fun createContentView(context: Context, lay: Int): View {
        val rootView = super.createContentView(context, lay)
        // Gives the root view the card item elevation so it draws a shadow above the content.
        rootView.elevation = StringResources.getDimension(R.dimen.card_item_elevation).toFloat()
        return rootView
    }

    companion object {
        fun onCloseClicked(view: View?, tooltip: SimplifiedTooltip) {
            tooltip.dismiss()
        }

        fun onMaybeLaterClicked(view: View?, tooltip: SimplifiedTooltip) {
            tooltip.dismiss()
        }

        fun onTryClicked(onTryPressed: Runnable, view: View?, tooltip: SimplifiedTooltip) {
            onTryPressed.run()
            tooltip.dismiss()
        }
    }
}
