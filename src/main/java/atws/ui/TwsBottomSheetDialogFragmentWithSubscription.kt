/*
 * Base class for bottom sheets backed by a BaseSubscription. It routes lifecycle events to a
 * BaseFragmentLogic and looks up or creates that subscription under a cached key. onCreate must
 * run first, because every lifecycle override and getHostActivity read the lateinit
 * baseFragmentLogic. The subscription is fetched once the view exists: getSubscription first tries
 * SubscriptionMgr with the key from createSubscriptionId, then falls back to the subclass's
 * createSubscription.
 */
package atws.ui

import app.attrs.SubscriptionMgr

import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity

import atws.activity.base.BaseFragmentHost
import atws.activity.base.BaseFragmentLogic
import atws.activity.base.RequestCodeHost
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.base.FragmentState
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.ThemeUtils

import control.AppType

abstract class TwsBottomSheetDialogFragmentWithSubscription<T : BaseSubscription> :
    TwsBottomSheetDialogFragment(), BaseFragmentHost {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var baseFragmentLogic: BaseFragmentLogic
    private var subscriptionKey: SubscriptionKey? = null
    private var subscription: BaseSubscription? = null

    override fun getHostActivity(): FragmentActivity? {
        return baseFragmentLogic.hostActivity
    }

    override fun onDialogAction(dialogId: Int, dialog: Dialog?, args: Bundle?): Boolean {
        return false
    }

    override fun getFragment4(): TwsBottomSheetDialogFragmentWithSubscription<T>? {
        return this
    }

    /**
     * Reads the cached field without loading. It throws IllegalArgumentException if
     * getSubscription has not yet produced a subscription.
     */
    val subscription2: BaseSubscription
        get() = requireNotNull(subscription)

    /**
     * The subscription as the sheet's own type; throws like subscription2 until there is one.
     */
    @Suppress("UNCHECKED_CAST")
    fun requireSubscription(): T = subscription2 as T

    fun subscription(): T = requireSubscription()

    open fun loadSubscription(): BaseSubscription? {
        return SubscriptionMgr.getSubscription(createSubscriptionId())
    }

    /**
     * Caches on the first non-null result. If both the lookup and createSubscription return null,
     * the next call tries both again.
     */
    override fun getSubscription(): BaseSubscription? {
        if (subscription == null) {
            subscription = loadSubscription() ?: createSubscription(createSubscriptionId())
        }
        return subscription
    }

    abstract fun createSubscription(subscriptionKey: SubscriptionKey): BaseSubscription?

    override fun getFooter(): BaseFragmentLogic? {
        return baseFragmentLogic
    }

    override fun findViewById(id: Int): View? {
        return view?.findViewById(id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model must be a FragmentState, otherwise this cast throws ClassCastException.
        baseFragmentLogic = BaseFragmentLogic(this, getModel2() as FragmentState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches in onDestroy; pausing happens only in onSaveInstanceState.
        baseFragmentLogic.detachSubscription()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        baseFragmentLogic.pauseSubscription()
    }

    override fun onResume() {
        super.onResume()
        baseFragmentLogic.show()
    }

    override fun onPause() {
        super.onPause()
        baseFragmentLogic.hide()
    }

    override fun onStop() {
        super.onStop()
        baseFragmentLogic.onShowHook()
    }

    override fun getTheme(): Int {
        // Only the Impact app type picks a dark or light Impact bottom-sheet style, and only once
        // a context is attached. In every other case the parent's theme is used.
        return if (AppType.impact()) {
            val context = context
            if (context != null) {
                if (ThemeUtils.isDarkTheme(context)) {
                    R.style.Theme_Impact_Dark_BottomSheetDialog
                } else {
                    R.style.Theme_Impact_Light_BottomSheetDialog
                }
            } else {
                super.getTheme()
            }
        } else {
            super.getTheme()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Makes sure the subscription is loaded or created as soon as the view exists.
        getSubscription()
    }

    override fun createSubscriptionId(): SubscriptionKey {
        var key = subscriptionKey
        if (key == null) {
            // The counter is resolved in order: arguments, then the activity's intent, then -1.
            // For example, argument 5 gives 5; no argument with an intent extra of 7 gives 7;
            // neither gives -1.
            val counter: Int = arguments?.getInt("atws.intent.counter", -1) ?: -1
            val activity = activity
            key = if (activity != null) {
                // Fall back to the counter passed to the host activity
                val intentCounter = if (counter == -1) activity.intent.getIntExtra("atws.intent.counter", -1) else counter
                // This cast throws ClassCastException if the host activity is not a
                // RequestCodeHost.
                val hostActivity = activity as RequestCodeHost
                SubscriptionKey(javaClass.name, hostActivity.subscriptionCallbacks, intentCounter)
            } else {
                // Without an activity the key carries only the class name. Because it is cached,
                // later calls keep returning this key even after an activity is attached.
                SubscriptionKey(javaClass.name)
            }
            subscriptionKey = key
        }
        return key
    }
}
