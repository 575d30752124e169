package subscription;

import app.contracts.ComboContract;
import app.quote.QuotePersistentItem;

import atws.activity.base.BaseFragmentHost;
import atws.activity.futurespread.FutureSpreadArguments;
import atws.activity.futurespread.FutureSpreadFragment;
import atws.shared.activity.base.BaseSubscription;

import control.Control;
import control.RecordListener;

import java.util.List;

import spreadui.FutureContract;
import spreadui.SpreadData;

/**
 * The spreads of a futures contract on one exchange: requested when subscribed and again when the
 * exchange changes; the picked spread is kept in the spread data.
 */
public class FutureSpreadBaseSubscription extends BaseSubscription {
    private final FutureSpreadArguments params;
    private final SpreadData spreadData = new SpreadData();
    private String exchange;
    private List<FutureContract> spreads;
    /** Keeps the picked spread quoted: its sheet opens its details, which read its quote. */
    private final RecordListener selectedQuote = new RecordListener() { };

    public FutureSpreadBaseSubscription(SubscriptionKey key, FutureSpreadArguments params) {
        super(key);
        this.params = params;
        exchange = params.getExchange();
    }

    public String getExchange() {
        return exchange;
    }

    /** Null until the reply for the current exchange arrived. */
    public List<FutureContract> getSpreads() {
        return spreads;
    }

    public SpreadData getSpreadData() {
        return spreadData;
    }

    public void setSelectedKey(String key) {
        String previousKey = spreadData.getSelectedKey();
        if (previousKey != null) {
            Control.getInstance().getRecord(new ComboContract(previousKey)).unsubscribe(selectedQuote);
        }
        spreadData.setSelectedKey(key);
        Control.getInstance().getRecord(new ComboContract(key)).subscribe(selectedQuote);
    }

    /** The quote item of the picked spread; null when none is picked. */
    public QuotePersistentItem getBottomSheetData() {
        String key = spreadData.getSelectedKey();
        return key == null ? null : new QuotePersistentItem(new ComboContract(key));
    }

    public void changeExchange(String exchange) {
        this.exchange = exchange;
        resetSpreads();
    }

    /** Drops the spreads and asks for them again while subscribed. */
    public void resetSpreads() {
        spreads = null;
        if (isSubscribed()) {
            requestSpreads();
        }
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        if (spreads == null) {
            requestSpreads();
        }
    }

    @Override
    public void onUnsubscribe() {
        if (spreadData.getSelectedKey() != null) {
            Control.getInstance().getRecord(new ComboContract(spreadData.getSelectedKey())).unsubscribe(selectedQuote);
        }
        super.onUnsubscribe();
    }

    private void requestSpreads() {
        final String requestedExchange = exchange;
        Control.getInstance().requestFutureSpreads(params.getConid(), requestedExchange, list -> onSpreads(requestedExchange, list));
    }

    private void onSpreads(String requestedExchange, List<FutureContract> list) {
        runOnUiThread(() -> {
            // A reply for an exchange that was changed meanwhile is dropped.
            if (!requestedExchange.equals(exchange)) {
                return;
            }
            spreads = list;
            BaseFragmentHost fragment = getFragment();
            if (fragment instanceof FutureSpreadFragment && ((FutureSpreadFragment) fragment).recyclerView != null) {
                ((FutureSpreadFragment) fragment).showSpreads();
            }
        });
    }
}
