/*
 * An abstract fragment host activity that hides its header, allows theming but no custom title,
 * and inserts no fragments; a new intent restarts it.
 */
package app.activity.base

import android.content.Intent
import android.os.Bundle
import atws.activity.base.FragmentHostActivity

abstract class FinishingBaseActivity : FragmentHostActivity() {
    public override fun isThemeable(): Boolean {
        return true
    }

    public override fun isCustomTitleAllowed(): Boolean {
        return false
    }

    public override fun shouldInsertFragments(): Boolean {
        return false
    }

    public override fun onCreateContent(savedInstanceState: Bundle?) {
        disableHeader()
        super.onCreateContent(savedInstanceState)
    }

    override fun onNewIntentHook(intent: Intent) {
        super.onNewIntentHook(intent)
        // Finishing and then starting with the same intent replaces this instance instead of
        // reusing it.
        finish()
        startActivity(intent)
    }
}
