/*
 * Debug screen where the subscription's state flow drives two RecyclerViews, a horizontal header
 * and the rows, both tied to one RecyclerTableLogic. A button toggles the subscription's timer.
 * Each new state submits both lists and, when a row was clicked, resets the state and shows the
 * event's message as a toast.
 */
package atws.activity.layoutmanager.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.grid.RecyclerTableLogic
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.recyclertable.TableContainerLayoutManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Debug screen of the table layout manager: a wide table of test rows under a header row, with
 * full-width rows among them; a button starts and stops the simulated market data updates.
 */
class LayoutManagerDebugFragment : BaseFragment<LayoutManagerDebugSubscription>() {

    /**
     * Held so the collector can reach the adapters, and set to null in clearRootView once the
     * views go away.
     */
    private var rowsAdapter: LayoutManagerDebugAdapter? = null
    private var headerAdapter: TestHeaderCellAdapter? = null

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // The subscription exists from creation on, before any view is built.
        getOrCreateSubscription()
    }

    public override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): LayoutManagerDebugSubscription =
        LayoutManagerDebugSubscription(key)

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.layout_manager_debug_fragment, parent, false)

    override fun onViewReady(rootView: View, savedInstanceState: Bundle?) {
        super.onViewReady(rootView, savedInstanceState)
        val subscription = getOrCreateSubscription()
        val listView = rootView.requireViewById<RecyclerView>(R.id.rvList)
        val headerView = rootView.requireViewById<RecyclerView>(R.id.rvHeader)
        val state = subscription.currentState
        // One table logic serves both lists, built from the screen width, the column widths of the
        // current state and any saved state.
        val tableLogic = RecyclerTableLogic(listView, headerView, resources.displayMetrics.widthPixels, state.columnWidthData, savedInstanceState)

        headerAdapter = TestHeaderCellAdapter().also {
            headerView.layoutManager = LinearLayoutManager(rootView.context, RecyclerView.HORIZONTAL, false)
            headerView.adapter = it
        }
        rowsAdapter = LayoutManagerDebugAdapter(tableLogic, subscription).also {
            // Rows use the table layout manager driven by the same logic as the header.
            listView.layoutManager = TableContainerLayoutManager(tableLogic, rootView.context)
            listView.adapter = it
        }
        rootView.requireViewById<Button>(R.id.btnPolling).setOnClickListener { subscription.toggleTimer() }

        // Collects only while the view is at least STARTED. collectLatest drops the handling of a
        // state once a newer one arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.stateFlow().collectLatest { current ->
                    @Suppress("UNCHECKED_CAST")
                    rowsAdapter?.submitList(current.list as List<ILayoutManagerDebugItem>)
                    @Suppress("UNCHECKED_CAST")
                    headerAdapter?.submitList(current.headerList as List<ILayoutManagerDebugHeaderCell>)
                    // A click event is handled by calling resetState on the subscription, then
                    // showing the event's message.
                    current.rowClickedEvent?.let { event ->
                        subscription.resetState()
                        Toast.makeText(requireContext(), event.msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun clearRootView() {
        // The adapters are released before the base class clears the view.
        rowsAdapter = null
        headerAdapter = null
        super.clearRootView()
    }

    override fun getSubscriptionName(): String = "LayoutManagerDebugFragment"

    companion object {
        /**
         * JvmField exposes factory as a plain static field to Java callers.
         */
        @JvmField
        val factory = Factory()
    }

    class Factory {
        fun newInstance(): LayoutManagerDebugFragment = LayoutManagerDebugFragment()
    }
}
