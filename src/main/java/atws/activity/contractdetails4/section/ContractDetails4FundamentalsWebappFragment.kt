/*
 * Shows the fundamentals section of contract details as a web app whose widgets the user can hide,
 * and keeps each tab's widget visibility in saved sections. Messages from the web app with the
 * handle_widget action go through FundamentalsWebappSubscription.preProcessCustomSentData. That
 * method either stores the requested visibility at once or has the fragment show a yes/no prompt.
 * A yes answer comes back through the fragment result listener under PROMPT, which calls
 * hideWidget to save the change and tell the web app to hide the widget. The subscription listens
 * for local broadcasts only while subscribed and reloads when its tab's sections editor closes;
 * its URL carries the visible widgets as CSV plus feature flags.
 */
package atws.activity.contractdetails4.section

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ReplaceParamUrlLogic
import atws.activity.contractdetails4.ContractDetails4SectionsHelper
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.app.TwsApp
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.MobileTool
import common.StringCompare
import control.Record
import app.contracts.ContractDescription2
import java.util.concurrent.atomic.AtomicBoolean
import localization.Localizer
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.CommonUtils2
import utils.JsonUtils
import utils.UrlBuilder
import utils.dialog.TwsDialogFragment
import utils.dialog.TwsDialogFragmentParams
import melneno.WebAppWidget

