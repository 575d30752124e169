/*
 * Shows a bottom sheet of radio-button rows, one per price trigger method, and reports the tapped
 * method back to the parent fragment. newInstance packs the cell id, the current method id and the
 * allowed method ids into arguments. onViewCreated reads them, builds the rows and records each
 * radio button in methodToButton, and onStart then checks the current method. Tapping a row checks
 * it, posts a fragment result under the key PriceMethodSelectorBottomSheetDialogFragment with
 * ITEM_ID and SELECTED_PRICE_METHOD_ID, then dismisses the sheet.
 */
package atws.activity.orders.orderconditions

import atws.shared.activity.base.BaseSubscription
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.os.bundleOf
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class PriceMethodSelectorBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * These lateinit fields are set in onViewCreated, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cellRefId: String
    lateinit var containerView: ViewGroup

    lateinit var availablePriceTriggerMethods: List<PriceTriggerMethod>
    /**
     * addMethodRow fills this map, and updateSelection looks up buttons in it.
     */
    val methodToButton: MutableMap<PriceTriggerMethod, RadioButton> = mutableMapOf()

    override fun createSubscriptionId(): BaseSubscription.SubscriptionKey = BaseSubscription.SubscriptionKey("PriceMethodSelectorBottomSheetDialogFragment")

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.bottom_sheet_empty_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        containerView = view.findViewById(R.id.container)

        // A missing ITEM_ID or method list throws RuntimeException. If arguments is null,
        // availablePriceTriggerMethods stays unset and the forEach below throws.
        arguments?.let { args ->
            cellRefId = args.getString("ITEM_ID") ?: throw RuntimeException("Id of cell ref must be provided!")

            val methods = args.getStringArrayList("AVAILABLE_PRICE_TRIGGER_METHOD_IDS")
            // fromIds keeps enum declaration order and drops unknown ids, so the rows follow enum
            // order rather than the order passed in.
            availablePriceTriggerMethods = methods?.let { PriceTriggerMethod.fromIds(it) } ?: throw RuntimeException("List of available price trigger methods must be provided.")
        }

        availablePriceTriggerMethods.forEach {
            addMethodRow(it)
        }
    }

    fun addMethodRow(method: PriceTriggerMethod) {
        val rowView = layoutInflater.inflate(R.layout.selectable_row, containerView, false)
        rowView.findViewById<TextView>(R.id.tvLabel).text = method.displayName

        val radioButton = rowView.findViewById<RadioButton>(R.id.radioButton)
        methodToButton[method] = radioButton

        // The whole row handles the click, not only the radio button.
        rowView.findViewById<ViewGroup>(R.id.rowContainer).setOnClickListener {
            updateSelection(method)

            // Send result to parent
            parentFragmentManager.setFragmentResult("PriceMethodSelectorBottomSheetDialogFragment", bundleOf(
                    "ITEM_ID" to cellRefId,
                    "SELECTED_PRICE_METHOD_ID" to method.id
            ))

            // Close this bottom sheet
            dismiss()
        }
        containerView.addView(rowView)
    }

    fun updateSelection(selectedPriceTriggerMethod: PriceTriggerMethod) {
        availablePriceTriggerMethods.forEach { method ->
            methodToButton[method]?.let {
                it.isChecked = selectedPriceTriggerMethod.id == method.id
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // An absent or unknown id falls back to LAST, so if LAST is not available no row is
        // checked. onStart runs after onViewCreated, so the buttons already exist.
        updateSelection(PriceTriggerMethod.fromId(arguments?.getString("SELECTED_PRICE_METHOD_ID")))
    }

    companion object {
        fun newInstance(cellRefId: String, selectedPriceTriggerMethodId: String?, availablePriceTriggerMethodIds: List<String>) = PriceMethodSelectorBottomSheetDialogFragment().apply {
            arguments = Bundle().apply {
                putString("ITEM_ID", cellRefId)
                putString("SELECTED_PRICE_METHOD_ID", selectedPriceTriggerMethodId)
                // The Bundle takes only an ArrayList, so the list is copied into one.
                putStringArrayList("AVAILABLE_PRICE_TRIGGER_METHOD_IDS", availablePriceTriggerMethodIds.toCollection(ArrayList()))
            }
        }
    }
}
