/*
 * Container that wraps Explore2WebAppFragment with an account selector, passes its own arguments
 * to the child and hides the account chooser on the "customize" page.
 */
package atws.impact.explore2

import atws.activity.base.BaseFragmentLogic
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector
import atws.shared.util.WebHtmlUtil

class ImpactExplore2ContainerFragment :
    ImpactContainerForWebAppWithAccountSelector<Explore2WebAppFragment?>() {

    override fun createChildFragment(): Explore2WebAppFragment {
        val f = Explore2WebAppFragment()
        // The child gets the same arguments Bundle, so it sees the URL data the container was
        // given.
        f.arguments = arguments
        return f
    }

    override fun createFragmentHelper(): BaseFragmentLogic =
        this.ImmediateAccountChoicerCallback(this, model2)

    override fun setAccountChooserVisible(showAccountChooser: Boolean) {
        val isAccountSelectorEnabled: Boolean =
            if (showAccountChooser) {
                val urlData = WebHtmlUtil.getWebAppUrlData(arguments)
                // Example: with rel URL "customize" the chooser stays hidden. With no URL data,
                // null differs from "customize", so the chooser is shown.
                urlData?.getRelUrl() != "customize"
            } else {
                false
            }
        super.setAccountChooserVisible(isAccountSelectorEnabled)
    }

    override fun getSubscriptionName(): String = "ImpactExplore2ContainerFragment"

    companion object FACTORY
}
