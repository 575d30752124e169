/*
 * Carries one chosen contract between Android screens as a Parcelable: a QuotePersistentItem plus
 * a label and a subtitle. The constructors and the static factories build the quote item from a
 * Position, a Record, or a contract id and exchange, and the Bundle and Intent helpers read it
 * back under one fixed key. Most accessors hand back either the quote item's contract or a
 * ContractDescription2 that is built lazily from the quote item. Only three strings cross the
 * parcel, so the cached details are rebuilt after unparceling.
 */
package app.contract.selection;

import app.contracts.ComboContract;
import app.contracts.ContractDescription2;
import app.contracts.SecurityType;

import app.logging.StringUtils;

import app.quote.QuotePersistentItem;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import control.Record;
import control.ContractHolder;
import control.Control;
import control.SessionInfo;

import java.util.Objects;

import portfolio.Position;

public class ContractSelectedParcelable implements Parcelable, SessionInfo, ContractHolder {
   /**
    * Android finds this CREATOR by reflection when unparceling. It passes a null marker, and the
    * two-argument constructor ignores the marker.
    */
   public static final Parcelable.Creator<ContractSelectedParcelable> CREATOR = new Parcelable.Creator<ContractSelectedParcelable>() {
      @Override
      public ContractSelectedParcelable createFromParcel(Parcel in) {
         return new ContractSelectedParcelable(in, null);
      }

      @Override
      public ContractSelectedParcelable[] newArray(int i) {
         return new ContractSelectedParcelable[i];
      }
   };
   /**
    * Every constructor sets this field, and the contract, symbol and sec type accessors all read
    * from it.
    */
   public final QuotePersistentItem quoteItem;
   public String label;
   public String subtitle;
   /**
    * Cache filled by getDetails. It is not written to the parcel, so after unparceling it starts
    * out null and is rebuilt on the first call.
    */
   public ContractDescription2 details;

   public ContractSelectedParcelable(Parcel p, SelectionBase marker) {
      this(p);
   }

   /**
    * Reads the three strings in the same order writeToParcel writes them. Changing the order on
    * only one side shifts every field.
    */
   public ContractSelectedParcelable(Parcel p) {
      quoteItem = new QuotePersistentItem(p.readString());
      label = StringUtils.normalize(p.readString());
      subtitle = StringUtils.normalize(p.readString());
   }

   /**
    * The local symbol goes into the underlying slot, and every other quote field is null.
    * securityType must not be null, because the delegate calls getCode and isEventContract on it.
    */
   public ContractSelectedParcelable(int conId, String exchange, SecurityType securityType, String localSymbol) {
      this(conId, exchange, localSymbol, null, securityType, null, null, null, null, null, null, null, null);
   }

   /**
    * Label and subtitle are not set here, so they stay null.
    */
   public ContractSelectedParcelable(int conId, String exchange, String underlying, String companyName, SecurityType securityType,
                                     String periods, String symbol, String description, String description2, String description3, String description4, String primaryExchange, String extPos) {
      quoteItem = new QuotePersistentItem.QuotePersistentItemBuilder(new ComboContract(conId, exchange))
              .setUnderlying(underlying)
              .setCompanyName(companyName)
              .setSecType(securityType.getCode())
              .setChartPeriods(periods)
              .setSymbol(symbol)
              .setDescriptions(description, description2, description3, description4)
              .setListingExchange(primaryExchange)
              .setExtPosHolder(extPos)
              .setEventTrading(SecurityType.isEventContract(securityType))
              .build();
   }

   /**
    * The third argument is stored as the subtitle.
    */
   public ContractSelectedParcelable(QuotePersistentItem quoteItem, String label, String sessionToken) {
      this.quoteItem = quoteItem;
      this.label = label;
      this.subtitle = sessionToken;
   }

   public ContractSelectedParcelable(QuotePersistentItem quoteItem) {
      // The cast picks the String-label overload. A bare null would match both two-argument
      // overloads and would not compile.
      this(quoteItem, (String) null);
   }

