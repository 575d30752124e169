/*
 * Leaf menu item of type EXCESS_LIQUIDITY that has no children and carries the AccountAnnotateData
 * it was built with.
 */
package atws.activity.navmenu

import account.AccountAnnotateData

class ExcessLiquidityMenuItem(internal val annotateData: AccountAnnotateData) : NavMenuItem {
    override fun getType(): NavMenuItem.Type = NavMenuItem.Type.EXCESS_LIQUIDITY

    override fun getChildCount(): Int = 0

    override fun getChildren(): List<NavMenuItem> {
        return ArrayList()
    }

    fun getAnnotateData(): AccountAnnotateData = annotateData
}
