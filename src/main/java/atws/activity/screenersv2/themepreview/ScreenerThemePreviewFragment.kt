/*
 * Shows a preview of a screener theme. The screen has a list driven by ScreenerListFragmentLogic,
 * a theme-name label, a progress bar and a failure view, all fed by flows on
 * ScreenerThemePreviewSubscription. createInstance stores ScreenerThemeArgs in the arguments, and
 * createSubscription reads them back. onViewReady binds the views and starts four collectors that
 * run only while the view is at least STARTED. A toolbar action-button click opens a name dialog,
 * whose result goes to the list controller's search, and a non-null saveState starts
 * ScreenerActivity with that screener and finishes this activity.
 */
package atws.activity.screenersv2.themepreview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.reserved.ToolbarViewModel
import app.branovo.ScreenerThemeArgs
import app.branovo.ScreenerThemePreviewSubscription
import atws.activity.base.BaseFragment
import atws.activity.main.RootContainerActivity
import atws.activity.screenersv2.ScreenerActivity
import atws.activity.screenersv2.home.ScreenerHomeSubscription
import atws.activity.screenersv2.list.ScreenerListFragmentLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.ui.RequestStateViewHolder
import atws.shared.ui.RequestStateViewHolderBindParams
import fragment.tabs.ContainerViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import selvetro.ScreenerHelper
import selvetro.request.MetadataLoaderBinder
import utils.RequestState
import utils.dialog.TwsDialogFragment
import utils.dialog.TwsDialogFragmentParams

