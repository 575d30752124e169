/*
 * Subscription that keeps a list of recently visited records and adds a record listener to each,
 * so the controller sends their data through sendRecordsList. It also relays trade launchpad
 * selections to the bound page. Record reloads, listener changes and list edits run through
 * enqueue, while selection and recurring-investment callbacks hop to the UI thread. Starting the
 * subscription reloads the records and adds the launchpad and recurring listeners. Ending it
 * removes those listeners, queues the removal of the record listener from each record, and clears
 * the stored selection. Subclasses react to list changes in onRecordsChanged.
 */
package atws.activity.portfolio;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;
import app.logging.StringUtils;
import control.RecordListener;
import app.recent.RecentVisitedHelper;

import atws.activity.base.BaseFragmentHost;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.db.ConidSymbolRecord;
import atws.shared.recurringinvestment.RecurringInvListener;
import atws.shared.recurringinvestment.RecurringInvestmentManager;

import control.Control;
import control.ContractProvider;
import control.Record;

import portfolio.TradeLaunchpadManager;
import portfolio.TradeSelection;
import portfolio.TradeSelectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Used to listen for changes to the portfolio and synchronize
 * it with Controller for live data.
 */
public abstract class PortfolioSubscription extends StateBoundSubscription {

    /**
     * Raw list of Record objects. It is replaced in reloadRecords and shrunk in handleRecord, and
     * both run from enqueued tasks.
     */
    public final List records = new ArrayList();
    /**
     * Last selection, sent again to a page when it binds through notifySelection.
     */
    public TradeSelection.CounterState selectedRow;
    public SelectionListener listener;

    public interface SelectionListener {
        void onSelect(TradeSelection.CounterState selectedRow);
    }

    public PortfolioSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * A recurring-investment event calls finishIfNotFinishing, which re-runs onPageSelected on the
     * bound container on the UI thread.
     */
    public final RecurringInvListener recurringListener = () -> finishIfNotFinishing();

    /**
     * Built with the application context when the subscription is created. loadRecords releases
     * and closes it after each load.
     */
    public final RecentVisitedHelper dataSource = new RecentVisitedHelper(TwsApp.getInstance().getApplicationContext());

    public static Record toRecord(ConidSymbolRecord conidSymbolRecord) {
        // Looks up the controller's record for the entry's conid.
        return Control.getInstance().getRecordByConid(conidSymbolRecord.getConidEx());
    }

    public static boolean isNotLocked(Record record) {
        return !record.isLocked();
    }

    private void refreshCurrent() {
        // A bound host is assumed to be a PortfolioContainerView. With no host, nothing happens.
        PortfolioContainerView container = (PortfolioContainerView) getFragmentHost();
        if (container != null) {
            container.onPageSelected();
        }
    }

    private void submitMatching() {
        if (records.isEmpty()) {
            return;
        }
        List list = new ArrayList();
        // Walks the list from last to first, so the submitted list is in reverse order. Only
        // records for which addListener returns true are sent, and an empty list returns early.
        for (int i = records.size() - 1; i >= 0; i--) {
            Record record = (Record) records.get(i);
            if (record.addListener(recordListener, true)) {
                list.add(record);
            }
        }
        submitRecords(list);
    }

    private void finishIfNotFinishing() {
        PortfolioSubscription self = this;
        BaseTwsPlatform.runOnUiThread(() -> self.refreshCurrent());
    }

    public static List getRecords(PortfolioSubscription subscription) {
        return subscription.records;
    }

    /**
     * Set the visible row that is currently selected.
     */
    public static void setSelectedRow(PortfolioSubscription subscription, TradeSelection.CounterState row) {
        subscription.selectedRow = row;
    }

    public static void updateSelection(PortfolioSubscription subscription, TradeSelection.CounterState row) {
        subscription.notifyListener(row);
    }

    public final TradeSelectionListener portfolioListener = new TradeSelectionListener() {
        @Override
        public void onReset(String str) {
            BaseTwsPlatform.runOnUiThread(() -> clearSelection());
        }

        public final void clearSelection() {
            updateSelection(PortfolioSubscription.this, null);
        }

        public final void applySelection(TradeSelection.CounterState counterState) {
            // The page is told first, then the row is stored for later binds.
            updateSelection(PortfolioSubscription.this, counterState);
            setSelectedRow(PortfolioSubscription.this, counterState);
        }

        @Override
        public void onSelected(final TradeSelection.CounterState counterState) {
            BaseTwsPlatform.runOnUiThread(() -> applySelection(counterState));
        }
    };

