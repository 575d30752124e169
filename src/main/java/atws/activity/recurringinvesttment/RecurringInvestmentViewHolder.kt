/*
 * Binds one recurring investment row to a list item: the separator, the next date, the active
 * toggle icon, a title built from the ticker, and the frequency text. In the global trader app the
 * company logo is shown, the status icon is drawn over it, and the logo is loaded through a
 * LogoPlaceholder. In that app the listener is also asked for a logo with the theme's logo id.
 * Other apps show only the plain status icon. Binding goes through bindPosition; bindData reaches
 * an empty method.
 */
package atws.activity.recurringinvesttment

import app.contracts.SecurityType
import app.layout.RecurringInvestmentRow
import app.model.ColumnItem
import atws.app.R
import atws.shared.logos.LogoPlaceholder
import atws.shared.ui.table.ColumnRenderer
import atws.shared.util.AccessibilityHelper
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import atws.shared.util.ThemeUtils
import localization.LocalizedStrings
import text.StringHelper
import utils.DateUtils2
import utils.RecurringInvText
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Binds a [RecurringInvestmentRow] instance to the specified [View].
 *
 * @see ColumnRenderer
 */
class RecurringInvestmentViewHolder(
    view: View,
    val listener: ViewHolderListener,
) : ColumnRenderer(view) {

    val dateView: TextView = view.requireViewById(R.id.date)
    val timeView: TextView = view.requireViewById(R.id.time)
    val description1View: TextView = view.requireViewById(R.id.description_1)
    val description2View: TextView = view.requireViewById(R.id.description_2)
    val separatorView: View = view.requireViewById(R.id.impact_orders_separator)

    /* to show a logo for a security */
    val companyLogoView: ImageView = view.requireViewById(R.id.ivCompanyLogo)
    /**
     * Read once per view holder and passed with every logo request.
     */
    private val logoId: String = ThemeUtils.getThemeType(view.context).idForLogo
    /**
     * Null outside the global trader app, so the loadInto call below is skipped there.
     */
    private val logoLoader = if (ImpactRecurringInvestmentSubscription.isGlobalTrader) LogoPlaceholder(companyLogoView.context, false) else null
    /**
     * Set in init to whichever of the two status icons is visible.
     */
    private val statusIconView: ImageView

    /**
     * Listener object to interact with the external environment.
     */
    interface ViewHolderListener {

        fun onLogoRequested(recInvId: String, conId: Int, secType: SecurityType?, logoTheme: String)
    }

    init {
        AccessibilityHelper.postSetButtonRoleDelegate(view)

        val statusIconView = view.requireViewById<ImageView>(R.id.status_icon)
        val ivStatusIconOnCompanyLogo = view.requireViewById<ImageView>(R.id.ivStatusIconOnCompanyLogo)

        // All three visibilities and the chosen icon follow isGlobalTrader, so exactly one status
        // icon is ever shown.
        statusIconView.visibility =
            if (ImpactRecurringInvestmentSubscription.isGlobalTrader) {
                View.GONE
            } else {
                View.VISIBLE
            }

        ivStatusIconOnCompanyLogo.visibility =
            if (ImpactRecurringInvestmentSubscription.isGlobalTrader) {
                View.VISIBLE
            } else {
                View.GONE
            }

        companyLogoView.visibility = if (ImpactRecurringInvestmentSubscription.isGlobalTrader) {
            View.VISIBLE
        } else {
            View.GONE
        }

        this.statusIconView = if (ImpactRecurringInvestmentSubscription.isGlobalTrader) {
            ivStatusIconOnCompanyLogo
        } else {
            statusIconView
        }
    }

    override fun bindPosition(position: Int, item: ColumnItem?) {
        // The item must be a RecurringInvestmentRow or null; any other type fails the cast.
        bindRecurringInvestment(position, item as RecurringInvestmentRow?)
    }

    override fun bindData(item: ColumnItem?) {
        onBindRecurringInvestment(item as RecurringInvestmentRow?)
    }

    fun bindRecurringInvestment(position: Int, row: RecurringInvestmentRow?) {
        // Only the first row (position 0) has no separator.
        BaseUIUtil.setVisibleOrGoneAll(position != 0, separatorView)
        // A null row updates only the separator, so a reused view keeps its earlier content.
        row?.run {
            val recInv = investment
            val rec = record
            val conId = rec.conidEx().conid()
            val secType: SecurityType = SecurityType.get(rec.secType())
            val recInvId = recInv.recurringInvestmentId.toString()

            logoLoader?.loadInto(
                imageView = companyLogoView,
                conId = conId,
                secType = secType,
                tag = companyLogoView.hashCode().toString()
            )

            // Called in every app type; ImpactRecurringInvestmentSubscription's handler drops the
            // request unless the app is the global trader.
            this@RecurringInvestmentViewHolder.listener.onLogoRequested(recInvId, conId, secType, logoId)

            dateView.text = LocalizedStrings.getString(R.string.NEXT)

            // An inactive investment shows a blank time. An active one requires a non-null
            // nextMaturityDate.
            timeView.text = if (recInv.isActive) {
                DateUtils2.shortDateFormat.format(recInv.nextMaturityDate!!)
            } else {
                ""
            }

            RecurringInvText.setToggleIcon(statusIconView, recInv.isActive)

            // Lets a long title wrap onto several lines.
            description1View.isSingleLine = false
            // Eligible records show the symbol next to the record label at relative size, wrapped
            // for bidirectional text. Others show the plain symbol, or an empty string if it is
            // null.
            val ticker: CharSequence = if (OrderDisplayUtil.isRecordEligible(rec)) {
                BaseUIUtil.wrapWithBidi(
                    OrderDisplayUtil.formatWithRelativeSize(
                        description1View.context,
                        rec.symbol(),
                        BaseUIUtil.buildRecordLabel(activityContext, rec)
                    )
                )
            } else {
                rec.symbol() ?: ""
            }

            // With no ticker the title is cleared, so a reused view does not keep its earlier text.
            if (StringHelper.hasText(ticker)) {
                description1View.text = RecurringInvText.buildRecInvTitle(recInv, ticker)
            } else {
                description1View.text = ""
            }
            description2View.text = RecurringInvText.frequencyDisplayName(recInv.frequency)
        }
    }

    /**
     * Intentionally empty, so bindData changes no views.
     */
    fun onBindRecurringInvestment(row: RecurringInvestmentRow?) {
    }
}
