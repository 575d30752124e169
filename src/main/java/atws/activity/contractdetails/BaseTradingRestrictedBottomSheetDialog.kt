/*
 * Base bottom sheet that shows a text of trading ineligibility reasons inside a layout chosen by
 * the subclass. The reasons are read from the fragment arguments in onCreate, and the layout from
 * getLayoutId is inflated in createContentView. onViewCreated then writes the text into the view
 * with id tradingIneligibilityReasons, so every subclass layout must contain that TextView.
 */
package atws.activity.contractdetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.resources.ViewIds

abstract class BaseTradingRestrictedBottomSheetDialog : TwsBottomSheetDialogFragment() {
    /**
     * Method to get the ID of the layout resource used for this bottom sheet
     */
    abstract fun getLayoutId(): Int

    /**
     * MANDATORY attributes, passed as [Bundle] when
     * creating a [BaseTradingRestrictedBottomSheetDialog] instance
     */
    lateinit var m_tradingIneligibilityReasons: CharSequence

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the arguments are absent or lack the TRADING_INELIGIBILITY_REASONS entry, so
        // whoever creates the dialog must set it first.
        m_tradingIneligibilityReasons =
            requireArguments().getCharSequence("TRADING_INELIGIBILITY_REASONS")!!
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val descriptionView = view.findViewById<TextView>(ViewIds.tradingIneligibilityReasons)
        descriptionView.text = m_tradingIneligibilityReasons
    }
}
