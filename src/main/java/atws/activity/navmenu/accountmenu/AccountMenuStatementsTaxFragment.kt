/*
 * Builds the Statements and Tax sub-screen for the ATWS app type. It copies every link item
 * collected from the menu helper into the preference list unchanged and wires the generic link
 * click handlers; the menu is shown only when isDeviceAllowed holds.
 */
package atws.activity.navmenu.accountmenu

import atws.activity.navmenu.LinksNavMenuLogic
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import atws.shared.activity.configmenu.ConfigMenuSupport
import links.LinkType

class AccountMenuStatementsTaxFragment : AccountMenuSubFragment(), ConfigMenuSupport {

    override fun getSubscriptionName() = "AccountMenuStatementsTaxFragment"
    override val layoutResId = R.layout.simple_setting_fragment
    override val linkType: String
        get() = LinkType.STATEMENTS_AND_TAX.value()

    override fun createMenuModel() = LinksNavMenuLogic()

    override fun addPreferences(prefList: ArrayList<SettingsBuilder.PrefHolder>) {
        val statementsAccountMenuList = ArrayList<SettingsBuilder.PrefHolder>()
        collectMenuItems(statementsAccountMenuList)
        prefList.addAll(statementsAccountMenuList)
    }

    override fun shouldShowMenu() = isDeviceAllowed

    override fun setupClickListeners() {
        setupItemClickListeners()
    }
}
