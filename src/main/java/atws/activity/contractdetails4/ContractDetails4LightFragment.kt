/*
 * Shows the contract-details sections chosen by a "light" descriptor as child fragments stacked in
 * one container. onAttach resolves the descriptor from the "cd4_light_key" argument.
 * onCreateGuarded2 loads the section list from it, and each updateRecordView call adds any section
 * fragments not yet present, using one synchronous transaction. After the view is ready, the
 * container gets the bottom margin from containerMargin, which subclasses may override. The
 * subscription key carries the descriptor's codeName, so each descriptor has its own subscription.
 */
package atws.activity.contractdetails4

import resources.StringResources
import account.Account
import account.AccountFilter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.RecordUiUtils
import atws.util.UiUtil
import control.FixTagChangesSet
import control.Record
import app.logging.StringUtils
import utils.KeyValuePair

internal open class ContractDetails4LightFragment : ContractDetails4BaseFragment<ContractDetails4Subscription>(), AccountFilter {
    /**
     * Null until onAttach reads the "cd4_light_key" argument.
     */
    private var lightDescriptor: ContractDetails4LightDescriptor? = null
    private var sectionsAdded = false
    /**
     * Read from the descriptor in onCreateGuarded2. While null, updateRecordView adds nothing but
     * still marks the sections as added.
     */
    private var sections: List<ContractDetails4SectionDescriptor>? = null
    private var lastRecordCode: String? = null
    /**
     * Looked up lazily by applyContainerMargins and dropped in clearRootView, so no detached view
     * is kept.
     */
    private var sectionsContainer: ViewGroup? = null

    override fun updateRecordView(record: Record, changes: FixTagChangesSet?) {
        val recordCode = record.recordCode()
        // Sections are added once per record; a different record adds the missing ones again
        if (!isDestroyedFlag() && (!sectionsAdded || !StringUtils.equals(recordCode, lastRecordCode))) {
            sectionsAdded = true
            lastRecordCode = recordCode
            val beginTransaction = childFragmentManager.beginTransaction()

            sections?.let { sections ->
                lightDescriptor?.let { lightDescriptor ->
                    for (section in sections) {
                        val fragmentTag = section.fragmentTag()
                        // A fragment already registered under the tag is kept as is, with the
                        // bundle built from the record it was created for. Only tags that are
                        // absent get a new fragment.
                        childFragmentManager.findFragmentByTag(fragmentTag) ?: beginTransaction
                                .add(
                                        R.id.sections_container,
                                        section.createFragment().apply {
                                            // requireArguments throws if this fragment has no
                                            // arguments. Either int missing from them is passed as
                                            // Int.MAX_VALUE.
                                            arguments = ContractDetails4SectionDescriptor.prepareFragmentBundle(
                                                    section,
                                                    record,
                                                    subscription().contractDetailsData(),
                                                    ContractDetails4SectionDescriptor.SectionPosition.MAIN,
                                                    requireArguments().getInt("atws.intent.counter", Int.MAX_VALUE),
                                                    requireArguments().getInt("atws.activity.contractdetails4.carousel_idx", Int.MAX_VALUE)
                                            )
                                        },
                                        fragmentTag
                                )
                    }
                }
            }
            // The transaction is empty when every tag already exists or sections or descriptor is
            // null. commitNow runs it synchronously, so the children exist before this method
            // returns.
            if (!beginTransaction.isEmpty) {
                beginTransaction.commitNow()
            }
        }
    }

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        super.onCreateGuarded2(savedInstanceState)
        // onAttach has already set the descriptor by this point. Resetting the flag makes the
        // first record after creation run the add pass.
        sections = lightDescriptor?.getSections()
        sectionsAdded = false
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.contract_details_4_light, container, false).apply {
                findViewById<LinearLayout>(R.id.sections_container).apply {
                    dividerDrawable = AppCompatResources.getDrawable(context, R.drawable.contract_details_4_sections_divider)
                    dividerPadding = StringResources.dimensionPixelSize(R.dimen.contract_details_4_divider_padding)
                    // Dividers are drawn only between sections, never before the first or after
                    // the last.
                    showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
                }
            }

    override fun clearRootView() {
        sectionsContainer = null
        super.clearRootView()
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Runs once the view exists, so findViewById can resolve the container.
        applyContainerMargins(containerMargin())
    }

    override fun accountSelected(account: Account) {
        // Passes the selection on to the child section fragments.
        UiUtil.notifyAccountSelected(childFragmentManager, account)
    }

    /**
     * extraData is ignored; only key, logic and view model reach the subscription.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsViewModel, vararg extraData: Any?): ContractDetails4Subscription =
            ContractDetails4Subscription(key, fragLogic, contractDetailsData)

    override fun onAttach(context: Context) {
        // The descriptor is set before super.onAttach so it is already there if the superclass
        // uses it during attach; getSubscriptionKey reads it with !!.
        val ifNull = requireArguments().getString("cd4_light_key")
        requireNotNull(ifNull) {
            "Mandatory param cd4_light_key was not found"
        }
        this.lightDescriptor = ContractDetails4LightDescriptor.valueOf(ifNull)
        super.onAttach(context)
    }

    /** The bottom margin of the sections container; null keeps the layout's own. */
    open fun containerMargin(): Int? = null

    private fun applyContainerMargins(margin: Int?) {
        // The view is looked up only while nothing is cached. If it is not a ViewGroup, the field
        // stays null and no margin is applied.
        if (sectionsContainer == null) {
            val view: View? = findViewById(R.id.sections_container)
            if (view is ViewGroup) {
                sectionsContainer = view
            }
        }

        // Relayout only when the margins actually changed
        sectionsContainer?.takeIf {
            // The first pair is left all null and only the second value of the second pair carries
            // the margin. takeIf relies on applyMargins returning true before requesting a layout.
            RecordUiUtils.applyMargins(it, KeyValuePair(null, null), KeyValuePair(null, margin))
        }?.also {
            it.requestLayout()
        }
    }

    override fun getSubscriptionName(): String = "ContractDetails4LightFragment"
    override fun getSubscriptionKey(className: String, initialKey: BaseSubscription.SubscriptionKey?, idx: Int): BaseSubscription.SubscriptionKey {
        // For example, class name "X" and codeName "Y" give "X_Y". The !! throws if this is called
        // before onAttach.
        return super.getSubscriptionKey("${className}_${lightDescriptor!!.codeName()}", initialKey, idx)
    }
}
