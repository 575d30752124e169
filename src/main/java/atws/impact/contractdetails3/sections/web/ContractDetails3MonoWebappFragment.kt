/*
 * Shows a REST web-app section of the contract details screen only when the record has a widget
 * id. MonoSubscription waits for that id before subscribing. Its URL logic builds the usual
 * replaced-parameter URL and then adds the id as a "widgets" parameter.
 */
package atws.impact.contractdetails3.sections.web

import atws.activity.contractdetails.ReplaceParamUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import control.Record
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlBuilder
import app.contractdetails.subscription.ContractDetailsSubscription

class ContractDetails3MonoWebappFragment : ContractDetailsWebappFragment<ContractDetails3MonoWebappFragment.MonoSubscription>() {

    override fun isSectionVisible(): Boolean =
        // Shown only when the record has a widget id
        sectionRecord?.getWidgetId() != null

    override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, params: WebAppParams?): MonoSubscription {
        // The section record must exist when the subscription is created; otherwise this throws
        // IllegalStateException.
        val record = sectionRecord ?: throw IllegalStateException("Record object is missed")
        return MonoSubscription(
                subscriptionKey,
                params,
                record
        )
    }

    override fun getFragmentName(): String =
            "ContractDetails3MonoWebappFragment"

    class MonoSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        params: WebAppParams?,
        val record: Record
    ) : ContractDetailsSubscription(subscriptionKey, params) {

        /**
         * Mirrors isSectionVisible, so no subscription starts for a record without a widget id.
         */
        override fun isReadyToSubscribe(): Boolean =
            super.isReadyToSubscribe() && record.getWidgetId() != null

        override fun getSubscriptionName(): String =
            "ContractDetails3MonoWebappSubscription"

        override fun createUrlLogic(): RestWebAppUrlLogic {
            // Anonymous subclass that changes only the final URL and keeps the rest of
            // ReplaceParamUrlLogic.
            return object : ReplaceParamUrlLogic(params, this) {
                override fun buildUrl(holder: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
                    // The outer record is qualified explicitly because this code sits inside the
                    // anonymous URL logic object.
                    return UrlBuilder.appendParam(super.buildUrl(holder), "widgets", this@MonoSubscription.record.getWidgetId())
                }
            }
        }
    }
}
