/*
 * Shows the underlying of a contract as a tappable header with logo, symbol, last price and price
 * change; a tap opens the underlying's contract details. The UnderlyingSubscription is created
 * before the view and remembers the last record. onRecordUpdated stores each record there and
 * redraws the header, and onFragmentBind replays the stored record to a fragment that binds again.
 * Market data arriving through setRecord2 draws nothing, because updateMarketData is empty. The
 * logo is requested at most once per fragment, guarded by logoLoadingFlag.
 */
package atws.impact.contractdetails3.sections;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.attrs.SubscriptionMgr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.contracts.ContractOpener;
import app.contractdetails.ContractDetailsSection;

import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails.ContractDetailsColorBase;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.logos.CompanyLogoManager;
import atws.shared.util.BaseUIUtil;

import control.Record;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class ContractDetailsUnderlyingFragment extends BaseMarketDataFragment<ContractDetailsUnderlyingFragment.UnderlyingSubscription> {

    public UnderlyingHeaderView headerView;
    /**
     * Lives on the fragment rather than the header, so a rebuilt header does not request the logo
     * again.
     */
    public final AtomicBoolean logoLoadingFlag = new AtomicBoolean(false);

    /**
     * Market data fields returned by getRowFlags for this section.
     */
    public static final FlagSet UNDERLYING_FIELDS = new FlagSet(
            MarketDataField.tag14,
            MarketDataField.tag18,
            MarketDataField.tag0,
            MarketDataField.tag1,
            MarketDataField.tag2,
            MarketDataField.tag565);

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subscription exists before the base builds the view, so records can be stored from
        // the start.
        getOrCreateSubscription();
        return super.createContentView(inflater, container, savedInstanceState);
    }

    @Override
    public FlagSet getRowFlags() {
        return UNDERLYING_FIELDS;
    }

    @Override
    public void onViewReady(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(v, savedInstanceState);

        // The root view must be a ViewGroup, since the header looks up its child views inside it.
        headerView = new UnderlyingHeaderView((ViewGroup) v);
        // The whole section is the tap target.
        v.setOnClickListener(this::onUnderlyingClicked);
    }

    @Override
    public void onRecordUpdated(Record rec) {
        UnderlyingSubscription subscription = getSubscription();
        // The record is stored even before the header exists, so a later bind can replay it.
        if (subscription != null) {
            subscription.setRecord(rec);
        }

        if (headerView != null) {
            headerView.updateFromRecord(rec);
        }
    }

    @Override
    public boolean isMarketDataHidden() {
        return false;
    }

    @Override
    public void updateMarketData(Record record) {}

    @Override
    public String loggerName() {
        return "ContractDetailsUnderlyingFragment";
    }

    @Override
    public UnderlyingSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... orderFilters) {
        return new UnderlyingSubscription(subscriptionKey);
    }

    public final void onUnderlyingClicked(View v) {
        UnderlyingSubscription subscription = getSubscription();
        // Without a subscription there is no stored record to open, so the tap is only logged.
        if (subscription != null) {
            subscription.openContractDetails();
        } else {
            getLog().warning(".onViewCreatedGuarded can't open contract details due subscription is null");
        }
    }

    /**
     * Non-static, so it uses the fragment's logoLoadingFlag and logger.
     */
    public class UnderlyingHeaderView extends ContractDetailsColorBase {

        public final ViewGroup container;
        public ImageView logoView;
        public TextView symbolView;
        public TextView lastPriceView;
        public TextView priceChangeView;

        public UnderlyingHeaderView(ViewGroup container) {
            super(container.getContext());
            this.container = container;
            logoView = container.findViewById(R.id.companyLogo);
            symbolView = container.findViewById(R.id.symbol);
            lastPriceView = container.findViewById(R.id.lastPrice);
            priceChangeView = container.findViewById(R.id.priceChange);
        }

        public final void setLogoBitmap(Bitmap bitmap) {
            // A null bitmap hides the logo; a layout pass is requested in both cases so the header
            // adjusts to the change.
            if (bitmap != null && logoView != null) {
                logoView.setImageBitmap(BaseUIUtil.scaleToView(bitmap, logoView));
            }
            BaseUIUtil.setVisible(logoView, bitmap != null);
            container.requestLayout();
        }

        public final void loadLogo(Record rec) {
            // The logo is requested only once per fragment
            if (logoView != null && rec.getContractInfo() != null) {
                if (!logoLoadingFlag.getAndSet(true)) {
                    UnderlyingHeaderView self = this;
                    // The logo view's hash code goes with the request, and the resulting bitmap is
                    // delivered to setLogoBitmap.
                    CompanyLogoManager.getInstance().requestLogo(
                            rec,
                            CompanyLogoManager.CompanyLogoType.MARK_SMALL,
                            logoView.hashCode(),
                            self::setLogoBitmap);
                }
            }
        }

        public void updateFromRecord(Record rec) {
            loadLogo(rec);
            // setTextIfChanged keeps the previous symbol and price when the new text is empty.
            setTextIfChanged(symbolView, rec.getSymbol());
            setTextIfChanged(lastPriceView, BaseUIUtil.formatPrice(rec.getLastPrice()));
            if (priceChangeView != null) {
                bindText(priceChangeView, rec);
            } else {
                ContractDetailsUnderlyingFragment.this.getLog()
                        .warning(".updateFromRecordUi can't update price change. Text field was not initialized");
            }
        }
    }

    public static class UnderlyingSubscription extends StateBoundSubscription {

        public Record r;

        public UnderlyingSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
            super(subscriptionKey);
            // Registers itself with SubscriptionMgr as soon as it is constructed.
            SubscriptionMgr.setSubscription(this);
        }

        public void setRecord(Record r) {
            this.r = r;
        }

        @Override
        public void onFragmentBind(BaseFragmentHost f) {
            super.onFragmentBind(f);
            // Only section fragments receive the replayed record, and only after one has been
            // stored.
            if (r != null && f instanceof ContractDetailsSection) {
                ((ContractDetailsSection) f).onRecordUpdated(r);
            }
        }

        /**
         * Subscribing and unsubscribing do nothing; records arrive only through setRecord.
         */
        @Override
        public void onSubscribe() {}

        public void openContractDetails() {
            Activity activity = getActivity();
            // Opening needs a FragmentActivity host and a stored record; without either it returns
            // silently.
            if (!(activity instanceof FragmentActivity)) {
                return;
            }

            Record record = r;
            if (record == null) {
                return;
            }

            ContractOpener contractOpener = new ContractOpener();
            StateBoundSubscription.ProgressState state = new StateBoundSubscription.ProgressState();
            // Opens by the record's conid-exchange key and security type, with a new progress
            // state for each tap.
            contractOpener.openByKey(state, (FragmentActivity) activity, record.getConidExchange(), record.getSecType());
        }

        @Override
        public String loggerName() {
            return "UnderlyingSubscription";
        }
        @Override
        public void onUnsubscribe() {}
    }

}
