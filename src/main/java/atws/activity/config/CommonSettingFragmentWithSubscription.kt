/*
 * Base for setting fragments that own a subscription of type T. The subscription is obtained once
 * in onCreate, either by looking up an existing one under this fragment's key or by asking the
 * subclass to create it. The key combines the concrete class name, the host activity's
 * subscription callbacks and a request counter, and it is computed once and cached. A lifecycle
 * helper is created only when the host activity's model is alive, and the lifecycle callbacks
 * forward to it; without the helper those calls do nothing.
 */
package atws.activity.config

import app.nav.AppFacade

import android.os.Bundle

import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentLogic
import atws.activity.base.RequestCodeHost
import atws.shared.activity.base.BaseSubscription

abstract class CommonSettingFragmentWithSubscription<T>() : BaseCommonSettingFragment() where T : BaseSubscription {

    private var subscriptionKey: BaseSubscription.SubscriptionKey? = null
    private var subscription: BaseSubscription? = null
    private var lifecycleHelper: BaseFragmentLogic? = null

    override fun getSubscriptionName(): String {
        return "CommonSettingFragmentWithSubscription"
    }

    override fun getSubscription(): BaseSubscription? {
        return subscription
    }

    override fun getFooter(): BaseFragmentLogic? {
        return lifecycleHelper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isSubscriptionSupported()) {
            lifecycleHelper = BaseFragmentLogic(this, null)
        }
        initSubscription()
    }

    override fun onDestroy() {
        lifecycleHelper?.detachSubscription()
        super.onDestroy()
    }

    override fun onDetach() {
        lifecycleHelper?.onAttachHook()
        super.onDetach()
    }

    private fun getActivityKey(): BaseSubscription.SubscriptionKey? {
        val uiKx = (activity as? RequestCodeHost)
        return uiKx?.subscriptionCallbacks
    }

    override fun onPause() {
        lifecycleHelper?.hide()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        lifecycleHelper?.show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        lifecycleHelper?.pauseSubscription()
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        lifecycleHelper?.onShowHook()
        super.onStop()
    }

    private fun getSubscriptionKey(): BaseSubscription.SubscriptionKey {
        if (subscriptionKey == null) {
            // The counter comes from the fragment arguments first and from the activity intent
            // only when the arguments lack it. A value of -1 means neither source supplied one.
            var activityRequestCounter = arguments?.getInt("atws.intent.counter", -1) ?: -1
            val activity = activity

            // A missing activity is reported but not thrown, and the key is still built with a
            // null activity key.
            if (activity == null) {
                tracer.onException(
                    IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation."
                            + " Fragment: ${this@CommonSettingFragmentWithSubscription}")
                )
            }
            if (activityRequestCounter == -1 && activity != null)
                activityRequestCounter =
                    activity.intent.getIntExtra("atws.intent.counter", -1)

            // Uses the concrete subclass's name, so each setting fragment type gets its own key.
            val subscriptionName = this::class.java.name
            subscriptionKey = createSubscriptionKey(
                subscriptionName,
                getActivityKey(),
                activityRequestCounter
            )
        }
        return subscriptionKey!!
    }

    @Suppress("UNCHECKED_CAST")
    fun initSubscription(): T {
        // Returns the cached instance, so repeated calls never create a second subscription.
        if (subscription != null)
            return subscription as T
        subscription = createDefaultSubscription()
        if (subscription == null) {
            subscription = createSubscription(getSubscriptionKey())
        }
        return subscription as T
    }

    abstract fun createSubscription(key: BaseSubscription.SubscriptionKey): T

    fun isSubscriptionSupported(): Boolean {
        // False when the host is not a BaseActivity, has no model, or its model is not alive.
        val activityModel = (activity as? BaseActivity)?.model2
        return activityModel?.isAlive ?: false
    }

    open fun createSubscriptionKey(
        subscriptionName: String,
        activityKey: BaseSubscription.SubscriptionKey?,
        requestCounter: Int
    ): BaseSubscription.SubscriptionKey {
        // For example, with no counter anywhere the value is -1, which gives index Int.MAX_VALUE;
        // a counter of 3 gives index 3.
        val index = if (requestCounter == -1) Int.MAX_VALUE else requestCounter
        return BaseSubscription.SubscriptionKey(
            subscriptionName,
            activityKey,
            index,
            BaseSubscription.ProcessPriority.NORMAL
        )
    }

    /**
     * Subclasses may override this to supply a subscription directly. Returning null makes
     * initSubscription fall back to createSubscription.
     */
    open fun createDefaultSubscription(): BaseSubscription? {
        return AppFacade.instance().findSubscription(getSubscriptionKey())
    }
}
