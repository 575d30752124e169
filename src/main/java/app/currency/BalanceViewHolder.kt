/*
 * Shows the balance area of a currency converter in one of two states: the balance table once an
 * impact preview response is bound, or a warning message when there is no data. bindData and
 * showWarning each hide the progress view, switch the table group, set the label text and report
 * to tableChangeListener. onNoData passes the response's first comment, when there is one, on to
 * showWarning.
 */
package app.currency

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import app.logging.StringUtils
import atws.app.R
import atws.impact.converter.ImpactConverterFragment
import order.state.OrderPreviewSession.ImpactPreviewResponse
import resources.StringResources
import utils.CommonUtils2
import java.text.NumberFormat

/**
 * tableChangeListener gets true from bindData only when the response has no orderInfo. showWarning
 * always passes false.
 */
internal class BalanceViewHolder(view: View, private val tableChangeListener: (Boolean) -> Unit) : CurrencyBalanceViewHolder(view) {
    private val progressView: View = view.findViewById(R.id.balance_progress)
    private val tableGroup: Group = view.findViewById(R.id.table_group)
    private val warningText: TextView = view.findViewById(R.id.warning_message)
    private val balancesLabel: TextView = view.findViewById(R.id.balances_label)

    init {
        fromCurrent.text = "0"
        toCurrent.text = "0"
    }

    override fun createNumberFormat(): NumberFormat = ImpactConverterFragment.currencyFormatter()

    override fun onNoData(impactResponse: ImpactPreviewResponse?) {
        // Stays empty when the response is null or has no comments, and showWarning then puts the
        // generic error text in its place.
        var warning = ""
        if (impactResponse != null && CommonUtils2.hasElements(impactResponse.comments())) {
            warning = impactResponse.comments().first()
        }
        showWarning(warning)
    }

    override fun bindData(impactResponse: ImpactPreviewResponse) {
        progressView.visibility = View.GONE
        tableGroup.visibility = View.VISIBLE
        balancesLabel.setText(R.string.BALANCES)
        tableChangeListener.invoke(impactResponse.orderInfo == null)
    }

    fun showWarning(warning: String?) {
        // A null or empty warning becomes the server-communication error string, so the warning
        // view never shows blank text.
        val warn = if (StringUtils.isNullOrEmpty(warning)) StringResources.getString(R.string.ERROR_COMMUNICATING_WITH_SERVER) else warning
        progressView.visibility = View.GONE
        tableGroup.visibility = View.GONE
        balancesLabel.setText(R.string.WARNING)
        tableChangeListener.invoke(false)
        warningText.run {
            visibility = View.VISIBLE
            text = warn
        }
    }
}
