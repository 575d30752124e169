/*
 * Hosts one options section fragment as its leaf, passes it the container's own arguments, and
 * exposes the section logic's subscription manager and main model to the container base class.
 * getSectionLogic throws until onAttach has built the logic. Refresh on resume is delegated to the
 * current leaf and is false when there is none.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import atws.activity.combo.webapp.WebAppComboContainerBaseFragment
import atws.activity.contractdetails.SubscriptionFactory
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.ContractDetailsViewModel

/**
 * Container of the "options" section in contract details 4.
 * It displays a single [ContractDetails4OptionsSectionFragment].
 */
class ContractDetails4OptionsSectionContainerFragment :
    WebAppComboContainerBaseFragment<ContractDetails4OptionsSectionFragment?>(),
    ContractDetails4Fragment {

    private var fragLogic: ContractDetails4SectionFragLogic? = null

    override fun getSectionLogic(): ContractDetails4SectionFragLogic {
        return fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")
    }

    override fun createLeafFragment(): ContractDetails4OptionsSectionFragment {
        val fragment = ContractDetails4OptionsSectionFragment()
        fragment.arguments = arguments
        return fragment
    }

    override fun getTabConfig(): SubscriptionFactory? {
        return sectionLogic.subscriptionManager
    }

    override fun getContractDetailsLog(): ContractDetailsViewModel? {
        return sectionLogic.mainModel
    }

    override fun shouldRefreshOnResume(): Boolean {
        val sub = currentFragment
        return sub?.shouldRefreshOnResume() ?: false
    }

    override fun isAccountChangeEnabled(): Boolean {
        return true
    }

    override fun isAccountSelectorRequired(): Boolean {
        return false
    }

    /**
     * Always true, so this container reports its sections as hidden.
     */
    override fun isSectionsHidden(): Boolean {
        return true
    }

    override fun getLogName(): String {
        return "ContractDetails4OptionsSectionContainerFragment"
    }

    override fun onAttach(context: Context) {
        // Built before super.onAttach, so base-class attach code that asks for the section logic
        // finds it initialized.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }
}
