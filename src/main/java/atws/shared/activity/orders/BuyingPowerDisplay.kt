package atws.shared.activity.orders

import resources.StringResources
import app.logging.StringUtils
import app.resources.StringIds
import atws.shared.util.LinksUtils2
import atws.shared.util.OrderDisplayUtil
import control.Record
import java.util.Objects

/**
 * Values and labels of the buying power display in the order panel.
 *
 * @param useSecondary when true the secondary text is the selected value
 * @param primaryText primary display text
 * @param secondaryText secondary display text
 * @param quantity quantity value; when set, the quantity is shown instead of the selected value
 * @param autoFlag enabled flag
 * @param suffix suffix appended to the note text
 * @param note note value
 */
class BuyingPowerDisplay(
    private var useSecondary: Boolean,
    private var primaryText: String? = "",
    private var secondaryText: String? = "",
    private var quantity: String? = null,
    private var autoFlag: Boolean? = false,
    private var suffix: String? = null,
    private var note: String? = null
) {

    /**
     * Placeholder returned whenever the chosen value, note or quantity is empty.
     */
    private val emptyText = "—"

    companion object {
        /**
         * Determines if buying power display is available based on its enabled flag and
         * [OrderDisplayUtil.isTradingAllowed].
         *
         * @param buyingPower the buying power display configuration
         * @return true if the display is enabled and trading is allowed
         */
        @JvmStatic
        fun isAvailable(buyingPower: BuyingPowerDisplay?): Boolean =
            buyingPower?.enabled == true && OrderDisplayUtil.isTradingAllowed()

        /**
         * The buying power is shown after an automatic currency conversion: its auto flag is set.
         */
        @JvmStatic
        fun isCrossCurrency(buyingPower: BuyingPowerDisplay?): Boolean = buyingPower?.isAutoConversion() == true

        /**
         * The auto conversion notice links its disclosure (the FAQ page that the cross-currency
         * disclosure button opens) while links are not restricted ([LinksUtils2.isNotRestricted]).
         */
        @JvmStatic
        fun hasDisclosureLink(buyingPower: BuyingPowerDisplay?): Boolean =
            isCrossCurrency(buyingPower) && LinksUtils2.isNotRestricted(buyingPower)
    }

    /**
     * Sets primaryText to "" and leaves every other field at its default.
     */
    constructor(useSecondary: Boolean) : this(useSecondary, "")

    /**
     * Returns a formatted string combining quantity and the unit from the record.
     *
     * @param record the record supplying the unit, may be null
     * @return formatted quantity string with unit, or the empty placeholder
     */
    fun formatQuantityWithUnit(record: Record?): String =
        if (quantity?.isNotEmpty() == true && quantity != "-") "$quantity ${record?.unitOfQuantity() ?: ""}" else emptyText

    /**
     * Creates note text with normalized value and optional suffix.
     *
     * @return formatted note string
     */
    fun buildNoteText(): String =
        if (note?.isNotEmpty() == true) "${OrderUtils.normalizeNumberOrDefault(note, emptyText)} ${suffix.orEmpty()}" else emptyText

    /**
     * Returns normalized string representation of the selected value.
     *
     * @return normalized display value
     */
    fun buyingPower(): String = OrderUtils.normalizeNumberOrDefault(selectValue(), emptyText)

    /**
     * Indicates whether the note is the same as primary text.
     *
     * @return true if note equals primary text
     */
    fun isSameAsPrimary(): Boolean = note?.isNotEmpty() == true && Objects.equals(note, primaryText)

    /**
     * Returns the active display value depending on whether secondary display mode is enabled.
     *
     * @return active display text
     */
    fun selectValue(): String? = if (useSecondary) secondaryText else primaryText

    /**
     * Returns the label for the primary or secondary value.
     *
     * @return localized label string
     */
    fun getLabel(): String = StringResources.getString(
        if (useSecondary) StringIds.secondary_value_label else StringIds.primary_value_label
    )

    /**
     * Returns the current enabled status.
     *
     * @return current enabled status
     */
    val enabled: Boolean? get() = autoFlag

    fun getNote(): String? = note

    /**
     * The auto flag: the available cash is an estimate because the order's currency is converted
     * automatically.
     */
    fun isAutoConversion(): Boolean? = autoFlag

    /**
     * Builds label-value pair; quantity based when a quantity is set.
     *
     * @param record the record supplying the unit
     * @return pair containing label and formatted value
     */
    fun buildLabelValuePair(record: Record?): Pair<String, String> {
        // Uses the buying power value when quantity is empty or "-". Otherwise the label depends
        // on the sign: "-5" takes negative_quantity_label and is shown with the record's unit.
        val isNormalPrice = StringUtils.isEmpty(quantity) || StringUtils.sameText(quantity, "-")
        val label = if (isNormalPrice) getLabel() else StringResources.getString(
            if (quantity.orEmpty().startsWith("-")) {
                StringIds.negative_quantity_label
            } else {
                StringIds.positive_quantity_label
            }
        )
        val value = if (isNormalPrice) buyingPower() else formatQuantityWithUnit(record)
        return label to value
    }

    fun setQuantity(quantity: String?) {
        this.quantity = quantity
    }

    fun setEnabled(enabled: Boolean?) {
        this.autoFlag = enabled
    }

    fun setSecondaryText(secondaryText: String?) {
        this.secondaryText = secondaryText
    }

    fun setSuffix(suffix: String?) {
        this.suffix = suffix
    }

    fun setNote(note: String?) {
        this.note = note
    }

    fun setPrimaryText(primaryText: String?) {
        this.primaryText = primaryText
    }

    fun setUseSecondary(useSecondary: Boolean) {
        this.useSecondary = useSecondary
    }
}
