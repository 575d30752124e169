/*
 * Bottom-sheet launchpad that finds or creates its subscription, keyed by class name, and shows
 * the subscription's records in a recents list. Tapping a record opens contract details and
 * dismisses the sheet. Other actions open transaction history, recurring investments or the SSO
 * screen, or a symbol search behind the read-only switch. Lifecycle events are forwarded to a
 * BaseFragmentLogic created in onCreate. onViewCreated must run setupRecentsList before
 * setupAdapter, because the adapter is set on the list found there.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.logos.CompanyLogoManager;
import atws.shared.options.OptionsUtils;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryMode;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ObjectCallback;
import atws.shared.util.SelectContractIntents;

import control.Control;
import control.Record;

import orders.view.TransactionHistoryFilter;

import java.util.List;

import app.nav.AppFacade;

import app.quote.QuotePersistentItem;

import app.contract.selection.ContractSelectedParcelable;

import app.sso.SsoAuthenticator;

import app.attrs.SubscriptionMgr;

public abstract class BaseTradeLaunchpadFragment<T extends PortfolioSubscription> extends TwsBottomSheetDialogFragment implements PortfolioContainerView {

    /**
     * Built from the runtime class name, so each subclass gets its own key.
     */
    public final SubscriptionKey subscriptionKey = new SubscriptionKey(getClass().getName());
    public T subscription;


    public static final CompanyLogoManager.CompanyLogoType LOGO_TYPE = CompanyLogoManager.CompanyLogoType.MARK_SMALL;

    public View rootView;
    public RecyclerView recentsList;
    public BaseFragmentLogic lifecycleHelper;

    public PortfolioRecordAdapter adapter;
    public View recentPanel;

    @Override
    public String getSubscriptionName() {
        return "BaseTradeLaunchpadFragment";
    }

    @Override
    public boolean onDialogAction(int iDialogId, Dialog dialog, Bundle state) {
        return false;
    }

    @Override
    public PortfolioSubscription getSubscription() {
        // The subscription is cached after the first call. Otherwise it is looked up in
        // SubscriptionMgr and created only if absent. A null result from createSubscription means
        // the lookup runs again on the next call. Both casts to T are unchecked.
        if (subscription == null) {
            subscription = (T) SubscriptionMgr.getSubscription(getSubscriptionKey());
            if (subscription == null) {
                subscription = (T) createSubscription(getSubscriptionKey());
            }
        }
        return subscription;
    }

    public abstract PortfolioSubscription createSubscription(SubscriptionKey subscriptionKey);

    public final void setupAdapter() {
        final PortfolioSubscription sub = getSubscription();
        // Without a subscription no adapter is set, and onRecordChanged and refreshRecents skip
        // the adapter.
        if (sub == null) {
            return;
        }
        final List<Record> records = sub.getRecordList();
        adapter = createRecentAdapter(records, requireContext(), (T) sub);
        recentsList.setAdapter(adapter);
        adapter.setItemClickListener((a, record, v) -> onRecordClicked(a, (Record) record, v));
        // recentPanel is assigned only here, so calls to updateRecentPanel before setupAdapter
        // pass a null view.
        recentPanel = rootView.findViewById(R.id.recent_panel);
        updateRecentPanel(records.size(), false);
    }

    @Override
    public Activity getHostActivity() {
        // lifecycleHelper exists only after onCreate.
        return lifecycleHelper.getHostActivity();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so findViewById and the setup methods can find child views.
        rootView = inflater.inflate(getLayoutResId(), container, false);
        return rootView;
    }


    public abstract PortfolioRecordAdapter createRecentAdapter(List<Record> records, Context context, T subscription);

    public void setupRecentsList() {
        // Needs rootView, so this runs after createContentView.
        recentsList = rootView.findViewById(R.id.recents_list);
        recentsList.setHasFixedSize(true);
        recentsList.setItemAnimator(null);
    }

    public final void onRecordClicked(SelectableAdapter adapter, Record record, View view) {
        openContractDetails(record);
    }

    public abstract int getLayoutResId();

    public void openContractDetails(Record record) {
        // The details screen gets only the conid, security type and underlying, wrapped as a
        // parcelable extra.
        QuotePersistentItem persistentItem = new QuotePersistentItem(record.getConid());
        persistentItem.setSecType(record.getSecType());
        persistentItem.setUnderlying(record.getUnderlying());

        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, AppFacade.getAlertIntents().getContractDetailsActivity());
            intent.putExtra("atws.contractdetails.data", new ContractSelectedParcelable(persistentItem));
            activity.startActivity(intent);
        } else {
            getLog().warning(".openContractDetails failed. Activity is null");
        }

        // The sheet is dismissed even when the activity was missing and nothing opened.
        dismiss();
    }

    /**
     * Starts the transaction history screen with the given type.
     *
     * @param type   transaction type
     * @param causer transaction history requester
     */

    public void openTransactionHistory(TransactionHistoryPageType type, BaseActivity causer) {
        // The history opens in order-management mode and not in the root container.
        causer.startActivity(
                new TransactionHistoryIntentBuilder(type)
                        .setMode(TransactionHistoryMode.ORDER_MANAGEMENT)
                        .setOpenInRootContainer(false)
                        .toIntent(causer));
    }

    /**
     * Without recurring investments opens the SSO screen and dismisses the bottom sheet,
     * otherwise opens the recurring transactions.
     */

    public void processRecurringClick() {
        RecurringInvestmentManager rim = RecurringInvestmentManager.getInstance();
        // With no recurring investments the SSO screen opens and the sheet is dismissed, but only
        // if a host activity exists. Otherwise openTransactions opens the recurring history, which
        // also dismisses.
        if (rim.countInvestments() == 0) {
            Activity activity = getHostActivity();
            if (activity != null) {
                SsoAuthenticator.openSsoByType(activity, RecurringInvestmentManager.getRequestFactory());
                dismiss();
            } else {
                getLog().warning(".recurringClickProcessing Error occurred. Activity is null");
            }
        } else {
            openTransactions(TransactionHistoryPageType.RECURRING);
        }
    }

    @Override
    public void onRecordChanged(Record record) {
        if (adapter != null) {
            adapter.notifyRecordChanged(record);
        }
    }

    public void setSubscription(final PortfolioSubscription sub) {
        this.subscription = (T) sub;
    }

    public void updateRecentPanel(int recentsCount, boolean recurringButtonVisible) {
        // recurringButtonVisible is not used here. The panel shows only when there are recents: 0
        // hides it and 3 shows it.
        BaseUIUtil.setVisibleOrGone(recentPanel, recentsCount != 0);
    }

    public void startSearchScreenForOrder(char symbol) {
        ObjectCallback nextAction = ctx -> {
            launchSearchScreen(symbol, (Context) ctx);
        };

        // The sheet is dismissed before the search starts. In read-only mode the search runs
        // through RoRwSwitchLogic's callback, and otherwise it runs at once with the activity.
        dismiss();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (Control.getInstance().isReadOnly()) {
                RoRwSwitchLogic.startWithCallback(activity, nextAction);
            } else {
                nextAction.onResult(activity);
            }
        } else {
            getLog().warning(".startSearchScreenForOrder failed. Activity is null");
        }
    }

    public static void launchSearchScreen(char symbol, Context context) {
        // A null context is ignored. The search intent carries the symbol and uses
        // multiple-selection mode.
        if (context != null) {
            context.startActivity(SelectContractIntents.createSearchIntent(context, symbol, null, false,
                    OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION));
        }
    }

    public SubscriptionKey getSubscriptionKey() {
        return subscriptionKey;
    }

    /**
     * Opens the transaction history with the given type and dismisses the bottom sheet.
     *
     * @param type transaction type
     */
    public void openTransactions(TransactionHistoryPageType type) {
        // The cast throws if the host activity is not a BaseActivity. A host that is a
        // TransactionHistoryFilter and accepts the type gets no new screen, and the sheet is
        // dismissed in every case.
        BaseActivity causer = (BaseActivity) getActivity();
        boolean needToOpen = true;
        if (causer instanceof TransactionHistoryFilter) {
            needToOpen = !((TransactionHistoryFilter) causer).accepts(type);
        }
        if (needToOpen) {
            if (causer != null) {
                openTransactionHistory(type, causer);
            } else {
                getLog().warning("Can't open transactions screen, activity is null");
            }
        }
        dismiss();
    }

    public void refreshRecents() {
        final PortfolioSubscription ps = getSubscription();
        // A missing subscription counts as zero records, which hides the panel.
        int size = ps != null ? ps.getRecordList().size() : 0;
        updateRecentPanel(size, false);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View findViewById(final int id) {
        if (rootView != null) {
            return rootView.findViewById(id);
        } else {
            // Returns null with a logged stack trace when called before createContentView.
            getLog().error("Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
            return null;
        }
    }

    @Override
    public BaseFragmentLogic getFooter() {
        return lifecycleHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so methods that use lifecycleHelper fail before onCreate.
        lifecycleHelper = new BaseFragmentLogic(this, null);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lifecycleHelper.detachSubscription();
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleHelper.hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHelper.show();
        // Investments are refreshed on each resume, so the count that processRecurringClick checks
        // gets refreshed each time the sheet resumes.
        RecurringInvestmentManager.getInstance().refreshInvestments(requireContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleHelper.pauseSubscription();
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleHelper.onShowHook();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list must exist before setupAdapter attaches the adapter to it.
        setupRecentsList();
        setupAdapter();
    }

    @Override
    public Fragment getFragment4() {
        return this;
    }

}
