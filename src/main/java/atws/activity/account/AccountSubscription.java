/*
 * Runs the account screen's subscription: on subscribe it starts the model, listens to Control for
 * account selection and requests sub-account and sub-model allocation data for the selected
 * account; on unsubscribe it undoes all three. Each AllocationRequest registers itself in one of
 * two maps keyed by account, sends itself to the allocation request manager as a Runnable, and
 * when run loads children, removes itself and unsubscribes. Sub-account requests spawn both
 * request kinds for child accounts, and the fragment is redrawn once both maps are empty. It also
 * keeps, per page, the account id the user chose, which AccountPagerAdapter uses to restore the
 * selected row.
 */
package atws.activity.account;

import app.attrs.SubscriptionMgr;

import account.Account;
import account.AccountFilter;
import account.AllocationDataRequestManager;
import account.AllocationDetailsHolder;

import android.app.Activity;

import app.logging.StringUtils;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.model.AccountModel;
import atws.shared.activity.base.BaseSubscription;

import control.Control;

import page.AccountPage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import utils.CommonUtils2;
import utils.Filter2;
import utils.PipeVector;

public class AccountSubscription extends BaseSubscription {

    /**
     * Request for model allocation data, tracked in subModelRequests; it spawns no child requests.
     */
    public class SubModelsRequest extends AllocationRequest {
        public SubModelsRequest(Account a) {
            super(a);
        }

        @Override
        public Map getRequestMap() {
            return subModelRequests;
        }

        @Override
        public AllocationDataRequestManager.RequestType getRequestType() {
            return AllocationDataRequestManager.RequestType.SUB_MODELS;
        }

        @Override
        public void loadChildAccounts() {
            // no childs for model accounts
        }
    }

    public class SubAccountsRequest extends AllocationRequest {
        public SubAccountsRequest(Account a) {
            super(a);
        }

        @Override
        public void loadChildAccounts() {
            // Each child gets each request kind unless one of that kind is already pending for it.
            // The map check matters because the constructors register and send at once.
            Collection<Account> childs = getAccountControl().getAllocationHolder().getChildAccounts(account);
            for (Account childAccount : childs) {
                if (!subModelRequests.containsKey(childAccount)) {
                    new SubModelsRequest(childAccount);
                }
                if (!subAccountRequests.containsKey(childAccount)) {
                    new SubAccountsRequest(childAccount);
                }
            }
        }

        @Override
        public Map getRequestMap() {
            return subAccountRequests;
        }

        @Override
        public AllocationDataRequestManager.RequestType getRequestType() {
            return AllocationDataRequestManager.RequestType.SUB_ACCOUNTS;
        }
    }

    public abstract class AllocationRequest implements Runnable {

        public final Account account;

        /**
         * The request is in its map before it is sent, so it counts as pending while the send is
         * in progress.
         */
        public AllocationRequest(Account acc) {
            account = acc;
            getRequestMap().put(acc, this);
            sendRequest();
        }

        public abstract void loadChildAccounts();

        public abstract Map getRequestMap();

        public void sendRequest() {
            // A null account only logs; nothing is sent to the manager.
            if (account == null) {
                CommonUtils2.logError(".AccountSubscription.requestSubAllocations failed since Account is null.");
                return;
            }

            getAccountControl().getAllocationHolder().getRequestManager().requestWithResult(getRequestType(), account, AllocationRequest.this, new AllocationDataRequestManager.ResultCallback() {
                @Override
                public void onResult(boolean result) {
                    // A failed request leaves the map so the account can be requested again and it
                    // does not hold off the empty-maps refresh in run.
                    if (!result) {
                        getRequestMap().remove(account);
                    }
                }
            });

        }

        public abstract AllocationDataRequestManager.RequestType getRequestType();

        /**
         * Only unsubscribes from the manager; callers such as cancelRequests clear the maps
         * themselves.
         */
        public static void cancel(AllocationRequest r) {
            r.unregisterRequest();
        }

        public final void unregisterRequest() {
            getAccountControl().getAllocationHolder().getRequestManager().unsubscribe(this);
        }

        /**
         * Children are registered before this request removes itself, so both maps empty only
         * after the requested descendants also finished or failed. The last one to finish triggers
         * refreshFragment.
         */
        @Override
        public void run() {
            loadChildAccounts();

            getRequestMap().remove(account);
            unregisterRequest();

            if (subAccountRequests.isEmpty() && subModelRequests.isEmpty()) {
                refreshFragment();
            }
        }

        @Override
        public String toString() {
            return "AccountSubscription.requestSubAllocations-" + account;
        }
    }

    // store user selected account for the particular page, to restore on account set is changed
    // until explicitly selected this map does not have a value for particular page, simply return account with index 0
    public HashMap accountIdByKey = new HashMap();
    /**
     * Pending requests keyed by Account; a key's presence means a request of that kind is in
     * flight for it.
     */
    public final Map subAccountRequests = new HashMap();
    public final Map subModelRequests = new HashMap();

    /**
     * Added to Control in onSubscribe: a new selection restarts allocation requests for that
     * account and redraws at once.
     */
    public final AccountFilter selectionListener = new AccountFilter() {
        @Override
        public void accountSelected(Account account) {
            requestSubAllocations(account);
            refreshFragment();
        }
    };
    public AccountPage selectedKey;
    public AccountModel accountModel;