   /** The quote with its contract's details: their description is the label. */
   public ContractSelectedParcelable(QuotePersistentItem quoteItem, app.contracts.ContractDetails contractDetails) {
      // When the details are null, the label is null too.
      this(quoteItem, contractDetails != null ? contractDetails.description : null);
   }

   public ContractSelectedParcelable(QuotePersistentItem quoteItem, String label) {
      this(quoteItem, label, null);
   }

   // A child position carries its parent's label and conid.
   public static ContractSelectedParcelable fromPortfolioItem(Position item) {
      // The position's fields fill the quote slots: the ticker is both underlying and symbol, the
      // expiry takes the company-name slot, and the four descriptions are local symbol, trading
      // currency, market data type and primary exchange.
      QuotePersistentItem quoteItem = new QuotePersistentItem.QuotePersistentItemBuilder(new ComboContract(item.getConidString()))
              .setUnderlying(item.getTickerSymbol())
              .setCompanyName(item.getExpiry())
              .setSecType(item.getSecType())
              .setChartPeriods(item.getHistoryString())
              .setSymbol(item.getTickerSymbol())
              .setDescriptions(item.getLocalSymbolText(), item.getTradingCurrency(), item.getMarketDataType(), item.getPrimaryExchange())
              .setListingExchange(item.getExchangeName())
              .setExtPosHolder(item.getSourceTag())
              .setAvailableComboTypes(item.getAvailableComboTypes())
              .setEventTrading(item.isEventTrading())
              .build();
      // For a child, both label and subtitle come from the parent position. For any other
      // position, the label is its own and the subtitle is null.
      return new ContractSelectedParcelable(quoteItem, item.isChild() ? item.getParentPosition().getLabel() : item.getLabel(), item.isChild() ? item.getParentPosition().getConidString() : null);
   }

   public static ContractSelectedParcelable fromRecord(Record record) {
      return fromRecordWithContract(record, null);
   }

   public static ContractSelectedParcelable fromRecordWithContract(Record record, ComboContract contract) {
      // The record's own contract is used unless the caller passes a contract that
      // ComboContract.isNone does not treat as none. The result has no label or subtitle.
      QuotePersistentItem quoteItem = new QuotePersistentItem.QuotePersistentItemBuilder(ComboContract.isNone(contract) ? record.getContract() : contract)
              .setUnderlying(record.getSymbol())
              .setCompanyName(record.getCompanyName())
              .setSecType(record.getSecType())
              .setChartPeriods(record.getChartPeriods())
              .setSymbol(record.getSymbol())
              .setDescriptions(record.getDescription1(), record.getDescription2(), record.getDescription3(), record.getDescription4())
              .setListingExchange(record.getListingExchange())
              .setDirectedExchange(record.getDirectedExchange())
              .setUsOvernightTrading(record.isUsOvernightTrading())
              .setExtPosHolder(record.getExtPosHolder())
              .setAvailableComboTypes(record.getAvailableComboTypes())
              .setEventTrading(record.isEventTrading())
              .build();
      return new ContractSelectedParcelable(quoteItem);
   }

   public static ContractSelectedParcelable fromContract(ComboContract contract, SecurityType sectype, String localSymbol) {
      return new ContractSelectedParcelable(contract.getConId(), contract.getExchange(), sectype, localSymbol);
   }

   public static ContractSelectedParcelable fromBundle(Bundle bundle) {
      // Returns null when the bundle holds no parcelable under this key. The cast fails if another
      // type was stored under it.
      return (ContractSelectedParcelable) bundle.getParcelable("atws.contractdetails.data");
   }

   public static ContractSelectedParcelable fromIntent(Intent intent) {
      return fromBundle(intent.getExtras());
   }

   public static ContractSelectedParcelable requireFromBundle(Bundle bundle) {
      // Throws NullPointerException instead of returning null when the key is absent.
      return Objects.requireNonNull(fromBundle(bundle));
   }

   public static ContractSelectedParcelable requireFromIntent(Intent intent) {
      return requireFromBundle(intent.getExtras());
   }

