/*
 * Serves as a base for preference fragments. Each overridden lifecycle callback logs its name
 * through BaseFragmentLogic.logState before delegating to the superclass. Each instance gets its
 * own prefixed logger. setLoading forwards a loading state to child fragments that implement
 * BaseFragmentHost.
 */
package atws.activity.config

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceFragmentCompat
import atws.activity.base.BaseFragmentHost
import atws.activity.base.BaseFragmentLogic
import app.logging.Logger
import app.subscription.NamedSubscription
import utils.PrefixedLogger2

abstract class SharedPreferenceFragmentCompat : PreferenceFragmentCompat(), NamedSubscription {
    /**
     * The prefix is subscriptionName plus "@" and hashCode, e.g. "SecuritySettingFragment@<hash>",
     * so instances of the same screen can be told apart. It is built during construction, so an
     * override of getSubscriptionName must not read subclass state.
     */
    protected val tracer: Logger = PrefixedLogger2(subscriptionName + "@" + hashCode())

    fun logger(): Logger = tracer

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Every callback logs before calling super, so each log entry comes before any work that
        // the super call triggers.
        BaseFragmentLogic.logState(this, "onActivityCreated()")
        super.onActivityCreated(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        BaseFragmentLogic.logState(this, "onAttach()")
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        BaseFragmentLogic.logState(this, "onCreate()")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        BaseFragmentLogic.logState(this, "onCreateView()")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        BaseFragmentLogic.logState(this, "onDestroy()")
        super.onDestroy()
    }

    override fun onDestroyView() {
        BaseFragmentLogic.logState(this, "onDestroyView()")
        super.onDestroyView()
    }

    override fun onDetach() {
        BaseFragmentLogic.logState(this, "onDetach()")
        super.onDetach()
    }

    override fun onPause() {
        BaseFragmentLogic.logState(this, "onPause()")
        super.onPause()
    }

    override fun onResume() {
        BaseFragmentLogic.logState(this, "onResume()")
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        BaseFragmentLogic.logState(this, "onSaveInstanceState()")
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        BaseFragmentLogic.logState(this, "onStart()")
        super.onStart()
    }

    override fun onStop() {
        BaseFragmentLogic.logState(this, "onStop()")
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        BaseFragmentLogic.logState(this, "onViewCreated()")
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        BaseFragmentLogic.logState(this, "onViewStateRestored()")
        super.onViewStateRestored(savedInstanceState)
    }

    open fun setLoading(loading: Boolean) {
        // Only direct children that implement BaseFragmentHost are reached, not their own
        // children; with no such child, the call does nothing.
        childFragmentManager.fragments.filterIsInstance<BaseFragmentHost>().forEach {
            it.setLoading(loading)
        }
    }
}
