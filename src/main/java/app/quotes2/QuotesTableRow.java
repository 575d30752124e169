/*
 * Represents one quotes-table row that wraps a QuotePersistentItem and the market data Record
 * looked up for its contract; a null item gives a placeholder row with no record. The constructor
 * copies the item's expiry type onto the record and its selected flag onto the row. setExpandedInt
 * subscribes the record or its sub-record, and applyRecordState unsubscribes them; for disabled
 * rows the sub-records whose call returns true are sent to Control in one batch. getColumnTitle
 * falls back from the default contract to the row's record or its sub-record, first by ask value
 * and then by bid value. A session key is cached lazily and dropped by clearData.
 */
package app.quotes2;

import ccpcloud.WatchlistStorageMessage;

import android.content.Context;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.IndexedItem;
import atws.shared.ui.table.TableColumn2;
import app.contracts.ComboContract;
import control.ContractProvider;
import control.Control;
import control.EventContractData;
import control.MarketDataEntry;
import control.Record;
import keys.SessionKey;
import app.model.OrderRow;
import app.nav.ColumnNameProvider;
import app.quote.QuotePersistentItem;
import app.logging.StringUtils;
import sort.TableHelper;
import utils.CommonUtils2;
import java.util.List;
import java.util.stream.Collectors;

public class QuotesTableRow extends OrderRow implements IndexedItem, TableHelper.RowItem, TableColumn2, ColumnNameProvider {

  /**
   * Built on the first getSessionKey call that has an item with a known sec type; cleared by
   * clearData.
   */
  public SessionKey cachedQuoteKey;
  /**
   * Null counts as visible in getDefaultContract.
   */
  public Boolean visible;
  public QuoteRowListener rowListener;
  public boolean selected;

  public QuotesTableRow(QuotePersistentItem pos) {
    super(pos);
    // Without an item no record is attached; FakeRow relies on this.
    if (pos != null) {
      ComboContract conidex = pos.getConIdEx();
      Record record = Control.getInstance().getRecord(conidex);
      record.setExpiryType(pos.getExpiryType());
      setContract(record);
      setSelected(pos.isSelected());
    }
  }

  public static boolean expandRecord(ContractProvider model, Record r) {
    // Always subscribes with true; the returned flag picks which sub-records are sent in
    // setExpandedInt.
    return r.subscribe(model, true);
  }

  public static boolean collapseRecord(ContractProvider model, Record r) {
    // Always unsubscribes with true; the returned flag picks which sub-records are sent in
    // applyRecordState.
    return r.unsubscribe(model, true);
  }

  @Override
  public SessionKey getSessionKey() {
    if (cachedQuoteKey != null) {
      return cachedQuoteKey;
    }
    QuotePersistentItem position = getPosition();
    // With no item or an unknown sec type nothing is cached and null is returned, so the key is
    // tried again on the next call.
    if (position != null && position.isKnownSecType()) {
      MarketDataEntry record = getRecord();
      // The session comes from the record when there is one, else null.
      cachedQuoteKey = new SessionKey(record != null ? record.getSession() : null, position.getSecType());
    }
    return cachedQuoteKey;
  }

  @Override
  public String toString() {
    QuotePersistentItem pos = getPosition();
    return "QuotesTableRow [visible=" + visible + "; quote" + (pos != null ? pos.getConIdEx() : "null") + "record:" + getRecord() + "]";
  }

  public static String getRecordValue(int colIdx, MarketDataEntry r) {
    // Uses the ask side of the entry; null for a missing entry.
    return r != null ? r.getAskValue(colIdx) : null;
  }

  public static String getRecordText(int colIdx, MarketDataEntry r) {
    // Uses the bid side of the entry; null for a missing entry.
    return r != null ? r.getBidValue(colIdx) : null;
  }

  @Override
  public void setSortOrder(int sortOrder) {
    QuotePersistentItem qp = getPosition();
    // A placeholder row has no item, so the order is dropped.
    if (qp != null) {
      qp.setSortOrder(sortOrder);
    }
  }

  public String getAuxText() {
    return getPosition().getDescription4();
  }

  @Override
  public ComboContract getComboContract() {
    QuotePersistentItem position = getPosition();
    return position != null ? position.getConIdEx() : null;
  }

