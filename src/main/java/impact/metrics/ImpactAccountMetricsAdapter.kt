/*
 * Shows a fixed list of account metric titles, each with a description, in a RecyclerView. The
 * list of string-resource pairs is built once at construction and depends on AppType.hsbc().
 * onCreateViewHolder inflates the same row layout for every view type. onBindViewHolder casts the
 * holder to MetricsViewHolder and sets both text views from the pair at that position.
 */
package impact.metrics

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import control.AppType
import utils.inflateView

class ImpactAccountMetricsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each pair is (title string resource, description string resource); getItemCount returns its
     * size, which is 4 normally and 3 when hsbc, because the cash row is left out.
     */
    val metricPairs = arrayListOf<Pair<Int, Int>>()
    init {
        val isHSBC = AppType.hsbc()
        metricPairs.add(Pair(R.string.PIECHART_TOTAL_VALUE,
            R.string.IMPACT_ACCOUNT_METRICS_TOTAL_VALUE_DESC))
        metricPairs.add(Pair(if (isHSBC) R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED_HSBC else R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED,
            R.string.IMPACT_ACCOUNT_METRICS_INVESTED_DESC))

        if (isHSBC.not()) {
            metricPairs.add(Pair(R.string.PORTFOLIO_CASH_ROW_CASH, R.string.IMPACT_ACCOUNT_METRICS_CASH_DESC))
        }
        metricPairs.add(Pair(R.string.BUYING_POWER, if (isHSBC) R.string.IMPACT_ACCOUNT_METRICS_BUYING_POWER_DESC_HSBC else R.string.IMPACT_ACCOUNT_METRICS_BUYING_POWER_DESC))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates MetricsViewHolder.
        bindMetrics(holder as MetricsViewHolder, position)
    }

    class MetricsViewHolder(parentView: ViewGroup): RecyclerView.ViewHolder(parentView.inflateView(R.layout.impact_account_metrics_item)) {
        val titleView = itemView.findViewById<TextView>(R.id.title)
        val descriptionView = itemView.findViewById<TextView>(R.id.description)

        fun bind(metrics: Pair<Int, Int>) {
            titleView.setText(metrics.first)
            descriptionView.setText(metrics.second)
        }
    }

    fun bindMetrics(holder: MetricsViewHolder, position: Int) {
        holder.bind(metricPairs[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MetricsViewHolder(parent)
    }



    override fun getItemCount(): Int {
        return metricPairs.size
    }
}
