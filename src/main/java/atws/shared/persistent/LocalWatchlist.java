package atws.shared.persistent;

import app.logging.StringUtils;
import app.quote.QuotePersistentItem;
import app.quotes2.QuotePage;

import atws.shared.activity.quotes.QuotePageType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import storage.AvailabilityRecord;
import utils.DirtyTrackingList;

/**
 * The stored form of a watchlist or scanner page: what QuotePage shows, plus the cloud state (the
 * server id and hash of the last synced version). Pages are equal when they have the same type and
 * id, or, without an id, the same type and name.
 */
public class LocalWatchlist implements ccpcloud.ScannerKey {

    /**
     * Separates the stored pages, and the rows inside a page, in the text that serialize writes.
     */
    public static final String PAGE_SEPARATOR = AvailabilityRecord.DELIMITER + AvailabilityRecord.DELIMITER;

    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String SOURCE_ID = "source";
    private static final String HASH = "hash";
    private static final String FILTER = "filter";
    private static final String LAYOUT = "layout";
    private static final String MUTABLE = "mutable";
    private static final String LOCKED = "locked";
    private static final String PERSISTENT = "persistent";
    private static final String PREDEFINED = "predefined";
    private static final String NO_SETTINGS = "no_settings";
    private static final String SCANNER_PARAMS = "scanner";
    private static final String ROWS = "rows";

    private QuotePageType m_pageType;
    private String m_name;
    private String m_id;
    private String m_sourceId;
    private String m_hash;
    private String m_filter;
    private String m_layoutName;
    private boolean m_mutable;
    private Boolean m_locked;
    private boolean m_persistent;
    private boolean m_changed;
    private boolean m_predefined;
    private boolean m_noSettings;
    private String m_scannerParams;
    private final DirtyTrackingList m_rows;

    public LocalWatchlist(QuotePage page) {
        m_pageType = page.getPageType();
        m_name = page.getName();
        m_id = page.getId();
        m_sourceId = page.getSourceId();
        m_hash = page.getSourceId(); // a stored page's hash comes in the page's source id (WatchlistToCcpStorageMgr.parseWatchlists)
        m_filter = page.getFilter();
        m_layoutName = page.getLayout() != null ? page.getLayout().getId() : null;
        m_mutable = page.isMutable();
        m_locked = page.locked;
        m_persistent = page.isPersistent();
        m_changed = page.isChanged() || page.isPending(); // a pending page (renamed, new) is still to be sent
        m_scannerParams = page.getScannerParams();
        m_rows = new DirtyTrackingList(page.getRows());
        m_rows.setDirty(page.getRows().isDirty());
    }

    public LocalWatchlist(LocalWatchlist other) {
        m_pageType = other.m_pageType;
        m_name = other.m_name;
        m_id = other.m_id;
        m_sourceId = other.m_sourceId;
        m_hash = other.m_hash;
        m_filter = other.m_filter;
        m_layoutName = other.m_layoutName;
        m_mutable = other.m_mutable;
        m_locked = other.m_locked;
        m_persistent = other.m_persistent;
        m_changed = other.m_changed;
        m_predefined = other.m_predefined;
        m_noSettings = other.m_noSettings;
        m_scannerParams = other.m_scannerParams;
        m_rows = new DirtyTrackingList(other.m_rows);
        m_rows.setDirty(other.m_rows.isDirty());
    }

    private LocalWatchlist(AvailabilityRecord record) {
        m_pageType = QuotePageType.findByCode(record.getString(TYPE));
        m_name = record.getString(NAME);
        m_id = record.getString(ID);
        m_sourceId = record.getString(SOURCE_ID);
        m_hash = record.getString(HASH);
        m_filter = record.getString(FILTER);
        m_layoutName = record.getString(LAYOUT);
        m_mutable = record.getBoolean(MUTABLE);
        m_locked = record.containsKey(LOCKED) ? record.getBoolean(LOCKED) : null;
        m_persistent = record.getBoolean(PERSISTENT);
        m_predefined = record.getBoolean(PREDEFINED);
        m_noSettings = record.getBoolean(NO_SETTINGS);
        m_scannerParams = record.getString(SCANNER_PARAMS);
        m_rows = new DirtyTrackingList();
        String rows = record.getString(ROWS);
        if (StringUtils.isNotEmpty(rows)) {
            for (String row : rows.split(PAGE_SEPARATOR)) {
                if (!row.isEmpty()) {
                    m_rows.add(new QuotePersistentItem(row));
                }
            }
        }
        m_rows.clearDirty();
    }

    /**
     * A copy that is not tied to the cloud: no id and no hash, so it is saved as a new list.
     */
    public static LocalWatchlist copyOf(LocalWatchlist source) {
        LocalWatchlist copy = new LocalWatchlist(source);
        copy.m_id = null;
        copy.m_hash = null;
        copy.m_predefined = false;
        copy.m_changed = true;
        return copy;
    }

