package tabs;

import androidx.fragment.app.FragmentManager;

import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment;

/**
 * The buttons of an account tab: start binds the three of them. The primary action chooses the
 * account in the account sheet; subclasses bind the other two.
 */
public abstract class ButtonTabBase {

    private final FragmentManager m_fragmentManager;

    public ButtonTabBase(FragmentManager fragmentManager) {
        m_fragmentManager = fragmentManager;
    }

    public void start() {
        bindPrimaryButton();
        bindSecondaryButton();
        bindTertiaryButton();
    }

    public void bindPrimaryButton() {
        Oe2AccountBottomSheetDialogFragment.showPrimaryChooser(m_fragmentManager, false);
    }

    public abstract void bindSecondaryButton();

    public abstract void bindTertiaryButton();
}
