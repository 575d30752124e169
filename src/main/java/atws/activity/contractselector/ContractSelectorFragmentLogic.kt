/*
 * Wires a contract selector screen's views to a ContractSelectorModel and redraws the screen from
 * the model's state flow. bind must run first: it stores the model, looks up the views into
 * ContractSelectorViews and registers the click and search handlers, each of which forwards to the
 * model. It also starts collecting state for the view lifecycle. clearBinding drops the views when
 * the view goes away, after which the binding getter throws. The companion's handlers take every
 * value they need as parameters instead of reading instance state, apart from onSubmitted, which
 * is given the instance itself.
 */
package atws.activity.contractselector

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import selector.AuthorizationCallback
import app.ixrarix.FragmentIxraRix
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import resources.StringResources.getString
import textinput.TextInputConfig
import textinput.TextInputViewHolder
import utils.OrderUiUtils

class ContractSelectorFragmentLogic(private val fragment: Fragment, private val textProvider: ContractSelectorTextProvider) {

    /**
     * Null until bind and again after clearBinding; the binding getter below is the checked
     * accessor.
     */
    private var _binding: ContractSelectorViews? = null

    lateinit var contractSelectorSubscriptionLogic: ContractSelectorModel

    /**
     * When its dismiss listener fires, the hosting activity is finished, which closes the whole
     * screen.
     */
    private val ixraRix: FragmentIxraRix = FragmentIxraRix(fragment, object : FragmentIxraRix.ExpiryScreenDismissListener {
        override fun onScreenDismiss() {
            fragment.requireActivity().finish()
        }
    })

    private val binding: ContractSelectorViews
        get() = _binding ?: throw IllegalStateException("Binding is not initialized in ContractSelectorFragmentLogic")

