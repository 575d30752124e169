/*
 * Runs the open-lots REST web app as a reusable subscription, adding tax optimizer, navigation and
 * close-lots flags to its URL. LotsActivityHandler decides what a new activity does: one started
 * for a result hands its arguments back and finishes, while any other activity records whether the
 * client needs a web app reload. That reload flag sits in firstLoad, which the handler and
 * LotsUrlLogic share, and the next URL build consumes it. A web app event carrying "openTaxOpt"
 * starts the tax optimizer for the instrument's conid, and every other event goes to the parent
 * handling.
 */
package app.priteno

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import account.Account
import app.nav.AppFacade
import atws.activity.base.BaseActivity
import atws.activity.melneno.WebDrivenSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.app.BaseClient
import atws.shared.util.ActivityRequestCodes
import atws.shared.web.WebAppParams
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.FeaturesHelper
import utils.UrlBuilder
import melneno.RestWebAppName
import melneno.WebViewUrl

class PriteNoSubscription(key: BaseSubscription.SubscriptionKey, webAppInitData: WebAppParams,
                           private val closeLotsMode: Boolean) : RestWebAppSubscription(key, webAppInitData) {
    /**
     * Set on activity creation and cleared by the first applyReloadFlag call, so one pending
     * reload request forces at most one reload.
     */
    private val firstLoad = AtomicBoolean()

    override fun isReusable() = true

    override fun createActivityHandler(args: Bundle): WebDrivenSubscription.ActivityHandler = LotsActivityHandler(args)

    override fun createUrlLogic(): LotsUrlLogic {
        // The conid comes from the init data and may be null.
        return LotsUrlLogic(webAppInitData?.conid)
    }

    inner class LotsUrlLogic(private val conId: Int?) :
        RestWebAppInitDataLogic(this@PriteNoSubscription, RestWebAppName.OPEN_LOTS, webAppInitData) {

        override fun getAccount(): Account? = account()

        override fun isLotsMode() = true

        override fun isCloseOnly(): Boolean = true

        override fun hasTaxOptimizer(): Boolean = true

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeUrl(paramHolder: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
            val builder = super.composeUrl(paramHolder)
            // closeLotsMode is fixed per subscription by its constructor.
            UrlBuilder.appendBoolean(builder, "showTaxOpt", FeaturesHelper.instance().taxOptimizerEnabled())
            UrlBuilder.appendBoolean(builder, "hideNav", true)
            UrlBuilder.appendBoolean(builder, "closeLotsMode", closeLotsMode)
            return builder
        }

        override fun getConId(): Int? {
            return conId
        }

        // Forces a reload once after the activity was created with a pending reload request
        override fun applyReloadFlag(needReload: Boolean): WebViewUrl {
            // getAndSet runs before needReload is checked, so the flag is cleared even when a
            // reload was already requested; with firstLoad true and needReload false this passes
            // true once and false after that.
            return super.applyReloadFlag(firstLoad.getAndSet(false) || needReload)
        }
    }

    inner class LotsActivityHandler(args: Bundle) : ActivityHandler(args) {
        override fun onActivityBound(activity: Activity) {
            // A bound activity is treated exactly like a newly created one.
            onActivityCreated(activity as BaseActivity)
        }

        override fun onActivityCreated(activity: BaseActivity) {
            // A null calling activity means the activity was not started with
            // startActivityForResult.
            if (activity.callingActivity == null) {
                firstLoad.set(BaseClient.getInstance().isWebAppReloadNeeded())
                super.onActivityCreated(activity)
            } else {
                // Started for result: hand the arguments back to the caller and close
                activity.setResult(ActivityRequestCodes.VIEW_LOTS_RESULT, Intent().apply { putExtras(getArgs()) })
                activity.finish()
            }
        }
    }

    override fun getWebAppName() = "PriteNoWebAppSubscription"

    @Throws(JSONException::class)
    override fun preProcessCustomSentData(event: JSONObject, data: String?): String? {
        return if ("openTaxOpt" == data) {
            val activity = activity() as BaseActivity?
            if (activity != null) {
                val initData = webAppInitData
                val conidString = initData?.conid
                if (conidString != null) {
                    // The conid is converted with toInt() before it is passed to the combo intent.
                    val conid = conidString.toInt()
                    val taxOptimizerHelper = AppFacade.getTaxOptimizerHelper()
                    val i = taxOptimizerHelper.createComboIntent(activity, conid, null, null, null, account()?.accountId())
                    i.putExtra("atws.activity.transparent", true)
                    RoRwSwitchLogic.startActivityForIntent(activity, i, null)
                } else {
                    logger().err("Tax optimizer can not be opened without a conId.")

                }
            } else {
                logger().err(".preProcessCustomSentData UI is unbinded")
            }
            // The "openTaxOpt" event yields null on every path, so it never reaches the parent's
            // handling.
            null
        } else {
            super.preProcessCustomSentData(event, data)
        }
    }

    companion object
}
