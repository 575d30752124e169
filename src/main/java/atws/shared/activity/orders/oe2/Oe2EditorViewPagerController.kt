/*
 * Shows order editors as pages of a ViewPager2 with swiping turned off, so pages change only
 * through moveToNextEditor and selectEditor. Setup needs three things: the pager from bindView, a
 * host from setEditorHost, and m_editorInitializerData from restoreState. Whichever of bindView or
 * setEditorHost comes last builds the adapter, and it is built only once. Each page selection is
 * reported to the host through onEditorSelected. saveState writes the current editor under the key
 * that restoreState reads back.
 */
package atws.shared.activity.orders.oe2

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import atws.shared.ui.component.PriceIncrementRule
import app.contracts.SecurityType
import control.Record
import control.TradeAction
import app.orders.ui.EditorTypeParcel
import app.orders.ui.OrderTextWatcher
import orders.OrderDestination
import orders.OrderRulesResponse
import orders.OrderTypeSpec
import app.resources.ViewIds
import utils.PrefixedLogger

class Oe2EditorViewPagerController(
        private val uiProvider: DismissListener
) {
    private val logger = PrefixedLogger("Oe2EditorViewPagerController")

    /**
     * Names the editor to open first; restoreState must set it before the adapter is built, since
     * setupViewPager reads it and an unset lateinit throws.
     */
    lateinit var m_editorInitializerData: EditorTypeParcel
    var host: EditorHost? = null
        private set

    private lateinit var m_viewPager: ViewPager2
    private lateinit var m_editorAdapter: OrderEditorAdapter

    interface DismissListener {
        fun dismiss()
    }

    /**
     * Order state the adapter reads; of these members the controller itself calls only
     * refreshEditors and onEditorSelected.
     */
    interface EditorHost {
        val order: OrderTypeSpec?
        val marketHours: MarketHours
        val preset: OrderDestination?
        val accountRecord: Record?
        val accountId: String
        val availableEditors: List<Oe2EditorType>
        val enabledEditors: List<Oe2EditorType>
        val isMarketOpen: Boolean
        val isAutoAdjusted: Boolean
        val currentPrice: Double
        val orderRules: OrderRulesResponse

        val quantity: Double
        val totalInput: EditText
        val amount: Double
        val primaryEditor: OrderTextWatcher
        val secondaryEditor: OrderTextWatcher
        val percentInput: EditText
        val exchange: String
        val isPreview: Boolean
        val currencyCode: String

        val isEditable: Boolean
        var isValid: Boolean

        val orderBuilder: SecurityType?
        val symbol: String

        fun refreshEditors()
        fun onEditorSelected(editorType: Oe2EditorType)
        fun setOrder(order: OrderTypeSpec)
        fun setPreset(destination: OrderDestination)
        fun resetForm()
        fun setMarketHours(marketHours: MarketHours)
        fun setPreviewEnabled(enabled: Boolean)

        val inputHandler: TradeAction?
        val isSimulated: Boolean
        val editorComponent: PriceIncrementRule
        val stopPriceInput: EditText
        val limitPriceInput: EditText
        val visibleEditors: List<Oe2EditorType>
        val availableOptions: List<*>
        /** The market hours the order may be placed for. */
        val marketHoursOptions: List<MarketHours>
        /** The times in force the order rules offer. */
        val editorTypes: List<OrderDestination>
    }

    /**
     * With three pages and currentItem 2, nextPosition 3 is not below itemCount 3, so the host
     * refreshes its editors and the screen is dismissed instead of paging.
     */
    fun moveToNextEditor() {
        val nextPosition = m_viewPager.currentItem + 1
        if (nextPosition < m_editorAdapter.itemCount) {
            m_viewPager.setCurrentItem(nextPosition)
        } else {
            host?.refreshEditors()
            uiProvider.dismiss()
        }
    }

    /**
     * Before the adapter exists the call is dropped, not queued.
     */
    fun setEditorEnabled(value: Boolean, editorToEnable: Oe2EditorType) {
        if (this::m_editorAdapter.isInitialized) {
            m_editorAdapter.setEditorEnabled(value, editorToEnable)
        }
    }

    fun setupViewPager() {
        val host = host
        // Both the pager and a host must be present, and an existing adapter is never replaced, so
        // a later host keeps the first adapter.
        if (this::m_viewPager.isInitialized && host != null && !this::m_editorAdapter.isInitialized) {
            m_editorAdapter = OrderEditorAdapter(host) { uiProvider.dismiss() }
            m_viewPager.adapter = m_editorAdapter
            m_viewPager.offscreenPageLimit = 1
            // No-op page transformer
            m_viewPager.setPageTransformer { _, _ -> }
            m_viewPager.isUserInputEnabled = false
            // The callback reads the host property rather than the local copy, so it reports to
            // whichever host is current when a page is selected.
            val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    val editorToSelect = m_editorAdapter.visibleEditors[position]
                    this@Oe2EditorViewPagerController.host?.onEditorSelected(editorToSelect)
                }
            }
            // Pager positions follow the order of visibleEditors; indexOf yields -1 if the initial
            // editor is not among them.
            m_viewPager.setCurrentItem(m_editorAdapter.visibleEditors.indexOf(m_editorInitializerData.editorType), false)
            // The jump above happens while no callback is registered, so calling it by hand
            // reports the initial page to the host exactly once.
            pageChangeCallback.onPageSelected(m_viewPager.currentItem)
            m_viewPager.registerOnPageChangeCallback(pageChangeCallback)
        }
    }

    /**
     * Saved state wins over arguments, and whichever bundle is used must hold the parcel or
     * IllegalArgumentException is thrown; with both null nothing is assigned.
     */
    fun restoreState(savedInstanceState: Bundle?, arguments: Bundle?) {
        val initialData: EditorTypeParcel? = if (savedInstanceState == null) {
            if (arguments != null) {
                arguments.getParcelable<EditorTypeParcel>("ARG_INITIALIZER_DATA")
                        ?: throw IllegalArgumentException("Initial configuration should be provided")
            } else {
                null
            }
        } else {
            savedInstanceState.getParcelable<EditorTypeParcel>("SAVED_STATE_INITIALIZER_DATA")
                    ?: throw IllegalArgumentException("Initial configuration should be provided")
        }
        if (initialData != null) {
            m_editorInitializerData = initialData
        }
    }

    fun saveState(outState: Bundle) {
        // Before the adapter exists, the pager position indexes the declaration order of
        // Oe2EditorType; m_viewPager must already be bound either way.
        val currentEditor = if (this::m_editorAdapter.isInitialized) m_editorAdapter.visibleEditors[m_viewPager.currentItem] else Oe2EditorType.values()[m_viewPager.currentItem]
        outState.putParcelable("SAVED_STATE_INITIALIZER_DATA", EditorTypeParcel(currentEditor))
    }

    fun bindView(view: View) {
        m_viewPager = view.findViewById(ViewIds.editorViewPager)
        setupViewPager()
    }

    fun onNextPressed() {
        moveToNextEditor()
    }

    fun setEditorHost(host: EditorHost?) {
        this.host = host
        setupViewPager()
    }

    /**
     * The payload reaches the adapter through notifyItemChanged; editors that are not visible, and
     * calls before setup, do nothing.
     */
    fun notifyEditorChanged(editorType: Oe2EditorType, payload: String? = null) {
        if (this::m_editorAdapter.isInitialized) {
            val index = m_editorAdapter.visibleEditors.indexOf(editorType)
            if (index != -1) {
                m_editorAdapter.notifyItemChanged(index, payload)
            }
        }
    }

    /**
     * Needs the adapter to exist. If visibleEditors is [QUANTITY, LIMIT_PRICE] and STOP_PRICE is
     * requested, index is -1, it is still passed to the pager, and the visible list is logged.
     */
    fun selectEditor(editorType: Oe2EditorType) {
        val index = m_editorAdapter.visibleEditors.indexOf(editorType)
        m_viewPager.setCurrentItem(index, false)
        notifyEditorChanged(editorType)
        if (index < 0) {
            val rangeString = m_editorAdapter.visibleEditors.joinToString(", ")
            logger.log("updateEditorType:: '$editorType' not found from filtered range [$rangeString]")
        }
    }

    /**
     * Rebinds only the QUANTITY page, with a payload marking the change as coming from the percent
     * input.
     */
    fun notifyPercentInputChanged() {
        notifyEditorChanged(Oe2EditorType.QUANTITY, "PERCENT_INPUT_CHANGED")
    }

    companion object {}
}
