package atws.activity.contractdetails4.section

import account.AccountModel
import android.content.Context
import android.os.Bundle
import android.view.View
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentHost
import atws.activity.contractdetails.SubscriptionFactory
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.ContractDetails4Host
import atws.activity.contractdetails4.ContractDetailsViewModel as ContractDetails4MainModel
import atws.activity.contractdetails4.FragmentRecordBinder
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.MobileTool
import atws.shared.web.WebAppParams
import app.logging.StringUtils
import app.contracts.ComboContract
import app.contracts.SecurityType
import control.Control
import control.FixTagChangesSet
import control.Record
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.quote.QuotePersistentItem
import melneno.WebAppHandshake
import melneno.WebAppType
import melneno.WebDrivenCallback
import ssoserver.BrowserType

/**
 * This is an abstraction of contractDetaisl4 section fragment that uses webapp subscription internally
 *
 * Used by section fragment please also see ContractDetails4BaseFragment
 */
abstract class ContractDetails4BaseWebappFragment<SubsT : ContractDetails4BaseWebappFragment.WebappSubscription> : RestWebAppFragment<SubsT>(), ContractDetails4Fragment {

    private var sectionLogic: ContractDetails4SectionFragLogic? = null

    override fun isSsoSupported() = false

    override fun createWebAppProcessor(): Gen2BaseWebAppProcessor = Gen2BaseWebAppProcessor(this)

    override fun getLayoutId(): Int = R.layout.web_driven_layout_webview_in_nestedscrollview

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        super.onCreateGuarded2(savedInstanceState)

