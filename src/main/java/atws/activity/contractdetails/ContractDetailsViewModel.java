/*
 * Holds the state behind a contract details screen, built from the contract selection stored in an
 * Intent's extras or in a Bundle. The constructor takes the Record from that selection when
 * reading from cache, or from the shared Control lookup by account key. It then fills in missing
 * contract details and chart periods and derives the security type from the record. The other
 * methods answer display questions from the record and security type, build the contract
 * description line, attach a shared order draft to a subscription, and copy the record back into
 * the quote item.
 */
package atws.activity.contractdetails;

import app.attrs.Client;
import app.contracts.ContractDescription2;
import app.contracts.ContractDetails;
import app.contracts.ContractOpener;
import app.contracts.SecurityType;
import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;
import app.contract.selection.ContractSelectedParcelable;
import records.OrderDraft;
import records.RecordSnapshot;
import app.logging.StringUtils;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.contractdetails2.BaseContractDetailsSubscription;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.Record;

import utils.FeaturesHelper;

public class ContractDetailsViewModel {

    /**
     * A fixed set of market data field tags used as the default columns; it is static and shared
     * by all instances.
     */
    public static final FlagSet defaultColumns = new FlagSet(
            MarketDataField.tag18,
            MarketDataField.tag0,
            MarketDataField.tag1,
            MarketDataField.tag2,
            MarketDataField.tag3,
            MarketDataField.tag4,
            MarketDataField.tag5,
            MarketDataField.tag6,
            MarketDataField.tag8,
            MarketDataField.tag9,
            MarketDataField.tag100,
            MarketDataField.tag93,
            MarketDataField.tag184,
            MarketDataField.tag185,
            MarketDataField.tag0Alias,
            MarketDataField.tag19,
            MarketDataField.tag14,
            MarketDataField.tag23,
            MarketDataField.tag590,
            MarketDataField.tagV,
            MarketDataField.tagT,
            MarketDataField.tag15,
            MarketDataField.tag16,
            MarketDataField.tag51,
            MarketDataField.tag249,
            MarketDataField.tag579,
            MarketDataField.tag453,
            MarketDataField.tag56,
            MarketDataField.tag98,
            MarketDataField.tag478,
            MarketDataField.tag565,
            MarketDataField.tag578,
            MarketDataField.tag164,
            MarketDataField.tag163,
            MarketDataField.tag161);

    public final ContractSelectedParcelable contractDetailsData;
    
    public final ContractDescription2 detailsModel;
    /**
     * Not final: derived from the record's security type code in the constructor and replaceable
     * through setSymbolInfo.
     */
    public SecurityType symbolInfo;

    public final Record record;
    /**
     * Null until attachState runs.
     */
    public OrderDraft stateHolder;
    public final boolean fromCache;

    public ContractDetailsViewModel(Intent intent) {
        this(intent.getExtras());
    }

    public ContractDetailsViewModel(Bundle args) {
        // fromCache defaults to whether ContractOpener reports details as enabled.
        this(args, ContractOpener.isDetailsEnabled());
    }

    public ContractDetailsViewModel(Bundle args, boolean fromCache) {
        contractDetailsData = ContractSelectedParcelable.requireFromBundle(args);
        detailsModel = contractDetailsData.getDetails();
        // From cache, the record is built from the selection itself. Otherwise it is the shared
        // record looked up by the selection's account key.
        record = fromCache ? contractDetailsData.toRecord() : Control.getInstance().getRecord(contractDetailsData.getAccountKey());
        this.fromCache = fromCache;
        // A record without contract details gets minimal ones from the details model's symbol,
        // exchange and security type, so that later reads such as getCurrency find non-null
        // details.
        if (record.getContractDetails() == null) {
            record.setContractDetails(new ContractDetails(null, detailsModel.getSymbol(), null, detailsModel.getExchange(), detailsModel.getSecType(), null));
        }
        symbolInfo = SecurityType.fromCode(record.getSecTypeCode());

        // Chart periods are set on the record only when the arguments carry a non-empty value
        // under this key.
        String availablePeriods = args.getString("atws.contractdetails.availableChartPeriods");
        if (StringUtils.isNotEmpty(availablePeriods)) {
            record.setChartPeriods(availablePeriods);
        }
    }

