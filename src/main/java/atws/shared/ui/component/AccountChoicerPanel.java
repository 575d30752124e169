/*
 * Builds and manages an account panel that shows either a selectable account choicer or a plain
 * text line with the selected account's name. The static factories inflate a layout and pass it to
 * create. create picks the mode from the controller's multi-account flag and the bold and compact
 * options, and createPanel then hides the qor view when asked. The instance keeps the root view
 * and the choicer, which is null when text mode was chosen, so the instance methods that touch the
 * choicer check for null first. updateVisibility and refresh later switch the visible parts
 * without inflating again.
 */
package atws.shared.ui.component;

import account.Account;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import control.Control;

/**
 * Wraps the panel with account choicer in it.
 * Creates it if needed.
 */
public class AccountChoicerPanel
{
    /**
     * Null when create chose the single-account text mode; in that case activate, deactivate and
     * setSelectable do nothing.
     */
    public final AccountChoicerView m_accountChoicerView;
    public final View m_rootView;

    public static void updateVisibility( AccountChoicerView accountChoicerView )
    {
        // Only multi-account users get these changes, so single-account layouts are left as they
        // are.
        Control impControl = getController();
        if (impControl.isMultiAccount()) {
            // find the panel view
            View panelView = BaseUIUtil.findAncestorViewById(accountChoicerView, ViewIds.account_panel);
            if (panelView != null && panelView.getVisibility() != View.VISIBLE) {
                panelView.setVisibility(View.VISIBLE);
            }
            // The text line is looked up inside the panel, so a choicer with no account_panel
            // ancestor leaves everything unchanged.
            View textView = panelView != null ? panelView.findViewById(ViewIds.account_text) : null;
            // hide text view
            if (textView != null && textView.getVisibility() != View.GONE ) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    public static Control getController()
    {
        return Control.getInstance();
    }

    /**
     * Picks one of three modes. Multi-account or bold: hide the text line, keep the choicer and
     * apply any color override. Single-account and compact: hide the whole panel but keep the
     * choicer reference. Single-account and not compact: show the account name, hide the choicer
     * and drop its reference.
     */
    public static AccountChoicerPanel create( View rootView, boolean compact, Integer overrideTextColor, boolean bold )
    {

        TextView tv = BaseUIUtil.findTextViewById(rootView, ViewIds.account_text);
        AccountChoicerView accountChoicerView = (AccountChoicerView) rootView.findViewById(ViewIds.account_choicer);

        Control impControl = getController();
        if (impControl.isMultiAccount() || bold) {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
            if (overrideTextColor != null) {
                accountChoicerView.setTextColor(overrideTextColor);
            }
        } else {
            if (compact) {
                rootView.findViewById(ViewIds.account_panel).setVisibility(View.GONE);
            } else {
                setAccountText(tv);
                accountChoicerView.setVisibility(View.GONE);
                accountChoicerView = null;
            }
        }
        return new AccountChoicerPanel(accountChoicerView, rootView);
    }

    public static AccountChoicerPanel inflate2(Context context, int layout, boolean compact, Integer overrideTextColor, boolean bold) {
        // Inflating with a null parent ignores the root element's layout parameters, which is why
        // addTo supplies its own.
        ViewGroup fragmentView = (ViewGroup)LayoutInflater.from(context).inflate(layout, null);
        return create(fragmentView, compact, overrideTextColor, bold);
    }

    public static AccountChoicerPanel createPanel(Context context, int layout, boolean showQor, boolean compact, Integer overrideTextColor, boolean bold)
    {
        AccountChoicerPanel selectableAccountPanel = inflate2( context, layout, compact, overrideTextColor, bold );
        View rootView = selectableAccountPanel.getRootView();
        // The qor view is hidden only on request, and layouts without one are skipped by the null
        // check.
        if (!showQor) {
            View qoView =  rootView.findViewById(ViewIds.qor_view);
            if (qoView != null) {
                qoView.setVisibility(View.GONE);
            }
        }
        return selectableAccountPanel;
    }

    public static void setAccountText(TextView t)
    {
        if (t != null) {
            // With no selected account the text is set to an empty string rather than left
            // unchanged.
            String text = "";
            Account selectedAccount = getController().getSelectedAccount();
            if (selectedAccount != null) {
                text = selectedAccount.getDisplayName();
            }
            // The privacy view is updated with the account, which may be null, before the text is
            // set.
            if (t instanceof PrivacyModeTextView) {
                PrivacyModeTextView.updateFromAccountState((PrivacyModeTextView) t, selectedAccount);
            }
            t.setText(text);
        }
    }

    public AccountChoicerPanel(AccountChoicerView accountChoicerView, View rootView)
    {
        m_accountChoicerView = accountChoicerView;
        m_rootView = rootView;
    }

    public AccountChoicerView getAccountChoicerView()
    {
        return m_accountChoicerView;
    }

    public void addTo(ViewGroup parent)
    {
        // Width fills the parent and height wraps the content, which replaces the parameters lost
        // by inflating without a parent.
        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        parent.addView(getRootView(), layoutParam);
    }

    public View getRootView()
    {
        return m_rootView;
    }

    /**
     * Switches the panel to text mode however create set it up: it shows and fills the text line,
     * makes the panel visible and hides the choicer. The choicer is looked up in the root again
     * because the stored reference may be null.
     */
    public void refresh()
    {
        TextView txtView = BaseUIUtil.findTextViewById(m_rootView, ViewIds.account_text);
        if (txtView != null) {
            if (txtView.getVisibility() != View.VISIBLE) {
                txtView.setVisibility(View.VISIBLE);
            }
            setAccountText(txtView);
            AccountChoicerView accountChoicerView = getAccountChoicerView();
            // Privacy mode is forced to normal only when a choicer exists and is not compact;
            // otherwise the text keeps its current mode.
            if (txtView instanceof FormattedTextView && accountChoicerView != null && !accountChoicerView.isCompact()) {
                FormattedTextView formattedText = (FormattedTextView)txtView;
                formattedText.setPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
            }
        }

        View panelView =  m_rootView.findViewById(ViewIds.account_panel);
        if (panelView != null && panelView.getVisibility() != View.VISIBLE) {
            panelView.setVisibility(View.VISIBLE);
        }

        View choicer = m_rootView.findViewById(ViewIds.account_choicer);
        if (choicer != null && choicer.getVisibility() != View.GONE)  {
            choicer.setVisibility(View.GONE);
        }
    }

    /**
     * @return true if the account panel is visible
     */
    public boolean isTradingVisible()
    {
        // Reads the panel's own visibility, so a panel hidden by compact single-account mode or by
        // setPanelVisible(false) reports false.
        View panel = m_rootView.findViewById(ViewIds.account_panel);
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    public void activate()
    {
        if (m_accountChoicerView != null) {
            m_accountChoicerView.unregisterListener();
        }
    }

    public void deactivate()
    {
        if (m_accountChoicerView != null) {
            m_accountChoicerView.registerListener();
        }
    }

    public void setSelectable(boolean selectable)
    {
        if (m_accountChoicerView != null) {
            m_accountChoicerView.setSelectionEnabled(selectable);
        }
    }

    public void setPanelVisible(boolean visible)
    {
        BaseUIUtil.setVisibleOrGone(m_rootView.findViewById(ViewIds.account_panel), visible);
    }

    public static AccountChoicerPanel createCompact( Context context, int layout,  boolean showQor, boolean compact, Integer overrideTextColor)
    {
        return createPanel( context, layout, showQor, compact, overrideTextColor, false );
    }

    public static AccountChoicerPanel createWithOptions(Context context, int layout, boolean showQor, boolean compact, Integer overrideTextColor, boolean boldText)
    {
        return createPanel(context, layout, showQor, compact, overrideTextColor, boldText);
    }

    public static AccountChoicerPanel createForAccount( Context context, boolean showQor, boolean compact)
    {
        // Uses the default account panel layout with no color override and normal weight.
        return createPanel( context, LayoutIds.account_choicer_panel, showQor, compact, null, false );
    }

    public static AccountChoicerPanel createGeneralAccountChooserAdapter(Context context) {
        return createDefault(context);
    }

    public static AccountChoicerPanel createDefault( Context context )
    {
        // Shows the qor view and uses compact mode.
        return createForAccount( context, true, true );
    }
}