abstract class ContractDetails4FundamentalsWebappFragment(
) : ContractDetails4BaseWebappFragment<ContractDetails4FundamentalsWebappFragment.FundamentalsWebappSubscription>() {

    /**
     * Both features are declared supported and available, matching the two flags that composeURL
     * appends to the web app URL.
     */
    override fun createWebAppProcessor(): Gen2BaseWebAppProcessor {
        // the same map serves as supported and available functionalities
        val features = mapOf(
            "supportsHandleWidget" to true,
            "supportsClosePrompt" to true
        )
        return Gen2BaseWebAppProcessor(
            this,
            features,
            features
        )
    }

    override fun onViewReady(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewReady(view, savedInstanceState)

        // Registered on the child fragment manager because showWidgetHiddenPrompt shows its dialog
        // there under the same PROMPT key; the widget tag comes back in the dialog's EXTRA bundle.
        childFragmentManager.setFragmentResultListener(
            PROMPT, this
        ) { _, result: Bundle ->
            if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") != 1) return@setFragmentResultListener
            // A missing extra or tag yields an empty tag, which is passed to hideWidget as is.
            requireSubscription().hideWidget(result.getBundle("EXTRA")?.getString(WIDGET_TAG) ?: "")
        }
    }

    override fun hasCustomWebAppHandling() = true

    override fun createSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        isMktDataAvailable: Boolean
    ) = FundamentalsWebappSubscription(
        subscriptionKey,
        sectionDescriptor,
        record,
        fragLogic,
        isMktDataAvailable
    )

    /**
     * Asks whether to hide the widget, naming it by caption; its tag is stored in the dialog
     * extras so the result listener knows which widget to hide.
     */
    private fun showWidgetHiddenPrompt(widget: WebAppWidget) = TwsDialogFragment.tryShow(
        childFragmentManager,
        TwsDialogFragmentParams(
            id = "234",
            isSuppressible = false,
            desc = Localizer.getFormattedString(R.string.FUNDAMENTALS_WIDGET_HIDDEN_PROMPT, widget.caption()),
            okText = Localizer.getString(R.string.YES),
            cancelText = Localizer.getString(R.string.NO)
        ),
        PROMPT,
        bundleOf(WIDGET_TAG to widget.tag())
    )

    /**
     * Subscription that intercepts handle_widget messages, saves widget visibility and builds a
     * URL that reflects the visible widgets.
     */
    open class FundamentalsWebappSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        fragLogic: ContractDetails4SectionFragLogic,
        isMktDataAvailable: Boolean
    ) : ContractDetails4BaseWebappFragment.WebappSubscription(
        subscriptionKey, sectionDescriptor,
        record, fragLogic, isMktDataAvailable
    ) {

        // reloads the web app when the sections editor of this tab gets closed
        private val sectionsListChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(
                context: Context?,
                intent: Intent?
            ) {
                // Reloads only while subscribed and only when the broadcast's tab id equals this
                // section's server code name, so closing another tab's editor is ignored.
                if (intent != null && isSubscribed() && StringCompare.isEqual(
                        intent.getStringExtra("atws.contractdetails4.tabId"),
                        serverCodeName
                    )
                ) {
                    reload()
                }
            }
        }

        // Read by the receiver only when a broadcast arrives, after construction, so declaring it
        // below the receiver object does not leave it unset in onReceive.
        private val serverCodeName = fragLogic.sectionDescriptor.iServerCodeName()

        // Returns null for ignored and handled actions; any other action is delegated to the base
        // class, whose result is passed back.
        override fun preProcessCustomSentData(
            rawMessage: JSONObject,
            action: String?
        ): String? {
            if (isIgnoredAction(action)) return null

            when {
                // A handle_widget message must carry a data object with a name; if either is
                // missing, a warning is logged and nothing changes.
                CommonUtils2.equalsIgnoreCase("handle_widget", action) -> {
                    val widgetObj = rawMessage.optJSONObject("data")
                    val widgetName = widgetObj?.let { JsonUtils.optStringOrNull(it, "name") }

                    if (widgetObj == null || widgetName == null) {
                        logger().warning(".preProcessCustomSentData action: $action widget name is missed")
                        return null
                    }

                    when {
                        // An explicit showClosePrompt in the message wins, and when it is absent
                        // the shared companion flag decides. True shows the prompt and leaves the
                        // change to the user's answer; false applies the hide value directly, and
                        // a missing hide value only logs a warning.
                        JsonUtils.optBooleanOrNull(widgetObj, "showClosePrompt")
                            ?: ContractDetails4FundamentalsWebappFragment.showClosePromptFlag().get() -> {
                            promptForWidget(widgetName)
                        }

                        else -> JsonUtils.optBooleanOrNull(widgetObj, "hide")?.let {
                            updateWidgetVisibility(widgetName, it)
                        }
                            ?: logger().warning(".preProcessCustomSentData action: $action hide property is missed")
                    }
                }

                else -> return super.preProcessCustomSentData(rawMessage, action)
            }
            return null
        }

        // stores the widgets visibility; without saved sections all known widgets are taken as visible
        fun updateWidgetVisibility(
            widgetName: String,
            hide: Boolean
        ) {
            val conid = sectionDescriptor.iServerCodeName()
            // Empty when no sections are saved for this server code name, which switches to
            // building the list from the known widgets.
            val defaultVisibleWidgets = ContractDetails4SectionsHelper.loadSavedSectionPairs(conid)
            val widgets = WebAppWidget.getWidgets(conid)
            // Example: with no saved pairs, widgets A and B, name B and hide true, the result is
            // (A,true),(B,false). With saved (A,false),(B,true), name A and hide false, it is
            // (A,true),(B,true). A name absent from the saved pairs leaves them unchanged.
            val newWidgetPairs = when {
                defaultVisibleWidgets.isEmpty() -> when {
                    // No saved pairs and no known widgets leave nothing to build, which ends in
                    // the warning below.
                    widgets == null -> null
                    else -> widgets.map { widget ->
                        val tag = widget.tag()
                        tag to
                                if (tag == widgetName) !hide else true
                    }.toList()
                }

                else -> defaultVisibleWidgets.map {
                    when (it.first) {
                        widgetName -> it.copy(second = !hide)
                        else -> it
                    }
                }
            }
            when {
                // Saves the rebuilt pairs under the same server code name used to load them.
                newWidgetPairs != null -> ContractDetails4SectionsHelper.saveSections(
                    conid,
                    newWidgetPairs,
                    true
                )

                else -> logger().warning(".preProcessCustomSentData action: handle_widget can't build list of widgets")
            }
        }

        // Saves the widget as hidden first, then sends the web app a handle_widget message with
        // hide true for that tag.
        fun hideWidget(tag: String) {
            updateWidgetVisibility(tag, true)
            sendToWebApp(JSONObject().put(
                "action",
                "handle_widget"
            ).put(
                "data",
                JSONObject()
                    .put("name", tag)
                    .put("hide", true)
            ))
        }

        // Listens for SECTIONS_EDITOR_CLOSED on the local broadcast manager of the application
        // context; the receiver itself filters by tab id.
        fun registerSectionsReceiver() {
            LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext).registerReceiver(
                sectionsListChangedReceiver, IntentFilter("SECTIONS_EDITOR_CLOSED")
            )
        }

        // Shows the prompt only when the saved state is a fundamentals fragment and a widget with
        // the given tag is known for this server code name; otherwise nothing happens.
        fun promptForWidget(widgetName: String) {
            getSavedState()?.let { fragment ->
                WebAppWidget
                    .getWidgets(sectionDescriptor.iServerCodeName())
                    ?.firstOrNull { StringCompare.isEqual(it.tag(), widgetName) }
                    ?.let { widget ->
                        when (fragment) {
                            is ContractDetails4FundamentalsWebappFragment -> fragment.showWidgetHiddenPrompt(widget)
                        }
                    }
            }
        }

        // Registers after the base subscribe, and onUnsubscribe unregisters before the base
        // unsubscribe, so the receiver is active only between the two calls.
        override fun onSubscribe() {
            super.onSubscribe()
            registerSectionsReceiver()
        }

        fun unregisterSectionsReceiver() {
            LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext)
                .unregisterReceiver(sectionsListChangedReceiver)
        }

        override fun onUnsubscribe() {
            unregisterSectionsReceiver()
            super.onUnsubscribe()
        }

        override fun getSubscriptionName() = "FundamentalsWebappSubscription"

        override fun createMobileToolParams(
            fieldsToShow: List<*>?,
            ownerName: String?
        ) = WidgetsMobileToolParams(ownerName, fieldsToShow)

        inner class WidgetsMobileToolParams(
            ownerName: String?,
            fieldsToShow: List<*>?
        ) : WebDrivenMobileToolParams(
            ownerName,
            fieldsToShow
        ) {
            override fun contractRecord() = this@FundamentalsWebappSubscription.record

            // Disclosures get no contract description. Every other tool gets a simple description
            // built from the record's underlying, security type, maturity, strike, right,
            // multiplier and exchange.
            override fun contractDescription(mobileTool: MobileTool): String? = when (mobileTool) {
                MobileTool.DISCLOSURES -> null
                else -> {
                    val record = this@FundamentalsWebappSubscription.record
                    ContractDescription2.describeContractSimple(
                        record.underlying(),
                        record.secType(),
                        record.maturity(),
                        record.strike(),
                        record.right(),
                        record.multiplier(),
                        record.exchange()
                    ).toString()
                }
            }
        }

        override fun createUrlLogic(): RestWebAppUrlLogic = SubscriptionUrlLogic()

        // Includes this subscription's account and uses the APPEND injection method for URL
        // parameters.
        open inner class SubscriptionUrlLogic : ReplaceParamUrlLogic(
            webAppParams,
            this@FundamentalsWebappSubscription
        ) {
            override fun appendsAccount() = true
            override fun getAccount() = this@FundamentalsWebappSubscription.account()
            override fun urlParamInjectMethod() = RestWebAppUrlLogic.UrlParamInjectMethod.APPEND

            override fun composeURL(holder: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
                // Starts from the base URL and adds a widgets parameter holding the CSV of visible
                // sections for this record and server code name, so the page opens with the saved
                // visibility.
                var builder = UrlBuilder.appendParam(
                    super.composeURL(holder),
                    "widgets",
                    ContractDetails4SectionsHelper.getVisibleSectionsCsv(
                        this@FundamentalsWebappSubscription.record,
                        this@FundamentalsWebappSubscription.sectionDescriptor.iServerCodeName()
                    )
                )
                val tool = MobileTool.FEEDBACK
                val featureFlagId = tool.featureFlagId()
                // The feedback tool's support flag is added only when the tool has a feature flag
                // id, which is used as the parameter name.
                if (featureFlagId != null) {
                    builder = UrlBuilder.appendBoolean(
                        builder,
                        featureFlagId,
                        tool.isSupported()
                    )
                }
                // Mirrors the features declared in createWebAppProcessor so the page sees the same
                // two capabilities in its URL.
                UrlBuilder.appendBoolean(builder, "supportsHandleWidget", true)
                UrlBuilder.appendBoolean(builder, "supportsClosePrompt", true)
                return builder
            }

            // Resolves the contract id from the record, the base id and whether market data is
            // enabled, logging through this subscription's logger.
            override fun getContractId() = ContractDetailsActUtils.resolveConidEx(
                this@FundamentalsWebappSubscription.logger(),
                this@FundamentalsWebappSubscription.record,
                super.getContractId(),
                this@FundamentalsWebappSubscription.isMktDataEnabled
            )
        }
    }

    companion object {
        // when the web app does not tell whether to show the close prompt, this flag decides
        private val showClosePrompt = AtomicBoolean()

        /**
         * Returns the shared AtomicBoolean itself so callers can set the fallback. It starts
         * false, so without a message flag or a set call, widgets change without a prompt.
         */
        @JvmStatic
        fun showClosePromptFlag(): AtomicBoolean = showClosePrompt

        /**
         * Request key shared by the dialog and the fragment result listener; WIDGET_TAG names the
         * extra that holds the widget tag.
         */
        private const val PROMPT = "ContractDetails4FundamentalsWebappFragment.PROMPT"
        private const val WIDGET_TAG = "ContractDetails4FundamentalsWebappFragment.WIDGET_TAG"
    }
}
