/*
 * Holds the market-data subscription behind a full-screen chart, made of a record, an OrderDraft
 * created over a chosen field set, and a logger. The static builders assemble that field set and
 * add tag617 only when FYI features are allowed. A caller attaches a RecordListener with update
 * and starts or stops delivery with subscribe and unsubscribe. It can also detach the listener
 * with clear, which leaves the subscription registered.
 */
package app.chart;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.logging.Logger;

import records.OrderDraft;
import control.RecordListener;

import control.AllowedFeatures;
import control.Control;
import control.Record;

public class FullScreenChartMarketData {

    public final Record m_record;
    public final OrderDraft m_subscription;
    public final Logger m_logger;

    /**
     * These are shared static sets, so the builders start a new FlagSet from them instead of
     * adding flags to these directly.
     */
    public final static FlagSet defaultFields = new FlagSet(MarketDataField.bidPrice, MarketDataField.askPrice, MarketDataField.lastPrice, MarketDataField.tag470);
    public final static FlagSet extendedFields = new FlagSet(
            MarketDataField.tag467,
            MarketDataField.tag468,
            MarketDataField.tag466,
            MarketDataField.tag28,
            MarketDataField.tag29);

    public FullScreenChartMarketData(Record record, FlagSet flagSet, Logger logger) {
        m_record = record;
        m_subscription = new OrderDraft(null, flagSet);
        m_logger = logger;
    }

    static public FlagSet buildDefaultFields() {
        FlagSet flagSet = new FlagSet(defaultFields);
        if (Control.getInstance().allowedFeatures().isFyiAllowed()) {
            flagSet.addFlag(MarketDataField.tag617);
        }
        return flagSet;
    }

    static public FlagSet buildExtendedFields() {
        FlagSet flagSet = new FlagSet(defaultFields);
        flagSet.merge(extendedFields);
        if (Control.getInstance().allowedFeatures().isFyiAllowed()) {
            flagSet.addFlag(MarketDataField.tag617);
        }
        return flagSet;
    }

    public void update(RecordListener recordListener) {
        m_subscription.setRecordListener(recordListener);
        m_subscription.attachRecord(m_record);
    }

    public void subscribe() {
        // The record reports whether its subscription changed, and only then is a records update
        // sent through Control; the log line is written either way.
        if (m_record.subscribe(m_subscription, true)) {
            Control.getInstance().sendRecordsUpdate(m_record);
        }

        m_logger.log("FullScreenChartMktDataHelper.subscribed");
    }

    /**
     * Only the listener is dropped here; the record stays subscribed until unsubscribe is called.
     */
    public void clear() {
        m_subscription.setRecordListener(null);
    }

    public void unsubscribe() {
        if (m_record.unsubscribe(m_subscription, true)) {
            Control.getInstance().sendRecordsUpdate(m_record);
        }
        m_logger.log("FullScreenChartMktDataHelper.unsubscribed");
    }
}
