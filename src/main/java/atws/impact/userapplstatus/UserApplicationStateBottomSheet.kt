/*
 * Shows a bottom sheet that describes the user's application state and offers a state-specific
 * action plus a footer action. The state and its data are captured when the fragment is
 * constructed. onCreate then decides cancelability, createContentView inflates the list and stores
 * it, and onViewCreated attaches the adapter. The adapter always builds three rows: a message row,
 * an action row bound to the state, and a footer row. Tapping the action row runs the state's
 * action, while tapping the footer ends or disconnects the session. showDialog uses a flag held by
 * UserApplicationStateManager, so only the first call that finds it unset shows a sheet.
 */
package atws.impact.userapplstatus

import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import atws.shared.app.BaseClient
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.ChevronView
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeUtils

import control.AppType
import control.Control

import app.locale.LanguageManager

import resources.StringResources

import utils.ConfigHolder
import utils.inflateView

class UserApplicationStateBottomSheet : TwsBottomSheetDialogFragment() {
    /**
     * Read once at construction. It selects the footer caption and hint and decides whether a
     * footer tap finishes the session or only disconnects it.
     */
    private val dismissAllowed = Control.getInstance().authStore().dismissAllowed()
    var recyclerView: RecyclerView? = null
    /**
     * Snapshot taken at construction, so every row and the cancel rule are built from the same
     * state and data.
     */
    private val stateAndData = UserApplicationStateManager.getInstance().currentStateAndData().copy()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Under the hsbc app type, the sheet can only be cancelled by back press or an outside tap
        // if canCancelState allows it.
        isCancelable = canCancelState(stateAndData.state)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws IllegalArgumentException when the captured state does not allow UI.
        require(stateAndData.state.allowToShowUI()) {
            "Current user state doesn't allow to show UI"
        }
        // recyclerView is assigned in createContentView, which has to run before this point, or
        // the adapter is never attached.
        recyclerView?.adapter = SheetAdapter(stateAndData)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.user_application_state_bottom_sheet, container, false)
        recyclerView = view.findViewById(ViewIds.user_application_state_bottom_sheet_recycler_view)
        return view
    }

    override fun getSubscriptionName(): String = "UserApplicationStateBottomSheet"

    inner class MessageViewHolder(itemView: View, stateAndData: StateAndData) : RecyclerView.ViewHolder(itemView) {
        private val counterView = itemView.findViewById<TextView>(ViewIds.user_application_state_counter_text_view)
        private val messageView = itemView.findViewById<TextView>(ViewIds.user_application_state_bottom_sheet_message_text)

        init {
            // The message view is only made visible and filled when the state supplies a message.
            // The counter text is only set when tasksCounter returns a value, and toInt drops any
            // fractional part.
            val spanned = stateAndData.state.message()
            if (spanned != null) {
                BaseUIUtil.setVisible(messageView, true)
                messageView?.text = spanned
            }
            val counter = stateAndData.state.tasksCounter(stateAndData.data)
            if (counter != null) {
                counterView?.text = counter.toInt().toString()
            }
        }
    }

    inner class ActionViewHolder(
        itemView: View,
        val userAppState: UserApplicationStateManager.UserApplicationState,
        val selected: Boolean
    ) : RecyclerView.ViewHolder(itemView) {
        private val iconView = itemView.findViewById<ImageView>(ViewIds.user_application_state_bottom_sheet_item_icon)
        private val titleView = itemView.findViewById<TextView>(ViewIds.user_application_state_bottom_sheet_item_title)
        private val subtitleView = itemView.findViewById<TextView>(ViewIds.user_application_state_bottom_sheet_item_subtitle)
        private val chevronView = itemView.findViewById<ChevronView>(ViewIds.user_application_state_bottom_sheet_item_chevron)

        /**
         * A null subtitle hides its view. A non-null subtitle only sets the text and does not
         * change visibility.
         */
        fun bind(activity: Activity, iconResource: Int, caption: String, subtitleText: String?) {
            iconView?.setImageResource(iconResource)
            titleView?.text = caption
            if (subtitleText == null) {
                subtitleView?.visibility = View.GONE
            } else {
                subtitleView?.text = subtitleText
            }
            // The footer row, created with selected true, gets the highlight attribute as its
            // background. The action row gets the primary color attribute.
            val rippleId = if (selected) ColorIds.colorControlHighlight else ColorIds.colorPrimary
            val typedValue = TypedValue()
            context?.theme?.resolveAttribute(rippleId, typedValue, true)
            itemView.setBackgroundResource(typedValue.resourceId)
            // In the impact app, text uses the primary color in a dark theme or on the footer, and
            // the inverse color otherwise. Other app types use the primary color only on the
            // footer.
            val textColor = if (AppType.impact()) {
                BaseUIUtil.resolveColor(
                    context,
                    if (ThemeUtils.isDarkTheme(requireContext()) || selected) {
                        android.R.attr.textColorPrimary
                    } else {
                        android.R.attr.textColorPrimaryInverse
                    }
                )
            } else {
                BaseUIUtil.resolveColor(context, if (selected) ColorIds.textColorPrimary else ColorIds.textColorPrimaryInverse)
            }
            titleView?.setTextColor(textColor)
            subtitleView?.setTextColor(textColor)
            chevronView?.setColor(textColor)
            itemView.setOnClickListener {
                handleClick(this@UserApplicationStateBottomSheet, activity)
            }
        }

        private fun handleClick(sheet: UserApplicationStateBottomSheet, activity: Activity) {
            // A footer tap either finishes the session, when dismiss is allowed, or disconnects it
            // without finishing. An action-row tap runs the state's action and leaves the sheet
            // open only under the hsbc app type.
            var needToDismiss = true
            if (selected) {
                if (sheet.dismissAllowed) {
                    BaseUIUtil.finishSession()
                } else {
                    BaseClient.getInstance().getSession().disconnect(false)
                }
            } else {
                needToDismiss = !AppType.hsbc()
                userAppState.executeAction(activity)
            }
            if (needToDismiss) {
                sheet.dismiss()
            }
        }
    }

    /**
     * The row count is fixed at three. Position 0 is the message row, position 2 (the last) is the
     * footer, and position 1 is the action row.
     */
    inner class SheetAdapter(private val stateAndData: StateAndData) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return 3
        }

        private var footerViewType = 0
        private val actionViewType = 1
        private val messageViewType = 2
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                messageViewType
            } else if (position == itemCount - 1) {
                footerViewType
            } else {
                actionViewType
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Position 0 needs no binding because MessageViewHolder fills itself in init. The
            // footer defaults are set first, and position 1 replaces them with the state's icon,
            // caption and hint.
            if (position > 0) {
                var icon = ResourceIds.footer_action_icon
                var caption = StringResources.getText(
                    if (dismissAllowed) {
                        StringIds.footer_caption_when_dismiss_allowed
                    } else {
                        StringIds.footer_caption
                    }
                )
                var hint: String? = if (dismissAllowed) {
                    null
                } else {
                    StringResources.getText(StringIds.footer_hint)
                }
                if (position == 1) {
                    icon = ResourceIds.state_action_icon
                    caption = stateAndData.state.captionOfAction()
                    hint = stateAndData.state.hintOfAction()
                }
                val activity = activity
                // Without an attached activity the row stays unbound and only an error is logged.
                if (activity != null) {
                    (holder as ActionViewHolder).bind(activity, icon, caption, hint)
                } else {
                    logger().err(".onBindViewHolder Can't setup ViewHolder. Activity is null")
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The footer and action rows share one item layout. The selected flag, true only for
            // the footer, is what separates them.
            return if (viewType == footerViewType || viewType == actionViewType) {
                ActionViewHolder(
                    parent.inflateView(LayoutIds.user_application_state_bottom_sheet_item, false),
                    stateAndData.state,
                    viewType == footerViewType
                )
            } else {
                // PENDING_TASKS uses a two-row message layout for the default language and a
                // three-row layout otherwise. Every other state uses the plain message layout.
                val layout = when (stateAndData.state) {
                    UserApplicationStateManager.UserApplicationState.PENDING_TASKS -> {
                        if (LanguageManager.isDefaultLanguage()) {
                            LayoutIds.user_application_state_bottom_sheet_message_two_rows_layout
                        } else {
                            LayoutIds.user_application_state_bottom_sheet_message_three_rows_layout
                        }
                    }
                    else -> {
                        LayoutIds.user_application_state_bottom_sheet_message_layout
                    }
                }
                MessageViewHolder(
                    parent.inflateView(layout, false),
                    stateAndData
                )
            }
        }
    }

    companion object {

        @JvmStatic
        fun showIfNeeded(manager: FragmentManager) {
            showDialog(manager)
        }

        /**
         * Outside the hsbc app type this is always true. Under hsbc it is true only if the state
         * is UI-cancellable or the configuration allows cancelling.
         */
        private fun canCancelState(state: UserApplicationStateManager.UserApplicationState): Boolean {
            return !AppType.hsbc() || state.isUIcancellable() || ConfigHolder.getInstance().isCancelAllowed()
        }

        fun showDialog(childFragmentManager: FragmentManager) {
            // getAndSet(true) returns the previous value while setting the flag, so a call that
            // finds it already set shows nothing. Nothing in this class clears the flag again.
            val USER_STATUS_BOTTOM_SHEET = UserApplicationStateManager.getInstance().bottomSheetShown()
            if (!USER_STATUS_BOTTOM_SHEET.getAndSet(true)) {
                val userInvalidApplBottomSheetDialogFragment = UserApplicationStateBottomSheet()
                userInvalidApplBottomSheetDialogFragment.show(
                    childFragmentManager,
                    "UserApplStatusBottomSheetDlg"
                )
            }
        }
    }
}
