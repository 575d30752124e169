/*
 * Decides how an options trading permission request proceeds and reports the outcome through one
 * of three caller-supplied Runnables. requestOptionsTradingPermissions is the entry point. For a
 * single selected account it queries that account's capabilities at once; otherwise it first shows
 * an account picker. The remote reply is searched for a pending "OPT" capability to choose between
 * the pending and request callbacks, while errors, a disabled feature and the non-impact picker
 * lead to fallback. A flag on one private shared instance blocks overlapping capability requests,
 * and two static helpers show the promo and ad sheets at most once per fragment manager.
 */
package contractdetails.bottomsheet

import account.Account
import account.AllocationDataHolder
import android.app.Activity
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import atws.activity.base.BaseFragmentLogic
import atws.impact.contractdetails3.ContractDetailsFragment
import atws.impact.options.OptionsTradingPermissionAdBottomSheetDialogFragment
import atws.impact.promo.ImpactPromoBottomSheetDialogFragment
import atws.impact.promo.ImpactPromoWebAppType
import atws.shared.account.AllocationSelectorListener
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.ui.component.AllocationSelectorController
import atws.shared.web.ImpactRemoteAPI
import control.AllowedFeatures
import control.AppType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.logging.StringUtils
import utils.PrefixedLogger2
import utils.SimulationFlag
import utils.StringCallback
import java.util.concurrent.atomic.AtomicBoolean

class OptionsUserCapabilitiesHelper {

    /**
     * Set while a capability request is outstanding and cleared by its error or result handler;
     * only the companion's single instance uses it.
     */
    private val requestInProgress = AtomicBoolean(false)

    /**
     * capabilityRequestCallback runs when no options capability is pending, pendingCallback when
     * one is, and fallback on a failed request, a parse error, a disabled feature or a non-impact
     * picker selection.
     */
    data class Callbacks(
        val capabilityRequestCallback: Runnable,
        val pendingCallback: Runnable,
        val fallback: Runnable,
    )