class ScreenerThemePreviewFragment : BaseFragment<ScreenerThemePreviewSubscription>(), RootContainerActivity.RootContainerFragment {
    /**
     * Set in onViewReady and cleared in clearRootView, so it holds views only while they exist.
     * requireBinding throws outside that window.
     */
    private var binding: ThemePreviewViews? = null
    /**
     * Bound to the subscription's list controller in onViewReady and detached in clearRootView, so
     * its lifetime follows the view.
     */
    private val listController = ScreenerListFragmentLogic(this, logger())
    private val statusBinder = MetadataLoaderBinder(this)
    /**
     * Obtained from the activity's ViewModelProvider, so it is shared with anything else scoped to
     * the same activity. It is assigned in onCreateGuarded2, which must run before onViewReady
     * reads it.
     */
    private lateinit var toolbarSharedViewModel: ToolbarViewModel

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        val activity = requireActivity()
        toolbarSharedViewModel = ViewModelProvider(activity).get(ToolbarViewModel::class.java)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_screener_theme_preview, container, false)
    }

    override fun shouldShowMenu(): Boolean = true

    /**
     * Detaches the list logic and drops the view holder, so nothing keeps references into a
     * destroyed view.
     */
    override fun clearRootView() {
        super.clearRootView()
        listController.detachLogic()
        binding = null
    }

    override fun onSaveInstanceStateGuarded(outState: Bundle) {
        super.onSaveInstanceStateGuarded(outState)
        listController.pushArguments()
    }

    /**
     * Builds a menu with a single ACTION entry that opens My Selvetro through openMySelvetro.
     */
    override fun getMenuItems(): List<PageConfigContext> {
        return ArrayList<PageConfigContext>().apply {
            add(
                PageConfigContext(
                    R.string.MY_SELVETRO,
                    PageConfigContext.PageConfigType.ACTION,
                    { openMySelvetro() },
                    null,
                    MY_SELVETRO_TAG,
                    null
                )
            )
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        // Connects the shared list logic to the subscription's list controller and this view. It
        // also passes the layout used for the list's extra collapsible content.
        listController.bindView(
            subscription.listController,
            view,
            R.layout.theme_preview_screener_list_extra_collapsible_content
        )

        binding = view.run {
            ThemePreviewViews(
                requestStateViewHolder = RequestStateViewHolder(requireViewById(R.id.themePreviewRequestStateViewHolder)),
                progressBar = requireViewById(R.id.progressBar),
                tvThemeName = requireViewById(R.id.tvThemeName)
            )
        }

        // Ties the subscription's loader to this view through MetadataLoaderBinder.
        statusBinder.bind(subscription.loader, view)

        // repeatOnLifecycle cancels collection when the view drops below STARTED and restarts it
        // on the next start. collectLatest abandons unfinished handling when a newer value
        // arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.resultState.collectLatest { newName ->
                    requireBinding().tvThemeName.text = newName
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.saveState.collectLatest { data ->
                    data?.let {
                        val screenerToStart = it.params
                        // Cleared before navigating so the same value is not acted on twice.
                        // Otherwise a restart of collection could re-deliver it and launch
                        // ScreenerActivity again.
                        subscription.clearSaveState()
                        val activity = requireActivity()
                        ScreenerActivity.start(
                            activity,
                            ContainerViewModel.ScreenerContainerParams(screener = screenerToStart, homeParams = null)
                        )
                        activity.finish()
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                toolbarSharedViewModel.state.collectLatest { state ->
                    val event = state.actionButtonClickedEvent

                    // The click is handled only when the toolbar reports an event, and it is
                    // always cleared afterwards.
                    if (event != null) {
                        // Checks the list controller's request state, which is separate from the
                        // subscription's requestState collected below. A click made before that
                        // request reaches Finished shows no dialog, and because the event is still
                        // cleared, the click is dropped rather than replayed later.
                        if (subscription.listController.requestState.value == RequestState.Finished) {
                            TwsDialogFragment.tryShow(
                                childFragmentManager,
                                params = TwsDialogFragmentParams.FACTORY.createInputDialog(
                                    subscription.resultState.value ?: "",
                                    ScreenerHelper.storageVersion
                                ),
                                NAME_SAVED_SCREENER_DIALOG_TAG,
                                null
                            )
                        }

                        toolbarSharedViewModel.clearActionButtonClickedEvent()
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.requestState.collectLatest { requestState ->
                    val isFinished = requestState == RequestState.Finished
                    // The list loading flag and the toolbar action button both follow isFinished.
                    // For example, Ongoing gives false and hides the button; Finished gives true
                    // and shows it.
                    listController.setLoadingVisible(isFinished)
                    toolbarSharedViewModel.setActionButtonVisible(isFinished)

                    requireBinding().requestStateViewHolder.apply {
                        // The failure view is shown only for Failed and hidden for every other
                        // state.
                        setVisible(requestState == RequestState.Failed)

                        if (requestState == RequestState.Failed) {
                            // When succeeded is exactly false, a large failure view without an
                            // action button is shown. Any other value shows a retry action that
                            // calls retryLoad.
                            if (subscription.succeeded == false) {
                                bind(
                                    RequestStateViewHolderBindParams.createLarge(
                                        context = requireContext(),
                                        hasActionButton = false,
                                        null
                                    )
                                )
                            } else {
                                bind(RequestStateViewHolderBindParams.createWithAction(requireContext()) {
                                    subscription.retryLoad()
                                })
                            }
                        }
                    }

                    val isLoading = requestState == RequestState.Ongoing
                    // The progress bar is visible only while the request is Ongoing; Finished and
                    // Failed both hide it.
                    requireBinding().progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
                }
            }
        }

        // Listens under the same tag the name dialog is shown with, and the listener is bound to
        // this fragment's lifecycle.
        childFragmentManager.setFragmentResultListener(
            NAME_SAVED_SCREENER_DIALOG_TAG,
            this@ScreenerThemePreviewFragment
        ) { _, bundle ->
            // Applies the entered name when the dialog reports result code 1
            if (bundle.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                // This can be null if the bundle lacks the key, and it is passed to search
                // unchanged.
                val newName = bundle.getString("TWS_DIALOG_FRAGMENT_INPUT_RESULT")
                subscription.listController.search(newName)
            }
        }
    }

    override fun getTitle(): Nothing? = null

    override fun getSubscriptionName(): String = TAG

    /**
     * Needs the ScreenerThemeArgs put in the arguments by createInstance. A fragment created
     * without them, for example through the no-argument constructor alone, makes this throw
     * IllegalArgumentException.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): ScreenerThemePreviewSubscription {
        val updatedParams = arguments
        if (updatedParams != null) {
            val args = updatedParams.getParcelable<ScreenerThemeArgs>(PARAMS)
            if (args != null) {
                return ScreenerThemePreviewSubscription(key, args)
            }
        }

        throw IllegalArgumentException("Params must be provided")
    }

    private class ThemePreviewViews(
        val requestStateViewHolder: RequestStateViewHolder,
        val progressBar: ProgressBar,
        val tvThemeName: TextView
    )

    /**
     * Does nothing when the fragment has no activity. Otherwise it opens ScreenerActivity with no
     * screener and the My Selvetro tab first, then finishes the current activity.
     */
    private fun openMySelvetro() {
        activity?.let {
            ScreenerActivity.start(
                it,
                ContainerViewModel.ScreenerContainerParams(
                    screener = null,
                    homeParams = ScreenerHomeSubscription.Params(openMySelvetroTabFirst = true)
                )
            )
            it.finish()
        }
    }

    private fun requireBinding(): ThemePreviewViews {
        return binding ?: throw IllegalStateException("Binding is not initialized in $TAG")
    }

    companion object {
        private const val TAG = "ScreenerThemePreviewFragment"
        private const val NAME_SAVED_SCREENER_DIALOG_TAG = "NAME_SAVED_SCREENER_DIALOG_TAG"
        private const val PARAMS = "PARAMS"
        private const val MY_SELVETRO_TAG = "MY_SELVETRO"

        /**
         * This is the intended way to create the fragment, since createSubscription fails unless
         * PARAMS is present in the arguments.
         */
        fun createInstance(params: ScreenerThemeArgs) =
            ScreenerThemePreviewFragment().apply {
                arguments = bundleOf(PARAMS to params)
            }
    }
}
