package atws.activity.contractdetails4.section

import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import control.Record
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlBuilder

/**
 * Intermediary super class that implements SubscriptionUrlLogic functionality supporting customization
 */
abstract class ContractDetails4FundamentalsCustWebappFragment<SubsT : ContractDetails4FundamentalsCustWebappFragment.CustWebappSubscription> : ContractDetails4FundamentalsWebappFragment() {

    abstract class CustWebappSubscription(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, fragLogic:ContractDetails4SectionFragLogic, smartRouted: Boolean) : FundamentalsWebappSubscription(key, sectionDescriptor, record, fragLogic, smartRouted) {

        companion object

        /**
         * Opens the customize editor on "open_customize_menu"; other actions go to the parent
         * unless the url logic handles them.
         */
        @Throws(JSONException::class)
        public override fun handleWebMessage(rawMessage: JSONObject, action: String?): String? = if (isHandledByUrlLogic(action)) null else {
            // Reached only when the url logic declines the action, so url logic takes precedence
            // over "open_customize_menu". Both of those paths return null, and any other action
            // goes to the parent.
            if (action == "open_customize_menu") { openCustomizeEditor(); null } else super.handleWebMessage(rawMessage, action)
        }

        /**
         * Opens the customization editor for this section.
         */
        public abstract fun openCustomizeEditor()

        /**
         * A subclass that replaces this must still extend CustomizeUrlLogic, or allowCustomize is
         * no longer sent.
         */
        public override fun createUrlLogic(): RestWebAppUrlLogic = CustomizeUrlLogic()

        /**
         * Url logic that appends the allowCustomize parameter.
         */
        open inner class CustomizeUrlLogic : FundamentalsWebappSubscription.SubscriptionUrlLogic() {
            // The parent's parameters are appended first, and allowCustomize=1 follows them.
            @Throws(RestWebAppUrlLogic.URLComposeException::class)
            public override fun appendUrlParams(holder: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
                // Allow the web app to enter customize mode
                return UrlBuilder.appendParam(super.appendUrlParams(holder), "allowCustomize", 1L)
            }
        }
    }
}
