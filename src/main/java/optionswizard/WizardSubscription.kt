package optionswizard

import atws.activity.melneno.WebDrivenSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import melneno.WebAppHandshake
import melneno.RestWebAppName
import melneno.WebDrivenCommand
import org.json.JSONObject

/**
 * The options wizard page of the server: it is started for a contract (the underlying and the
 * kind of its options legs) and guides the user to an options strategy.
 */
class WizardSubscription(key: BaseSubscription.SubscriptionKey, private val params: WebAppParams?) : WebDrivenSubscription(key) {
    private var conidExchange: String? = null
    private var legSecType: String? = null
    private var symbol: String? = null
    private var urlLogic: RestWebAppInitDataLogic? = null

    fun setConidExchange(conidExchange: String?) {
        this.conidExchange = conidExchange
    }

    fun setLegSecType(legSecType: String?) {
        this.legSecType = legSecType
    }

    fun setSymbol(symbol: String?) {
        this.symbol = symbol
    }

    override fun getCommandType(): WebDrivenCommand.Type = WebDrivenCommand.Type.OPTION_WIZARD

    /**
     * The page is the server's option wizard web app: its link, with the app's parameters.
     */
    override fun onSubscribeImpl() {
        urlLogic?.cleanup()
        urlLogic = RestWebAppInitDataLogic(this, RestWebAppName.OPTION_WIZARD, params).also { it.start() }
    }

    /**
     * The contract goes to the page in the handshake; without one from the screen, the contract
     * of the web app parameters is used.
     */
    override fun createHandshake(): WebAppHandshake = object : WebAppHandshake("1", null) {
        override fun addPayload(payload: JSONObject) {
            val wizard = JSONObject()
            (conidExchange ?: params?.conidExStr)?.let { wizard.put("CON", it) }
            legSecType?.let { wizard.put("STY", it) }
            symbol?.let { wizard.put("SMB", it) }
            payload.put("OWZ", wizard)
        }
    }

    override fun getSubscriptionName(): String = "WizardSubscription"
}
