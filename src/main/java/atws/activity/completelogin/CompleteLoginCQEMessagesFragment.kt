/*
 * Web view fragment for the CQE login messages whose closing controls depend on the
 * preventLoginMessagesClose feature flag, which is read once in onCreateGuarded. When the flag is
 * false, the navigation icon, web view settings and back action come from the base class, and each
 * lookup also logs an interrupt telemetry event. When it is true or null, the icon is removed and
 * both the settings and the back action fall back to StateFlags.FULL_EXPANDABLE.
 */
package atws.activity.completelogin

import android.os.Bundle
import atws.activity.base.StateFlags
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.TwsToolbar
import atws.shared.web.WebAppParams
import control.Telemetry
import org.json.JSONObject
import utils.AppFacade
import utils.FeaturesHelper
import utils.OptionalValue

class CompleteLoginCQEMessagesFragment : Gen2WebViewFragment() {
    companion object {
        val logTagName = "CQE Login messages"
        val defaultSubscriptionConfig = StateFlags.FULL_EXPANDABLE
    }

    /**
     * Null until onCreateGuarded runs; because the checks below compare with false, null behaves
     * like true and keeps the close controls hidden.
     */
    private var preventCloseFlag: Boolean? = null

    override fun getSubscriptionName() = "CompleteLoginCQEMessagesFragment"

    private fun logCqeScreenOpen() {
        AppFacade.getConfig().logEvent(Telemetry.createInterruptMessage("cqe_login_messages"), logTagName)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): Gen2WebViewSubscription {
        return Gen2WebViewSubscription(key, params)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        preventCloseFlag = FeaturesHelper.instance().preventLoginMessagesClose()
        // A non-null state means the fragment is being recreated, for example after rotation, so
        // skipping that case logs one open event per real opening.
        if (savedInstanceState == null) {
            logOpenEvent()
        }
    }

    private fun logOpenEvent() {
        val event = JSONObject()
            .put("a", "open")
            .put("c", "cqe_login_messages")
        // The "f" key carries the A/B feature tag only when the prevent-close variant is active.
        if (preventCloseFlag == true) {
            event.put("f", FeaturesHelper.AbFeature.PREVENT_LOGIN_MESSAGES_CLOSE.tag())
        }
        AppFacade.getConfig().logEvent(event, logTagName)
    }

    override fun getNavigationIcon(toolbar: TwsToolbar): TwsToolbar.NavDefaultDrawable {
        return if (preventCloseFlag == false) {
            logCqeScreenOpen()
            super.getNavigationIcon(toolbar)
        } else {
            TwsToolbar.NavDefaultDrawable.NONE
        }
    }

    override fun getWebViewSettings(): OptionalValue<*> {
        return if (preventCloseFlag == false) {
            logCqeScreenOpen()
            super.getWebViewSettings()
        } else {
            OptionalValue.of(defaultSubscriptionConfig)
        }
    }

    override fun getBackAction(): StateFlags {
        return if (preventCloseFlag == false) {
            logCqeScreenOpen()
            super.getBackAction()
        } else {
            defaultSubscriptionConfig
        }
    }
}
