package atws.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import account.Account;
import account.AccountFilter;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.model.AccountModel;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.AccountChoicerPanel;
import atws.shared.ui.component.AccountChoicerView;

import page.AccountPage;

/**
 * The account screen: an account chooser over a pager of the account's pages (balances, margin,
 * ...). The pages share one model, which the subscription keeps across re-creations, so the data
 * it loaded is shown again at once.
 */
public class AccountFragment extends BaseFragment<AccountSubscription> {

    private AccountPagerAdapter pagerAdapter;
    private ViewPager2 pager;
    private ViewGroup accountChoicerContainer;
    private AccountChoicerPanel accountPanel;

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.account_fragment, container, false);
        pager = rootView.findViewById(R.id.account_pager);
        accountChoicerContainer = rootView.findViewById(R.id.account_choicer_container);

        // A subscription kept from before brings its model; otherwise the pages make one and the
        // new subscription takes it.
        BaseSubscription existing = findSubscription();
        AccountModel model = existing instanceof AccountSubscription ? ((AccountSubscription) existing).getAccountModel() : null;
        pagerAdapter = new AccountPagerAdapter(this, rootView, model);
        getOrCreateSubscription();
        return rootView;
    }

    @Override
    public AccountSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... extraKeyOrdering) {
        return new AccountSubscription(key, pagerAdapter != null ? pagerAdapter.getModel() : null);
    }

    /**
     * Called by the subscription once this fragment is attached: the pager gets its pages and
     * shows the page that was selected last.
     */
    public void initViews() {
        if (pager == null || pagerAdapter == null) {
            return;
        }
        if (pager.getAdapter() != pagerAdapter) {
            pagerAdapter.attachToPager(pager);
        }
        AccountSubscription subscription = getSubscription();
        AccountPage selected = subscription != null ? subscription.selectedKey : null;
        if (selected != null) {
            int index = pagerAdapter.findPageIndex(selected.getKey());
            if (index >= 0 && index != pager.getCurrentItem()) {
                pager.setCurrentItem(index, false);
            }
        }
    }

    /**
     * Shows the account chooser: picking an account goes to the given callback. The chooser starts
     * on the account that was selected before.
     */
    public void bindAccounts(AccountFilter selectionCallback, Account selectedAccount) {
        if (accountChoicerContainer == null) {
            return;
        }
        if (accountPanel == null) {
            accountPanel = AccountChoicerPanel.createDefault(requireContext());
            accountPanel.addTo(accountChoicerContainer);
        }
        AccountChoicerView choicer = accountPanel.getAccountChoicerView();
        if (choicer != null) {
            choicer.setAccountSource(selectionCallback);
            choicer.rebuildAdapter();
            if (selectedAccount != null) {
                choicer.validateSelection();
            }
        }
        accountPanel.activate();
    }

    /**
     * The fragment is paused: the chooser stops following account changes.
     */
    public void releaseViews() {
        if (accountPanel != null) {
            accountPanel.deactivate();
        }
    }

    /**
     * The accounts or their data changed: every page and the chooser are drawn again.
     */
    public void refreshView() {
        if (!isAdded()) {
            return;
        }
        if (pagerAdapter != null) {
            pagerAdapter.refreshPages();
        }
        if (accountPanel != null) {
            accountPanel.refresh();
        }
    }

    /**
     * One page switched between one and several columns; the other pages follow.
     */
    public void notifyMultiColumnClicked() {
        if (pagerAdapter != null) {
            pagerAdapter.refreshPages();
        }
    }

    @Override
    public void clearRootView() {
        releaseViews();
        accountPanel = null;
        accountChoicerContainer = null;
        pager = null;
        super.clearRootView();
    }

    @Override
    public String getSubscriptionName() {
        return "AccountFragment";
    }
}
