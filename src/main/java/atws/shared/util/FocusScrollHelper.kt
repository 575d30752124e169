/*
 * Keeps the focused EditText visible while the soft keyboard covers the bottom of the screen.
 * scrollFocusedIntoView finds the focused view, climbs to the nearest ScrollView, NestedScrollView
 * or RecyclerView, and hands off by type. The scroll views compare the field's rect, in their own
 * scrolled coordinates, with the height left after padding and keyboard, and then smooth scroll. A
 * RecyclerView compares global visible rects and moves the item's adapter position through its
 * layout manager. Both paths keep scrollMargin pixels below the field, a value read once when the
 * object is first used.
 */
package atws.shared.util

import resources.StringResources
import app.resources.DimenRes

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object FocusScrollHelper {
    /** Margin in pixels kept below the focused EditText */
    @JvmField
    val scrollMargin = StringResources.getDimensionPixelSize(DimenRes.edit_text_scroll_margin)
    /** Scrolls the nearest scrollable ancestor so the focused EditText stays visible above an IME of [imeHeight] pixels. */
    @JvmStatic
    fun scrollFocusedIntoView(rootView: View, imeHeight: Int) {
        val focused = rootView.findFocus() ?: return
        if (!isEditText(focused)) return
        val scrollable = findScrollableAncestor(focused) ?: return
        // The IME height only counts for ScrollView/NestedScrollView when their height is constrained
        val imeHeightForParent = if (hasConstrainedHeight(scrollable)) imeHeight else 0
        // RecyclerView gets the full imeHeight whether or not its height is constrained.
        when (scrollable) {
            is ScrollView -> scrollGroupToShow(scrollable, focused, imeHeightForParent)
            is NestedScrollView -> scrollGroupToShow(scrollable, focused, imeHeightForParent)
            is RecyclerView -> scrollRecyclerToShow(scrollable, focused, imeHeight)
        }
    }
    fun isEditText(view: View): Boolean {
        return view is EditText
    }

    fun isRectInVisibleRange(
        rect: Rect,
        scrollable: View,
        rectBottomWithMargin: Int,
        visibleHeight: Int
    ): Boolean {
        // The field counts as visible only if its top is at or below scrollY and its bottom plus
        // margin is within scrollY + visibleHeight.
        return rect.top >= scrollable.scrollY && rectBottomWithMargin <= scrollable.scrollY + visibleHeight
    }

    fun hasConstrainedHeight(scrollable: View): Boolean {
        val layoutParams = scrollable.layoutParams
        // Any parent other than ConstraintLayout counts as unconstrained, so the keyboard height
        // is ignored there.
        return if (layoutParams is ConstraintLayout.LayoutParams) {
            layoutParams.constrainedHeight
        } else {
            false
        }
    }

    fun scrollGroupToShow(scrollable: ViewGroup, focusedEditText: View, imeHeight: Int) {
        val rect = Rect().apply { focusedEditText.getDrawingRect(this) }
        // After this, the rect is in the scrollable's content coordinates, which include its
        // scroll offset, so it can be compared with scrollY.
        scrollable.offsetDescendantRectToMyCoords(focusedEditText, rect)
        val padBottom = scrollable.paddingBottom
        val clip = scrollable.clipToPadding
        val padTop = if (clip) scrollable.paddingTop else 0
        // Example: height 1000, paddingTop 20, paddingBottom 30, clipToPadding true and IME 400
        // give 1000 - 30 - 20 - 400 = 550; without clipping they give 1000 - 400 = 600.
        val visibleHeight = when {
            clip -> scrollable.height - padBottom
            else -> scrollable.height
        } - padTop - imeHeight
        val rectBottomWithMargin = rect.bottom + scrollMargin
        if (isRectInVisibleRange(rect, scrollable, rectBottomWithMargin, visibleHeight)) return

        // Accounting for paddingTop
        val scrollTo = (rectBottomWithMargin - visibleHeight) + padTop
        if (scrollable is ScrollView || scrollable is NestedScrollView) {
            when {
                // A target of zero or less causes no scroll.
                scrollTo > 0 -> {
                    when (scrollable) {
                        is ScrollView -> scrollable.smoothScrollTo(0, scrollTo)
                        is NestedScrollView -> scrollable.smoothScrollTo(0, scrollTo)
                    }
                }
            }

        }
    }

    fun scrollRecyclerToShow(recycler: RecyclerView, focusedEditText: View, imeHeight: Int) {
        // Returns with no scroll when the focused view is not inside one of the recycler's
        // children.
        val itemView = findDirectChildOf(recycler, focusedEditText) ?: return

        val adapterPosition = recycler.getChildAdapterPosition(itemView)
        // A child with no adapter position, such as one being removed, is left alone.
        if (adapterPosition == RecyclerView.NO_POSITION) return
        // Global visible rects cover only the on-screen part of each view, and subtracting
        // recyclerRect.top makes both values relative to the recycler's top.
        val rect = Rect().apply { focusedEditText.getGlobalVisibleRect(this) }
        val recyclerRect = Rect().apply { recycler.getGlobalVisibleRect(this) }
        val visibleHeight = recyclerRect.height() - imeHeight
        val rectTopWithRespectToRecyclerPosition = rect.top - recyclerRect.top
        val rectBottomWithMarginWithRespectToRecyclerPosition = rect.bottom + scrollMargin - recyclerRect.top
        if (rectTopWithRespectToRecyclerPosition >= 0 && rectBottomWithMarginWithRespectToRecyclerPosition <= visibleHeight) {
            return
        }
        // The list scrolls only when the field runs past the bottom; a field cut off at the top is
        // left where it is.
        if (rectBottomWithMarginWithRespectToRecyclerPosition > visibleHeight) {
            val manager = recycler.layoutManager
            when(manager) {
                is LinearLayoutManager -> {
                    // Example: visibleHeight 600, field height 100 and margin 16 put the item's
                    // top at offset 484 from the top of the list.
                    val offset = visibleHeight - focusedEditText.height - scrollMargin
                    manager.scrollToPositionWithOffset(adapterPosition, offset)
                }
                else -> recycler.smoothScrollToPosition(adapterPosition)
            }
        }
    }

    fun findDirectChildOf(recycler: RecyclerView, descendant: View): View? {
        // Walks up from the descendant and remembers the last View seen; a descendant that is
        // itself a direct child is returned unchanged, and null means the recycler is not an
        // ancestor.
        var current: View = descendant
        var parent = descendant.parent
        while (parent != null && parent != recycler) {
            if (parent is View) current = parent
            parent = parent.parent
        }
        return if (parent == recycler) current else null
    }

    fun findScrollableAncestor(view: View): View? {
        var parent = view.parent
        // The climb ends at the first parent that is not a View, such as the view root, and
        // returns null if none of the three types was found.
        while (parent is View) {
            when(parent) {
                is ScrollView, is NestedScrollView, is RecyclerView -> return parent
            }
            parent = parent.parent
        }
        return null
    }
}
