/*
 * Builds launch intents for the second forecast markets web app and picks its container fragment.
 * newContractIntent turns a markets page, an exchange and a chosen side into a relative URL and a
 * query string, then passes both to newIntent, which packs them into WebAppParams under one extra.
 * createMainFragment copies those extras into a container chosen by app type, and
 * onFragmentsChanged feeds the container's title and title layout to the header.
 */
package atws.activity.melneno.restapiwebapp.forecast.v2

import app.contracts.ComboContract
import app.logging.StringUtils

import android.content.Context
import android.content.Intent

import atws.activity.melneno.restapiwebapp.RestWebAppActivity
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector
import atws.shared.web.WebAppParams

import control.AppType
import control.EventContractData

import java.text.MessageFormat

class ForecastMarkets2WebAppActivity : RestWebAppActivity() {

    companion object {

        @JvmStatic
        fun newContractIntent(
            context: Context,
            marketsPage: String?,
            exchange: String?,

            // EventContractData.Side.YES uses the yesContract
            // while EventContractData.Side.NO uses the noContract.
            side: EventContractData.Side?,

            yesContract: ComboContract?,
            noContract: ComboContract?

        ): Intent {
            // For example, a marketsPage of "/fm" gives "/fm/product-details/contracts";
            // MessageFormat writes a null marketsPage as the text "null".
            val url = MessageFormat.format("{0}/product-details/contracts", marketsPage)
            val paramList = mutableListOf<String>()

            if (StringUtils.isNotEmpty(exchange)) paramList.add("exchange=$exchange")

            // Only the contract of the chosen side adds a conid; a null side or a null contract
            // adds nothing.
            when (side) {
                EventContractData.Side.YES -> {
                    yesContract?.let { paramList.add("yes_conid=${it.conId}") }
                }
                EventContractData.Side.NO -> {
                    noContract?.let { paramList.add("no_conid=${it.conId}") }
                }
                else -> Unit
            }

            // With exchange "X" and side YES with conId 5, params become "exchange=X&yes_conid=5";
            // with nothing added, params is an empty string.
            return newIntent(context, url, paramList.joinToString("&"))
        }

        @JvmStatic
        fun newIntent(context: Context, url: String?, params: String?): Intent {
            return Intent(context, ForecastMarkets2WebAppActivity::class.java).apply {
                putExtra(
                    "atws.activity.webapp.url.data", WebAppParams()
                        .setRelUrl(url)
                        .setExtraParamsFormatted(params)
                )
                putExtra("atws.activity.transparent", true)
            }
        }
    }

    override fun getSubscriptionName(): String = "ForecastMarkets2WebAppActivity"

    override fun onFragmentsChanged() {
        (mainFragment as BaseContainerForWebAppWithAccountSelector<*>?)?.let {
            // The header takes the container's title and title layout. The base handling runs only
            // when there is no main fragment.
            setHeader(it.title, it.getTitleLayoutRes())
        } ?: let {
            super.onFragmentsChanged()
        }
    }

    override fun createMainFragment(): BaseContainerForWebAppWithAccountSelector<*> {

        // The ATWS app gets one container type and every other app type gets the other; both
        // receive the intent's extras as arguments.
        return when (AppType.currentApp()) {
            AppType.ATWS -> ForecastMarkets2ContainerFragment()
            else -> ImpactForecastMarkets2ContainerFragment()
        }.apply {
            arguments = intent.extras
        }
    }
}