    /**
     * The model is passed to the adapter as its OnContractSelectedListener, so row taps go
     * straight to the model.
     */
    fun bind(view: View, activity: FragmentActivity, contractSelectorSubscriptionLogic: ContractSelectorModel) = contractSelectorSubscriptionLogic.run {
        this@ContractSelectorFragmentLogic.contractSelectorSubscriptionLogic = this
        val rvContractSelector = view.requireViewById<RecyclerView>(R.id.rvContractSelector)
        _binding = ContractSelectorViews(
            progressBar = view.requireViewById(R.id.progressBar),
            rvContractSelector = rvContractSelector,
            contractSelectorAdapter = ContractSelectorAdapter(this, rvContractSelector),
            tvTopText = view.requireViewById(R.id.tvTopText),
            btnAction = view.requireViewById(R.id.btnAction),
            selectAllContainer = view.requireViewById(R.id.selectAllContainer),
            ivBackArrow = view.requireViewById(R.id.ivBackArrow),
            cbSelectAll = view.requireViewById(R.id.cbSelectAll),
            textInputViewHolder = TextInputViewHolder(view.requireViewById(R.id.textInputViewHolder))
        )
        view.setOnClickListener {
            onContentClick(activity, it)
        }
        // Each change of the search text is sent to setFilter; the model answers with a filtered
        // list in its state.
        binding.textInputViewHolder.bind(TextInputConfig.createHintInput(activity, getString(R.string.SEARCH_SYMBOL_OR_COMPANY_HINT)) {
            onSearchTextChanged(this, it)
        }
        )
        binding.rvContractSelector.also {
            it.setAdapter(binding.contractSelectorAdapter)
            // With no item animator, submitted lists and check changes appear at once, without
            // change animations.
            it.setItemAnimator(null)
        }
        binding.selectAllContainer.setOnClickListener {
            onSelectAllContainerClick(this, it)
        }
        binding.cbSelectAll.setOnClickListener {
            onSelectAllCheckBoxClick(this, it)
        }
        binding.ivBackArrow.setOnClickListener {
            onBackClick(activity, it)
        }
        binding.tvTopText.text = textProvider.getTopText()
        binding.btnAction.text = textProvider.getActionText()
        binding.btnAction.setOnClickListener {
            onActionClick(activity, this, it)
        }
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view lifecycle is at least STARTED and starts again
            // on return. collectLatest drops a state that is still being handled once a newer one
            // arrives.
            fragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                state.collectLatest {
                    applyState(it)
                }
            }
        }
        // Hands the model's recordsWatcher to the ixraRix helper so that it can watch it.
        ixraRix.observe(recordsWatcher)
    }.let { Unit }

    private fun applyState(state: AuthorizationCallback) = binding.run {
        // The commit callback runs after the diff has been applied, so onSubmitted sees the new
        // rows in place.
        contractSelectorAdapter.submitList(state.items) { onSubmitted(this@ContractSelectorFragmentLogic, state) }
        cbSelectAll.isChecked = state.allSelected
        // Loading shows only the progress bar: when loading is true the list, top text, action
        // button and select-all row are GONE and the search input is disabled.
        progressBar.visibility = if (state.loading) View.VISIBLE else View.GONE
        rvContractSelector.visibility = if (!state.loading) View.VISIBLE else View.GONE
        tvTopText.visibility = if (!state.loading) View.VISIBLE else View.GONE
        btnAction.visibility = if (!state.loading) View.VISIBLE else View.GONE
        selectAllContainer.visibility = if (!state.loading) View.VISIBLE else View.GONE
        textInputViewHolder.setEnabled(!state.loading)
    }

    fun clearBinding() {
        _binding = null
    }

    companion object {

        /**
         * Goes through _binding with a safe call, because the commit callback can arrive after
         * clearBinding; in that case nothing happens.
         */
        private fun onSubmitted(lg: ContractSelectorFragmentLogic, s: AuthorizationCallback) = lg._binding?.rvContractSelector?.run {
            when (s.menu) {
                null -> {} // nop
                else -> {
                    lg.contractSelectorSubscriptionLogic.clearSelection()
                    post {
                        scrollToTop(this)
                    }
                }
            }
        }

        private fun scrollToTop(rv: RecyclerView) = rv.scrollToPosition(0)

        private fun onContentClick(activity: FragmentActivity, v: View) {
            OrderUiUtils.clearFocusOf(activity)
        }

        private fun onSearchTextChanged(subscriptionLogic: ContractSelectorModel, query: String) {
            subscriptionLogic.setFilter(query)
        }

        /**
         * Tapping the container and tapping the checkbox both toggle select-all, so the whole row
         * acts as one control.
         */
        private fun onSelectAllContainerClick(subscriptionLogic: ContractSelectorModel, v: View) {
            subscriptionLogic.toggleSelectAll()
        }

        private fun onSelectAllCheckBoxClick(subscriptionLogic: ContractSelectorModel, v: View) {
            subscriptionLogic.toggleSelectAll()
        }

        private fun onBackClick(activity: FragmentActivity, v: View) {
            // Focus is cleared after the back press has been dispatched to the activity.
            activity.onBackPressed()
            OrderUiUtils.clearFocusOf(activity)
        }

        private fun onActionClick(activity: FragmentActivity, subscriptionLogic: ContractSelectorModel, v: View) {
            // Focus is cleared before the selection is submitted.
            OrderUiUtils.clearFocusOf(activity)
            subscriptionLogic.submitSelected()
        }
    }


    /**
     * Holds the views found in bind, so each view is looked up only once per bound view.
     */
    class ContractSelectorViews(
        val progressBar: ProgressBar,
        val rvContractSelector: RecyclerView,
        val contractSelectorAdapter: ContractSelectorAdapter,
        val tvTopText: TextView,
        val btnAction: Button,
        val selectAllContainer: ViewGroup,
        val ivBackArrow: ImageView,
        val cbSelectAll: CheckBox,
        val textInputViewHolder: TextInputViewHolder
    )

    /**
     * Supplies the top label and the action button caption; both are read once, in bind.
     */
    interface ContractSelectorTextProvider {

        fun getTopText(): String

        fun getActionText(): String
    }
}
