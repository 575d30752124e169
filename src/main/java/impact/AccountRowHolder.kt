/*
 * Binds an account section header row in a partitioned portfolio list. It shows the header text
 * with privacy-mode handling and picks the background and chevron from the expanded state. When
 * the section qualifies, an invest button takes the place of the primary and secondary values.
 * bindRow records that section in lastRow, and the button's click handler later reads that row's
 * sub-rows to pick a model id for IaSimulation.invest, so a click relies on an earlier bind having
 * shown the button.
 */
package impact

import android.view.View
import android.widget.Button
import atws.app.R
import atws.shared.activity.partitions.CymeRexRowType
import atws.shared.ui.component.Chevron
import atws.shared.ui.component.ChevronView
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.ui.table.AdjustableTextView
import app.logging.StringUtils
import app.partition.portfolio.CymeRexRow
import atws.util.UiUtil
import ia.IaSimulation
import cymerex.SectionViewHolder

class AccountRowHolder(private val rowView: View) : SectionViewHolder(rowView) {
    private val accountText: AdjustableTextView = rowView.requireViewById(R.id.acct)
    private val expandChevron = rowView.requireViewById<ChevronView>(R.id.expand_chevron)
    private val investButton: Button
    /**
     * Section from the most recent bind that showed the invest button; a later bind that hides the
     * button does not clear it, so it only matters while the button is visible.
     */
    private var lastRow: CymeRexRow.SectionRow? = null
    override fun getContentView(sectionHeaderRow: View?, position: Int): View {
        return rowView
    }

    override fun bindRow(pRow: CymeRexRow, animatedCellType: CymeRexRowType): View? {
        val sectionRow = pRow.section
        bindAccountData(sectionRow)
        val accountIdOrAlias = StringUtils.notNull(sectionRow.header)
        accountText.text = accountIdOrAlias
        PrivacyModeTextView.updateFromAccountId(accountText, accountIdOrAlias)
        // Always-expanded sections count as open, and the next lines disable the row for them, so
        // they cannot be collapsed by a tap.
        val isOpen = sectionRow.isAlwaysExpanded() || sectionRow.isExpanded()
        rowView.setBackgroundResource(if (isOpen) R.drawable.impact_partitioned_portfolio_section_top else R.drawable.impact_partitioned_portfolio_section_bg)
        rowView.isEnabled = !sectionRow.isAlwaysExpanded()
        expandChevron.direction = if (isOpen) Chevron.Direction.DOWN else Chevron.Direction.UP
        val showInvest = shouldShowInvest(sectionRow)
        if (showInvest) {
            investButton.visibility = View.VISIBLE
            lastRow = sectionRow
        } else {
            investButton.visibility = View.GONE
        }
        // The invest button replaces both values: either the button or the two values are visible,
        // never both.
        UiUtil.setVisibleOrGone(primaryValue, !showInvest)
        UiUtil.setVisibleOrGone(secondaryValue, !showInvest)
        return null
    }

    /**
     * In simulation mode two fixed section codes always qualify. Otherwise a section qualifies
     * only if it is an IA partition whose invested amount is exactly the string "0", so "0.00"
     * would not match.
     */
    fun shouldShowInvest(row: CymeRexRow.SectionRow?): Boolean {
        if (IaSimulation.simulationMode) {
            if (row!!.fullCode().equals("DEMO001.") ||
                    row.fullCode().equals("ACCT002.Core")) {
                return true
            }
        }

        return (row != null && row.isIaPartition()
                && row.investedAmount().equals("0"))
    }

    private fun invest() {
        // Relies on lastRow having been set by a bind that showed the button.
        val subsectionRows = lastRow!!.getSubRows()
        // Expects the positions row at index 1 of the sub-rows. A list without it invests with an
        // empty model id.
        val positionsRow = if (subsectionRows != null && subsectionRows.size > 1) subsectionRows[1] as CymeRexRow.SubsectionRow else null
        IaSimulation.invest(if (positionsRow != null) positionsRow.modelId() else "")
    }

    init {
        // requireViewById makes the invest button mandatory in the row layout, so a layout without
        // it fails when the holder is constructed.
        investButton = itemView.requireViewById<Button>(R.id.ia_invest).apply {
            this.setOnClickListener(::onInvestClick)
        }
    }


    private fun onInvestClick(v: View?) {
       invest()
    }
}