    /**
     * A copy of the page shown on screen, not tied to the cloud.
     */
    public static LocalWatchlist copyOf(QuotePage page) {
        return copyOf(new LocalWatchlist(page));
    }

    /**
     * Reads the pages written by serialize; pages that cannot be read are skipped.
     */
    public static List<LocalWatchlist> parse(String text) {
        List<LocalWatchlist> result = new ArrayList<>();
        if (StringUtils.isEmpty(text)) {
            return result;
        }
        for (String page : text.split(PAGE_SEPARATOR + PAGE_SEPARATOR)) {
            if (!page.isEmpty()) {
                result.add(new LocalWatchlist(new AvailabilityRecord(AvailabilityRecord.unescape(page))));
            }
        }
        return result;
    }

    public static String serialize(List<?> pages) {
        StringBuilder sb = new StringBuilder();
        for (Object page : pages) {
            if (sb.length() > 0) {
                sb.append(PAGE_SEPARATOR).append(PAGE_SEPARATOR);
            }
            sb.append(AvailabilityRecord.escape(((LocalWatchlist) page).toRecord().serialize()));
        }
        return sb.toString();
    }

    private AvailabilityRecord toRecord() {
        AvailabilityRecord record = new AvailabilityRecord();
        record.putString(TYPE, m_pageType != null ? m_pageType.toStream() : null);
        record.putString(NAME, m_name);
        record.putString(ID, m_id);
        record.putString(SOURCE_ID, m_sourceId);
        record.putString(HASH, m_hash);
        record.putString(FILTER, m_filter);
        record.putString(LAYOUT, m_layoutName);
        record.putBoolean(MUTABLE, m_mutable);
        if (m_locked != null) {
            record.putBoolean(LOCKED, m_locked);
        }
        record.putBoolean(PERSISTENT, m_persistent);
        record.putBoolean(PREDEFINED, m_predefined);
        record.putBoolean(NO_SETTINGS, m_noSettings);
        record.putString(SCANNER_PARAMS, m_scannerParams);
        StringBuilder rows = new StringBuilder();
        for (Object row : m_rows) {
            if (rows.length() > 0) {
                rows.append(PAGE_SEPARATOR);
            }
            rows.append(((QuotePersistentItem) row).serialize());
        }
        record.putString(ROWS, rows.toString());
        return record;
    }

    /**
     * Takes over the server's version of this page. With saveHash the server's hash is kept too, so
     * the page counts as synced. Returns true when something changed.
     */
    public boolean update(LocalWatchlist remote, boolean saveHash, Object unused) {
        boolean changed = !StringUtils.areEqual(m_name, remote.m_name)
            || !StringUtils.areEqual(m_filter, remote.m_filter)
            || !StringUtils.areEqual(m_scannerParams, remote.m_scannerParams)
            || !rowKeys(m_rows).equals(rowKeys(remote.m_rows));
        m_name = remote.m_name;
        m_filter = remote.m_filter;
        m_scannerParams = remote.m_scannerParams;
        if (StringUtils.isNotEmpty(remote.m_id)) {
            m_id = remote.m_id;
        }
        if (changed) {
            m_rows.clear();
            m_rows.addAll(remote.m_rows);
        }
        if (saveHash) {
            changed |= !StringUtils.areEqual(m_hash, remote.m_hash);
            m_hash = remote.m_hash;
        }
        resetPending();
        return changed;
    }

    /**
     * True when the other page is this page (same type and id or name); with compareRows the rows
     * are compared as well and a difference is reported through changed.
     */
    public boolean matches(LocalWatchlist other, boolean compareRows, AtomicBoolean changed) {
        if (!equals(other)) {
            return false;
        }
        if (compareRows && !rowKeys(m_rows).equals(rowKeys(other.m_rows))) {
            changed.set(true);
        }
        return true;
    }

    private static List<String> rowKeys(List<?> rows) {
        List<String> keys = new ArrayList<>(rows.size());
        for (Object row : rows) {
            keys.add(((QuotePersistentItem) row).getConIdExText());
        }
        return keys;
    }

    public void resetPending() {
        m_rows.clearDirty();
        m_changed = false;
    }

    /** The page was sent to the cloud: it holds no unsaved change any more. */
    public void markSaved() {
        resetPending();
    }

    public void addRow(QuotePersistentItem item) {
        m_rows.add(item);
    }

    public QuotePageType getPageType() {
        return m_pageType;
    }

    public QuotePageType pageType() {
        return m_pageType;
    }

    public QuotePageType getType() {
        return m_pageType;
    }

    public String getName() {
        return m_name;
    }

    public String getTitle() {
        return m_name;
    }

