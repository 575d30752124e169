/*
 * Makes each of the ButtonTabBase button bindings depend on the holder's isButtonEnabled flag:
 * when the flag is off, the holder's button is hidden with GONE. When it is on, a click runs the
 * base primary binding or collapses the holder.
 */
package atws.activity.navmenu

import android.view.View
import androidx.fragment.app.FragmentManager
import tabs.ButtonTabBase

class ConditionalClickTab(
        private val holder: NavMenuItemsAdapter.AccountSummaryBaseViewHolder,
        manager: FragmentManager?) : ButtonTabBase(manager!!) {

    override fun bindPrimaryButton() {
        if (holder.isButtonEnabled) {
            // All three bindings set the listener on the same holder.buttonView, so whichever
            // binding runs last decides what a click does.
            holder.buttonView.setOnClickListener {
                super@ConditionalClickTab.bindPrimaryButton()
            }
        } else {
            holder.buttonView.visibility = View.GONE
        }
    }

    override fun bindSecondaryButton() {
        if (holder.isButtonEnabled) {
            holder.buttonView.setOnClickListener {
                holder.collapse()
            }
        } else {
            holder.buttonView.visibility = View.GONE
        }
    }

    override fun bindTertiaryButton() {
        if (holder.isButtonEnabled) {
            holder.buttonView.setOnClickListener {
                holder.collapse()
            }
        } else {
            holder.buttonView.visibility = View.GONE
        }
    }
}
