/*
 * Specializes BaseFyiSettingsFragment by naming its subscription and building a
 * FyiSettingsController from this fragment and the saved state.
 */
package atws.activity.fyi

import android.os.Bundle
import android.view.View
import atws.shared.fyi.FyiSettingsController

class FyiSettingsFragment : BaseFyiSettingsFragment() {
    /**
     * Both view lookups only forward to the superclass implementation.
     */
    override fun findViewById(id: Int): View? {
        return super.findViewById(id)
    }

    override fun requireViewById(id: Int): View {
        return super.requireViewById(id)
    }

    override fun createSettingsLogic(savedInstanceState: Bundle?) = FyiSettingsController(this, savedInstanceState)

    override fun getSubscriptionName(): String {
        return "FyiSettingsFragment"
    }
}
