/*
 * Loads and keeps one impact list's data for ImpactListFragment so it survives fragment
 * reattachment. loadImpactList runs from onLoad and takes the list id from the last path segment
 * of the fragment's relative-URL argument. It requests the list, parses it into an
 * ImpactListDataModel, then on the UI thread submits the model and builds one Record per
 * instrument for the fragment's top contracts. Cached results are sent again when a fragment
 * attaches, and onRelogin clears them so the next load fetches again.
 */
package app.impact4

import android.app.Activity
import atws.activity.base.BaseFragmentHost
import atws.impact.list.ImpactListFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.app.BaseTwsPlatform
import atws.shared.web.ImpactRemoteAPI
import app.contracts.ComboContract
import control.Control
import control.Record
import org.json.JSONObject
import utils.StringCallback

class ImpactListSubscription(key: SubscriptionKey) :
    BaseSubscription(key) {

    override fun onAttach(activity: Activity?) {
    }

    override fun onFragmentAttached(fragment: BaseFragmentHost) {
        super.onFragmentAttached(fragment)
        // Sends results that are already loaded to a fragment that attaches later.
        records?.let {
            getFragment()?.showTopContracts(it)
        }
        impactData?.let {
            getFragment()?.submitDataModel(it)
        }
    }

    override fun onFinishHook(activity: Activity?) {
    }

    override fun getFragment() = super.getFragment() as ImpactListFragment?

    override fun getSubscriptionName() = "ImpactListSubscription"

    private var impactData: ImpactListDataModel? = null
    private var records: ArrayList<Record>? = null

    fun loadImpactList() {
        // Cached data means no request; a null fragment or activity only logs and returns, so
        // nothing loads until the next call.
        if (impactData == null) {
            val fragment = getFragment()
            val activity = getActivity()

            if (fragment == null) {
                log.err(".loadList fragment is null")
                return
            }

            if (activity == null) {
                log.err(".loadList activity is null")
                return
            }

            fragment.requireArguments().getString("atws.impact.web.relativeurl")!!.apply {
                // For example, "lists/abc/123" gives id "123", and a string with no slash is used
                // whole.
                val id = split("/").last()
                ImpactRemoteAPI.requestImpactList(activity, id, object : StringCallback {
                    override fun onError2(reason: String) {
                        // Only an error is shown; impactData stays null, so a later onLoad sends
                        // the request again.
                        getFragment()?.showLoadError()
                    }

                    override fun onResult(json: Any?) {
                        // A null response or a missing key throws here before impactData is
                        // assigned, so the list stays unloaded.
                        val instruments = (json as JSONObject?)!!.getJSONArray("instruments")
                        val instrumentList = mutableListOf<ImpactListDataModel.ImpactInstrument>()
                        val count = instruments.length()
                        for (i in 0 until count) {
                            instruments.getJSONObject(i).apply {
                                instrumentList += ImpactListDataModel.ImpactInstrument(
                                    conid = getInt("conid"),
                                    companyName = getString("company_name"),
                                    symbol = getString("symbol")
                                )
                            }
                        }
                        impactData = ImpactListDataModel(
                            id = json.getString("id"),
                            name = json.getString("name"),
                            description = json.getString("description"),
                            source = json.getString("source"),
                            image = json.getString("image"),
                            instruments = instrumentList
                        )

                        // Parsing runs on whatever thread delivers the callback, and the fragment
                        // and record updates are moved to the UI thread.
                        BaseTwsPlatform.runOnUiThread {
                            onDataReady()
                        }
                    }

                    private fun onDataReady() {
                        records = ArrayList<Record>().also { recordList ->
                            impactData?.also { data ->
                                getFragment()?.submitDataModel(data)
                                data.instruments.forEach {
                                    // Each instrument gets the Record for a contract with its
                                    // conid and "SMART", and that record's symbol and company name
                                    // are set from the response.
                                    val record = Control.instance().getRecord(ComboContract(it.conid, "SMART"))
                                    record.setSymbol(it.symbol)
                                    record.setCompanyName(it.companyName)
                                    recordList += record
                                }
                            }
                        }
                        // records was assigned just above, so the !! cannot fail; an empty
                        // instrument list sends an empty list.
                        getFragment()?.showTopContracts(records!!)
                    }
                })
            }
        }
    }

    override fun onLoad() {
        loadImpactList()
    }

    override fun onRelogin() {
        impactData = null
        records = null
    }
}