  public Record getRecord() {
    return (Record) getContract();
  }

  public Boolean getVisible() {
    return visible;
  }

  public void setVisible(Boolean v) {
    visible = v;
  }

  /**
   * The quote of the row; null for the placeholder (fake) row.
   */
  public QuotePersistentItem getItem() {
    return getPosition();
  }

  /**
   * The placeholder row has no quote.
   */
  public boolean isFake() {
    return !hasPosition();
  }

  /** The placeholder rows (footer, notice) are the table's special rows, bound by its placeholder holder. */
  @Override
  public boolean isSpecial() {
    return isFake();
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean s) {
    selected = s;
  }

  public QuotePersistentItem persistentItem() {
    return getPosition();
  }

  public QuotePersistentItem getPersistentItem() {
    return getPosition();
  }

  public QuotePersistentItem getQuoteItem() {
    return getPosition();
  }

  public MarketDataEntry getMarketDataEntry() {
    return getContract();
  }

  public String secType() {
    return getPosition().getSecType();
  }

  /** The row's description; the flag is read by the rows that build their own text. */
  public String description(boolean bidAskSeparately) {
    return getDescription();
  }

  /** The row's view state kept when its page is rebuilt: whether it is expanded. */
  public boolean getViewState() {
    return isExpanded();
  }

  public void setViewState(boolean expanded) {
    setExpanded(expanded);
  }

  /** Drops what the row cached from its record and the data of its expanded cell. */
  public void clearData() {
    cachedQuoteKey = null;
    // cachedName is inherited; both cached values are rebuilt on their next use.
    cachedName = null;
    setFilter(null);
  }

  public void setRowListener(QuoteRowListener listener) {
    rowListener = listener;
  }

  /** A header row of the page: it opens and closes the rows under it. */
  public boolean isExpandable() {
    QuotePersistentItem item = getPosition();
    // Only HEADER rows qualify; placeholder rows never do.
    return item != null && item.getRowType() == WatchlistStorageMessage.WatchlistRowType.HEADER;
  }

  public void setExpanded(ContractProvider dataModel, boolean es) {
    setExpandedInt(dataModel, es, false);
  }

  /**
   * Needs a row with both an item and a record, since the expiry type is copied before
   * subscribing.
   */
  public final void setExpandedInt(ContractProvider model, boolean es, boolean all) {
    QuotePersistentItem qp = getPosition();
    Record r = getRecord();
    r.setExpiryType(qp.getExpiryType());
    if (all) {
      // With all set only the sub-record, created if absent, is subscribed, using the given flag.
      Record subRecord = r.getOrCreateSubRecord();
      subRecord.subscribe(model, es);
    } else {
      r.subscribe(model, es);
      if (!isEnabled()) {
        // For a disabled row each sub-record is subscribed through expandRecord, whatever es is,
        // and those returning true are sent together.
        List disabledSubRecList = r.getSubRecords().stream().filter(sub -> expandRecord(model, sub)).collect(Collectors.toList());
        if (disabledSubRecList.size() > 0) {
          Control.getInstance().sendRecordsList(disabledSubRecList);
        }
      }
    }
  }

  public void setExpandedAll(ContractProvider dataModel, boolean b) {
    setExpandedInt(dataModel, b, true);
  }

  @Override
  public Record getDefaultContract() {
    Record res = getRecord();
    // A row marked invisible shows its sub-record instead; a null flag means visible.
    if (!CommonUtils2.valueOrDefaultBoolean(getVisible(), true)) {
      res = res == null ? null : res.getOrCreateSubRecord();
    }
    return res;
  }

  public void applyExpanded(ContractProvider dataModel, boolean b) {
    setExpandedInt(dataModel, b, false);
  }

  @Override
  public int getSortKey() {
    Record record = getRecord();
    // Rows without a record get Integer.MAX_VALUE, which sorts them last in ascending order.
    return record == null ? Integer.MAX_VALUE : record.getSortIndex();
  }

