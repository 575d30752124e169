/*
 * Shows a compliance annotation response in a bottom sheet: title, top and bottom descriptions, a
 * two-column table, a timeline and a learn-more action. newInstance packs the response, screen and
 * property into the fragment arguments, and onCreate passes those arguments to the view model
 * factory. createContentView inflates the layout and caches its views. onViewCreated fills them
 * once from the view model's current state and then, while the fragment is resumed, collects state
 * updates. Learn-more clicks notify the view model and dismiss the sheet, and onDismiss notifies
 * it again.
 */
package atws.shared.activity.account

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds

import atws.model.ComplianceAnnotationViewModel
import atws.model.ComplianceAnnotationViewState
import atws.model.OptionalTextAdapter
import atws.model.TextPairAdapter

import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil

import control.AppType

import listeners.ComplianceAnnotationResponse

import utils.PrivacyModeSnackbar

/**
 * Bundle keys used by newInstance; the same bundle is handed to the SavedStateViewModelFactory in
 * onCreate.
 */
private const val STRUCTURED_PROPERTY_RESPONSE_KEY = "STRUCTURED_PROPERTY_RESPONSE_KEY"
private const val SCREEN_KEY = "SCREEN_KEY"
private const val STRUCTURED_PROPERTY_KEY = "STRUCTURED_PROPERTY_KEY"

class ComplianceAnnotationBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * Assigned in onCreate, which runs before any view code reads it.
     */
    private lateinit var m_viewModel: ComplianceAnnotationViewModel
    /**
     * All view fields are assigned in createContentView; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var m_tvTitle: TextView
    private lateinit var m_tvTopDesc: TextView
    private lateinit var m_tvTableTitle: TextView
    private lateinit var m_rvTable: RecyclerView
    private lateinit var m_tvBottomDescTitle: TextView
    private lateinit var m_tvBottomDesc: TextView
    private lateinit var m_btnLearnMore: Button
    private lateinit var m_tvTimelineTitle: TextView
    private lateinit var m_rvTimeline: RecyclerView
    private lateinit var m_tvBottomDescLearnMore: LinkTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory gets the arguments as default values, so the view model's saved state starts
        // with the newInstance keys. Scoping the provider to this fragment returns the same
        // instance across configuration changes.
        m_viewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(requireActivity().application, this, arguments)
        ).get(ComplianceAnnotationViewModel::class.java)
    }

    /**
     * Sets only the visibility of the table, the timeline title and the timeline list;
     * bindResponse supplies their content. A null field uses GONE, so the hidden view takes no
     * space.
     */
    private suspend fun applyState(state: ComplianceAnnotationViewState) {
        with(state.response) {
            m_rvTable.visibility = if (tableRows != null) View.VISIBLE else View.GONE
            m_tvTimelineTitle.visibility = if (timelineTitle != null) View.VISIBLE else View.GONE
            m_rvTimeline.visibility = if (timelineRows != null) View.VISIBLE else View.GONE
        }
    }

    private fun observeViewModel() {
        // Collection starts when the fragment reaches RESUMED and pauses when it leaves it; each
        // emitted state reapplies the visibility rules.
        lifecycleScope.launchWhenResumed {
            m_viewModel.state.collect {
                applyState(it)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bindResponse reads state.value synchronously, so content is in place before the first
        // collected state arrives.
        bindResponse()
        observeViewModel()
        PrivacyModeSnackbar().showInFragment(this, view.findViewById(ViewIds.compliance_snackbar_anchor))
    }

    /**
     * Each text field follows one rule: a non-null value shows its view with that text, and null
     * hides the view.
     */
    fun bindResponse() {
        with(m_viewModel.state.value.response) {
            if (title != null) {
                m_tvTitle.visibility = View.VISIBLE
                m_tvTitle.text = title
            } else {
                m_tvTitle.visibility = View.GONE
            }
            if (topDescription != null) {
                m_tvTopDesc.visibility = View.VISIBLE
                m_tvTopDesc.text = topDescription
            } else {
                m_tvTopDesc.visibility = View.GONE
            }
            if (tableTitle != null) {
                m_tvTableTitle.visibility = View.VISIBLE
                m_tvTableTitle.text = tableTitle
            } else {
                m_tvTableTitle.visibility = View.GONE
            }
            // With null rows no adapter is attached, and applyState hides the list.
            if (tableRows != null) {
                TextPairAdapter().apply {
                    m_rvTable.adapter = this
                    submitList(tableRows)
                }
            }
            if (bottomDescriptionTitle != null) {
                m_tvBottomDescTitle.visibility = View.VISIBLE
                m_tvBottomDescTitle.text = bottomDescriptionTitle
            } else {
                m_tvBottomDescTitle.visibility = View.GONE
            }
            // The text is set in setupLearnMore when a learnMoreLink exists, and directly otherwise.
            m_tvBottomDesc.visibility = if (bottomDescription != null) View.VISIBLE else View.GONE

            // Example: a link with no bottom description shows the standalone button. A link
            // together with a description hides the button and puts the link inline through
            // setupLearnMore. With no link the button is hidden and any description is rendered as
            // plain HTML.
            val isShowLearnMore = (learnMoreLink != null && bottomDescription == null)
            m_btnLearnMore.visibility = if (isShowLearnMore) View.VISIBLE else View.GONE
            if (isShowLearnMore) {
                m_btnLearnMore.setOnClickListener { onLearnMoreClicked(it) }
            }

            if (learnMoreLink != null && bottomDescription != null) {
                setupLearnMore(bottomDescription)
            } else if (bottomDescription != null) {
                m_tvBottomDesc.text = Html.fromHtml(bottomDescription)
            }
            // Only the text is set here; the visibility of this title comes from applyState.
            if (timelineTitle != null) {
                m_tvTimelineTitle.text = timelineTitle
            }
            if (timelineRows != null) {
                OptionalTextAdapter().apply {
                    m_rvTimeline.adapter = this
                    submitList(timelineRows)
                }
            }
        }
    }

    /**
     * The extra learn-more link is hidden when AppType.hsbc() returns true and shown otherwise.
     */
    fun setupLearnMore(html: String?) {
        m_tvBottomDescLearnMore.visibility =
            if (AppType.hsbc()) View.GONE else View.VISIBLE
        m_tvBottomDescLearnMore.setText(
            BaseUIUtil.htmlToSpanned(
                "<a href=\"\">${getString(StringIds.learn_more)}</a>"
            ), TextView.BufferType.SPANNABLE
        )
        // The registered action runs onBottomDescLinkClicked, which notifies the view model and
        // dismisses the sheet.
        m_tvBottomDescLearnMore.setPreClickAction({ onBottomDescLinkClicked() }, true)

        m_tvBottomDesc.text = Html.fromHtml(html)
        // LinkMovementMethod makes anchors in the description HTML respond to taps. The
        // transparent highlight removes the pressed-link background.
        m_tvBottomDesc.movementMethod = LinkMovementMethod.getInstance()
        m_tvBottomDesc.setHighlightColor(Color.TRANSPARENT)
    }

    /**
     * dismiss() here also triggers onDismiss, so the view model gets a second call after
     * onConfirmClicked.
     */
    private fun onLearnMoreClicked(view: View) {
        m_viewModel.onConfirmClicked()
        dismiss()
    }

    private fun onBottomDescLinkClicked() {
        m_viewModel.onConfirmClicked()
        dismiss()
    }

    /**
     * Runs on every dismissal, including swipe-away, back press and both click handlers above.
     */
    override fun onDismiss(dialog: DialogInterface) {
        m_viewModel.onLearnMoreClicked()
        super.onDismiss(dialog)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot false and caches every view used by bindResponse and
        // applyState. This must finish before onViewCreated.
        return inflater.inflate(LayoutIds.compliance_annotation_bottom_sheet, container, false).apply {
            m_tvTitle = findViewById(ViewIds.compliance_title)
            m_tvTopDesc = findViewById(ViewIds.compliance_top_description)
            m_tvTableTitle = findViewById(ViewIds.compliance_table_title)
            m_rvTable = findViewById(ViewIds.compliance_table)
            m_tvBottomDescTitle = findViewById(ViewIds.compliance_bottom_description_title)
            m_tvBottomDesc = findViewById(ViewIds.compliance_bottom_description)
            m_btnLearnMore = findViewById(ViewIds.compliance_learn_more_button)
            m_tvTimelineTitle = findViewById(ViewIds.compliance_timeline_title)
            m_rvTimeline = findViewById(ViewIds.compliance_timeline)
            m_tvBottomDescLearnMore = findViewById(ViewIds.compliance_bottom_description_learn_more)
        }
    }

    override fun getSubscriptionName() = "ComplianceAnnotationBottomSheetDialogFragment"

    companion object {
        /**
         * Values go into arguments rather than constructor parameters, so they survive fragment
         * recreation. The response must be Parcelable for putParcelable.
         */
        fun newInstance(
            structuredPropertyResponse: ComplianceAnnotationResponse,
            screen: String,
            structuredProperty: String
        ): ComplianceAnnotationBottomSheetDialogFragment {
            return ComplianceAnnotationBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(
                        STRUCTURED_PROPERTY_RESPONSE_KEY,
                        structuredPropertyResponse
                    )
                    putString(SCREEN_KEY, screen)
                    putString(STRUCTURED_PROPERTY_KEY, structuredProperty)
                }
            }
        }
    }
}
