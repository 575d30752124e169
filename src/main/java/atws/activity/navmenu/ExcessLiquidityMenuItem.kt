package atws.activity.navmenu

import account.AccountAnnotateData

/**
 * Leaf menu item: it always reports zero children and returns a fresh empty list.
 */
class ExcessLiquidityMenuItem(private val annotateData: AccountAnnotateData) : NavMenuItem {
    override val type: NavMenuItem.Type = NavMenuItem.Type.EXCESS_LIQUIDITY

    override val childCount: Int
        get() = 0

    override fun getChildren(): List<NavMenuItem> {
        return ArrayList()
    }

    fun getAnnotateData(): AccountAnnotateData = annotateData
}
