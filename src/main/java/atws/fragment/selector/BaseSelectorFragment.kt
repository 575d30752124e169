/*
 * Swaps child fragments into the R.id.fragment_holder container and answers most
 * RootContainerFragment queries by asking whichever child sits there. When the child does not
 * implement that interface, or returns null, it falls back to the BaseFragment defaults.
 * changeFragment merges the parent's arguments into the child's, dismisses dialogs, runs the
 * onBeforeFragmentChange hook, replaces the child and then posts a notification to the host
 * activity. navigateBack pops that child back stack, or finishes the activity when the stack is
 * empty. The nested SelectorViewModel calls refresh on the UI thread when features change and, for
 * polling models, when RestWebAppDescriptor becomes ready.
 */
package atws.fragment.selector

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import atws.activity.base.BaseFragment
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.FragmentHostActivity
import atws.activity.main.RootContainerActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import atws.shared.ui.TwsToolbar
import atws.shared.util.BaseUIUtil
import utils.FeaturesHelper
import melneno.RestWebAppDescriptor

/**
 * Hosts one child fragment at a time and forwards the container callbacks to it.
 */
abstract class BaseSelectorFragment<ModelT : BaseSelectorFragment.SelectorViewModel> : BaseFragment<BaseSubscription?>(), RootContainerActivity.RootContainerFragment {
    /**
     * Assigned in onCreateGuarded2; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: ModelT

    /**
     * Runs inside changeFragment after the arguments are merged and before the replace transaction
     * is built, so the outgoing child is still in the holder.
     */
    open fun onBeforeFragmentChange() {}

    fun changeFragment(fragment: Fragment, fragmentTag: String, addToBackStack: Boolean = false) {
        // A fragment already present under this tag makes the whole call a no-op, so repeated
        // calls neither stack duplicates nor notify the host again.
        if (childFragmentManager.findFragmentByTag(fragmentTag) != null) {
            return
        }
        dismissDialogsOnUi()
        var fragmentArgs = fragment.arguments ?: Bundle()
        // putAll overwrites keys the child already had: a child "x"=1 merged with a parent "x"=2
        // ends up as 2.
        fragmentArgs.putAll(arguments ?: Bundle())
        fragment.arguments = fragmentArgs
        onBeforeFragmentChange()

        val fr =
            childFragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment, fragmentTag)
        // Only recorded transactions can later be popped by navigateBack; otherwise the replace
        // leaves the back stack as it was.
        if (addToBackStack) {
            fr.addToBackStack(null)
        }
        // commit schedules the transaction instead of running it now, so getChildFragment can
        // still return the old child right after this line.
        fr.commit()

