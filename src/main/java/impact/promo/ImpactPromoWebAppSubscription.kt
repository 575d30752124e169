/*
 * Shows an impact promo web app through the REST web-app subscription and closes the enclosing
 * bottom sheet. The URL logic adds the promo type's path to the base URL, so setPromoType must run
 * before init data is prepared, because m_type is lateinit. loadUrlData raises awaitingShow. While
 * it is raised, a "close_promo" bridge call is ignored, and the next shown callback clears the
 * flag and dismisses the promo.
 */
package impact.promo

import atws.activity.melneno.WebDrivenHost
import atws.activity.melneno.WebDrivenSubscription
import atws.activity.melneno.restapiwebapp.NamedRestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.impact.promo.ImpactPromoWebAppType
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.concurrent.atomic.AtomicBoolean
import app.locale.LanguageManager
import org.json.JSONException
import org.json.JSONObject
import app.logging.StringUtils
import melneno.RestWebAppName

class ImpactPromoWebAppSubscription(
    l_key: BaseSubscription.SubscriptionKey,
    l_webAppParams: WebAppParams?
) : RestWebAppSubscription(l_key, l_webAppParams) {

    private lateinit var m_type: ImpactPromoWebAppType

    // Set when URL data is loaded; the promo is dismissed once it is shown
    private val awaitingShow = AtomicBoolean(false)

    inner class ImpactPromoUrlLogic(host: WebDrivenHost?) : NamedRestWebAppUrlLogic(
        host!!,
        RestWebAppName.IMPACT_LENS
    )
    {
        // Sends the first element of the language pair alone when it equals the second, otherwise
        // "first,second". For example, ("en","US") gives "en,US".
        override fun langStr(): String {
            val lp = LanguageManager.getLanguagePair()
            val region = lp.second as String?
            var langStr = lp.first as String?
            if (!StringUtils.areEqual(region, langStr)) langStr += ",$region"
            return langStr!!
        }

        override fun prepareInitData(initData: WebAppParams): WebAppParams {
            val res = super.prepareInitData(initData)
            val baseUrl = res.baseUrl!!
            val promoType = m_type
            // The contains check stops a repeat append: base "/lens" with path "/promo" becomes
            // "/lens/promo", and a later pass leaves it as is.
            if (!baseUrl.contains(promoType.urlPath)) {
                res.baseUrl = baseUrl + promoType.urlPath
            }
            return res
        }
    }

    /**
     * Nothing happens unless the host fragment's parent is a BottomSheetDialogFragment.
     */
    fun dismissPromo() {
        val f = fragmentHost()?.fragment?.parentFragment
        if (f is BottomSheetDialogFragment) {
            f.dismiss()
        }
    }

    fun setPromoType(promoType: ImpactPromoWebAppType) {
        this.m_type = promoType
    }

    @Throws(JSONException::class)
    override fun onBridgeCall(params: JSONObject, method: String?): String? {
        var res: String? = null
        if ("close_promo" == method) {
            // A close request that arrives while the flag is set does nothing here, and
            // onPromoShown does the dismissal instead. This branch returns null to the bridge.
            if (!awaitingShow.get()) {
                dismissPromo()
            }
        } else {
            res = super.onBridgeCall(params, method)
        }
        return res
    }

    override fun getSubscriptionName(): String {
        return "ImpactPromoWebAppSubscription"
    }

    public override fun createUrlLogic(): RestWebAppUrlLogic {
        return ImpactPromoUrlLogic(this)
    }

    public override fun displayParams(): WebDrivenSubscription.DisplayParams {
        return super.displayParams().onShown { onPromoShown() }
    }

    private fun onPromoShown() {
        // getAndSet clears the flag atomically, so each loadUrlData leads to at most one
        // dismissal, however often the shown callback fires.
        if (awaitingShow.getAndSet(false)) dismissPromo()
    }

    override fun loadUrlData(urlData: JSONObject) {
        // The flag is raised before delegating, so it is already set while the base class handles
        // the data.
        awaitingShow.set(true)
        super.loadUrlData(urlData)
    }

    companion object
}