    public static Client getSettings() {
        return Client.getInstance2();
    }

    /**
     * True only for bond security types, and only when the app's feature flag is enabled.
     */
    public static boolean isTradable(String secType) {
        return ContractDetailsActivity2.getAppConfig().getFeatures().isEnabled() && SecurityType.BOND.matchesCode(secType);
    }

    public static boolean isSettingsReady() {
        // Returns the client's read-only flag, so canShowDetails is false whenever this returns
        // true.
        return getSettings().isReadOnly();
    }

    /**
     * True only while the session is not read-only and the security type is compatible with the record.
     */
    public boolean canShowDetails() {
        return !isSettingsReady() && getSymbolInfo().isApplicable(getRecord());
    }

    public ContractDescription2 getDetailsModel() {
        return detailsModel;
    }

    public ContractSelectedParcelable getContractDetailsData() {
        return contractDetailsData;
    }

    /**
     * Uses the contract details' underlying. It falls back to the selected contract's symbol when
     * the details or their underlying are null.
     */
    public String getCurrency() {
        ContractDetails cd = record.getContractDetails();
        String currency = cd != null ? cd.getUnderlying() : null;
        if (currency == null) {
            currency = contractDetailsData.getDetails().getSymbol();
        }
        return currency;
    }

    public CharSequence buildDisplayInfo() {
        String secType = record.getSecTypeCode();
        String securityTypeDisplayTitle = BaseUIUtil.getSymbolForDisplay(record.getSymbol(), secType);

        // When the record gives no display symbol, falls back to a formatted symbol from the
        // selected contract's details, or to "" when those are absent.
        if (StringUtils.isEmpty(securityTypeDisplayTitle)) {
            ContractDescription2 cd = this.contractDetailsData != null ? this.contractDetailsData.getDetails() : null;
            securityTypeDisplayTitle = cd != null ? BaseUIUtil.getFormattedSymbol(cd) : "";
        }

        // getCurrency's result is passed as the contract symbol argument, and the record's own
        // currency as the currency argument.
        String contractSymbol = getCurrency();
        String currency = record.getCurrency();
        return ContractDescription2.describeContract(
                record.getAccountData(),
                secType,
                contractSymbol,
                securityTypeDisplayTitle,
                currency,
                record.getPrimaryExchange(),
                record.getLocalSymbol(),
                record.isTradable());
    }

    public void attachState(BaseContractDetailsSubscription subscription, RecordSnapshot snapshot) {
        // Only the first call has any effect; later calls keep the existing holder.
        if (this.stateHolder != null) {
            return;
        }

        this.stateHolder = subscription.getWrapperRegistry();
        // When the subscription has no registry, a new draft holding the snapshot is created and
        // stored back on the subscription. Later view models attached to that subscription then
        // share the same draft.
        if (this.stateHolder == null) {
            OrderDraft draft = new OrderDraft();
            draft.setSnapshot(snapshot);
            this.stateHolder = draft;
            subscription.setWrapperRegistry(draft);
        }
    }

    public boolean isAvailable() {
        return getSymbolInfo().isBagKind();
    }

    public boolean isTradingAllowed() {
        return record.isEventContract();
    }

    public boolean isChartEnabled() {
        return isTradingAllowed() && FeaturesHelper.getInstance().isChartsAvailable();
    }

    public String getDefaultPeriod() {
        // From cache the default period is "0"; otherwise it is null.
        return fromCache ? "0" : null;
    }

    public Record getRecord() {
        return record;
    }

    /** An alert can be set on the contract when its record says so. */
    public boolean canCreateAlert() {
        return record != null && record.isAlertable();
    }

    public Record record() {
        return record;
    }

    public SecurityType getSymbolInfo() {
        return symbolInfo;
    }

    public void setSymbolInfo(SecurityType symbolInfo) {
        this.symbolInfo = symbolInfo;
    }

    public void saveRecord() {
        // Copies the current record state into the selected contract's quote item.
        contractDetailsData.getQuoteItem().updateFrom(record);
    }
}