    public final ContractProvider recordListener = new ContractProvider() {
        @Override
        public void onRecordChanged(Record record) {
            // The interface's default handling runs first, then the record is handled on the
            // subscription's queue.
            ContractProvider.super.onRecordChanged(record);
            enqueue(() -> handleRecord(record));
        }

        private void handleRecord(Record record) {
            // A locked record gets the listener removed. If removal succeeds, it is sent to the
            // controller again. It is then dropped from the list and subclasses are told. An
            // unlocked record is only forwarded to the host, and only if the host is a
            // RecordListener.
            if (record.isLocked()) {
                if (record.removeListener(this, true)) {
                    submitRecords(Collections.singletonList(record));
                }
                getRecords(PortfolioSubscription.this).remove(record);
                onRecordsChanged();
            } else {
                BaseFragmentHost host = getFragmentHost();
                if (host instanceof RecordListener) {
                    ((RecordListener) host).onRecordUpdated(record);
                }
            }
        }

        @Override
        public FlagSet getContractInfo() {
            // The fields the controller streams for each record come from createColumns, which
            // subclasses can override.
            return PortfolioSubscription.this.createColumns();
        }
    };

    public final void reloadRecords() {
        // If the loaded list differs from the current one, the old records lose their listener and
        // are replaced. Either way submitMatching runs again and subclasses are told, so an
        // unchanged list is re-registered as well.
        List loadRecords = loadRecords();
        if (!StringUtils.isEqual(records, loadRecords)) {
            removeNonMatching();
            records.clear();
            records.addAll(loadRecords);
        }
        submitMatching();
        onRecordsChanged();
    }

    public final boolean matchesFilter(Record record) {
        // Removes the record listener from the record and returns that call's result.
        // removeNonMatching uses it as a stream filter.
        return record.removeListener(recordListener, true);
    }

    public void notifySelection() {
        notifyListener(selectedRow);
    }

    public final void notifyListener(TradeSelection.CounterState state) {
        if (listener != null) {
            listener.onSelect(state);
        }
    }

    public List<Record> getRecordList() {
        return recentList();
    }

    /** The records the screen lists: the recently viewed ones; subscriptions may show others while there are none. */
    public List<Record> recentList() {
        return records;
    }


    /**
     * Sends the records as a list to the controller.
     */
    public void submitRecords(List list) {
        // An empty list sends nothing to the controller.
        if (!list.isEmpty()) {
            Control.getInstance().sendRecordsList(list);
        }
    }

    public final void removeNonMatching() {
        PortfolioSubscription self = this;
        // The filter runs on every record for its side effect. The records whose listener was
        // removed are then sent in one list.
        Stream stream = records.stream().filter(record -> self.matchesFilter((Record) record));
        submitRecords((List) stream.collect(Collectors.toList()));
    }

    @Override
    public void onFragmentBind(BaseFragmentHost fragment) {
        // Order matters: the reload is queued, the page listener is set, the stored selection is
        // replayed, and onDataLoaded is called at once if already subscribed.
        super.onFragmentBind(fragment);
        reloadAsync();
        if (fragment instanceof PortfolioContainerView) {
            PortfolioContainerView container = (PortfolioContainerView) fragment;
            listener = container.getPageSettings();
            notifySelection();
            if (isSubscribed()) {
                container.onDataLoaded();
            }
        }
    }

    @Override
    public void onFragmentUnbind(BaseFragmentHost fragment) {
        super.onFragmentUnbind(fragment);
        // Clearing the listener stops notifyListener from reaching the unbound page.
        listener = null;
    }

    @Override
    public void onSubscriptionStart() {
        reloadAsync();
        TradeLaunchpadManager.getInstance().addListener(portfolioListener);
        RecurringInvestmentManager.getInstance().addListener(recurringListener);
        BaseFragmentHost host = getFragmentHost();
        if (host instanceof PortfolioContainerView) {
            PortfolioContainerView view = (PortfolioContainerView) host;
            view.onDataLoaded();
        }
    }

    @Override
    public void onSubscriptionEnd() {
        PortfolioSubscription self = this;
        // The listener removal is queued behind any pending reload. The launchpad and recurring
        // listeners are removed immediately.
        enqueue(() -> self.removeNonMatching());
        TradeLaunchpadManager.getInstance().removeListener(portfolioListener);
        RecurringInvestmentManager.getInstance().removeListener(recurringListener);
        selectedRow = null;
    }

    public final void reloadAsync() {
        PortfolioSubscription self = this;
        enqueue(() -> self.reloadRecords());
    }

    public FlagSet createColumns() {
        // The record listener asks for these nine market data fields on each record.
        return new FlagSet(
                MarketDataField.tag14,
                MarketDataField.tag19,
                MarketDataField.tag2,
                MarketDataField.tag18,
                MarketDataField.tag46,
                MarketDataField.tag48,
                MarketDataField.tag470,
                MarketDataField.tag162,
                MarketDataField.tag478
        );
    }

    public List loadRecords() {
        List<ConidSymbolRecord> list = dataSource.loadAll();
        // Each stored entry becomes a controller record, and locked records are dropped. The data
        // source is then released and closed.
        List tmpData = (List) list.stream().map(data -> toRecord(data)).filter(record -> isNotLocked(record)).collect(Collectors.toList());
        dataSource.release();
        dataSource.close();
        return tmpData;
    }

    /**
     * Called from enqueued tasks after the record list changes or a record is removed.
     */
    public abstract void onRecordsChanged();
}
