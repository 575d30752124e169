/*
 * Feeds the legs section of contract details with data for a record's child records. onSubscribe
 * registers recordListener on each child and sends a records update for each child whose subscribe
 * returned true; onUnsubscribe mirrors this. Any record change posts a refresh that pushes the
 * parent record to the bound BaseMarketDataFragment. Binding pushes it once at once, and unbinding
 * drops the fragment so later refreshes do nothing.
 */
package app.contractdetails;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import atws.activity.base.BaseFragmentHost;
import atws.impact.contractdetails3.sections.BaseMarketDataFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.app.BaseTwsPlatform;

import control.ContractProvider;
import control.Control;
import control.Record;

import java.util.List;

public class ContractDetailsLegsSubscription extends StateBoundSubscription {

    private final Record record;
    private BaseMarketDataFragment marketDataFragment;
    public final ContractProvider recordListener = new ContractProvider() {

        @Override
        public void onRecordChanged(final Record aUpdatedRecord) {
            // The changed record is ignored; the refresh is posted and always sends the parent
            // record.
            BaseTwsPlatform.post(this::refreshFragment);
        }


        private void refreshFragment() {
            // The fragment may have been unbound between posting and running, hence the null
            // check.
            if (marketDataFragment != null) {
                marketDataFragment.updateMarketData(record);
            }
        }

        @Override
        public FlagSet getContractInfo() {
            // The fields requested for each child record.
            return new FlagSet(MarketDataField.EXPIRATION, MarketDataField.LOCAL_SYMBOL, MarketDataField.CURRENCY, MarketDataField.LEG_INFO,
                    MarketDataField.STRIKE, MarketDataField.DESCRIPTION);
        }
    };

    public ContractDetailsLegsSubscription(Record record, BaseSubscription.SubscriptionKey key) {
        super(key);
        this.record = record;
    }

    @Override
    public String getSubscriptionName() {
        return "ContractDetailsLegsSubscription";
    }

    @Override
    public void onFragmentUnbind(BaseFragmentHost host) {
        marketDataFragment = null;
        super.onFragmentUnbind(host);
    }

    @Override
    public void onFragmentBind(BaseFragmentHost host) {
        super.onFragmentBind(host);
        // The bound host must be a BaseMarketDataFragment, or the cast fails.
        marketDataFragment = (BaseMarketDataFragment) host;
        marketDataFragment.updateMarketData(record);
    }

    @Override
    public void onSubscribe() {
        for (Record child : record.getChildRecords()) {
            boolean isSubscribed = child.subscribe(recordListener, true);
            if (isSubscribed) {
                Control.getInstance().sendRecordsUpdate(child);
            }
        }
    }

    @Override
    public void onUnsubscribe() {
        for (Record child : record.getChildRecords()) {
            boolean isUnsubscribed = child.unsubscribe(recordListener, true);
            if (isUnsubscribed) {
                Control.getInstance().sendRecordsUpdate(child);
            }
        }
    }

}
