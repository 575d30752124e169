/*
 * Shows the actions of an AsyncToastMessage as a list in a modal bottom sheet. The companion's
 * show puts the message in the fragment arguments under the "Message" key. createContentView reads
 * it back, keeps its actions and title, and attaches an adapter with one row per action. When the
 * message has a title, an extra acknowledge row follows the actions, and tapping any row runs its
 * effect and then dismisses the sheet.
 */
package atws.shared.ui.component

import resources.StringResources
import app.dialog3.MessageDialog
import app.resources.LayoutIds
import app.resources.StringIds
import atws.shared.app.BaseClient
import atws.shared.ui.TwsBottomSheetDialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import notify.AsyncToastMessage
import notices.DirectDebitAccount

class ActionsBottomSheetFragment : TwsBottomSheetDialogFragment() {

    private lateinit var m_actions: List<AsyncToastMessage.Action>
    private lateinit var m_layoutInflater: LayoutInflater
    private var title: String? = null

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val args = arguments
        // A missing arguments bundle or "Message" entry makes this cast to a non-null type throw,
        // so the sheet expects to be created through show.
        val message = args?.getSerializable("Message") as AsyncToastMessage
        m_actions = message.actions()
        m_layoutInflater = LayoutInflater.from(context)
        title = message.title()
        val recycler = inflater
            .inflate(LayoutIds.actionsList, container, false) as RecyclerView
        recycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recycler.adapter = ActionsAdapter()
        return recycler
    }

    override fun fragmentName(): String = "ActionsBottomSheetFragment"

    private inner class ActionsAdapter : RecyclerView.Adapter<ActionsAdapter.ActionViewHolder>() {

        /**
         * actionCount is read once, when the adapter is built, and it is also the index of the
         * acknowledge row.
         */
        private val actionCount = m_actions.size

        /**
         * Representation of action cell
         */
        inner class ActionViewHolder(view: View) : RecyclerView.ViewHolder(view){
            val textView = view as TextView
        }

        /**
         * Binds item in list to action to click it.
         * @param holder action cell view holder
         * @param index action index in list
         */
        private fun bindItem(holder: ActionViewHolder, index: Int) {
            // Example: with three actions and a title, getItemCount is 4 and index 3 is the
            // acknowledge row. Tapping that row calls MessageDialog.acknowledge with the title.
            if (index == actionCount) {
                title?.let {
                    holder.textView.text = StringResources.getString(StringIds.acknowledge)
                    holder.textView.setOnClickListener {
                        MessageDialog.acknowledge(title)
                        dismiss()
                    }
                }
            } else {
                val action = m_actions[index]
                holder.textView.text = action.text()
                holder.textView.setOnClickListener {
                    // An action row opens action.url() through BaseClient before the sheet is
                    // dismissed.
                    BaseClient.getInstance().launchBrowserUrl(action.url(), true)
                    dismiss()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder =
            ActionViewHolder(
                m_layoutInflater
                    .inflate(LayoutIds.actionItem, parent, false)
            )

        /**
         * The extra row exists only when the title is non-null, which matches the title check in
         * bindItem.
         */
        override fun getItemCount(): Int =
            if (title != null) m_actions.size + 1
            else m_actions.size

        override fun onBindViewHolder(holder: ActionViewHolder, index: Int) = bindItem(holder, index)
    }

    companion object {

        /**
         * Open modal bottom sheet with the actions of the message.
         */
        fun show(activity: FragmentActivity, message: AsyncToastMessage){
            val bundle = Bundle()
            bundle.putSerializable("Message", message)
            ActionsBottomSheetFragment().run {
                arguments = bundle
                this.show(activity.supportFragmentManager, "ActionsBottomSheetFragment")
            }
        }

        /**
         * Open modal bottom sheet with the items of the notice as its actions.
         */
        fun showActions(activity: FragmentActivity, notice: DirectDebitAccount) =
            show(activity, AsyncToastMessage(notice.title, notice.items.map { AsyncToastMessage.Action(it.label, it.url) }))
    }
}
