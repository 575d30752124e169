/*
 * Feeds the visible item range of a RecyclerView into a ViewPortAware holder. A
 * ViewPortScrollListener and an adapter observer both lead to onScrollSettled, which merges
 * requests into one post to the view. updateViewPort then reads the first and last visible
 * positions into the holder, clearing it when nothing is visible. Instances are built only through
 * Factory.create.
 */
package viewport

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.logging.Logger

class ViewPortUpdater private constructor(
    private val dataHolderProvider: () -> ViewPortAware,
    private val recyclerView: RecyclerView,
    private val adapter: RecyclerView.Adapter<*>,
    parentLogger: Logger
) : ViewPortScrollListener.ScrollSettledListener {
    /**
     * True while an update is posted, so a burst of scroll or adapter events causes a single
     * updateViewPort.
     */
    private var scheduled = false

    init {
        recyclerView.addOnScrollListener(ViewPortScrollListener(this, parentLogger))
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                onScrollSettled()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                // An emptied adapter clears the viewport at once instead of posting an update.
                if (adapter.itemCount == 0) {
                    dataHolderProvider().setViewPort(null)
                } else {
                    onScrollSettled()
                }
            }
        })
    }

    override fun onScrollSettled() {
        if (scheduled) return
        scheduled = true
        recyclerView.post { updateViewPort() }
    }

    private fun updateViewPort() {
        // Cleared first so events arriving after this point can schedule another update.
        scheduled = false
        // Fetched on every update, so the provider may return a different holder over time.
        val dataHolder = dataHolderProvider()
        // The layout manager must be a LinearLayoutManager; any other type makes this cast throw.
        val lmm   = recyclerView.layoutManager as LinearLayoutManager
        val first = lmm.findFirstVisibleItemPosition()
        val last  = lmm.findLastVisibleItemPosition()
        if (first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION) {
            if (dataHolder.getViewPort() == null) {
                dataHolder.setViewPort(ViewPortData(first, last))
            } else {
                // The existing ViewPortData is changed in place, so anyone holding that object
                // sees the new range.
                requireNotNull(dataHolder.getViewPort()).firstVisible = first
                requireNotNull(dataHolder.getViewPort()).lastVisible  = last
            }
        } else dataHolder.setViewPort(null)
    }

    companion object Factory {
        fun create(
            dataHolderProvider: () -> ViewPortAware,
            recyclerView: RecyclerView,
            adapter: RecyclerView.Adapter<*>,
            parentLogger: Logger
        ): ViewPortUpdater = ViewPortUpdater(dataHolderProvider, recyclerView, adapter, parentLogger)
    }
}
