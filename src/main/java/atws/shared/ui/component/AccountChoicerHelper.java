package atws.shared.ui.component;

import android.view.View;

/**
 * Visibility rules of the account choicer.
 */
public class AccountChoicerHelper {

    /**
     * The choicer shows while it has accounts, and opens its list only when there is more than one
     * to choose from.
     */
    public static void fillViewVisibility(AccountChoicerView view) {
        AccountChoicerView.AccountSpinnerAdapter adapter = view.getChoicerAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        view.setEnabled(count > 1);
    }
}
