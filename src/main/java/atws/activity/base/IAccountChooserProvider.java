/*
 * Implemented by activities or fragments that own an account chooser. The static helpers let a
 * fragment reach a provider, first trying its parent fragment and then its activity. By default
 * the chooser mode follows whether the user has several accounts. hasAccountChooser is true when
 * the mode is not HIDE or the login-type watermark is visible, so a single-account user with a
 * visible watermark still gets a chooser area.
 */
package atws.activity.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.LoginTypeWatermarkView;

import control.Control;

public interface IAccountChooserProvider {
    AccountChoicerView getAccountChooserView();

    void setAccountChooserVisible(boolean isVisible);

    // default mode: dropdown when enabled, hidden otherwise
    default AccountChoicerMode getAccountChooserMode() {
        // This default never returns LABEL; that mode comes only from an implementation that
        // overrides this method.
        if (Control.getInstance().hasMultipleAccounts()) {
            return AccountChoicerMode.DROPDOWN;
        } else {
            return AccountChoicerMode.HIDE;
        }
    }

    default boolean hasAccountChooser() {
        return getAccountChooserMode() != AccountChoicerMode.HIDE || shouldShowWatermark();
    }

    default boolean shouldShowWatermark() {
        return LoginTypeWatermarkView.Companion.isWatermarkVisible();
    }

    enum AccountChoicerMode {
        HIDE, LABEL, DROPDOWN
    }

    static void setAccountChooserVisibility(Fragment fragment, boolean isVisible) {
        IAccountChooserProvider provider = null;
        Fragment parent = fragment.getParentFragment();
        FragmentActivity activity = fragment.getActivity();
        // let parent fragment decide what to display.
        if (parent instanceof IAccountChooserProvider) {
            provider = (IAccountChooserProvider) parent;
        } else if (activity instanceof IAccountChooserProvider) {
            provider = (IAccountChooserProvider) activity;
        }

        if (provider != null) {
            provider.setAccountChooserVisible(isVisible);
        }
    }

    static AccountChoicerView findAccountChooser(Fragment fragment) {
        IAccountChooserProvider provider = null;
        Fragment parent = fragment.getParentFragment();
        AccountChoicerView accountChoicer = null;

        // let parent fragment decide what to display.
        if (parent instanceof IAccountChooserProvider) {
            provider = (IAccountChooserProvider) parent;
            accountChoicer = provider.getAccountChooserView();
        }
        // otherwise ask the activity.
        if (accountChoicer == null) {
            FragmentActivity activity = fragment.getActivity();
            if (activity instanceof IAccountChooserProvider) {
                provider = (IAccountChooserProvider) activity;
                accountChoicer = provider.getAccountChooserView();
            }
        }
        return accountChoicer;
    }
}
