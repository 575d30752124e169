/*
 * Hosts a contract list inside a child fragment frame and switches among three states: a loading
 * indicator, a no-results panel, and the list itself. Subclasses supply the layout, the search
 * mode and the way a list is shown. This class finds its views in onViewReady, creates the
 * subscription in onCreateGuarded2 and calls initContent on every resume. Result handlers hide the
 * loader and then either show the list or fill in the no-results message, which can link to lens
 * settings. Returning from that settings screen puts the subscription back into loading.
 */
package atws.activity.selectcontract

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.activity.base.BaseFragment
import atws.activity.base.BaseFragmentLogic
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.search.ImpactQueryContractSubscription
import atws.impact.search.IndustryAdapter
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil
import com.google.android.material.snackbar.Snackbar
import app.nav.AppFacade
import resources.StringResources
import utils.CommonUtils2
import java.util.ArrayList

abstract class BaseQuoteListContainerFragment : BaseFragment<ImpactQueryContractSubscription>(), ImpactQuotesPredefinedFragment.QuotesLoader {
    /**
     * Placeholder until onAttachGuarded2 replaces it with the theme's colorAccent; it tints the
     * second part of the preference-not-set message.
     */
    private var accentColor = Color.MAGENTA

    /**
     * These views are assigned in onViewReady through the setters below, so any getter or handler
     * that touches them before then throws, because the lateinit properties are still unset.
     */
    private lateinit var listLoading: View
    private lateinit var noResults: View
    private lateinit var noResultsText: TextView
    private lateinit var noResultsMessage: TextView
    private lateinit var recentHeader: TextView

    abstract fun isImpactSearchMode(): Boolean

    open fun onPostInit() {

    }

    abstract fun initContent(view: View)

    /**
     * The host check comes first because asking a fragment that is not attached for its
     * childFragmentManager throws, so a detached fragment reports no list.
     */
    fun isContractListShown() = host != null && childFragmentManager.findFragmentById(R.id.contract_list_fragment_frame) != null

    abstract fun showContractList(contracts: List<*>, isTopContract: Boolean)

    /**
     * commitNow removes the list synchronously, so isContractListShown returns false straight
     * after this call; nothing happens when the frame is already empty.
     */
    fun removeChildFragment() {
        val fragment = childFragmentManager.findFragmentById(R.id.contract_list_fragment_frame)
        if (fragment != null) {
            val fragmentTransaction = childFragmentManager.beginTransaction()
            fragmentTransaction.remove(fragment)
            fragmentTransaction.commitNow()
        }
    }

    override fun createFragmentHelper(): BaseFragmentLogic {
        val model = getModel2()
        // Keeps the subscription alive across the fragment's lifecycle
        val onEnsureSubscriptionLogic =
            object : BaseFragmentLogic(this, model) {
                override fun keepsSubscription(): Boolean = true
            }
        return onEnsureSubscriptionLogic
    }

