/*
 * Web-app fragment that drives the options wizard through a WizardSubscription. The subscription
 * is built from the fragment arguments: web app URL data, plus conid/exchange, leg sec type and
 * symbol. Dialog code 196 is handled here both when the dialog is created and when it is updated.
 * The JSON string passed under WEB_APP_BACK_ACTION_JSON configures a confirm dialog, and its
 * confirm action parses that same string and sends it back to the web app. Other codes go to the
 * base class.
 */
package atws.impact.options.wizard

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.WebHtmlUtil
import confirm.ConfirmDialogData
import optionswizard.WizardSubscription
import utils.FeaturesHelper
import melneno.WebAppType

class ImpactOptionsWizardWebAppFragment : WebDrivenFragment<WizardSubscription>() {

    override fun getWebAppType() = WebAppType.IServer

    override fun handleDialogAction(code: Int, queryMessage: Dialog?, args: Bundle?): Boolean {
        if (code == 196) {
            val message = args?.getString("WEB_APP_BACK_ACTION_JSON")
            return ConfirmDialogData.applyToDialog(queryMessage as AlertDialog, { subscription()?.sendToWebApp(ConfirmDialogData.parseMessage(message)) }, message)
        }
        return super.handleDialogAction(code, queryMessage, args)
    }

    override fun createDialog(code: Int, args: Bundle?, activity: Activity): Dialog? {
        if (code == 196) {
            val message = args?.getString("WEB_APP_BACK_ACTION_JSON")
            return ConfirmDialogData.createDialog(activity, { subscription()?.sendToWebApp(ConfirmDialogData.parseMessage(message)) }, message)
        }
        return super.createDialog(code, args, activity)
    }

    override fun getLogTag(): String {
        return "ImpactOptionsWizardWebAppFragment"
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): WizardSubscription {
        // Throws if no arguments were set; the wizard activity sets them from its intent extras.
        val args = requireArguments()
        return WizardSubscription(key, WebHtmlUtil.getWebAppUrlData(args)).apply {
            setConidExchange(args.getString("atws.activity.conidExchange"))
            setLegSecType(args.getString("atws.optionswizard.leg_sec_type"))
            setSymbol(args.getString("atws.optionswizard.symbol"))
        }
    }

    override fun createWebAppParams(): Gen2BaseWebAppProcessor {
        // The same map is passed twice to the processor and reports whether protective collars are
        // supported.
        val params = mapOf("supportsProtectiveCollar" to FeaturesHelper.instance().supportsProtectiveCollar())
        return Gen2BaseWebAppProcessor(this, params, params)
    }

    companion object
}
