/*
 * Renders bond characteristics as small label-and-icon views laid out by a ConstraintLayout Flow.
 * onViewReady inflates one item view for each entry of featureFields, gives it a generated id,
 * adds it to the container and the Flow, and stores it in featureViews. updateRecordView walks the
 * same list to fill each view from the record. A feature either shows its value as the label text,
 * or shows its fixed label with a checkmark or a cross taken from the value read as a boolean.
 * Views whose value is null are hidden, and a subclass can hide the whole section when no feature
 * has a value.
 */
package atws.activity.contractdetails4.section.bonds

import resources.StringResources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails.ContractDetailsViewModel as ContractDetailsData
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import contractdetails4.section.ContractDetails4SectionSubscription
import control.FixTagChangesSet
import control.Record

open class ContractDetails4BondCharacteristicsFragment : ContractDetails4BaseFragment<ContractDetails4SectionSubscription>() {

    /**
     * Keyed by field and filled in onViewReady; an update that comes before that finds no views
     * and skips every feature.
     */
    private val featureViews = mutableMapOf<BondDataField, View>()

    private lateinit var m_characteristicsContainer: ConstraintLayout
    private lateinit var m_characteristicsFlow: Flow

    override fun onRecordUpdated(record: Record) = updateRecordView(record, null)

    override fun updateRecordView(record: Record, changes: FixTagChangesSet?) {
        val features = featureFields
        // Without bond JSON on the record every value is treated as null, so every feature view
        // ends up hidden.
        val hasData = record.bondDataJson() != null
        for (feature in features) {
            val view = featureViews[feature]
            view?.run {
                val value = if (hasData) feature.value(record) else null
                val isValueBasedLabel = feature.useValueAsLabel()

                val titleView = findViewById<TextView>(R.id.characteristic)
                titleView?.apply {
                    if (isValueBasedLabel) {
                        text = value
                    } else {
                        setText(feature.labelResourceId())
                    }
                }

                val imageView = findViewById<ImageView>(R.id.feature_enabled)
                imageView?.apply {
                    if (isValueBasedLabel) {
                        visibility = View.GONE
                    } else {
                        visibility = View.VISIBLE
                        // parseBoolean gives true only for a case-insensitive "true", so a null or
                        // any other value shows the cross icon.
                        val boolValue = java.lang.Boolean.parseBoolean(value)
                        setImageResource(if (boolValue) R.drawable.ic_checkmark else R.drawable.ic_close)
                    }
                }

                // Example: a record with no bond data gives value null, so the item is GONE even
                // though its icon was just set.
                val isShow = value != null
                visibility = if (isShow) View.VISIBLE else View.GONE
            }
        }

        // Evaluates every feature's value again; the section stays visible only when bond data
        // exists and at least one feature yields a non-null value.
        if (hasValueBasedVisibility()) requireView().visibility = if (hasData && features.any { it.value(record) != null }) View.VISIBLE else View.GONE
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.contract_details_4_bond_characteristic_section, container, false)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        view.requireViewById<TextView>(R.id.section_title).text = StringResources.getString(titleResId)
        m_characteristicsContainer = view.requireViewById(R.id.characteristic_container)
        m_characteristicsFlow = view.requireViewById(R.id.bond_characteristics_flow)

        for (feature in featureFields) {
            val inflater = LayoutInflater.from(view.context)
            val characteristicView = inflater.inflate(R.layout.contract_details_4_bond_characteristic_item, m_characteristicsContainer, false).apply {
                // Flow refers to its children by id, and every copy inflated from the same layout
                // would otherwise carry the same id.
                id = View.generateViewId()
            }
            m_characteristicsContainer.addView(characteristicView)
            // Flow only positions views that belong to the same ConstraintLayout, so the container
            // receives the view first.
            m_characteristicsFlow.addView(characteristicView)
            featureViews[feature] = characteristicView
        }
    }

    override fun getFragmentName(): String = "ContractDetails4BondCharacteristicsFragment"

    // When true, the whole section is hidden if no feature has a value.
    protected open fun hasValueBasedVisibility() = false

    /**
     * Read both when the views are built and on every update; an override must return the same
     * fields each time, or updates find no view for the new entries.
     */
    protected open val featureFields: List<BondDataField>
        get() = BondDataField.CONTRACT_DETAILS_4_FEATURES

    protected open val titleResId: Int
        get() = R.string.CHARACTERISTICS

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsData, vararg extraData: Any?): ContractDetails4SectionSubscription {
        return ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }
}
