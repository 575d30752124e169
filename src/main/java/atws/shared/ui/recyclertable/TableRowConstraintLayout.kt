/*
 * A ConstraintLayout for one table row that keeps references to its row RecyclerView and an
 * optional decoration RecyclerView. Both are looked up by id each time a child is added. refresh
 * lays the columns out again, sends a prebuilt ACTION_CANCEL event to this layout's own
 * onTouchEvent, and redraws the decoration list's item decorations.
 */
package atws.shared.ui.recyclertable

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import java.lang.System.currentTimeMillis
import app.resources.ViewIds

class TableRowConstraintLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0 /*no style*/) : ConstraintLayout(context, attributeSet, defStyleAttr) {
    private var recyclerView: RecyclerView? = null
    private var decorationRecyclerView: RecyclerView? = null
    /**
     * The cancel event is obtained once, at construction, and reused by every refresh.
     */
    private val cancelEvent = MotionEvent.obtain(currentTimeMillis(), currentTimeMillis() + 100, ACTION_CANCEL, 0f, 0f, 0)

    fun stopScrolling() {
        recyclerView?.stopScroll()
    }

    fun refresh() {
        (recyclerView?.layoutManager as? TableRowLayoutManager)?.refresh()
        // Cancel any touch gesture in progress.
        onTouchEvent(cancelEvent)
        decorationRecyclerView?.invalidateItemDecorations()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Each intercepted event also goes to this layout's own onTouchEvent before the normal
        // intercept decision.
        onTouchEvent(ev)
        return super.onInterceptTouchEvent(ev)
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        // requireViewById throws if the id is not found, so the row RecyclerView must exist by the
        // first added child. findViewById lets the decoration list be null.
        recyclerView = requireViewById(ViewIds.rowRecyclerView)
        decorationRecyclerView = findViewById(ViewIds.decorationRecyclerView)
    }
}
