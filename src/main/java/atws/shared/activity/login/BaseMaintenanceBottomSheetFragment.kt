/*
 * Shows account maintenance messages in a bottom sheet, with concrete subclasses supplying only
 * the header colour and icon. `createContentView` inflates the shared layout, and `onViewCreated`
 * wires the close button, icons and header and caches the container views. `onResume` then reads
 * the current messages from `AccountMenuSubscription` and chooses a layout: one message goes into
 * a single HTML-rendered label, and several go into a `RecyclerView` backed by `MessagesAdapter`.
 * The lateinit fields are read in `onResume`, which runs after `onViewCreated` has assigned them.
 */
package atws.shared.activity.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import org.json.JSONArray
import org.json.JSONObject
import app.resources.LayoutIds
import app.resources.ViewIds
import subscription.AccountMenuSubscription
import utils.inflateView

abstract class BaseMaintenanceBottomSheetFragment: TwsBottomSheetDialogFragment() {
    protected lateinit var singleMessageLabel: TextView
    private lateinit var singleMessageContainer: View
    private lateinit var multipleMessagesContainer: View
    private lateinit var messagesList: RecyclerView

    override fun onResume() {
        super.onResume()

        // The messages are fetched again on every resume, so the sheet reflects the latest list; a
        // null or empty array closes the sheet instead of showing blank content.
        val maintenanceMessages = AccountMenuSubscription.instance().maintenanceMessages()
        if (maintenanceMessages == null || maintenanceMessages.length() == 0) {
            dismiss()
            return
        }

        // For example, a length of 1 shows the single-message container, and a length of 2 or more
        // shows the list and hides the single container.
        val isMultipleMessages = maintenanceMessages.length() > 1


        singleMessageContainer.visibility = if (isMultipleMessages) View.GONE else View.VISIBLE
        multipleMessagesContainer.visibility = if (isMultipleMessages) View.VISIBLE else View.GONE

        if (isMultipleMessages) {
            // A fresh adapter is built over the current array on each resume rather than reusing
            // an earlier one.
            messagesList.adapter = MessagesAdapter(maintenanceMessages)
        } else {
            // `optString` does not throw when the "message" key is absent, so a malformed entry
            // still renders without crashing.
            val message: String = maintenanceMessages.getJSONObject(0).optString("message")
            singleMessageLabel.text = BaseUIUtil.htmlToSpanned(message)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(ViewIds.closeButton)
            .setOnClickListener { dismiss() }

        // Both the single and the multiple layouts use the same subclass-provided icon, so
        // whichever is visible looks the same.
        view.findViewById<ImageView>(ViewIds.singleMessageIcon).setImageResource(getIconResource())
        view.findViewById<ImageView>(ViewIds.multipleMessagesIcon).setImageResource(getIconResource())

        // These fields must be set here before `onResume` reads them; reading them earlier would
        // throw an uninitialized-property exception.
        singleMessageLabel = view.findViewById(ViewIds.singleMessageLabel)
        singleMessageContainer = view.findViewById(ViewIds.singleMessageContainer)
        multipleMessagesContainer = view.findViewById(ViewIds.multipleMessagesContainer)
        messagesList = view.findViewById(ViewIds.messagesList)
        view.findViewById<View>(ViewIds.messagesHeader).setBackgroundColor(getHeaderColor(view.context))
    }

    abstract fun getHeaderColor(context: Context): Int
    abstract fun getIconResource(): Int

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds.maintenanceBottomSheet, container, false)
    }

    /**
     * Each list position maps directly to the same index in the JSON array, and the item count is
     * the array length.
     */
    class MessagesAdapter(private val maintenanceMessages: JSONArray): RecyclerView.Adapter<MessagesAdapter.MessageViewHolder>() {
        private fun bindMessage(holder: MessageViewHolder, position: Int) {
            val maintenanceMessage = maintenanceMessages.getJSONObject(position)
            holder.bind(maintenanceMessage)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            return MessageViewHolder(parent)
        }

        override fun getItemCount(): Int = maintenanceMessages.length()

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            bindMessage(holder, position)
        }

        class MessageViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(parent.inflateView(LayoutIds.maintenanceMessageItem)) {
            private val titleView: TextView = itemView.findViewById(ViewIds.messageTitle)
            private val messageView: TextView = itemView.findViewById(ViewIds.messageText)

            fun bind(maintenanceMessage: JSONObject) {
                titleView.text = maintenanceMessage.optString("title")
                // The text is set as a spannable buffer so the markup converted from HTML is kept
                // in the displayed text.
                messageView.setText(
                    BaseUIUtil.htmlToSpanned(maintenanceMessage.optString("message"
                    )
                ), TextView.BufferType.SPANNABLE)
            }
        }
    }
}
