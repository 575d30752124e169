/*
 * Base for preference screens that embeds the standard preference list inside a layout supplied by
 * the subclass, in the view with id preference_holder. The fragment acts as its own host, with no
 * subscription and no view lookup. It hides the list on a fresh start and reveals it on the next
 * main-looper pass, and it can remove a preference by key anywhere in the nested screen.
 */
package atws.activity.config

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragmentHost
import atws.activity.base.BaseFragmentLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.config.PreferenceHost
import app.logging.StringUtils

abstract class BaseCommonSettingFragment : SharedPreferenceFragmentCompat(), BaseFragmentHost, PreferenceHost {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted from onViewCreated and removed in onDestroyView, so it never runs against a list
     * whose view is already gone.
     */
    private val showListRunnable = Runnable { listView.visibility = View.VISIBLE }
    abstract val layoutResId: Int

    override fun getSubscription(): BaseSubscription? = null

    override fun getFragment4(): Fragment = this

    override fun getFragment(): Fragment = this

    override fun getHostActivity(): Activity? = BaseFragmentLogic.safeActivityOf(this)

    override fun findViewById(id: Int): View? = null

    override fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup, savedInstanceState: Bundle?): RecyclerView {
        val recycler = super.onCreateRecyclerView(inflater, parent, savedInstanceState)
        recycler.overScrollMode = View.OVER_SCROLL_NEVER
        return recycler
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listContainer: ViewGroup = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        val layout: ViewGroup = inflater.inflate(layoutResId, container, false) as ViewGroup
        layout.findViewById<ViewGroup>(R.id.preference_holder).addView(listContainer)
        return layout
    }

    override fun onDestroyView() {
        handler.removeCallbacks(showListRunnable)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only a fresh creation hides the list; after recreation the list is visible at once.
        if (savedInstanceState == null) {
            listView.visibility = View.GONE
            handler.post(showListRunnable)
        }
    }

    override fun removePreference(key: String): Boolean = removePreferenceRecursive(key, preferenceScreen)

    /**
     * Depth-first search that removes the first preference whose key equals the given key, with
     * null keys compared as emptyIfNull's result. For a key held inside a top-level category, the
     * loop reaches the category, recurses into it and returns that group's removePreference
     * result. A group whose search finds nothing lets the outer loop continue, and the method
     * returns false when no match exists.
     */
    private fun removePreferenceRecursive(key: String, group: PreferenceGroup): Boolean {
        for (i in 0 until group.preferenceCount) {
            val preference: Preference = group.getPreference(i)
            if (StringUtils.emptyIfNull(preference.key) == key) {
                return group.removePreference(preference)
            } else if (preference is PreferenceGroup) {
                if (removePreferenceRecursive(key, preference)) {
                    return true
                }
            }
        }
        return false
    }

    override fun onDialogAction(action: Int, dialog: Dialog?, data: Bundle?): Boolean {
        return false
    }
}
