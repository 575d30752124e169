/*
 * Holds one quote page: its type, identity (id, sourceId, name), a DirtyTrackingList of
 * QuotePersistentItem rows, the row layout, a filter and scanner parameters. The public
 * constructors chain into the full one, where the type defaults to WATCHLIST and the layout comes
 * from LayoutType or LayoutManager. Another constructor fills the page from a LocalWatchlist,
 * taking its row list from getRows(). The page counts as busy while pending is set or the row list
 * is dirty, and resetPending clears both. addRow, insertRow, removeRow and clearRows reset the
 * changed flag, while addRowAt leaves it.
 */
package app.quotes2;

import android.os.Parcelable;

import common.AccountKey;
import app.logging.StringUtils;
import app.quote.QuotePersistentItem;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.persistent.LocalWatchlist;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.RowFilter;
import atws.shared.ui.table.RowLayout;
import utils.CommonUtils2;
import utils.DirtyTrackingList;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class QuotePage {
    public String id;
    public String name;
    public String sourceId;
    public String filter;
    public String scannerParams;
    /** The most rows a page holds. */
    public static final int MAX_ROWS = 500;
    public static int maxRows = MAX_ROWS;
    public AccountKey dataProvider = null;
    public final boolean mutable;
    public Parcelable state = null;
    public boolean changed;
    /**
     * Three states: null means unknown, and only an explicit false makes isUnlocked return true.
     */
    public Boolean locked;
    public final DirtyTrackingList rows;
    public RowLayout layout;
    /**
     * Holds the persistent flag: applyPersistent writes it and isPersistent reads it.
     */
    public boolean readOnly;
    public final QuotePageType pageType;
    /**
     * Set by markPending and by every applyPersistent call, cleared only by resetPending; isBusy
     * reads it together with the list's dirty state.
     */
    public final AtomicBoolean pending = new AtomicBoolean();

    public QuotePage(String name, boolean readOnly, String layoutKey) {
        this(name, readOnly, true, layoutKey);
    }

    public QuotePage(String name, boolean readOnly, boolean defaultLayout, String layoutKey) {
        // Builds a page with no id or sourceId that is not mutable.
        this(name, readOnly, defaultLayout, null, null, false, layoutKey);
    }

    public QuotePage(String name, boolean readOnly, boolean defaultLayout, String id, String sourceId, boolean mutable, String layoutKey) {
        this(QuotePageType.WATCHLIST, name, readOnly, defaultLayout, id, sourceId, mutable, layoutKey);
    }

    public QuotePage(QuotePageType quotePageType, String name, boolean readOnly, boolean defaultLayout, String id, String sourceId, boolean mutable, String layoutKey) {
        this.pageType = quotePageType;
        this.name = name;
        this.rows = new DirtyTrackingList(true);
        this.readOnly = readOnly;
        // With defaultLayout a fresh layout is created from the LayoutType for the key; otherwise
        // LayoutManager returns or creates the one stored under key and name.
        this.layout = defaultLayout ? LayoutType.forKey(layoutKey).createLayout(name) : LayoutManager.getInstance().getOrCreateLayout(layoutKey, name);
        this.id = id;
        this.sourceId = sourceId;
        this.mutable = mutable;
    }

    public QuotePage(LocalWatchlist localWatchlist, String layoutKey) {
        QuotePageType type = localWatchlist.getPageType();
        // A LocalWatchlist without a page type is treated as a WATCHLIST.
        this.pageType = type == null ? QuotePageType.WATCHLIST : type;
        this.name = localWatchlist.getName();
        this.rows = localWatchlist.getRows();
        this.changed = localWatchlist.isChanged();
        this.id = localWatchlist.getId();
        this.sourceId = localWatchlist.getSourceId();
        this.mutable = localWatchlist.isMutable();
        this.filter = localWatchlist.getFilter();
        this.scannerParams = localWatchlist.getScannerParams();
        // applyPersistent runs after changed has been copied, so a persistent watchlist starts
        // with changed cleared; either way it leaves the page pending.
        applyPersistent(localWatchlist.isPersistent());
        String layoutName = localWatchlist.getLayoutName();
        // An empty stored layout name falls back to the page name as the layout lookup name.
        if (StringUtils.isEmpty(layoutName)) {
            layoutName = this.name;
        }
        this.layout = LayoutManager.getInstance().getOrCreateLayout(layoutKey, layoutName);
        this.locked = localWatchlist.getLocked();
    }

    public static QuotePage createScanner(String id, String name, boolean mutable, String sourceId, String filter, String layoutKey) {
        // Scanner pages are never read-only at creation and always use a default layout for the
        // key.
        QuotePage quotePage = new QuotePage(QuotePageType.SCANNER, name, false, true, id, sourceId, mutable, layoutKey);
        quotePage.setFilter(filter);
        return quotePage;
    }

    public Parcelable getParcelableState() {
        return this.state;
    }

    public void setParcelableState(Parcelable parcelable) {
        this.state = parcelable;
    }

    public boolean isChanged() {
        return this.changed;
    }

    public DirtyTrackingList getRows() {
        return this.rows;
    }

    /** The quotes of the page, in page order. */
    @SuppressWarnings("unchecked")
    public DirtyTrackingList<QuotePersistentItem> quoteItems() {
        return this.rows;
    }

    /**
     * Removes the first row whose getConIdEx equals the given item's under StringUtils.areEqual;
     * returns false and changes nothing when no row matches.
     */
    public boolean removeRow(final QuotePersistentItem quotePersistentItem) {
        int indexOf = indexOf(new RowFilter() {
            public boolean matches(QuotePersistentItem candidate) {
                return StringUtils.areEqual(candidate.getConIdEx(), quotePersistentItem.getConIdEx());
            }

            @Override
            public boolean accept(Object candidate) {
                return matches((QuotePersistentItem) candidate);
            }
        });
        if (indexOf == -1) {
            return false;
        }
        this.rows.remove(indexOf);
        clearChanged();
        return true;
    }

    public void resetPending() {
        // Clears both parts of the busy state, so isBusy is false until the list is dirtied or the
        // page marked pending again.
        this.rows.clearDirty();
        this.pending.set(false);
    }

    public final void clearChanged() {
        this.changed = false;
    }

    public String getFilter() {
        return this.filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /** The search parameters of a scanner page (JSON) as the cloud sends them. */
    public String getScannerParams() {
        return this.scannerParams;
    }

    public void setScannerParams(String scannerParams) {
        this.scannerParams = scannerParams;
    }

    public void markPending() {
        this.pending.set(true);
    }

    public void updateIds(LocalWatchlist localWatchlist) {
        this.id = localWatchlist.getId();
        this.sourceId = localWatchlist.getSourceId();
    }

    public void addRow(QuotePersistentItem quotePersistentItem) {
        this.rows.add(quotePersistentItem);
        clearChanged();
    }

    /**
     * Unlike insertRow, the index goes straight to the list without a range check, and changed is
     * left as it is.
     */
    public void addRowAt(QuotePersistentItem quotePersistentItem, int index) {
        this.rows.add(index, quotePersistentItem);
    }

    public boolean isUnlocked() {
        // Example: null gives false, FALSE gives true, TRUE gives false.
        Boolean bool = this.locked;
        return bool != null && !bool.booleanValue();
    }

    public void clearRows() {
        this.rows.clear();
        clearChanged();
    }

    public AccountKey getDataProvider() {
        return this.dataProvider;
    }

    public void setDataProvider(AccountKey accountKey) {
        this.dataProvider = accountKey;
    }

    /**
     * The array has one entry per row in row order, each the item's ensureUniqueId; an empty page
     * gives an empty array.
     */
    public String[] getRowSymbols() {
        int i = 0;
        DirtyTrackingList rowList = getRows();
        String[] symbols = new String[rowList.size()];
        Iterator it = rowList.iterator();
        while (it.hasNext()) {
            symbols[i] = ((QuotePersistentItem) it.next()).ensureUniqueId();
            i++;
        }
        return symbols;
    }

    /**
     * Returns the index of the first accepted row, or -1 when none passes.
     */
    public int indexOf(RowFilter rowFilter) {
        for (int i = 0; i < this.rows.size(); i++) {
            if (rowFilter.accept((QuotePersistentItem) this.rows.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public void insertRow(QuotePersistentItem quotePersistentItem, int index) {
        // Index equal to size inserts at the end; any index outside 0..size is appended and
        // logged, so with 4 rows an index of 7 lands at index 4.
        if (index > this.rows.size() || index < 0) {
            this.rows.add(quotePersistentItem);
            CommonUtils2.logError(String.format("QuotePage: error during added row's index=%s calculation, list size=%s", new Object[]{Integer.valueOf(index), Integer.valueOf(this.rows.size())}));
        } else {
            this.rows.add(index, quotePersistentItem);
        }
        clearChanged();
    }

    public boolean isBusy() {
        return this.pending.get() || this.rows.isDirty();
    }

    public boolean allHidden() {
        // Any visible row ends the scan with false; an empty page counts as all hidden.
        Iterator it = this.rows.iterator();
        while (it.hasNext()) {
            if (!((QuotePersistentItem) it.next()).getRowType().isHidden()) {
                return false;
            }
        }
        return true;
    }

    public boolean isPending() {
        return this.pending.get();
    }

    public boolean isScanner() {
        return getPageType() == QuotePageType.SCANNER;
    }

    public boolean isWatchlist() {
        return getPageType() == QuotePageType.WATCHLIST;
    }

    public RowLayout getLayout() {
        return this.layout;
    }

    public void setLayout(RowLayout rowLayout) {
        this.layout = rowLayout;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void applyPersistent(boolean persistent) {
        this.readOnly = persistent;
        // Only a persistent page clears changed, but pending is set either way.
        if (persistent) {
            clearChanged();
        }
        this.pending.set(true);
    }

    public boolean isPersistent() {
        return this.readOnly;
    }

    public String getSourceId() {
        return this.sourceId;
    }

    public String getId() {
        return this.id;
    }

    public String getEffectiveId() {
        // Falls back to a key derived from the name when the id is empty.
        return StringUtils.isNotEmpty(getId()) ? getId() : StringUtils.toKey(getName());
    }

    /**
     * The name the page is known under: its name, or its id when it has no name.
     */
    public String pageNameOrId() {
        return StringUtils.isNotEmpty(getName()) ? getName() : getId();
    }

    public boolean isMutable() {
        return this.mutable;
    }

    public QuotePageType getPageType() {
        return this.pageType;
    }

    @Override
    public String toString() {
        Object[] args = new Object[3];
        Object type = getPageType();
        // A null type prints as an empty string and an empty id as NONE.
        if (type == null) {
            type = "";
        }
        args[0] = type;
        args[1] = this.name;
        args[2] = StringUtils.isNotEmpty(this.id) ? this.id : "NONE";
        return String.format("QuotePage [ %s name=%s, id=%s]", args);
    }
}
