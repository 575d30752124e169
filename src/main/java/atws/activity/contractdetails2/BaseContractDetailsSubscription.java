/*
 * Keeps a contract-details Record subscribed and forwards its updates, through a registry object,
 * to a listener on the attached tab or activity. It also loads the contract details once. The
 * constructor gives the chart subscription the record's key and data. It also destroys a
 * subscription already registered under the same key when that one belongs to a different
 * contract. onSubscribe subscribes the record and requests details until a reply or text arrives;
 * onUnsubscribe releases the record. The registry is never created here, so setWrapperRegistry
 * must run before subscribing, attaching or cleanup.
 */
package atws.activity.contractdetails2;

import app.logging.StringUtils;
import app.attrs.SubscriptionMgr;

import records.OrderDraft;
import control.RecordListener;

import android.app.Activity;

import app.contracts.ContractDetails;
import app.contracts.DetailsListener;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;
import app.impact.icons.TagBitmask;

import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;

import control.Control;
import control.Record;

import utils.CommonUtils2;

public abstract class BaseContractDetailsSubscription extends ActivityChartHelper {
    public final Record record;
    public OrderDraft registry;
    public boolean needsSubscribe;

    public boolean dataLoaded = false;

    public BaseContractDetailsSubscription(BaseSubscription.SubscriptionKey key, Record record) {
        super(key);
        this.record = record;
        // getBaseActivity casts the current subscription to ChartSubscription. When one exists, it
        // is pointed at this record's key and data.
        final ChartSubscription baseActivity = getBaseActivity();

        if (baseActivity != null) {
            baseActivity.setKeyAndData(record.getKey(), record);
        }

        // Whatever is registered under this key is cast to this type. A match with a different
        // conidEx is destroyed with false and a warning is logged. A match for the same contract
        // is left alone.
        BaseContractDetailsSubscription subscription = (BaseContractDetailsSubscription) SubscriptionMgr.getSubscription(getKey());
        if (subscription != null && !subscription.isSameContract(record)) {
            subscription.destroy(false);
            CommonUtils2.logWarning("BaseContractDetailsSubscription subscription with same key but different record found!");
        }
    }


    @Override
    public void detachActivity(Activity activity) {
        final ChartSubscription baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.unbindChart();
        }

        super.detachActivity(activity);
    }

    @Override
    public void cleanupActivity(Activity activity) {
        activity.removeDialog(40);
        // The registry's listener is cleared so record updates stop reaching the activity being
        // cleaned up.
        registry.setListener(null);
        super.cleanupActivity(activity);
    }

    @Override
    public void onSubscribe() {
        getRecord().subscribe(registry, true);
        super.onSubscribe();

        // Details are requested on each subscribe until onReply or onText sets dataLoaded. After
        // that, a re-subscribe skips the request.
        if (!dataLoaded) {
            requestData();
        }
    }

    @Override
    public void onUnsubscribe() {
        // The needsSubscribe flag set by setNeedsSubscribe is consumed here and reset. The next
        // unsubscribe passes false unless the flag is set again.
        getRecord().unsubscribe(registry, needsSubscribe);
        needsSubscribe = false;
        super.onUnsubscribe();
    }

    @Override
    public void onForegroundChanged(boolean inForeground) {
        // Only the move into the foreground triggers a global subscription refresh. Moving to the
        // background does nothing here.
        if (inForeground) {
            Control.getInstance().refreshSubscriptions();
        }
    }

    public void setNeedsSubscribe(boolean needsSubscribe) {
        this.needsSubscribe = needsSubscribe;
    }

    public void attachToTab(BaseFragmentHost activity, RecordListener recordListener) {
        super.attachFragmentHost(activity);
        registry.setListener(recordListener);
        // The current record is pushed right away, so the new listener shows the present state
        // without waiting for the next update.
        registry.update(getRecord());
    }

    public void attachToActivity(Activity activity, RecordListener recordListener) {
        super.attachActivity(activity);
        registry.setListener(recordListener);
        registry.update(getRecord());
    }

    public Record getRecord() {
        return record;
    }

    /** The record listener gets the current record again. */
    public void refreshFragmentBinding() {
        if (registry != null) {
            registry.update(getRecord());
        }
    }

    /** The record listener is let go; the record stays subscribed. */
    public void detachRecordListener() {
        if (registry != null) {
            registry.setListener(null);
        }
    }

    public final void requestData() {
        // A reply stores the details on the record, pushes the record through the registry and
        // marks the data loaded. A text reply only marks it loaded, so neither case is requested
        // again on the next subscribe.
        DetailsListener detailsListener = new DetailsListener() {
            @Override
            public void onReply(ContractDetails contractDetails) {
                getRecord().setContractDetails(contractDetails);
                getRegistryOf(BaseContractDetailsSubscription.this).update(getRecord());
                setDataLoaded(BaseContractDetailsSubscription.this, true);
            }

            @Override
            public void onText(String text) {
                setDataLoaded(BaseContractDetailsSubscription.this, true);
            }
        };
        // The request mask is built from a flag set holding only tag29, turned into a bitmask and
        // encoded as Base64.
        getRecord().requestDetails(detailsListener, TagBitmask.toBase64(TagBitmask.fromFlags(new FlagSet(MarketDataField.tag29))));
    }

    /**
     * Static accessors that the anonymous DetailsListener in requestData uses to reach the
     * registry and the loaded flag.
     */
    public static OrderDraft getRegistryOf(BaseContractDetailsSubscription subscription) {
        return subscription.registry;
    }

    public static void setDataLoaded(BaseContractDetailsSubscription subscription, boolean b) {
        subscription.dataLoaded = b;
    }
    public OrderDraft getWrapperRegistry() {
        return registry;
    }

    public void setWrapperRegistry(OrderDraft wrapperRegistry) {
        this.registry = wrapperRegistry;
    }

    public ChartSubscription getBaseActivity() {
        return (ChartSubscription) getSubscription();
    }

    public boolean isSameContract(Record record1) {
        // Contracts count as the same when the conidEx strings of both records are equal under
        // StringUtils.equalStrings.
        return StringUtils.equalStrings(record.getConidEx(), record1.getConidEx());
    }

}