  public void applyRecordState(ContractProvider model, boolean es, boolean parent) {
    Record r = getRecord();
    if (r != null) {
      if (parent) {
        // With parent set the sub-record, created if absent, is unsubscribed instead of the
        // record.
        r = r.getOrCreateSubRecord();
      }
      r.unsubscribe(model, es);
      if (!isEnabled()) {
        // For a disabled row each sub-record is collapsed, and those returning true are sent in
        // one list.
        List disabledSubRecList = r.getSubRecords().stream().filter(sub -> collapseRecord(model, sub)).collect(Collectors.toList());
        if (disabledSubRecList.size() > 0) {
          Control.getInstance().sendRecordsList(disabledSubRecList);
        }
      }
    }
  }

  public void applyRecordStateToParent(ContractProvider model, boolean es) {
    applyRecordState(model, es, true);
  }

  public void applyRecordStateOnly(ContractProvider model, boolean es) {
    applyRecordState(model, es, false);
  }

  @Override
  public String getTitle() {
    StringBuilder res = new StringBuilder(StringUtils.notNull(getLocalSymbol(false)));
    // The item's aux text is appended after a space only for editable rows and only when it is not
    // empty.
    if (isEditable()) {
      String auxText = getAuxText();
      if (!StringUtils.isEmpty(auxText)) {
        res.append(" ").append(StringUtils.isEmpty(auxText) ? "" : auxText);
      }
    }
    return res.toString();
  }

  @Override
  public String getSymbolOnlyString() {
    return StringUtils.notNull(getLocalSymbol(false));
  }

  @Override
  public String getColumnName() {
    return getPosition().getQuoteKeyFor(false);
  }

  @Override
  public ComboContract getFormatter() {
    return getPosition().getConIdEx();
  }

  @Override
  public String getKey2() {
    return getPosition().getSecType();
  }

  @Override
  public String getSpec() {
    ComboContract comboContract = getComboContract();
    return comboContract != null ? comboContract.getSpec() : null;
  }

  @Override
  public String getDescription5() {
    return getPosition().getExtPosHolder();
  }

  @Override
  public CharSequence getText(Context context) {
    return getPosition().getLabel(context);
  }

  @Override
  public String getTooltip() {
    return getPosition().getDirectedExchange();
  }

  @Override
  public boolean isHidden2() {
    return getContract().isHalted();
  }

  @Override
  public EventContractData.Side getSide() {
    return getContract().getSide();
  }

  @Override
  public String getColumnTooltip(int colId, TableColumn columnOptions) {
    return getRecordValue(colId, getContract());
  }

  @Override
  public String getColumnTitle(int column, TableColumn columnOptions) {
    // Trace for a visible row: the default contract is the record itself, so a missing ask value
    // is read from its sub-record; if still missing, bid values are tried on the record and then
    // the sub-record. For a hidden row the default contract is the sub-record, and the fallback
    // reads the record.
    Record record = getDefaultContract();
    String res = getRecordValue(column, record);
    if (res == null) {
      Record delegatedRecord = getRecord();
      if (delegatedRecord != null) {
        if (delegatedRecord != record) {
          res = getRecordValue(column, delegatedRecord);
        } else {
          // the same record
          res = getRecordValue(column, delegatedRecord.getOrCreateSubRecord());
        }
      }
    }
    if (res == null) {
      res = getRecordText(column, record);
      if (res == null) {
        Record delegatedRecord = getRecord();
        if (delegatedRecord != null) {
          if (delegatedRecord != record) {
            res = getRecordText(column, delegatedRecord);
          } else {
            // the same record
            res = getRecordText(column, delegatedRecord.getOrCreateSubRecord());
          }
        }
      }
    }
    return res;
  }

  @Override
  public int getSortOrder() {
    QuotePersistentItem pos = getPosition();
    // Placeholder rows report -1.
    return pos == null ? -1 : pos.getSortOrder();
  }

  public void clearRowListener() {
    rowListener = null;
  }

  public void updateRecord(Record record, boolean notifyListener) {
    // Updates wait until the record carries contract info; until then the item is left as it is.
    if (record.getContractInfo() == null) {
      return;
    }
    QuotePersistentItem pos = getPosition();
    pos.updateFrom(record);
    // The listener is told only when asked and only when one is set.
    if (rowListener != null && notifyListener) {
      rowListener.onItemUpdated(this);
    }
  }

  public String getRecordId() {
    return getPosition().getCompanyName();
  }
}
