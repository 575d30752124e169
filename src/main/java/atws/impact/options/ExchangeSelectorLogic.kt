/*
 * Turns a view into a button that opens a bottom-sheet list of exchanges and reports the chosen
 * one through a local broadcast. The host supplies data with updateExchanges, which stores the
 * list and the current exchange and shows the current one; a click on the root view then opens
 * ExchangeSelectorDialogFragment with both copied into its arguments Bundle. Each row marks the
 * current exchange, shows a hint on the "SMART" row, and on click broadcasts its label under
 * selectedExchangeKey and dismisses the sheet. Only receivers registered through register get the
 * result, and each should be removed with unregister.
 */
package atws.impact.options

import resources.StringResources
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.logging.StringUtils
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import utils.CommonUtils2

class ExchangeSelectorLogic(val componentRootView: View, val childFragmentManager: FragmentManager) {

    private var primaryExchangeText: TextView? = null
    private var exchanges: List<String>? = null
    private var currentExchange: String? = null

    init {
        // Set at construction, so a click before updateExchanges does nothing because exchanges is
        // still null.
        componentRootView.setOnClickListener(this::showExchangeSelector)
    }

    fun register(receiver: BroadcastReceiver) {
        val intentFilter = IntentFilter(exchangeSelectedAction)
        // The local broadcast reaches only receivers in this process; the filter matches the
        // action that onRowClicked sends.
        LocalBroadcastManager.getInstance(componentRootView.context).registerReceiver(receiver, intentFilter)
    }

    fun unregister(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(componentRootView.context).unregisterReceiver(receiver)
    }

    fun updateExchanges(curExch: String, exchangesList: List<String>) {
        exchanges = exchangesList
        currentExchange = curExch
        // Looked up once on the first update; later updates reuse the cached view.
        if (primaryExchangeText == null) {
            primaryExchangeText = componentRootView.findViewById(R.id.exchangeTextPrimary)
        }
        primaryExchangeText?.text = curExch
    }

    fun setVisible(visible: Boolean) {
        // xor is true only when the current visibility differs from the request, e.g. a visible
        // view with visible=true is left untouched.
        if (componentRootView.isVisible.xor(visible)) {
            BaseUIUtil.setVisibleOrGone(componentRootView, visible)
        }
    }

    private fun showExchangeSelector(view: View) {
        exchanges?.let {
            // An empty list opens no sheet.
            if (it.size > 0) {
                val dialogFragment = ExchangeSelectorDialogFragment()
                val args = Bundle()
                // Copied into an ArrayList because Bundle.putStringArrayList accepts only that
                // type.
                args.putStringArrayList(exchangesListKey, ArrayList(it))
                args.putString(currentExchangeKey, currentExchange)

                dialogFragment.arguments = args
                dialogFragment.show(childFragmentManager, dialogTag)
            }
        }
    }

    class ExchangeSelectorDialogFragment : TwsBottomSheetDialogFragment() {

        private var exchangesRecycler: RecyclerView? = null

        override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            return inflater.inflate(R.layout.impact_exchange_selector_bottom_sheet, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            exchangesRecycler = view.findViewById(R.id.exchangesList)
            exchangesRecycler?.let { recycler ->
                val exchangesList = arguments?.getStringArrayList(exchangesListKey) ?: arrayListOf()
                val currExchange = arguments?.getString(currentExchangeKey) ?: ""
                recycler.adapter = ExchangesAdapter(exchangesList, currExchange)
            }
        }

        override fun getSubscriptionName(): String? {
            return ExchangeSelectorDialogFragment::class.java.simpleName
        }

        inner class ExchangesAdapter(private val exchangesNames: List<String>, private val currentExchange: String) : RecyclerView.Adapter<ExchangeViewHolder>() {

            override fun onBindViewHolder(holder: ExchangeViewHolder, position: Int) {
                val name = exchangesNames[position]
                holder.label?.text = name
                // The row matching the current exchange shows the selected icon and the selected
                // state.
                holder.setSelectedState(StringUtils.areEqual(name, currentExchange))
                // Runs on every bind because holders are reused, so the else branch must hide a
                // hint left over from an earlier SMART row.
                holder.showSmartRoutingHint()
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExchangeViewHolder {
                return ExchangeViewHolder(layoutInflater.inflate(R.layout.impact_exchange_row, parent, false))
            }

            override fun getItemCount(): Int {
                return exchangesNames.size
            }
        }

        inner class ExchangeViewHolder(containerView: View) : RecyclerView.ViewHolder(containerView) {

            var label: TextView? = null
                private set

            private var selectedIcon: ImageView? = null
            private var smartRoutingHint: TextView? = null

            val isSmartExchange: Boolean
                get() = CommonUtils2.equalsIgnoreCase(label?.text?.toString(), smartExchange)

            init {
                // The listener reads the label when clicked, so it reports whichever name the
                // holder was last bound to.
                containerView.setOnClickListener { onRowClicked(it) }
                label = containerView.findViewById(R.id.exchange_label)
                selectedIcon = containerView.findViewById(R.id.selected)
                smartRoutingHint = containerView.findViewById(R.id.smartRoutingHint)
            }

            fun setSelectedState(selected: Boolean) {
                BaseUIUtil.setVisibleOrGone(selectedIcon, selected)
                // The selected flag on itemView lets state-based drawables in the row layout
                // reflect the choice.
                itemView.isSelected = selected
            }

            fun showSmartRoutingHint() {
                if (isSmartExchange) {
                    smartRoutingHint?.run {
                        text = Html.fromHtml(StringResources.getString(R.string.IB_SMART_ROUTING_HINT))
                        visibility = View.VISIBLE
                    }
                } else {
                    smartRoutingHint?.visibility = View.GONE
                }
            }

            fun onRowClicked(view: View) {
                val broadcastManager = LocalBroadcastManager.getInstance(view.context)
                val selectedExchangeIntent = Intent(exchangeSelectedAction)
                // The extra is the label's CharSequence; a holder without a label sends a null
                // extra.
                selectedExchangeIntent.putExtra(selectedExchangeKey, label?.text)
                broadcastManager.sendBroadcast(selectedExchangeIntent)

                // The broadcast is sent before the sheet closes.
                dismissAllowingStateLoss()
            }
        }
    }

    companion object {
        private val dialogTag = "ExchangeSelectorBottomSheet"

        private val exchangesListKey = "ExchangesList"
        private val currentExchangeKey = "CurrentExchange"

        private val exchangeSelectedAction = "EXCHANGE_SELECTED_ACTION"
        /**
         * Public so receivers can read the chosen exchange from the intent.
         */
        val selectedExchangeKey = "SelectedExchange"

        val smartExchange: String
            get() = "SMART"
    }
}
