/*
 * Bottom sheet whose service buttons appear only where AllowedFeatures allows them, checked with
 * the model's busy state and a LorvaViaPlatformAccessor. A button click records an Action and
 * dismisses the sheet. onDismiss then marks the services menu as dismissed, refreshes the
 * activity's nav menu controller and runs the recorded Action on it. The companion wires a
 * services button to open the sheet and decides whether that button shows, both keyed on the same
 * dismissed flag and client readiness.
 */
package atws.activity.navmenu

import AlvoVik.LorvaViaClient
import app.action.BaseModel
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import atws.activity.base.BaseActivity
import atws.app.R
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.attrs.Client
import control.AllowedFeatures
import control.Control
import app.nav.AppFacade
import lorvavia.platform.LorvaViaPlatformAccessor

class LorvaViaServicesFragment : TwsBottomSheetDialogFragment() {
    /**
     * Stays null when the sheet is closed without a button click, and then onDismiss refreshes but
     * runs no Action.
     */
    private var selectedAction: Action? = null

    override fun getSubscriptionName(): String {
        return "LorvaViaServicesFragment"
    }

    fun onAuthenticateClick(view: View?) {
        selectedAction = Action.AUTHENTICATE
        dismiss()
    }

    fun onDepositCheckClick(view: View?) {
        selectedAction = Action.DIRECTDEBIT_DEPOSITCHECK
        dismiss()
    }

    fun onDebitCardsClick(view: View?) {
        selectedAction = Action.DEBITCARDS
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Set on every dismissal, with or without a choice, so updateButtonVisibility then hides
        // the services button and attachToButton no longer wires it.
        ConfigStorage.instance.isServicesMenuDismissed = true
        val activity = getActivity()
        if (activity is BaseActivity) {
            val navMenuController = activity.getNavMenuController()
            if (navMenuController != null) {
                navMenuController.refresh()
                // Runs after refresh, and only when the host is a BaseActivity with a nav menu
                // controller; otherwise the chosen Action is dropped.
                selectedAction?.execute(navMenuController)
            }
        }
    }

    override fun createContentView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        val inflate = inflater.inflate(R.layout.nav_menu_services_dialog, viewGroup, false)
        if (Control.isPaperMode()) {
            val logo = inflate.findViewById<View?>(R.id.servicesImageView)
            logo?.visibility = View.GONE
        }
        val twoFactorButton = inflate.findViewById<View>(R.id.twoFactorButton)
        twoFactorButton.setOnClickListener { v: View? -> this.onAuthenticateClick(v) }

        val modelBusy = BaseModel.isBusy()
        val platformAccessor = LorvaViaPlatformAccessor(AppFacade.instance().context())

        val debitCardsButton = inflate.findViewById<View>(R.id.debitCardsButton)
        // The button is wired and made visible only when allowed; otherwise it keeps the
        // visibility from the layout.
        if (AllowedFeatures.allowLorvaViaDebitCard(modelBusy, platformAccessor)) {
            debitCardsButton.setOnClickListener { v: View? -> this.onDebitCardsClick(v) }
            debitCardsButton.setVisibility(View.VISIBLE)
        }

        val isDirectDebitAllowed = AllowedFeatures.allowLorvaViaDirectDebit(modelBusy, platformAccessor)
        val isDepositCheckAllowed = AllowedFeatures.allowLorvaViaDepositCheck(modelBusy, platformAccessor)
        val directDebitDepositCheckButton = inflate.findViewById<TextView>(R.id.directDebitDepositCheckButton)
        // One button serves both features and shows when either is allowed. Its title names the
        // allowed one, or both: with direct debit allowed and deposit check not, the title is
        // LORVAVIA_DIRECTDEBIT_TITLE.
        if (isDirectDebitAllowed || isDepositCheckAllowed) {
            directDebitDepositCheckButton.setOnClickListener { v: View? -> this.onDepositCheckClick(v) }
            if (!isDirectDebitAllowed) {
                directDebitDepositCheckButton.setText(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE)
            } else if (!isDepositCheckAllowed) {
                directDebitDepositCheckButton.setText(R.string.LORVAVIA_DIRECTDEBIT_TITLE)
            } else {
                directDebitDepositCheckButton.setText(R.string.NAVMENU_SERVICES_TOOLS_DD_DC)
            }
            directDebitDepositCheckButton.setVisibility(View.VISIBLE)
        }

        return inflate
    }

    /**
     * Each constant makes one call on the nav menu passed from onDismiss: AUTHENTICATE calls
     * onMenuRefresh, DEBITCARDS calls subscribeUpdates, and DIRECTDEBIT_DEPOSITCHECK calls
     * unsubscribeUpdates.
     */
    enum class Action {
        AUTHENTICATE {
            override fun execute(navigationDrawer: BaseNavMenu) {
                navigationDrawer.onMenuRefresh()
            }
        },
        DEBITCARDS {
            override fun execute(navigationDrawer: BaseNavMenu) {
                navigationDrawer.subscribeUpdates()
            }
        },
        DIRECTDEBIT_DEPOSITCHECK {
            override fun execute(navigationDrawer: BaseNavMenu) {
                navigationDrawer.unsubscribeUpdates()
            }
        };

        abstract fun execute(navigationDrawer: BaseNavMenu)
    }

    companion object {
        fun newInstance(): LorvaViaServicesFragment {
            return LorvaViaServicesFragment()
        }

        fun attachToButton(servicesBtn: View, fragmentManager: FragmentManager) {
            val configStorage = ConfigStorage.instance
            // Does nothing once the menu was dismissed or while the client is not ready. If the
            // app is not activated, the dismissed flag is set, so the button is never wired and
            // updateButtonVisibility hides it.
            if (!configStorage.isServicesMenuDismissed && Client.getInstance2().isReady) {
                val isActivated = LorvaViaClient.isAppActivatedLite2(BaseModel.isBusy(), LorvaViaPlatformAccessor(AppFacade.instance().context()))
                if (isActivated) {
                    servicesBtn.setOnClickListener { newInstance().show(fragmentManager, null) }
                } else {
                    configStorage.isServicesMenuDismissed = true
                }
            }
        }

        fun updateButtonVisibility(servicesBtn: View) {
            val configStorage = ConfigStorage.instance
            // Visible only while the menu is not dismissed and the client is ready, the same test
            // attachToButton starts with.
            servicesBtn.visibility = if ((!configStorage.isServicesMenuDismissed && Client.getInstance2().isReady)) View.VISIBLE else View.GONE
        }
    }
}
