/*
 * Shows a bottom sheet with a message and, if asked, a title and a close button. The factory
 * methods put these values into the fragment arguments. Once the layout is inflated, onViewCreated
 * reads them back under the same private keys, so both sides must use the same keys.
 */
package atws.shared.ui

import resources.StringResources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.LayoutIds
import app.resources.ViewIds

class AlertBottomSheetDialog : TwsBottomSheetDialogFragment() {
    override fun getSubscriptionName(): String? = "AlertBottomSheetDialog"

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.alertBottomSheetDialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        val contentView = view.findViewById<TextView?>(ViewIds.alertMessage)
        // The message is assigned even when it is null. A view missing from the layout is skipped
        // instead of causing an error.
        if (contentView != null) {
            contentView.text = args?.getString(ARG_MESSAGE)
        }
        val title = args?.getString(ARG_TITLE)
        // The title view keeps its layout state unless a title was passed; only then is it made
        // visible.
        if (title != null) {
            val titleView = view.findViewById<TextView?>(ViewIds.alertTitle)
            if (titleView != null) {
                titleView.visibility = View.VISIBLE
                titleView.text = title
            }
        }
        // A missing flag or missing arguments count as false, so the close button stays hidden.
        val isShowClose = args?.getBoolean(ARG_SHOW_CLOSE) == true
        if (isShowClose) {
            val closeButton = view.findViewById<View?>(ViewIds.alertCloseButton)
            if (closeButton != null) {
                closeButton.visibility = View.VISIBLE
                closeButton.setOnClickListener { view: View? -> this.dismiss() }
            }
        }
    }

    companion object {
        private const val ARG_MESSAGE = "message"
        private const val ARG_TITLE = "title"
        private const val ARG_SHOW_CLOSE = "show_close"

        fun create(message: String?, title: String? = null, showClose: Boolean = false): AlertBottomSheetDialog {
            val args = Bundle()
            args.putString(ARG_MESSAGE, message)
            // A null title is not stored, so the key is absent and onViewCreated reads that as no
            // title.
            if (title != null) {
                args.putString(ARG_TITLE, title)
            }
            args.putBoolean(ARG_SHOW_CLOSE, showClose)
            return AlertBottomSheetDialog().also { it.arguments = args }
        }

        fun newInstance(message: String?, title: String?, showClose: Boolean): AlertBottomSheetDialog = create(message, title, showClose)

        /**
         * Only the message is filled in; there is no title and the close button stays hidden.
         */
        fun createFromResource(resId: Int): AlertBottomSheetDialog {
            return create(StringResources.getString(resId))
        }
    }
}
