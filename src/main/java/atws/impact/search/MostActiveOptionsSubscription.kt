/*
 * Fetches a list of most-active instruments and hands it to the MostActiveFragment of whichever
 * host is attached. subscribe sends one request, an explore request or a volume-side request
 * depending on optionsMode, with a ContractsJsonHandler that answers through onContracts or
 * onError. Both answers store the list and error flag, then refresh the attached fragment. A
 * fragment resumed later reads the same stored state.
 */
package atws.impact.search

import android.app.Activity
import app.attrs.SubscriptionMgr
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentHost
import atws.impact.explore.ExploreTopDialects
import atws.shared.activity.base.BaseSubscription
import app.contracts.VolumeSideRequest
import control.Control
import app.fix.FixMessage
import org.json.JSONObject
import melneno.ImpactExploreRequest

open class MostActiveOptionsSubscription(key: BaseSubscription.SubscriptionKey, val optionsMode: Boolean) : BaseSubscription(key),
    ContractsJsonHandler.ContractsListener {

    /**
     * Passed to the fragment with the list so it can tell a failure from an empty result.
     */
    private var hasError = false
    /**
     * Null until the first answer, and null again after an error.
     */
    private var instruments: ArrayList<InstrumentInfo>? = null
    /**
     * Non-null only while a sent request is unanswered, so unsubscribe knows whether anything
     * needs cancelling.
     */
    private var requestId: String? = null

    init {
        SubscriptionMgr.setSubscription(this)
    }

    override fun onError(reason: String?) {
        logger().log("onInstrumentsReceivedFailure(reason = $reason)")
        hasError = true
        setInstruments(null)
    }

    override fun onActivityAttached(activity: Activity?) {
        onActivityCreated(activity as BaseActivity?)
    }

    override fun onActivityDetached(activity: Activity?) {
        onActivityStarted(activity as BaseActivity?)
    }

    override fun onFragmentAttached(fragmentProxy: BaseFragmentHost) {
        super.onFragmentAttached(fragmentProxy)
    }

    override fun onFragmentResumed(fragmentProxy: BaseFragmentHost) {
        super.onFragmentResumed(fragmentProxy)
        // Shows whatever was last received, so a fragment that returns after the data arrived
        // still gets it.
        updateFragment(fragmentProxy)
    }

    open fun onActivityCreated(activity: BaseActivity?) {}

    open fun onActivityStarted(activity: BaseActivity?) {}

    /**
     * Clearing requestId marks the request finished. With no host attached, the data is only
     * stored and shown on the next resume.
     */
    private fun setInstruments(instruments: ArrayList<InstrumentInfo>?) {
        requestId = null
        this.instruments = instruments
        val fragmentHost = fragmentHost
        if (fragmentHost != null) {
            updateFragment(fragmentHost)
        }
    }

    private fun updateFragment(fragmentHost: BaseFragmentHost) {
        // The cast throws if the host's fragment is not a MostActiveFragment.
        val fragment = fragmentHost.getFragment4() as MostActiveFragment
        fragment.updateContracts(instruments, hasError)
    }

    override fun getName() = "MostActiveOptionsSubscription"

    override fun subscribe() {
        // Options mode asks the explore endpoint; otherwise the volume-side list is requested
        var request: FixMessage
        if (optionsMode) request = ImpactExploreRequest(ExploreTopDialects.MOST_ACTIVE_OPTIONS.codeName())
        else request = VolumeSideRequest.createVolumeSide()
        val handler = ContractsJsonHandler(this)
        requestId = Control.getInstance().sendMessage(request, handler)
    }

    override fun unsubscribe() {
        // Skipped once an answer has arrived, because setInstruments clears requestId.
        if (requestId != null) {
            Control.getInstance().cancelRequest(requestId!!)
            requestId = null
        }
    }

    override fun onContracts(instruments: ArrayList<InstrumentInfo>) {
        hasError = false
        setInstruments(instruments)
    }

    class InstrumentInfo(jsonData: JSONObject) {
        /**
         * getString throws JSONException if conidEx is missing; the other fields fall back to an
         * empty string through optString.
         */
        private val conidEx: String = jsonData.getString("conidEx")
        private val symbol: String = jsonData.optString("symbol")
        private val description: String = jsonData.optString("description")
        private val secType: String = jsonData.optString("secType")

        fun getConidEx() = conidEx

        fun getSymbol() = symbol

        fun getDescription() = description

        fun getSecType() = secType

        companion object
    }
}