    companion object {
        // When on, the capability response is always treated as pending
        private val pendingLogger: SimulationFlag = SimulationFlag.OffSimulationFlag("Pending Options Trading Permissions")

        private val logger = PrefixedLogger2("OptionsUserCapabilitiesHelper->")

        private val instance = OptionsUserCapabilitiesHelper()

        @JvmStatic
        val pendingPermissionsFlag: SimulationFlag
            get() = pendingLogger

        // Scans entries in order and returns at the first whose "capability" equals "OPT".
        // Example: [{"capability":"STK"},{"capability":"OPT"}] returns true at index 1, and an
        // empty array returns false. An entry lacking the key throws JSONException, which
        // parseResponse catches.
        private fun containsOptionCapability(pendingCaps: JSONArray): Boolean {
            val pendingCapsLength = pendingCaps.length()
            for (capIndex in 0 until pendingCapsLength) {
                val capObj = pendingCaps.getJSONObject(capIndex)
                if (StringUtils.equals(capObj.getString("capability"), "OPT")) {
                    return true
                }
            }
            return false
        }

        // A null response counts as nothing pending, so the request callback runs. Every level of
        // payload.account.pendingCapabilities must exist, or JSONException is thrown.
        private fun hasPendingOptionsCapability(response: JSONObject?): Boolean {
            if (response == null) {
                return false
            }

            val pendingCaps =
                response.getJSONObject("payload")
                    .getJSONObject("account")
                    .getJSONArray("pendingCapabilities")

            return containsOptionCapability(pendingCaps)
        }

        private fun dispatchCapabilityResult(activity: Activity, response: JSONObject?, callbacks: Callbacks) {
            // The flag is tested first and || short-circuits, so while it is on the response is
            // never parsed and a malformed reply cannot reach fallback.
            if (pendingLogger.isOnOrDefault(false) || hasPendingOptionsCapability(response)) {
                activity.runOnUiThread(callbacks.pendingCallback)
            } else {
                activity.runOnUiThread(callbacks.capabilityRequestCallback)
            }
        }

        // Impact builds show an account sheet whose selection starts a capability request for that
        // account; cancelling ends the flow with no callback. Other builds attach an allocation
        // selector to the content view's first child, and any selection there runs fallback
        // instead of requesting capabilities.
        private fun showPermissionDialog(activity: Activity, fragmentManager: FragmentManager, callbacks: Callbacks) {
            if (AppType.impact()) {
                Oe2AccountBottomSheetDialogFragment.show(fragmentManager, false, object : AllocationSelectorListener {
                    override fun onCancel() {
                        // do nothing
                    }

                    override fun onAccountSelected(account: Account?) {
                        if (account != null) {
                            requestCapabilitiesForAccount(activity, account.accountCode(), callbacks)
                        }
                    }

                    override fun getAccountIds(): List<String> {
                        return ArrayList<String>().also {
                            AllocationDataHolder.generateAccountList(2L).forEach { acc -> it.add(acc.accountOrAllocId()) }
                        }
                    }
                })
            } else {
                // If the content view or its first child is missing, nothing is shown and no
                // callback runs.
                activity.findViewById<ViewGroup>(android.R.id.content)?.run {
                    getChildAt(0)?.run {
                        AllocationSelectorController(this).apply {
                            setRowHeight(2L)
                            setCollapsed(true)
                            addListener { callbacks.fallback.run() }
                        }.show()
                    }
                }
            }
        }

        private fun requestCapabilitiesForAccount(activity: Activity, accountCode: String, callbacks: Callbacks) {
            // While another request is in flight the call returns silently, so a repeated tap gets
            // no callback of its own.
            if (instance.requestInProgress.get()) {
                return
            }
            instance.requestInProgress.compareAndSet(false, true)
            // The error path posts fallback and clears the flag. The result path goes through
            // parseResponse, whose finally clears the flag after either dispatch or the JSON
            // catch.
            ImpactRemoteAPI.requestAccountCapabilities(activity, accountCode, object : StringCallback {
                override fun onError2(reason: String) {
                    activity.runOnUiThread(callbacks.fallback)
                    instance.requestInProgress.compareAndSet(true, false)
                }

                override fun onResult(data: Any?) {
                    parseResponse(data as JSONObject?)
                }

                private fun parseResponse(response: JSONObject?) {
                    try {
                        if (logger.isDebugEnabled) {
                            logger.debug("requestUserAccountCapabilities response: $response")
                        }
                        dispatchCapabilityResult(activity, response, callbacks)
                    } catch (e: JSONException) {
                        logger.error("Failed to parse client capabilities response", e)
                        activity.runOnUiThread(callbacks.fallback)
                    } finally {
                        instance.requestInProgress.compareAndSet(true, false)
                    }
                }
            })
        }

        // Disabled promos go straight to fallback. With the feature allowed but no selected
        // account, only a warning is logged and no callback runs.
        fun requestOptionsTradingPermissions(activity: AppCompatActivity, callbacks: Callbacks) {
            val fragmentManager = activity.supportFragmentManager
            if (AllowedFeatures.isOptionsPromoAllowed()) {
                val account = ContractDetailsFragment.getAppSettings().selectedAccount
                if (account != null) {
                    if (account.isSingleAccount) {
                        requestCapabilitiesForAccount(activity, account.account(), callbacks)
                    } else {
                        showPermissionDialog(activity, fragmentManager, callbacks)
                    }
                } else {
                    logger.warn("requestOptionsTradingPermissions account is null")
                }
            } else {
                activity.runOnUiThread(callbacks.fallback)
            }
        }

        @JvmStatic
        fun showPromoDialog(fragmentManager: FragmentManager, type: ImpactPromoWebAppType) {
            // Running pending transactions first lets findFragmentByTag see a sheet whose show()
            // was committed but not yet executed, so two quick calls add only one. A manager that
            // is not safe only produces a debug log.
            if (BaseFragmentLogic.isManagerSafe(fragmentManager)) {
                fragmentManager.executePendingTransactions()
                if (fragmentManager.findFragmentByTag("promo") == null) {
                    ImpactPromoBottomSheetDialogFragment.newInstance(type)
                        .show(fragmentManager, "promo")
                }
            } else {
                logger.debug("OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsDialog: fragment mgr already destroyed")
            }
        }

        @JvmStatic
        fun showAdDialog(fragmentManager: FragmentManager) {
            if (BaseFragmentLogic.isManagerSafe(fragmentManager)) {
                // Same guard as showPromoDialog, using the dialog class name as the tag.
                fragmentManager.executePendingTransactions()
                if (fragmentManager.findFragmentByTag("OptionsTradingPermissionAdBottomSheetDialogFragment") == null) {
                    OptionsTradingPermissionAdBottomSheetDialogFragment.create()
                        .show(fragmentManager, "OptionsTradingPermissionAdBottomSheetDialogFragment")
                }
            } else {
                logger.debug("OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsLegacyDialog: fragment mgr already destroyed")
            }
        }
    }
}
