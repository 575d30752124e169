/*
 * Presents the order type as a two-tab layout and keeps it in step with the order type parameter
 * in both directions. Text pushed in from the order is matched against the tab labels and selects
 * a tab with notifications muted. A tab picked by the user is turned into a limit or market spec
 * and written to the parameter. The notifyEnabled flag on the single listener is what keeps these
 * two paths apart.
 */
package app.orders.editors

import app.orders.ui.OrderFieldHolder
import atws.shared.activity.orders.OrderEditorParams
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.oe2.Oe2EditorType
import com.google.android.material.tabs.TabLayout
import orders.OrderTypeSpec
import orders.OrderTypeToken

class OrderTypeTabsItem(editorType: Oe2EditorType, orderParamItem: ImpactOrderType, params: OrderEditorParams?) : OrderFieldHolder(editorType, orderParamItem, params) {
    private val orderType: ImpactOrderType = orderParamItem
    private val tabListener = this.TabSelectionListener()
    /**
     * This is null only when the value view is null, and all tab handling is then skipped.
     */
    private val tabLayout: TabLayout? = valueView() as TabLayout?

    init {
        tabLayout?.addOnTabSelectedListener(this.tabListener)
    }

    override fun setText(text: String?) {
        selectTabByLabel(text)
    }

    /**
     * The spec is wrapped in a value holder and converted by the parameter's toRangeHolder before
     * it is stored.
     */
    private fun applyTabToken(token: OrderTypeSpec) {
        orderType.setValue(orderType.toRangeHolder(OrderParamValueHolder(token)))
    }

    private fun selectTabByLabel(label: String?) {
        val layout = tabLayout ?: return
        var targetIndex = -1
        // There is no break, so when labels repeat the last matching tab wins. A null label
        // matches a tab whose text is null.
        for (index in 0 until layout.tabCount) {
            val tab = layout.getTabAt(index)
            if (tab?.text?.toString() == label) {
                targetIndex = index
            }
        }

        // With no match, the current selection stays as it is.
        if (targetIndex >= 0) {
            // Selecting from code must not write the order type back
            tabListener.notifyEnabled = false
            layout.selectTab(layout.getTabAt(targetIndex))
            tabListener.notifyEnabled = true
        }
    }

    private inner class TabSelectionListener : TabLayout.OnTabSelectedListener {
        var notifyEnabled = true

        override fun onTabSelected(tab: TabLayout.Tab) {
            if (!notifyEnabled) {
                return
            }

            // Position 0 maps to the limit spec and position 1 to the market spec, the same order
            // getOrderTypes returns. Any further tab is ignored.
            when (tab.position) {
                0 -> selectTabToken(this@OrderTypeTabsItem, firstTabToken)
                1 -> selectTabToken(this@OrderTypeTabsItem, secondTabToken)
            }
        }

        /**
         * Reselecting the current tab writes nothing back.
         */
        override fun onTabReselected(tab: TabLayout.Tab) {
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
        }
    }


    companion object {
        private val firstTabToken = OrderTypeSpec(OrderTypeToken.LIMIT.code)
        private val secondTabToken = OrderTypeSpec(OrderTypeToken.MARKET.code)
        private val tabTokens = listOf(firstTabToken, secondTabToken)

        /**
         * This returns the shared list itself, whose order must stay in step with the tab
         * positions handled in onTabSelected.
         */
        fun getOrderTypes(): List<OrderTypeSpec> {
            return tabTokens
        }

        private fun selectTabToken(working: OrderTypeTabsItem, token: OrderTypeSpec) {
            working.applyTabToken(token)
        }
    }
}
