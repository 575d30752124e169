/*
 * Binds an IA partition subsection row under an account section. It builds on the shared
 * subsection binding and adds an invest button, a panel linking to the IA screen, and either a
 * manager logo with a position count or an expand chevron. init looks up these views with
 * findViewById, but bindRow dereferences the invest button, panel, logo and subtitle with !!, so
 * the row layout must contain them. currentRow is set when the invest button is shown, and
 * invest() reads it when the button is clicked.
 */
package impact

import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.activity.partitions.CymeRexRowType
import atws.shared.ui.component.Chevron
import atws.shared.ui.component.ChevronView
import app.logging.StringUtils
import app.partition.portfolio.CymeRexRow
import app.partition.portfolio.PartitionedRowsAnimation
import atws.util.UiUtil
import ia.IaSimulation
import cymerex.SubsectionViewHolder
import cymerex.AnimationHelper
import ui.logo.IAPartitionLogoLoader
import logo.ManagerInfoProvider
import resources.StringResources

open class IaPartitionHolder (private val rowView: View): SubsectionViewHolder(rowView) {
    override fun getContentView(sectionHeaderRow: View?, position: Int) =  rowView
    private val expandChevron = rowView.requireViewById<ChevronView>(R.id.expand_chevron)
    private lateinit var expandButton: View
    private var investButton: Button? = null
    private var goToIaPanel: View? = null
    private var logoView: ImageView? = null
    private var subtitleView: TextView? = null

    /**
     * Subsection from the latest bind that showed the invest button; it stays set after a later
     * bind hides the button.
     */
    private var currentRow : CymeRexRow.SubsectionRow? = null
    fun invest() {
        IaSimulation.invest(currentRow!!.modelId())
    }

    /**
     * The panel appears only on the last, collapsed row of a section. In that case it shows either
     * for one of two fixed codes in simulation mode or while the parent section still has loading
     * rows.
     */
    fun shouldShowIaPanel(row: CymeRexRow.SubsectionRow?): Boolean =

            row != null && row.isLastRow && !row.isExpanded() && (IaSimulation.simulationMode && (row.fullCode().equals("DEMO001.AllTop10Bottom101")
                    || row.fullCode().equals("DEMO003.Core"))
                    || row.parentSection?.hasLoadingRows() == true)

    /**
     * Same rule as the account row's check, applied to subsections: two fixed codes qualify in
     * simulation mode, otherwise only an IA partition whose invested amount equals "0".
     */
    fun shouldShowInvest(row: CymeRexRow.SubsectionRow?): Boolean {
        if (IaSimulation.simulationMode) {
            if (row!!.fullCode().equals("DEMO001.AllTop10Bottom101")
                    || row.fullCode().equals("DEMO003.MrktCpTp10Bttm0")) {
                return true
            }
        }
        return if (row != null && row.isIaPartition()) StringUtils.equals(row.investedAmount(), "0") else false
    }


    override fun onSharedAnimation(sharedAnim: AnimationHelper.SharedAnimation, animation: PartitionedRowsAnimation, pRow: CymeRexRow) {
        // do nothing
    }

    /**
     * Drops everything up to and including the first ": ", so "U123: Growth" becomes "Growth".
     * Headers without that separator, and null, go to the superclass unchanged.
     */
    override fun adjustTitle(header: String?): String {
        header?.let {
            val idx = header.indexOf(": ")
            if (idx != -1) {
                return it.substring(idx + 2)
            }
        }
        return super.adjustTitle(header)
    }

    override fun bindRow(pRow: CymeRexRow, type: CymeRexRowType): View? {
        // The superclass binding runs first and its result is returned as is; the code below only
        // adjusts this holder's extra views.
        val row = super.bindRow(pRow, type)
        val sRow = pRow.subsection
        val isOpen = sRow.isAlwaysExpanded() || sRow.isExpanded()
        val lastRow = sRow.isLastRow
        // Only the last row of a collapsed section gets the section-bottom background; every other
        // row gets the plain row background.
        rowView.setBackgroundResource(if (lastRow && !isOpen) R.drawable.impact_partitioned_portfolio_section_bottom else R.drawable.impact_partitioned_portfolio_row_bg)
        rowView.isEnabled = !sRow.isAlwaysExpanded()
        val showInvest = shouldShowInvest(sRow)
        if (showInvest == true) {
            investButton!!.visibility = View.VISIBLE
            currentRow = sRow
        } else {
            investButton!!.visibility = View.GONE
        }
        UiUtil.setVisibleOrGone(primaryValue, !showInvest)
        UiUtil.setVisibleOrGone(secondaryValue, !showInvest)

        if (shouldShowIaPanel(sRow)) {
            goToIaPanel!!.visibility = View.VISIBLE
        } else {
            goToIaPanel!!.visibility = View.GONE
        }

        // The model id is also the key for manager info. An empty id skips the lookup and falls
        // back to the expand button and chevron.
        val providerLogoUri = sRow.modelId()
        val managerInfo = if (StringUtils.isNotEmpty(providerLogoUri)) ManagerInfoProvider.getManagerInfo(providerLogoUri!!) else null
        if (managerInfo != null) {
            // The loaded bitmap is handed to setLogo, with the logo view's hash code (or 0 without
            // a view) passed as the request key.
            IAPartitionLogoLoader.imageLoader.loadImageBySize(managerInfo.logoUrl(), logoView?.hashCode() ?: 0, ::setLogo)
            subtitleView!!.text = StringResources.getFormattedString(R.string.IMPACT_X_POSITIONS, managerInfo.positionCount())
            subtitleView!!.visibility = View.VISIBLE
            expandButton.visibility = View.GONE
        } else {
            logoView!!.visibility = View.GONE
            subtitleView!!.visibility = View.GONE
            expandButton.visibility = View.VISIBLE
            expandChevron.direction = if (isOpen) Chevron.Direction.DOWN else Chevron.Direction.UP
        }
        return row
    }


    override fun isExpandable() = false

    private fun onInvestClick(v: View?) {
        invest()
    }

    /**
     * A null bitmap hides the logo view instead of leaving an empty image in place.
     */
    private fun setLogo(bitmap: Bitmap?) {
        logoView!!.setImageBitmap(bitmap)
        logoView!!.visibility = if (bitmap != null) View.VISIBLE else View.GONE
    }

    init {
        expandButton = rowView.requireViewById<View>(R.id.expand_button)
        // The click listener is attached only when the layout has the invest button.
        investButton = itemView.findViewById<Button>(R.id.ia_invest)?.also {
            it.setOnClickListener(::onInvestClick)
        }

        // The go-to-IA button is not kept in a field; its listener opens the IA screen using the
        // button's own context.
        itemView.findViewById<View>(R.id.go_to_ia)?.also { goToIa ->
            goToIa.setOnClickListener {
                IaSimulation.showIaScreen(goToIa.context)
            }
        }
        goToIaPanel = itemView.findViewById(R.id.go_to_ia_panel)
        logoView = itemView.findViewById(R.id.ia_partition_logo)
        subtitleView = itemView.findViewById(R.id.ia_subsection_subtitle)
    }
}
