/*
 * Provides the FYI settings screen through FyiSettingsController, whose alias
 * ImpactFyiSettingsLogic names the same class, and reports feedback as not hidden.
 */
package atws.impact.fyi

import android.os.Bundle
import atws.activity.fyi.BaseFyiSettingsFragment
import atws.shared.fyi.FyiSettingsController
import atws.shared.fyi.FyiSettingsController as ImpactFyiSettingsLogic

class ImpactFyiSettingsFragment : BaseFyiSettingsFragment() {
    override fun getSubscriptionName(): String = "ImpactFyiSettingsFragment"

    override fun createSettingsLogic(savedInstanceState: Bundle?): FyiSettingsController = ImpactFyiSettingsLogic(this, savedInstanceState)

    override fun isFeedbackHidden() = false
}
