/*
 * Hosts an order-book panel in a contract-details section. The panel is backed by a subscription
 * that binds itself to the section's subscription manager when it is constructed. The fragment
 * builds the panel around that subscription while inflating its view, hides the contract and
 * watermark panels once the view is ready, and turns result codes into a scroll to a row. On bind
 * the subscription checks the default account against the order rules and refreshes the panel. On
 * pause it asks for a refresh, and on unbind it pauses the panel.
 */
package atws.activity.contractdetails4.section

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.base.BaseFragmentHost
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.alrafen.AlraFenHost
import atws.shared.app.DefaultAccountManager
import app.alrafen.AlraFenSubscription
import app.fenvenia.AlraFenPanel
import app.fenvenia.IntentHost
import app.logging.StringUtils
import utils.OptionalValue

class ContractDetails4BookFragment : ContractDetails4BaseFragment<ContractDetails4BookFragment.BookSubscription>(), IntentHost {

    private var bookView: AlraFenPanel? = null

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.alrafen_levels_new, container, false)

        // The panel takes the subscription as its AlraFenHost, so the subscription is created
        // while the view is inflated.
        this.bookView = AlraFenPanel(this, v, inflater, getOrCreateSubscription() as AlraFenHost?)

        return v
    }

    override fun isBackAllowed(): Boolean {
        return false
    }

    override fun onViewReady(v: View, savedInstanceState: Bundle?) {
        super.onViewReady(v, savedInstanceState)

        // Each panel is hidden only if the inflated layout contains it.
        v.findViewById<View>(R.id.contract_panel)?.let {
            it.visibility = View.GONE
        }

        v.findViewById<View>(R.id.watermark_sub_panel_id)?.let {
            it.visibility = View.GONE
        }
    }

    /**
     * The result code is used as a row index that the book panel scrolls to; nothing happens
     * before the panel exists.
     */
    override fun setResultCode(i: Int) {
        bookView?.scrollToRow(i)
    }

    override fun getIntent(): Intent? = activity?.intent

    override fun setResultIntent(intent: Intent) {
        // The result intent is kept on the table, not returned to the activity.
        table.intent = intent
    }

    /**
     * Left empty so that a result never closes the screen that holds the section.
     */
    override fun finishWithResult() {
        // nothing
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsViewModel, vararg extraData: Any?): BookSubscription {
        val record = contractDetailsData.record()

        // The book subscription is keyed by the record's conidExch string.
        return BookSubscription(key, fragLogic, record.conidExch())
    }

    override fun getLogTag(): String = "ContractDetails4BookFragment"

    /**
     * Book trader subscription that registers itself in subscription manager
     */
    class BookSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, conidExch: String) : AlraFenSubscription(key, conidExch) {

        init {
            // Without a subscription manager only an error is logged; the subscription still
            // exists but stays unbound.
            fragLogic.subscriptionManager?.also {
                it.bindSubscription(this, fragLogic.carouselIndex)
            } ?: logger.error(".constructor can't register subscription. CD subscription manager was not found")
        }

        override fun onFragmentPause(fragment: BaseFragmentHost?) {
            super.onFragmentPause(fragment)

            // The refresh is requested after the base pause handling has run.
            requestRefresh()
        }

        /**
         * The owner is cast to IntentHost, and a null owner yields null.
         */
        override fun getIntentHost(): IntentHost? = owner as IntentHost?

        override fun onFragmentUnbind(fragment: BaseFragmentHost) {
            super.onFragmentUnbind(fragment)

            (fragment as? ContractDetails4BookFragment)?.also {
                // The panel is paused only when the unbound fragment is a book fragment that has a
                // panel.
                it.bookView?.pause()
            }
        }

        override fun onFragmentBind(fragment: BaseFragmentHost) {
            super.onFragmentBind(fragment)

            // The account check runs only when a default account manager is present.
            DefaultAccountManager.getInstance().ifPresent { a -> checkAccount(this, a) }

            (fragment as? ContractDetails4BookFragment)?.also {
                it.bookView?.refresh()
            }
        }

        override fun getSubscriptionName(): String = "ContractDetails4BookSubscription"

        /**
         * Clears the pending state when the default account does not match the order rules allocation.
         */
        private fun checkAccount(a: BookSubscription, it: DefaultAccountManager) {
            // Runs only while a refresh is pending. If the resolved default account is empty, the
            // pending state is cleared. If its sub-account differs from the order rules'
            // allocation (a null allocation counts as differing from a non-null sub-account), the
            // pending state is cleared as well. A matching sub-account leaves the refresh pending.
            if (a.isRefreshPending) {
                val response = a.orderRules
                val defaultAccount = it.resolveAccount(OptionalValue.ofNullable(response))
                if (defaultAccount != DefaultAccountManager.EMPTY_ACCOUNT) {
                    val subAccount = defaultAccount.account

                    if (!StringUtils.areSame(subAccount, response?.ruleData?.allocation)) {
                        a.clearPending()
                    }
                } else {
                    a.clearPending()
                }
            }
        }
    }
}