        postNotifyHost()
    }

    /**
     * Removes the progress dialog on the UI thread.
     */
    fun dismissDialogsOnUi() {
        BaseTwsPlatform.post { dismissDialog(this) }
    }

    /**
     * The posted call does nothing unless the activity is a FragmentHostActivity.
     */
    fun postNotifyHost() {
        BaseTwsPlatform.post { notifyHostActivity(this) }
    }

    /**
     * The layout must contain R.id.fragment_holder, which changeFragment and getChildFragment both
     * use.
     */
    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.single_fragment, parent, false)

    /**
     * Like the overrides below, this uses the child's answer when the child implements
     * RootContainerFragment; because of the elvis operator, a null answer also falls back to
     * super.
     */
    override fun onDialogAction(id: Int, dialog: Dialog?, data: Bundle?): Boolean =
            getChildCallback()?.onDialogAction(id, dialog, data) ?: super.onDialogAction(id, dialog, data)

    /**
     * super<BaseFragment> is needed because the interface also declares this member, so the call
     * must name which supertype's body to use.
     */
    override fun isSearchVisible(): Boolean =
            getChildCallback()?.isSearchVisible() ?: super<BaseFragment>.isSearchVisible()

    /**
     * There is no fallback here: without a child callback, the result is dropped.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        getChildCallback()?.onActivityResult2(requestCode, resultCode, data)
    }

    override fun isDeviceAllowed(): Boolean =
            getChildCallback()?.isDeviceAllowed() ?: super<BaseFragment>.isDeviceAllowed()

    override fun isNavigationEnabled(): Boolean =
            getChildCallback()?.isNavigationEnabled() ?: super<BaseFragment>.isNavigationEnabled()

    override fun getNavDrawable(toolbar: TwsToolbar): TwsToolbar.NavDefaultDrawable? =
            getChildCallback()?.getNavDrawable(toolbar) ?: super<BaseFragment>.getNavDrawable(toolbar)

    override fun isBlockingDialogShown(): Boolean =
            getChildCallback()?.isBlockingDialogShown() ?: super.isBlockingDialogShown()

    override fun shouldShowMenu(): Boolean =
            getChildCallback()?.shouldShowMenu() ?: super.shouldShowMenu()

    override fun getMenuItems(): List<*> =
            getChildCallback()?.getMenuItems() ?: super.getMenuItems()

    override fun getTitleLayoutRes(): Int =
            getChildCallback()?.getTitleLayoutRes() ?: super.getTitleLayoutRes()

    override fun getStatusOverride(): Boolean? =
            getChildCallback()?.getStatusOverride() ?: super.getStatusOverride()

    /**
     * Unlike its neighbours, this has no fallback and returns null when there is no child
     * callback.
     */
    override fun getTitle(): String? =
            getChildCallback()?.getTitle()

    override fun canNavigateAwayFromFragment(): Boolean =
            getChildCallback()?.canNavigateAwayFromFragment() ?: super.canNavigateAwayFromFragment()

    override fun getToolbarBehavior(): BaseFragmentActivity.ToolbarBehavior =
            getChildCallback()?.getToolbarBehavior() ?: super.getToolbarBehavior()

    override fun isDrawerAllowed(): Boolean =
            getChildCallback()?.isDrawerAllowed() ?: super.isDrawerAllowed()

    override fun isNavigationOverridden(activity: Activity?): Boolean =
            getChildCallback()?.isNavigationOverridden(activity) ?: super.isNavigationOverridden(activity)

    override fun getFeedbackTitle(): String? =
            getChildCallback()?.getFeedbackTitle() ?: super.getFeedbackTitle()

    override fun createDialog(id: Int, data: Bundle?, activity: Activity): Dialog? =
            getChildCallback()?.createDialog(id, data, activity) ?: super<BaseFragment>.createDialog(id, data, activity)

    /**
     * The container always uses the null subscription; data subscriptions belong to the children.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription =
            BaseSubscription.NULL_SUBSCRIPTION

    fun getChildCallback() = getChildFragment() as? RootContainerActivity.RootContainerFragment

    /**
     * The isAdded guard avoids childFragmentManager, which throws IllegalStateException while the
     * fragment is not attached.
     */
    fun getChildFragment(): Fragment? =
        if (isAdded) childFragmentManager.findFragmentById(R.id.fragment_holder) else null

    @Suppress("CanBeParameter")
    abstract class SelectorViewModel : ViewModel() {
        /**
         * Kept in a field so that the same Runnable instance is passed to both addOnReadyListener
         * and removeOnReadyListener.
         */
        private val refreshTask = Runnable { postRefresh(this) }

        private val featuresListener = object : FeaturesHelper.FeaturesListener {
            override fun onFeaturesChanged() {
                BaseUIUtil.runOnUiThread { refreshOnUi(this@SelectorViewModel) }
            }

            override fun isOneShot() = false
        }

        /**
         * Read in both init and onCleared, so it must return the same value each time or the ready
         * listener is added without being removed. It runs during base-class init, before subclass
         * fields are set.
         */
        open fun isPolling() = false

        init {
            FeaturesHelper.instance().addListener(featuresListener)
            if (isPolling()) {
                RestWebAppDescriptor.addOnReadyListener(refreshTask)
            }
        }

        /**
         * Always invoked on the UI thread through refreshOnUi.
         */
        abstract fun refresh()

        override fun onCleared() {
            super.onCleared()
            FeaturesHelper.instance().removeListener(featuresListener)
            if (isPolling()) {
                RestWebAppDescriptor.removeOnReadyListener(refreshTask)
            }
        }

        companion object {
            // Passes the refresh off to the main thread.
            private fun postRefresh(viewModel: SelectorViewModel) = BaseUIUtil.runOnUiThread { refreshOnUi(viewModel) }

            private fun refreshOnUi(viewModel: SelectorViewModel) = viewModel.refresh()
        }
    }

    abstract fun createViewModel(): ModelT

    /**
     * When true, the retained fragment keeps its viewModel across configuration changes.
     */
    open fun shouldRetainInstance() = false
    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // The model comes straight from createViewModel rather than a ViewModelProvider, so each
        // run makes a new instance.
        viewModel = createViewModel()
        if (shouldRetainInstance()) {
            setRetainInstance(true)
        }
    }

    companion object {
        private fun notifyHostActivity(currentFragment: BaseSelectorFragment<*>) {
            val activity = currentFragment.activity
            if (activity is FragmentHostActivity) {
                activity.onFragmentsChanged()
            }
        }

        private fun dismissDialog(currentFragment: BaseSelectorFragment<*>) {
            // The safe call skips removal when the fragment has no activity.
            currentFragment.activity?.removeDialog(82)
        }
    }

    /**
     * Each call pops one child entry. After two changeFragment calls with addToBackStack true, the
     * first two calls pop and the third finishes the activity.
     */
    fun navigateBack() {
        dismissDialogsOnUi()

        if (childFragmentManager.backStackEntryCount == 0) requireActivity().finish()
        else {
            // Popping immediately updates the back stack before the host notification is posted.
            childFragmentManager.popBackStackImmediate()
            postNotifyHost()
        }
    }
}
