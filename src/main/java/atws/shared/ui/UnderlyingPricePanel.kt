/*
 * Base for panels that show an underlying contract's price, description and secondary text from a
 * Record. The RecordTextUpdater base drives the updates. This class decides which views show by
 * overriding the text setters, updateValueViews and updateFields. keepHiddenSpace chooses whether
 * empty views collapse or only go blank. Only mainPrice must exist in the layout; the other views
 * are optional, and every use of them is null-safe.
 */
package atws.shared.ui

import android.view.View
import android.widget.TextView
import atws.shared.util.BaseUIUtil
import app.contracts.ContractDescription2
import app.contracts.SecurityType
import control.Record
import app.resources.ViewIds
import app.logging.StringUtils

/**
 * keepHiddenSpace is fixed at construction; the two-argument constructor sets it to true.
 */
abstract class UnderlyingPricePanel(pricePanel: View, val record: Record, protected val keepHiddenSpace: Boolean) :
    RecordTextUpdater(pricePanel) {

    constructor(pricePanel: View, record: Record) : this(pricePanel, record, true)

    val pricePanel: View = pricePanel
    protected val mainPrice: TextView = pricePanel.requireViewById(ViewIds.underlyingMainPrice)

    override fun getLogTag(): String = "UnderlyingPricePanel"

    override fun getStatusView(): TextView = mainPrice

    private val topLeft: TextView? = pricePanel.findViewById(ViewIds.underlyingTopLeft)
    private val topRight: TextView? = pricePanel.findViewById(ViewIds.underlyingTopRight)
    protected val primaryLabel: TextView? = pricePanel.findViewById(ViewIds.underlyingPrimaryLabel)
    protected val secondaryLabel: TextView? = pricePanel.findViewById(ViewIds.underlyingSecondaryLabel)
    protected val mainPriceDetail: TextView? = pricePanel.findViewById(ViewIds.underlyingMainPriceDetail)
    private val bottomLeft: TextView? = pricePanel.findViewById(ViewIds.underlyingBottomLeft)
    private val bottomRight: TextView? = pricePanel.findViewById(ViewIds.underlyingBottomRight)
    protected val primaryValue: TextView? = pricePanel.findViewById(ViewIds.underlyingPrimaryValue)
    protected val secondaryValue: TextView? = pricePanel.findViewById(ViewIds.underlyingSecondaryValue)
    protected val extraSecond: TextView? = pricePanel.findViewById(ViewIds.underlyingExtraSecond)
    protected val extraFirst: TextView? = pricePanel.findViewById(ViewIds.underlyingExtraFirst)

    override fun getPrimaryViews(): List<TextView?> = RecordTextUpdater.fieldsAsList(topLeft, bottomLeft)

    override fun getSecondaryViews(): List<TextView?> = RecordTextUpdater.fieldsAsList(topRight, bottomRight)

    val secondaryFields: List<TextView?>
        get() = RecordTextUpdater.fieldsAsList(secondaryLabel, secondaryValue)

    init {
        // The extra fields start visible; hideAll can hide them later.
        BaseUIUtil.setVisibleOrGone(extraFirst, true)
        BaseUIUtil.setVisibleOrGone(extraSecond, true)
    }

    /**
     * Example: with no custom description, symbol S and type name N give "S N". An empty symbol is
     * returned on its own, without the type name.
     */
    fun buildDisplayText(record: Record): String = when {
        record.hasCustomDescription() -> record.customDescription().orEmpty()
        else -> {
            val symbol = BaseUIUtil.buildSymbol(ContractDescription2.describeRecord(record), record.secType())
            if (StringUtils.isNotEmpty(symbol)) {
                "$symbol ${SecurityType.fromCode(record.secType()).resolveName()}"
            } else {
                StringUtils.notNull(symbol)
            }
        }
    }

    fun setVisibilityState(view: View?, visible: Boolean, expand: Boolean = true) {
        // visible gives VISIBLE. Otherwise expand=true gives GONE and expand=false gives
        // INVISIBLE. The check before assigning skips a set that would change nothing.
        val visibility = if (visible) View.VISIBLE else if (expand) View.GONE else View.INVISIBLE

        if (view?.visibility != visibility) {
            view?.visibility = visibility
        }
    }

    fun hideAll() {
        setVisibilityState(mainPrice, false)
        setVisibilityState(primaryValue, false)

        for (textView in listOf(topLeft, topRight, bottomLeft, bottomRight)) {
            // The corner views use keepHiddenSpace as the expand flag: true makes them GONE and
            // false makes them INVISIBLE. All other views become GONE.
            setVisibilityState(textView, false, keepHiddenSpace)
        }

        setVisibilityState(primaryLabel, false)
        setVisibilityState(secondaryLabel, false)
        setVisibilityState(mainPriceDetail, false)
        setVisibilityState(secondaryValue, false)
        setVisibilityState(extraFirst, false)
        setVisibilityState(extraSecond, false)
    }

    override fun setTextWithStyle(field: TextView, text: CharSequence?) {
        super.setTextWithStyle(field, text)
        // Both text setters re-check visibility after the base sets the text, so a field with
        // empty text is hidden.
        field.updateVisibility(text)
    }

    override fun setTextOnly(field: TextView, text: CharSequence?) {
        super.setTextOnly(field, text)
        field.updateVisibility(text)
    }

    fun showSizeFields() {
        BaseUIUtil.setVisibleOrGone(secondaryLabel, true)
        BaseUIUtil.setVisibleOrGone(secondaryValue, true)
    }

    override fun updateValueViews(record: Record, optionMultiplier: Int) {
        // price
        if (record.lastPrice() == null && record.closePrice() == null) {
            setVisibilityState(mainPrice, false)
            setVisibilityState(mainPriceDetail, false)
        } else {
            super.updateValueViews(record, optionMultiplier)
            setVisibilityState(mainPrice, true)
            setVisibilityState(mainPriceDetail, true)
        }
    }

    override fun getValueViews(): List<TextView?> = RecordTextUpdater.fieldsAsList(mainPrice, mainPriceDetail)

    private fun fillPrimary(record: Record) {
        val security = buildDisplayText(record)
        // The label and the value both get the same description text.
        for (primary in this.primaryFields) {
            primary?.let {
                setText(it, security)
                setVisibilityState(it, true)
            }
        }
    }

    /**
     * Open so that subclasses can style primary text. fillSecondary sets its text directly and
     * does not go through this method.
     */
    open fun setText(textView: TextView, text: CharSequence) {
        textView.text = text
    }

    val primaryFields: List<TextView?>
        get() = RecordTextUpdater.fieldsAsList(primaryLabel, primaryValue)

    override fun updateFields(record: Record, optionMultiplier: Int) {
        super.updateFields(record, optionMultiplier)

        // Primary and secondary text are filled only when their label view exists in this layout.
        primaryLabel?.let { fillPrimary(record) }
        secondaryLabel?.let { fillSecondary(record) }
    }

    fun fillSecondary(record: Record) {
        val value = record.secondaryText()
        // A null secondary text leaves the views as they were, neither cleared nor hidden.
        if (value != null) {
            for (secondary in secondaryFields) {
                secondary?.let {
                    it.text = value
                    setVisibilityState(it, true)
                }
            }
        }
    }

    fun TextView.updateVisibility(text: CharSequence?) {
        val hasText = StringUtils.isNotEmpty(text)
        when {
            // A view with text is shown. A view without text goes through setVisibleOrGone when
            // keepHiddenSpace is true, and becomes INVISIBLE otherwise. Example:
            // keepHiddenSpace=false with empty text gives INVISIBLE.
            hasText || keepHiddenSpace -> BaseUIUtil.setVisibleOrGone(this, hasText)
            else -> visibility = View.INVISIBLE
        }
    }
}