    /**
     * Handed to the fragment by bindAccounts, so selection from the view goes through
     * onAccountSelected.
     */
    public final AccountFilter selectionCallback =  this::onAccountSelected;

    public AccountSubscription(SubscriptionKey key, AccountModel model) {
        super(key);
        accountModel = model;
        // Registers itself with SubscriptionMgr as soon as it is built.
        SubscriptionMgr.setSubscription(this);
    }

    public static Control getAccountControl() {
        return fetchAccountControl();
    }

    private static Control fetchAccountControl() {
        return Control.getInstance();
    }

    private void onAccountSelected(final Account account) {
        Account oldAccount = Control.getInstance().getPreviousAccountValue();
        // Control's current account changes only when the account differs from the previous one;
        // the redraw is skipped when there was no previous account.
        if (!StringUtils.isSameAccount(account, oldAccount)) {
            Control.getInstance().setCurrentAccount(account);
            if (oldAccount != null) {
                onAccountChanged();
            }
        }
    }

    /** Another account was selected after one before it: the pages are drawn again. */
    public void onAccountChanged() {
        refreshFragment();
    }

    @Override
    public void onActivityAttached(Activity mainActivity) {
        attachActivity((BaseActivity) mainActivity);
    }

    @Override
    public void onFragmentAttached(BaseFragmentHost fragment) {
        AccountFragment f = (AccountFragment) fragment;
        // Views are built before accounts are bound, with Control's previous account as the
        // initial choice.
        f.initViews();
        f.bindAccounts(selectionCallback, fetchAccountControl().getPreviousAccountValue());
    }

    @Override
    public void onFragmentPaused(BaseFragmentHost fragment) {
        ((AccountFragment) fragment).releaseViews();
    }

    public void attachActivity(BaseActivity activity) {
    }

    public void onActivityResumed(BaseActivity activity) {
    }

    public final void cancelRequests() {
        Control control = fetchAccountControl();
        // Nothing is cancelled or cleared unless the auth store is available.
        if (control.getAuthStore().isAvailable()) {
            for (Object o : subAccountRequests.values()) {
                AllocationRequest.cancel((AllocationRequest) o);
            }
            for (Object o : subModelRequests.values()) {
                AllocationRequest.cancel((AllocationRequest) o);
            }
            subAccountRequests.clear();
            subModelRequests.clear();
        }
    }

    /**
     * Finds the position of the account id stored for page in the model's page list. No stored id,
     * no list, or a result of zero or below all give 0. For example, an id found at position 3
     * returns 3.
     */
    public int findAccountIndex(AccountPage page) {
        final String id = getAccountIdForKey(page);
        int idx = 0;
        PipeVector values = accountModel.getPageList();
        if (values != null && id != null) {
            idx = values.findIndex(new Filter2() {
                @Override
                public boolean accept(Object obj) {
                    return id.equals(obj);
                }
            });
        }
        if (idx <= 0) {
            return 0;
        }
        return idx;
    }

    public String getAccountIdForKey(AccountPage key) {
        return (String) accountIdByKey.get(key);
    }

    public AccountModel getAccountModel() {
        return accountModel;
    }

    public void requestSubAllocations(Account a) {
        if (a != null && fetchAccountControl().getAuthStore().isAvailable()) {
            // Pending requests for any earlier account are dropped first, so only the new
            // account's allocation tree loads.
            cancelRequests();
            // Model accounts do not have child accounts
            if (!a.getAllocationType().equals(AllocationDetailsHolder.AllocationType.MODEL)) {
                new SubAccountsRequest(a);
                new SubModelsRequest(a);
            }
        }
    }

    public void storeAccountId(final String id) {
        // Keyed by the model's current page, so the page must be set through setSelectedKey before
        // storing.
        accountIdByKey.put(accountModel.getPage(), id);
    }

    public void setSelectedKey(AccountPage key) {
        // Reference comparison; the model's page is set only on an actual switch.
        if (key != selectedKey) {
            selectedKey = key;
            accountModel.setPage(key);
        }
    }

    public final void refreshFragment() {
        BaseFragmentHost fragment = getFragmentHost();
        // Does nothing while no fragment host is attached.
        if (fragment != null) {
            ((AccountFragment) fragment).refreshView();
        }
    }

    @Override
    public void onSubscribe() {
        // The default page is chosen before the model starts and before the first allocation
        // request for Control's selected account.
        selectedKey = accountModel.getDefaultPage();
        accountModel.start();
        Control control = fetchAccountControl();
        control.addAccountListener(selectionListener);
        requestSubAllocations(control.getSelectedAccount());
    }

    @Override
    public void onUnsubscribe() {
        // Reverses onSubscribe: the model stops, the listener is removed and pending requests are
        // cancelled.
        accountModel.stop();
        fetchAccountControl().removeAccountListener(selectionListener);
        cancelRequests();
    }

    @Override
    public String getSubscriptionName() {
        return "AccountSubscription";
    }

    @Override
    public void onActivityStarted(Activity mainActivity) {
        // Starting the activity is handled the same as resuming it.
        onActivityResumed((BaseActivity) mainActivity);
    }
}