    public String getKey() {
        return m_name;
    }

    public void setName(String name) {
        if (!StringUtils.areEqual(m_name, name)) {
            m_name = name;
            m_changed = true;
        }
    }

    public String getId() {
        return m_id;
    }

    /** The id the watchlist has in the local store. */
    public String localId() {
        return m_id;
    }

    public String pageName() {
        return m_name;
    }

    /** The id of the page, or its name while it has no id yet. */
    public String pageIdOrName() {
        return StringUtils.isNotEmpty(m_id) ? m_id : m_name;
    }

    public String id() {
        return m_id;
    }

    public String getWatchlistId() {
        return m_id;
    }

    public String getToken() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    public String getSourceId() {
        return m_sourceId;
    }

    public String getHash() {
        return m_hash;
    }

    public void setHash(String hash) {
        m_hash = hash;
    }

    public String getFilter() {
        return m_filter;
    }

    public String getLayoutName() {
        return m_layoutName;
    }

    public Boolean getLocked() {
        return m_locked;
    }

    public boolean isMutable() {
        return m_mutable;
    }

    public boolean isReadOnly() {
        return !m_mutable && m_pageType == QuotePageType.SCANNER;
    }

    public boolean isPersistent() {
        return m_persistent;
    }

    public boolean isChanged() {
        return m_changed;
    }

    public boolean isPredefined() {
        return m_predefined;
    }

    public void setPredefined(boolean predefined) {
        m_predefined = predefined;
    }

    public void setNoSettings(boolean noSettings) {
        m_noSettings = noSettings;
    }

    public void setScannerParams(String scannerParams) {
        m_scannerParams = scannerParams;
    }

    /**
     * The search parameters of a scanner page (JSON), null for a watchlist.
     */
    public String getScannerParams() {
        return m_scannerParams;
    }

    public DirtyTrackingList getRows() {
        return m_rows;
    }

    /** The rows of the page, as the items they hold. */
    @SuppressWarnings("unchecked")
    public List<QuotePersistentItem> getContracts() {
        return m_rows;
    }

    public DirtyTrackingList getItems() {
        return m_rows;
    }

    public DirtyTrackingList items() {
        return m_rows;
    }

    public DirtyTrackingList getQuotes() {
        return m_rows;
    }

    public DirtyTrackingList quotes() {
        return m_rows;
    }

    /** The conid-exchange text of each quote row, in row order. */
    public List<String> conids() {
        List<String> conids = new ArrayList<>();
        for (Object row : m_rows) {
            if (row instanceof QuotePersistentItem) {
                conids.add(((QuotePersistentItem) row).getConIdExText());
            }
        }
        return conids;
    }

    /** Replaces the rows with the given ones. */
    public void setQuotes(DirtyTrackingList rows) {
        m_rows.clear();
        m_rows.addAll(rows);
    }

    public DirtyTrackingList getInstruments() {
        return m_rows;
    }

    public boolean isEmpty() {
        return m_rows.isEmpty();
    }

    public boolean isValid() {
        return m_pageType != null && StringUtils.isNotEmpty(m_name);
    }

    /** The stored page itself, as the storage keeps it. */
    public LocalWatchlist getPage() {
        return this;
    }

    /** Marks the page as holding a change to save (or clears that mark). */
    public void setModified(boolean modified) {
        m_changed = modified;
    }

    public boolean isModified() {
        return m_changed || m_rows.isDirty();
    }

    /**
     * A page is kept in the cloud once the server gave it an id, and a new watchlist is sent there
     * to get one; predefined lists stay local.
     */
    public boolean isCloudStored() {
        return (StringUtils.isNotEmpty(m_id) || m_pageType == QuotePageType.WATCHLIST) && !m_predefined;
    }

    public boolean isCloudWatchlist() {
        return isCloudStored() && m_pageType == QuotePageType.WATCHLIST;
    }

    public boolean isLocalOnly() {
        return !isCloudStored();
    }

    public boolean isSyncedWithCloud() {
        return isCloudStored() && StringUtils.isNotEmpty(m_hash) && !isModified();
    }

    public boolean needsCcpSync() {
        return isCloudWatchlist() && isModified();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalWatchlist)) {
            return false;
        }
        LocalWatchlist other = (LocalWatchlist) o;
        if (m_pageType != other.m_pageType) {
            return false;
        }
        if (StringUtils.isNotEmpty(m_id) && StringUtils.isNotEmpty(other.m_id)) {
            return m_id.equals(other.m_id);
        }
        return StringUtils.areEqual(m_name, other.m_name);
    }

    @Override
    public int hashCode() {
        return m_pageType != null ? m_pageType.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "LocalWatchlist[" + m_pageType + ", name=" + m_name + ", id=" + m_id + ", rows=" + m_rows.size() + "]";
    }
}
