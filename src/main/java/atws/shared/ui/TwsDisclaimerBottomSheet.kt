/*
 * Bottom sheet that shows a title, a body and an optional dismiss button. All three come through
 * the fragment's arguments Bundle, so they outlive fragment recreation. The companion functions
 * build that Bundle under private keys and show a new instance, and onViewCreated reads the same
 * keys back into the layout's views. The button dismisses the sheet and is hidden when the
 * show-button flag is false.
 */
package atws.shared.ui

import resources.StringResources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds

class TwsDisclaimerBottomSheet : TwsBottomSheetDialogFragment() {

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(LayoutIds.w_tws_disclaimer_bottom_sheet_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With null arguments, the views keep their layout defaults. The body is read as a
        // CharSequence, so styled text stays as given.
        arguments?.let {
            view.requireViewById<TextView>(ViewIds.disclaimer_title).text = it.getString(TWS_FIRST_LAUNCH_TITLE_KEY)
            view.requireViewById<TextView>(ViewIds.disclaimer_body).text = it.getCharSequence(TWS_FIRST_LAUNCH_BODY_KEY)
            view.requireViewById<TextView>(ViewIds.disclaimer_btn).run {
                setOnClickListener { dismiss() }
                text = it.getString(TWS_FIRST_LAUNCH_BTN_TEXT_KEY)
                // GONE also removes the button's space from the layout.
                visibility = if (it.getBoolean(TWS_FIRST_LAUNCH_SHOW_BTN_KEY)) View.VISIBLE else View.GONE
            }
        }
    }

    companion object {
        private const val TWS_FIRST_LAUNCH_TITLE_KEY = "TITLE"
        private const val TWS_FIRST_LAUNCH_BODY_KEY = "BODY"
        private const val TWS_FIRST_LAUNCH_SHOW_BTN_KEY = "SHOW_BTN"
        private const val TWS_FIRST_LAUNCH_BTN_TEXT_KEY = "BTN_TEXT"

        @JvmStatic
        fun show(fragmentManager: FragmentManager, title: String, body: CharSequence) {
            // Always shows the button, with the default OK label.
            showWithButton(fragmentManager, title, body)
        }

        @JvmStatic
        fun showDisclaimer(fragmentManager: FragmentManager, title: String, body: CharSequence) = show(fragmentManager, title, body)

        /**
         * Not JvmStatic and with no JvmOverloads, so Java callers must go through Companion and
         * pass every argument.
         */
        fun showWithButton(fragmentManager: FragmentManager, title: String, body: CharSequence, showButton: Boolean = true, btnText: String = StringResources.getString(StringIds.TwsOk)) {
            TwsDisclaimerBottomSheet().also {
                it.arguments = Bundle().also { arg ->
                    arg.putString(TWS_FIRST_LAUNCH_TITLE_KEY, title)
                    arg.putCharSequence(TWS_FIRST_LAUNCH_BODY_KEY, body)
                    arg.putBoolean(TWS_FIRST_LAUNCH_SHOW_BTN_KEY, showButton)
                    arg.putString(TWS_FIRST_LAUNCH_BTN_TEXT_KEY, btnText)
                }
            }.show(fragmentManager, "TwsFyiBottomSheet")
        }
    }

    override fun getSubscriptionName(): String? = "TwsDisclaimerBottomSheet"
}