        (getOrCreateSubscription() as WebappSubscription).also {
            // Only on a fresh create, with no saved state, is a leftover pending refresh cleared.
            // After a restore it stays set.
            if (savedInstanceState == null && it.isRefreshPending) {
                it.setRefreshPending(false)
            }
        }
    }

    override fun getWebAppType(): WebAppType = WebAppType.RestApi_SSO_JSI

    override fun getTabConfig(): SubscriptionFactory? = activity?.let {
        (it as? SubscriptionFactory)
    }

    override fun onViewReady(v: View, savedInstanceState: Bundle?) {
        super.onViewReady(v, savedInstanceState)

        getSectionLogic().onViewCreated(v)
    }

    override fun getContractDetailsLog(): ContractDetails4MainModel? = getSectionLogic().mainModel

    override fun hasTitleBar(): Boolean = false

    override fun shouldRefreshOnResume(): Boolean = false

    override fun onAttach(context: Context) {
        // Created before super.onAttach. getSectionLogic throws IllegalStateException until this
        // has run.
        sectionLogic = ContractDetails4SectionFragLogic(arguments, this)

        super.onAttach(context)
    }

    override fun onDestroy() {
        sectionLogic?.detachHost()

        super.onDestroy()
    }

    /**
     * this is used to override final createSubscription() method
     *
     * @return subscription related to this section
     */
    abstract fun createSubscription(key: BaseSubscription.SubscriptionKey, logic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, hasBidAsk: Boolean): WebappSubscription

    final override fun createSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): WebappSubscription {
        val logic = getSectionLogic()
        val record = logic.record

        // hasBidAsk is true for listed security types and for BAG, and for every type in a
        // section that allows market data.
        return createSubscription(key, logic, logic.sectionDescriptor, record, isMktDataAllowed() || isSpecialSecType(record.secTypeObj()))
    }

    /**
     * Whether the section takes market data for a contract of any security type; off by default,
     * so only listed types and BAG get it.
     */
    open fun isMktDataAllowed() = false

    /**
     * Whether the section's subscription handles the page's own actions itself; when not, those
     * actions are dropped (see WebappSubscription.isIgnoredAction).
     */
    open fun hasCustomWebAppHandling() = false

    override fun isRetainOnStop(): Boolean = false

    open fun isSpecialSecType(secType: SecurityType): Boolean = secType.isListed || secType == SecurityType.BAG

    override fun getSectionLogic(): ContractDetails4SectionFragLogic {
        return sectionLogic ?: throw IllegalStateException("Fragment logic was not initialized")
    }

    override fun getSubscriptionKey(additionalRefinement: String, parentKey: BaseSubscription.SubscriptionKey?, carouselIndex: Int): BaseSubscription.SubscriptionKey {
        // Appends the conid to the refinement, so sections for different contracts get different
        // keys. For example, "abc" with conid 1234 becomes "abc_1234".
        return super.getSubscriptionKey(additionalRefinement + "_" + getSectionLogic().conid, parentKey, carouselIndex)
    }

    /**
     * Rest/webapp subscription that registers itself in subscription manager
     */
    abstract class WebappSubscription(key: BaseSubscription.SubscriptionKey,
                                      val sectionDescriptor: ContractDetails4SectionDescriptor,
                                      val record: Record,
                                      private var sectionLogic: ContractDetails4SectionFragLogic?,
                                      val isMktDataEnabled: Boolean) : RestWebAppSubscription(key, sectionDescriptor.restWebAppDataHolder(record)) {

        protected val recordBinder: FragmentRecordBinder?

        init {
            // Section logic must be passed in non-null, because getSectionLogic throws during
            // construction otherwise. The subscription is bound at the section's carousel index.
            getSectionLogic().subscriptionManager?.also {
                it.bindSubscription(this, getSectionLogic().carouselIndex)
            } ?: logger.error(".constructor can't register subscription. CD subscription manager was not found")

            // createRecordBinder is open and called from init, so an override runs before any
            // subclass property is initialized.
            recordBinder = createRecordBinder()
        }

        /**
         * Returns null when there is no section logic or no contract details.
         */
        override fun findRecord(conidExStr: String): Record? = sectionLogic?.run {
            contractDetails?.run {
                Control.getInstance().getRecordWithName(ComboContract(conidExStr), defaultPeriod)
            }
        }

        open fun shouldFinishActivity() = false

        /** Set once the page was given the contract's conid extra; a subscription gives it once. */
        var isConidSent = false

        /** Whether the subscription is active; records reach the fragment only then. */
        val isSubscriptionActive: Boolean
            get() = isActive()

        fun record(): Record = record

        /** The page-loaded flag, under the name the sections reset it by. */
        val webAppLoaded: AtomicBoolean
            get() = pageLoaded

        /** The handshake of the page is the section's request to the server. */
        override fun createHandshake(): WebAppHandshake? = createRequest()

        /** The section's request to the server; the common handshake by default. */
        open fun createRequest(): WebAppHandshake? = super.createHandshake()

        /** The server's messages for the page start here: the section sends its command. */
        override fun startCommand() = sendPerformanceCommand()

        /** Registers the command of the page, so the server's answers reach it. */
        open fun sendPerformanceCommand() = super.startCommand()

        /** A command of the section went out: the page shows its loading state until it loads. */
        open fun onCommandSent() = onLoadingStarted()

        /** The page starts a new session (see resetSession). */
        fun resetWebAppState() = resetSession()

        /** What takes the server's answers to the section's command. */
        fun commandProcessor(): WebDrivenCallback = commandCallback()

        /** The page is closed in its view; the screen that holds the section stays. */
        fun closeWebApp() = cleanupWebView(true)

        /** Loads the page at the address its URL logic composes. */
        fun loadWebApp() = reloadUrl()

        /** What a tool that the page opens gets from the section; nothing by default. */
        open fun createMobileToolParams(fieldsToShow: List<*>?, ownerName: String?): WebDrivenMobileToolParams? = null

        /**
         * An address of the page opens as in every web app; a tool link opened from a section that
         * gives params has the contract as the tool screen's title.
         */
        override fun openUrl(url: String?): Boolean {
            val params = createMobileToolParams(null, subscriptionName) ?: return super.openUrl(url)
            return openSsoLink(url, BrowserType.INTERNAL, null, true, null, null, object : MobileTool.OpenCallback {
                override fun getUrl(tool: MobileTool): String? = params.contractDescription(tool)
            })
        }

        /**
         * A message of the page without an action names nothing to do; it is dropped. So is every
         * action while the bound section fragment says it does no custom handling of its page.
         */
        open fun isIgnoredAction(action: String?) =
            action.isNullOrEmpty() || (fragment as? ContractDetails4BaseWebappFragment<*>)?.hasCustomWebAppHandling() == false

        /** The screen that holds the section, when it holds the account the page shows. */
        val parentListener: AccountModel?
            get() = activity as? AccountModel

        open fun createRecordBinder(): FragmentRecordBinder? {
            // With market data on, a binder is required. A missing section logic or contract
            // details ends in IllegalArgumentException. With market data off, there is no binder,
            // so no record listener.
            return if (isMktDataEnabled) {
                sectionLogic?.run {
                    val cd = requireContractDetails()

                    cd?.run {
                        val marketDataFlags = this@WebappSubscription.sectionDescriptor.sectionMktDataFlags(cd)
                        return WebappRecordBinder(this@WebappSubscription, this@WebappSubscription.record, marketDataFlags)
                    }
                }

                throw IllegalArgumentException("Fragment logic is missed")
            } else {
                null
            }
        }

        private var fragmentUpdateEnabled = false

        /**
         * Controls should sub take self data updates into account
         */
        open fun isFragmentUpdateEnabled() = fragmentUpdateEnabled

        fun setFragmentUpdateEnabled(enabled: Boolean) {
            fragmentUpdateEnabled = enabled
        }

        fun getSectionLogic(): ContractDetails4SectionFragLogic {
            return sectionLogic ?: throw IllegalArgumentException("Fragment logic is missed")
        }

        override fun configureDataBuilder(cdDataBuilder: QuotePersistentItem.QuotePersistentItemBuilder) {
            super.configureDataBuilder(cdDataBuilder)

            // Finishes the host activity right after the data builder is configured when
            // shouldFinishActivity says so.
            if (shouldFinishActivity()) {
                (activity as BaseActivity?)?.finish()
            }
        }

        override fun onFragmentUnbind(fragment: BaseFragmentHost) {
            // Dropping the fragment makes UI-thread deliveries queued by the binder go nowhere.
            recordBinder?.clearFragment()

            super.onFragmentUnbind(fragment)
        }

        override fun isEmbeddedAppLoaded(): Boolean {
            // With market data on, the app does not count as loaded while the record has no
            // conidExStr.
            return if (isMktDataEnabled && StringUtils.isEmpty(record.conidExStr)) {
                false
            } else {
                super.isEmbeddedAppLoaded()
            }
        }

        override fun onFragmentBind(fragment: BaseFragmentHost) {
            super.onFragmentBind(fragment)

            if (fragment is ContractDetails4Fragment) {
                // Section logic is taken from the newly bound fragment, replacing the one from an
                // earlier fragment.
                sectionLogic = fragment.getSectionLogic()

                // setFragment delivers the current record before register subscribes the listener.
                recordBinder?.also {
                    it.setFragment(fragment as ContractDetails4Host)
                    it.register()
                }
            } else {
                // Only ContractDetails4Fragment hosts can be bound.
                throw IllegalArgumentException("Expected instance of IContractDetailsFragment4")
            }
        }

        override fun onFragmentPause(fragment: BaseFragmentHost?) {
            // Pausing unregisters the listener but keeps the fragment. The next bind registers
            // again.
            recordBinder?.unregister()

            super.onFragmentPause(fragment)
        }

        override fun onRelogin() {
            recordBinder?.unregister()

            super.onRelogin()
        }

        /**
         * flagsMap lives in the companion, so the flags are shared by every webapp subscription.
         * The first set for a security type is stored as a new FlagSet, and later sets are merged
         * into it.
         */
        override fun updateFlags(record: Record, flagsHolder: FlagSet) {
            val secType = record.secTypeObj()

            // flags are merged per security type
            flagsMap[secType]?.also {
                it.merge(flagsHolder)
            } ?: run {
                flagsMap.put(secType, FlagSet(flagsHolder))
            }
        }

        /**
         * Controls update of a fragment with record
         */
        class WebappRecordBinder(private val subscription: WebappSubscription, record: Record, flags: FlagSet?) : FragmentRecordBinder(record, flags!!, null) {

            override fun deliverRecord(fragment: ContractDetails4Host, record: Record, tags: FixTagChangesSet?) {
                // Any record event marks a refresh as pending, once, when market data is on.
                if (subscription.isMktDataEnabled && !subscription.isRefreshPending) {
                    // market data changed: the webapp needs a refresh
                    subscription.setRefreshPending(true)
                }

                // The record reaches the fragment only if the subscription enables fragment
                // updates, which is off by default.
                if (subscription.isFragmentUpdateEnabled()) {
                    super.deliverRecord(fragment, record, tags)
                }
            }
        }

        companion object {
            private val DEFAULT_FLAGS = FlagSet(MarketDataField.STOCK_BASE_FIELD, MarketDataField.STOCK_EXTRA_FIELD)

            /**
             * market data flags per security type
             */
            val flagsMap = ConcurrentHashMap<SecurityType, FlagSet>(mapOf(SecurityType.STOCK to DEFAULT_FLAGS))
        }
    }
}