    override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, vararg extraData: Any): ImpactQueryContractSubscription {
        val arguments = arguments
        // Null when there are no arguments or the key is absent; the value goes straight to the
        // subscription along with the subclass's search mode.
        val requiredDerivativeSecType = arguments?.getString("atws.selectcontract.required_derivative_sec_type")
        return ImpactQueryContractSubscription(subscriptionKey, isImpactSearchMode(), requiredDerivativeSecType)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(getLayoutId10(), container, false)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Runs on every resume, not only the first, so subclasses rebuild their content each time
        // the fragment comes back.
        initContent(requireView())
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        setRecentHeader(view.findViewById(R.id.recent_header))
        setListLoading(view.findViewById(R.id.list_loading))
        setNoResults(view.findViewById(R.id.no_results))
        // Both text views are looked up inside the no-results panel, so the panel has to be
        // assigned first.
        setNoResultsText(getNoResults().findViewById(R.id.no_result_message))
        setNoResultsMessage(getNoResults().findViewById(R.id.no_result_details))
    }

    abstract fun getLayoutId10(): Int

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult2(requestCode, resultCode, data)
        // Returning from the lens settings screen opened by onImpactLensSettingsClick puts the
        // subscription back into loading, whatever the result code.
        if (requestCode == ActivityRequestCodes.IMP_LENS_SETTINGS) {
            val subscription = getSubscription()
            subscription?.setLoading(true)
        }
    }

    fun handleContractsResult(result: List<*>, error: String?) {
        if (error == null) {
            // An empty list shows the panel with a blank, non-clickable details line, which clears
            // any settings link left behind by the preference-not-set message.
            if (result.isEmpty()) {
                getNoResults().visibility = View.VISIBLE
                getListLoading().visibility = View.GONE
                getNoResultsMessage().text = ""
                getNoResultsMessage().setOnClickListener(null)
            } else {
                showContractList(result, false)
            }
        }
    }

    open fun onIndustriesLoaded(result: ArrayList<IndustryAdapter.Industry>, error: String?) {

    }

    /**
     * The base version only switches to the loading state; the disclaimer data is not used here.
     */
    open fun showDisclaimer(disclaimerData: IndustryAdapter.Industry) {
        getRecentHeader().visibility = View.GONE
        getNoResults().visibility = View.GONE
        getListLoading().visibility = View.VISIBLE
    }

    fun showRecentHeader() {
        getRecentHeader().visibility = View.VISIBLE
        getRecentHeader().setText(R.string.IMPACT_RECENTLY_SEARCHED)
    }

    fun onPopularLoadFailed(error: String?) {
        if (error == null) {
            CommonUtils2.logError("ImpactQueryContractActivity - Could not load popular.")
            getListLoading().visibility = View.GONE
            getNoResults().visibility = View.VISIBLE
            getNoResultsMessage().text = ""
            getNoResultsMessage().setOnClickListener(null)
        }
    }

    fun handleTopContracts(topContract: List<*>, isPreferenceNotSet: Boolean) {
        if (topContract.isEmpty()) {
            getListLoading().visibility = View.GONE
            getNoResults().visibility = View.VISIBLE
            if (isPreferenceNotSet) {
                val firstText = StringResources.getString(R.string.IMPACT_PREFERENCE_NOT_SET_1)
                val secondText = StringResources.getString(R.string.IMPACT_PREFERENCE_NOT_SET_2)
                // Example: a first part "Set" (3 chars) and a second part "preferences" give "Set
                // preferences" (15 chars); the span covers 3 to 15, so the joining space and the
                // second part take the accent colour.
                val text = SpannableString(firstText + " " + secondText)
                text.setSpan(ForegroundColorSpan(accentColor), firstText.length, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                getNoResultsMessage().text = text
                // Only this branch makes the message tappable; the other branch removes the
                // listener so an old settings link does not stay active.
                getNoResultsMessage().setOnClickListener { view -> onImpactLensSettingsClick(view) }
            } else {
                getNoResultsMessage().text = StringResources.getString(R.string.IMPACT_TRY_DIFFERENT_FILTER)
                getNoResultsMessage().setOnClickListener(null)
            }
        } else {
            showContractList(topContract, false)
        }
    }

    fun showTopMoversError() {
        CommonUtils2.logError("QuoteListContainerFragment - Could not load top movers.")
        getListLoading().visibility = View.GONE
        getNoResults().visibility = View.VISIBLE
        getNoResultsMessage().text = StringResources.getString(R.string.IMPACT_TRY_DIFFERENT_FILTER)
        getNoResultsMessage().setOnClickListener(null)
    }

    fun getListLoading() = listLoading

    fun getNoResultsText() = noResultsText

    fun setRecentHeader(recentHeader: TextView) {
        this.recentHeader = recentHeader
    }

    fun setListLoading(listLoading: View) {
        this.listLoading = listLoading
    }

    fun setNoResults(noResults: View) {
        this.noResults = noResults
    }

    fun setNoResultsMessage(noResultsMessage: TextView) {
        this.noResultsMessage = noResultsMessage
    }

    fun setNoResultsText(noResultsText: TextView) {
        this.noResultsText = noResultsText
    }

    fun getNoResults() = noResults

    fun getNoResultsMessage() = noResultsMessage

    fun getRecentHeader() = recentHeader

    /**
     * Does nothing when the fragment has no view, for example after its view has been destroyed.
     */
    fun showSnackbar(errorMessage: String?) {
        view?.let { view ->
            Snackbar.make(view, errorMessage!!, Snackbar.LENGTH_SHORT).show()
        }
    }

    fun onImpactLensSettingsClick(view: View) {
        // The settings intent is built from the message view's context, and its result returns to
        // onActivityResult2 under IMP_LENS_SETTINGS.
        val context = getNoResultsMessage().context
        val intent = AppFacade.instance().getImpLensSettingStartIntent(context)
        startActivityForResult(intent, ActivityRequestCodes.IMP_LENS_SETTINGS)
    }

    override fun onAttachGuarded2(context: Context) {
        super.onAttachGuarded2(context)
        accentColor = BaseUIUtil.getThemeColor(context, R.attr.colorAccent)
    }

    override fun onCreateGuarded2(bundle: Bundle?) {
        getOrCreateSubscription()
    }
}
