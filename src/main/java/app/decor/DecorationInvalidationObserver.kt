/*
 * Forces a RecyclerView to recompute its item decorations whenever adapter items are inserted,
 * removed or moved, since those shift the positions the decorations depend on; plain item changes
 * do not trigger it.
 */
package app.decor

import androidx.recyclerview.widget.RecyclerView

internal class DecorationInvalidationObserver(private val recyclerView: RecyclerView) : RecyclerView.AdapterDataObserver() {
    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        recyclerView.invalidateItemDecorations()
    }

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
        recyclerView.invalidateItemDecorations()
    }

    override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
        recyclerView.invalidateItemDecorations()
    }
}