   /**
    * The SessionInfo view of the selection: the label is the id, the contract is the state, and
    * the details' sec type is the token.
    */
   @Override
   public String getSessionId() {
      return getLabel();
   }

   @Override
   public ComboContract getSessionState() {
      return getContract();
   }

   @Override
   public String getSessionToken() {
      // Builds the details on first use if they are not cached yet.
      return getDetails().getSecType();
   }

   public String getSymbolName() {
      // Text form of the quote item's contract id and exchange. getDisplayName and conidExchange
      // return the same value.
      return quoteItem.getConIdExText();
   }

   public String getDisplayName() {
      return getSymbolName();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   // Built lazily; falls back to the underlying when no symbol is set.
   public ContractDescription2 getDetails() {
      // The details are built once and then reused. For example, with an empty symbol and
      // underlying "X", the details take "X" as their symbol.
      if (details == null) {
         String symbol = quoteItem.getSymbol();
         details = new ContractDescription2(!StringUtils.isNotEmpty(symbol) ? quoteItem.getUnderlying() : symbol,
                 quoteItem.getDescription1(), quoteItem.getDescription2(), quoteItem.getListingExchange(),
                 quoteItem.getDirectedExchange(), quoteItem.getSecType(), quoteItem.getDescription3(),
                 quoteItem.getDescription4(), quoteItem.getAvailableComboTypes(), quoteItem.getConIdEx(),
                 quoteItem.getCompanyName(), quoteItem.isEventTrading(), quoteItem.isUsOvernightTrading());
      }
      return details;
   }

   @Override
   public ComboContract getContract() {
      return quoteItem.getConIdEx();
   }

   public Record toRecord() {
      // Looks up the record through the Control singleton, turning the sec type code from the
      // details back into a SecurityType.
      return Control.getInstance().getRecord(getSessionState(), SecurityType.fromCode(getSessionToken()), "0");
   }

   public String getSubtitle() {
      return subtitle;
   }

   public String getLabel() {
      return label;
   }

   /** The quote item; null when the selection carries none. */
   public QuotePersistentItem getQuoteItemOrNull() {
      return quoteItem;
   }

   public QuotePersistentItem getQuoteItem() {
      return quoteItem;
   }

   public QuotePersistentItem quoteItem() {
      return quoteItem;
   }

   public SecurityType getSecType() {
      return quoteItem.getSecTypeObj();
   }

   public static ContractSelectedParcelable create(ComboContract contract, SecurityType sectype, String localSymbol) {
      return fromContract(contract, sectype, localSymbol);
   }

   /**
    * This accessor and the five after it are aliases that all return getContract.
    */
   public ComboContract getConid() {
      return getContract();
   }

   public ComboContract getConidEx() {
      return getContract();
   }

   public ComboContract getContractInfo() {
      return getContract();
   }

   public ComboContract getAccountKey() {
      return getContract();
   }

   public ComboContract conidEx() {
      return getContract();
   }

   public ComboContract contractConidEx() {
      return getContract();
   }

   public String conidExchange() {
      return getSymbolName();
   }

   public String getSymbol() {
      return quoteItem.getSymbol();
   }

   public String getCompanyName() {
      return quoteItem.getCompanyName();
   }

   public String getSecTypeCode() {
      return quoteItem.getSecType();
   }

   public String secType() {
      return quoteItem.getSecType();
   }

   public ContractDescription2 description() {
      return getDetails();
   }

   public Record getRecord() {
      return toRecord();
   }

   @Override
   public String toString() {
      // Only the quote item appears; label and subtitle are left out.
      return "ContractSelectedParcelable[quoteItem=" + quoteItem + "]";
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // Writes the three strings in the order the Parcel constructor reads them. Label and
      // subtitle are normalized on both write and read.
      dest.writeString(quoteItem.getSourceAccount());
      dest.writeString(StringUtils.normalize(label));
      dest.writeString(StringUtils.normalize(subtitle));
   }
}
