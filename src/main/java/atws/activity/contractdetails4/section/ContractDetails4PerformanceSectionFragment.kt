/*
 * Shows a contract's performance details in a web app section and keeps the web app's performance
 * mode in step with the record. updateRecordView turns the record's contract form into a mode and
 * passes it to the nested subscription. The subscription either messages a ready web app or stores
 * the mode for the QuantityJsonRequest handshake. It registers a WebDrivenCommand when the
 * performance command is sent and unregisters it on unsubscribe. Because isSectionsHidden returns
 * true, the shared section logic gives this fragment a refresh receiver, whose broadcast calls
 * onBeforeDestroy to deactivate the subscription.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.NamedRestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import control.Control
import control.FixTagChangesSet
import control.Record
import org.json.JSONException
import org.json.JSONObject
import app.gardenor.QuantityJsonRequest
import app.gardenor.QuantityMessages
import portfolio.PositionUtils
import melneno.RestWebAppName
import melneno.WebAppHandshake
import melneno.WebAppType
import melneno.WebDrivenCommand

class ContractDetails4PerformanceSectionFragment : ContractDetails4BaseWebappFragment<ContractDetails4PerformanceSectionFragment.PerformanceSectionSubscription>() {
    override fun getWebAppType(): WebAppType =
        WebAppType.IServer

    override fun isSectionsHidden(): Boolean =
        true

    override fun loggerName(): String =
        "ContractDetails4PerformanceSectionFragment"

    override fun updateRecordView(r: Record, changes: FixTagChangesSet?) {
        val contractForm = r.contractForm()
        subscription()?.apply {
            // Mode 1 is the fallback when the record has no usable contract form, and it matches
            // the subscription's initial mode.
            var mode = 1
            if (PositionUtils.isNonZeroNumber(contractForm)) {
                try {
                    // "3" gives mode 3; a value that passes the check but is not a plain integer,
                    // such as "2.5", makes toInt throw, so mode stays 1.
                    mode = contractForm!!.toInt()
                } catch (e: NumberFormatException) {
                    // an unparsable value keeps the default mode
                }
            }
            // Runs only while a subscription exists; with none, the mode is dropped rather than
            // stored.
            setPerformanceMode(mode)
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, tradeMode: Boolean): PerformanceSectionSubscription {
        return PerformanceSectionSubscription(key, sectionDescriptor, record, fragLogic, tradeMode)
    }

    override fun clearRootView() {
        // Removes the refresh receiver that the section logic registers in onViewCreated; nothing
        // happens when the logic created none.
        sectionLogic.unregisterRefreshReceiver()
        super.clearRootView()
    }

    override fun onDestroy() {
        // Clearing the host means a refresh broadcast arriving later no longer reaches this
        // fragment's onBeforeDestroy.
        sectionLogic.detachHost()
        super.onDestroy()
    }

    override fun onBeforeDestroy() {
        val subscription: BaseSubscription? = subscription()
        // Deactivates only an active subscription; this is what a matching refresh broadcast
        // triggers through the section logic.
        if (subscription != null && subscription.isActive()) {
            subscription.setActive(false)
        }
    }

    class PerformanceSectionSubscription(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, fragLogic: ContractDetails4SectionFragLogic, tradeMode: Boolean) : ContractDetails4BaseWebappFragment.WebappSubscription(key, sectionDescriptor, record, fragLogic, tradeMode) {
        @JvmField
        var performanceMode = 1
        @JvmField
        var pendingCommand: WebDrivenCommand? = null

        override fun isFragmentUpdateEnabled(): Boolean =
            true

        override fun getCommandType(): WebDrivenCommand.Type =
            WebDrivenCommand.Type.PERF

        override fun loggerName(): String? =
            "PerformanceDetailsWebAppSubscription"

        override fun onUnsubscribe() {
            // The command saved by sendPerformanceCommand is unregistered before the web app is
            // closed; if no command was sent, pendingCommand is still null here.
            Control.instance().unregisterCommand(pendingCommand)
            closeWebApp()
            super.onUnsubscribe()
        }

        override fun onStartSubscription() {
            loadWebApp()
        }

        override fun preProcessReceivedData(incomingData: JSONObject): String? {
            try {
                // Only the "P" object is passed on; a missing "P" or any other JSON error is
                // logged and yields null.
                val subscriptions = incomingData.getJSONObject("P")
                if (logger().isDebugEnabled()) {
                    val type = incomingData.getString("T")
                    logger().log(".preProcessReceivedData type: $type data: $incomingData")
                }
                // An empty "P" object also yields null, so only non-empty payloads are forwarded
                // as JSON text.
                if (subscriptions.length() > 0) {
                    return subscriptions.toString()
                }
            } catch (e: JSONException) {
                logger().err(".preProcessReceivedData JSON processing error: " + e.message)
            }
            return null
        }

        override fun createUrlLogic(): RestWebAppUrlLogic? {
            return NamedRestWebAppUrlLogic(this, RestWebAppName.PERFORMANCE_DETAILS)
        }

        override fun createRequest(): WebAppHandshake? {
            // Uses the mode most recently stored by setPerformanceMode, so a mode set before the
            // web app is ready is delivered in the handshake.
            return QuantityJsonRequest(record().conidExch(), performanceMode)
        }

        override fun sendPerformanceCommand() {
            super.sendPerformanceCommand()
            // Marks the web app as not loaded and resets its state before the new command is
            // registered; the command is kept in pendingCommand so onUnsubscribe can unregister
            // it.
            webAppLoaded.set(false)
            resetWebAppState()
            val command = WebDrivenCommand(webAppId(), commandProcessor(), commandType.type())
            Control.instance().registerCommand(command)
            pendingCommand = command
            onCommandSent()
        }

        fun setPerformanceMode(mode: Int) {
            // Example: with current mode 1, new mode 2 and a ready web app, the mapped message is
            // sent; calling again with 2 sends nothing. The mode is stored either way.
            if (mode != performanceMode && isWebAppReady()) {
                sendMessage(QuantityMessages.PerformanceModeMapper.map(mode))
            }
            performanceMode = mode
        }
    }
}
