/*
 * Keeps the ordered list of quote pages for one named tracker, reading it from the session's
 * persistent store and writing it back. The constructor loads the stored pages, adds a default
 * page when the store has none, and then restores the selected index, clamped to the loaded range.
 * The field pageIndex is the shared selection used by getCurrentPage, navigation and
 * findPageForQuote. Edits such as addPage and renameCurrentPage call store(), which writes a copy
 * of the pages only when the list is dirty or a page reports busy, and always saves the index.
 * reload and hasExternalChanges read the store again and rebuild the list.
 */
package app.quotes2;

import atws.shared.activity.quotes.QuotePageType;
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;
import atws.shared.persistent.LocalWatchlist;
import atws.shared.persistent.PersistentStoreBase;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.RowFilter;
import atws.shared.ui.table.RowLayout;
import control.AllowedFeatures;
import control.AppType;
import app.resources.StringIds;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import app.quote.QuotePersistentItem;
import resources.StringResources;
import session.ActiveSession;
import app.logging.StringUtils;
import utils.CommonUtils2;
import utils.DirtyTrackingList;
import utils.StringCallback;

public class QuotesPageTracker {

  /**
   * Index into pages of the selected page; addPage sets it to 0 because new pages are inserted at
   * the front.
   */
  public int pageIndex = 0;
  /**
   * Holds QuotePage elements, cast at each use; its dirty flag is one of the two triggers that
   * make store() write.
   */
  public final DirtyTrackingList pages; // List<QuotePage>

  /**
   * Notified only at the end of loadPages; during construction it is still null, so the first load
   * reaches no listener.
   */
  public PagesListener listener;

  /**
   * Static cap shared by all trackers, checked by addPage, findPageForQuote and selectPage.
   */
  public static int maxPages = 50;

  /**
   * Passed to every QuotePage this tracker creates, and used as the layout group in
   * addDefaultPage.
   */
  public final String name;

  /**
   * Taken from the active session once at construction; the static pageName reads the session
   * store directly instead.
   */
  public final PersistentStoreBase storage;

  public interface PagesListener {
    void onPagesChanged(List pages);
  }

  public QuotesPageTracker(String name) {
    pages = new DirtyTrackingList();
    this.name = name;
    storage = ActiveSession.getPersistentStore();
    // pages must exist before loadPages fills it; the default page is added only when the store
    // gave nothing, and addPage stores it at once.
    loadPages();
    if (pages.isEmpty()) {
      addPage(null); // default page
    }
    // Run last so the stored index is clamped against the final page count.
    resetCurrentIndex();
  }

  public boolean isEnabled() {
    return true;
  }

  /** Rows are being picked for an action. */
  public boolean editMode;

  /** Leaving edit mode unpicks the rows of every page. */
  public void setEditMode(boolean editMode) {
    this.editMode = editMode;
    // Only leaving edit mode clears selection, on every row of every page; entering it leaves the
    // rows as they are.
    if (!editMode) {
      for (final Object page : pages) {
        for (final Object row : ((QuotePage) page).getRows()) {
          ((QuotePersistentItem) row).setSelected(false);
        }
      }
    }
  }

  public static boolean removeQuote(QuotePage page, QuotePersistentItem item) {
    return page.removeRow(item);
  }

  public static void addQuote(QuotePage page, QuotePersistentItem item) {
    page.addRow(item);
  }

  public static DirtyTrackingList copyPages(DirtyTrackingList src) {
    // Builds a new list with a LocalWatchlist made from each page, and carries the source's dirty
    // flag over so store's checks still see it.
    final DirtyTrackingList res = new DirtyTrackingList();
    for (final Object element : src) {
      res.add(new LocalWatchlist((QuotePage) element));
    }
    res.setDirty(src.isDirty());
    return res;
  }

  public boolean hasNextPage() {
    // With 3 pages and index 2, 2 < 2 is false, so there is no next page.
    return getSelectedIndex() < getPageCount() - 1;
  }

  public boolean hasPreviousPage() {
    return getSelectedIndex() > 0;
  }

  public QuotePage getLastPage() {
    // Last in list order; since addPage inserts at the front, newly added pages are never here.
    return (QuotePage) pages.get(getPageCount() - 1);
  }

  public void setListener(PagesListener listener) {
    this.listener = listener;
  }

  public void loadPages() {
    // Stored pages are appended after any already present; reload clears the list first.
    final List pages2 = getStorage().getWatchlists();
    for (final Object element : pages2) {
      final LocalWatchlist lw = (LocalWatchlist) element;
      pages.add(new QuotePage(lw, name));
    }
    // Clears dirty and pending state so pages just read from the store are not written back by the
    // next store().
    resetAllPages();
    if (listener != null) {
      listener.onPagesChanged(pages);
    }
  }

  public QuotePage getPageOrNull(int i) {
    // Returns null for an index at or past the page count.
    return i < getPageCount() ? (QuotePage) pages.get(i) : null;
  }

  public int getSelectedIndex() {
    return pageIndex;
  }

  public boolean isNameUnique(String newName) {
    QuotePage currentPage = getCurrentPage();
    for (Object element : pages) {
      QuotePage page = (QuotePage) element;
      // Pages are compared by identity, so the current page may keep its own name without failing
      // the check.
      if (currentPage != page && StringUtils.stringsEqual(newName, page.getName())) {
        return false;
      }
    }
    return true;
  }

  /**
   * addPage selects the new front page. The earlier page is selected again afterwards, and only in
   * memory.
   */
  public boolean addDefaultPage() {
    // Example: with index 2, addPage puts the new page at 0, the old selection moves to 3, and
    // savePageIndex + 1 selects it again.
    int savePageIndex = pageIndex;
    // The name is computed from the count before the insert.
    boolean wasAdded = addPage(pageName(getPageCount()));
    if (wasAdded) {
      QuotePage newestPage = (QuotePage) pages.get(0);
      LayoutManager layoutManager = LayoutManager.getInstance();
      RowLayout newPageName = layoutManager.getOrCreateLayout(name, newestPage.getName());
      newestPage.setLayout(newPageName);
      pageIndex = savePageIndex + 1;
    }
    return wasAdded;
  }

  public boolean addPage(String name) {
    // At maxPages the call returns false and nothing is stored or selected.
    if (pages.size() < maxPages) {
      if (StringUtils.isEmpty(name)) {
        name = pageName(getPageCount());
      }

      QuotePage page = new QuotePage(name, false, this.name);
      pages.add(0, page);
      pageIndex = 0;
      store();
      return true;
    }
    return false;
  }

  /** @return number of available pages */
  public int getPageCount() {
    return pages.size();
  }

  public List getPages() {
    return pages;
  }

  public boolean hasPages() {
    return !pages.isEmpty();
  }

  public static String pageName(int i) {
    List pages22 = ActiveSession.getPersistentStore().getWatchlists();
    // Index 0 gives the plain default name, index 1 and up give the prefix plus the number.
    String newName = i >= 1 ? (defaultPageNamePrefix() + i) : StringResources.getString(StringIds.DEFAULT_PAGE_NAME);
    for (final Object element : pages22) {
      LocalWatchlist lw = (LocalWatchlist) element;
      // Only stored pages of the WATCHLIST type are checked, not the in-memory list; on a clash
      // the next number is tried, so with a stored "prefix 2" a request for 2 returns the name for
      // 3.
      if (lw.getType() == QuotePageType.WATCHLIST && StringUtils.stringsEqual(lw.getName(), newName)) {
        return pageName(i + 1);
      }
    }

    return newName;
  }

  public static String defaultPageNamePrefix() {
    return StringResources.getString(StringIds.DEFAULT_PAGE_NAME) + " - ";
  }

  /** @return index of the page for the quote; -1 if none found but more pages can be added; -2 if no more pages available */
  public int findPageForQuote(QuotePersistentItem item) {
    // The scan starts at the current page and moves forward only, so earlier pages are never
    // offered.
    int i = pageIndex;
    while (i < pages.size()) {
      QuotePage page = (QuotePage) pages.get(i);
      List rows = page.getRows();
      // A page qualifies when it has room or already holds the quote.
      if (rows.size() < QuotePage.maxRows || ActiveSession.containsQuote(item, rows)) {
        return i;
      }
      i++;
    }
    // Here i equals the page count; example: 3 full pages give 3, which is below 50, so -1.
    return i < maxPages ? -1 : -2;
  }

  public QuotePage getCurrentPage() {
    // Relies on pageIndex being in range, which resetCurrentIndex, addPage and selectPage keep.
    return (QuotePage) pages.get(pageIndex);
  }

  public int countQuotes() {
    int count = 0;
    for (final Object element : pages) {
      QuotePage qp = (QuotePage) element;
      count += qp.getRows().size();
    }
    return count;
  }

  public QuotePage selectPage(int index) {
    // Accepts an index up to the page count itself; anything above, negative or at maxPages
    // throws.
    if (index >= maxPages || index < 0 || index > pages.size()) {
      throw new IllegalArgumentException(
          "QuotesPageTracker: " + "attempt to set illegal pageIndex=" + index + "; pageCount=" + pages.size());
    }
    if (index == pages.size()) {
      // An index equal to the count appends a new empty page at the end, unlike addPage; example:
      // with 4 pages, 4 creates a fifth. The new page is not stored here, only the index.
      pages.add(new QuotePage("", false, false, name));
    }
    pageIndex = index;
    saveCurrentIndex();
    return (QuotePage) pages.get(pageIndex);
  }

  public static int indexOfQuote(QuotePage page, final QuotePersistentItem i) {
    return page.indexOf(new RowFilter() {
      @Override
      public boolean accept(Object o) {
        QuotePersistentItem p = (QuotePersistentItem) o;
        // Matches on the contract id through objectsEqual, not on item identity.
        return StringUtils.objectsEqual(p.getConIdEx(), i.getConIdEx());
      }
    });
  }

  public int indexOfPage(String pageTitle2) {
    for (int i = 0; i < pages.size(); i++) {
      QuotePage page = (QuotePage) pages.get(i);
      if (page.getName().equals(pageTitle2)) {
        return i;
      }
    }
    return -1;
  }

  public String pageTitle(QuotePage page) {
    int i = pages.indexOf(page);
    // Without a stored name the title is built from the position, index 0 getting the default
    // name; unlike pageName the store is not consulted.
    return StringUtils.isNotEmpty(page.getName()) ? page.getName() : (i == 0 ? StringResources.getString(StringIds.DEFAULT_PAGE_NAME)
        : defaultPageNamePrefix() + i);
  }

  public void renameCurrentPage(String newName) {
    final QuotePage currPage = getCurrentPage();
    CommonUtils2.logDebug("QuotesPageTracker.renameCurrentPage newName=" + newName + "; currPage=" + currPage);
    currPage.setName(newName);
    // The page applies the new name to its persisted form before store() writes the list.
    currPage.applyPersistent(true);
    store();
  }

  public void reload(boolean allPages) {
    pages.clear();
    loadPages();
    // An empty store still yields one page through addDefaultPage.
    if (pages.isEmpty()) {
      addDefaultPage();
    }
    if (allPages) {
      pageIndex = 0;
      // Trace: pages A and B with rows on B; pageIndex 0 is saved, a new page goes to the front as
      // [N, A, B], and index 1 selects A.
      if (getLastPage().getRows().size() > 0) {
        addDefaultPage();
      }
    } else {
      // Keeps the stored selection, clamped to the new page count.
      resetCurrentIndex();
    }
  }

  /** The pages are read again from the store; the selected page stays. */
  public void refresh() {
    reload(false);
  }

  /** The pages are read again from the store and the first one is selected. */
  public void resetPages() {
    reload(true);
  }

  public boolean hasExternalChanges() {
    PersistentStoreBase storage = getStorage();
    List storagePages = storage.getWatchlists();
    // A different page count marks a change at once; the AtomicBoolean is also handed to matches
    // and read again after each call.
    AtomicBoolean isChanged = new AtomicBoolean(storagePages.size() != pages.size());
    QuotePage page;
    if (!isChanged.get()) {
      for (final Object element : pages) {
        page = (QuotePage) element;
        LocalWatchlist localPage = new LocalWatchlist(page);
        // Lookup uses the stored list's equality against a LocalWatchlist built from the page; no
        // equal entry counts as a change.
        int indx = storagePages.indexOf(localPage);
        LocalWatchlist lw = null;
        if (indx >= 0) {
          lw = (LocalWatchlist) storagePages.get(indx);
        }

        if (lw == null) {
          isChanged.set(true);
          break;
        } else if (localPage.matches(lw, true, isChanged)) {
          if (isChanged.get()) {
            break;
          }
          // A page that still matches takes the ids of its stored counterpart.
          page.updateIds(lw);
        }
      }
    }
    if (isChanged.get()) {
      // On any change the list is rebuilt from the store with the selection kept.
      reload(false);
    }
    return isChanged.get();
  }

  public final void resetAllPages() {
    // Called after loading and after writing, so the next store() skips pages that have not
    // changed since.
    pages.clearDirty();
    for (final Object element : pages) {
      QuotePage page = (QuotePage) element;
      page.resetPending();
    }
  }

  public PersistentStoreBase getStorage() {
    return storage;
  }

  public void saveCurrentIndex() {
    if (isEnabled()) {
      getStorage().storeCurrentWatchlistIndex(pageIndex);
    }
  }

  /** Persists a copy of the pages when the list or any page has changed, then saves the current index. */
  public final void store() {
    if (isEnabled()) {
      PersistentStoreBase storage = getStorage();
      if (hasEmptyPage(pages)) {
        // The copy is written rather than the live list, and dirty state is cleared only after the
        // write.
        storage.storeWatchlists(copyPages(new DirtyTrackingList(pages)), null);
        resetAllPages();
      } else if (CommonUtils2.isLogEnabled()) {
        CommonUtils2.logDebug("QuotesPageTracker.store: skipped since NO change found");
      }

      // The index is saved whether or not the pages were written.
      saveCurrentIndex();
    }
  }

  public static boolean hasEmptyPage(DirtyTrackingList pages) {
    // True when the list itself is dirty or any page reports busy; an empty, clean list gives
    // false.
    if (pages.isDirty()) {
      return true;
    }
    for (final Object element : pages) {
      QuotePage qp = (QuotePage) element;
      if (qp.isBusy()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Resets current index from persistent storage; for IMPACT without the global trader setting the first page is used.
   */
  public final void resetCurrentIndex() {
    if (AppType.impact() && !AllowedFeatures.isGlobalTraderSettingEnabled()) {
      pageIndex = 0;
    } else {
      int storeIndex = getStorage().getCurrentWatchlistIndex();
      // Example: stored 7 with 3 pages gives 2, stored -1 gives 0; with no pages the result is
      // also 0.
      pageIndex = Math.max(0, Math.min(pages.size() - 1, storeIndex));
    }
  }

  /**
   * Fills the page with the contracts of the server's default watchlist of the page's name and
   * stores it; the callback gets the page name, or an error when the server offers no contracts.
   */
  public static void loadPage(final QuotePage page, final StringCallback callback) {
    // Runs asynchronously; the callback is reached only from the lambda.
    WatchlistToCcpStorageMgr.loadWatchlistByName(page.getName(), pagesList -> {
      // Quotes are added to the session's stored page resolved from this one, not to the page
      // object itself.
      LocalWatchlist stored = ActiveSession.resolvePage(new LocalWatchlist(page));
      if (pagesList.isEmpty() || stored == null) {
        callback.onError2(StringResources.getString(StringIds.NO_TICKERS_FOUND));
        return;
      }
      // Only the contracts of the first returned list are added; a -1 result is reported as the
      // page being full at maxRows.
      if (ActiveSession.addQuotes(stored, pagesList.get(0).getContracts()) == -1) {
        callback.onError2(StringResources.formatString(StringIds.PAGE_SIZE_FULL_TO_MOVE, Integer.toString(QuotePage.maxRows)));
        return;
      }
      callback.onResult(page.getName());
    });
  }

  public static void storeWatchlist(QuotePage page, StringCallback callback) {
    WatchlistToCcpStorageMgr.addWatchlistCopy(page, callback);
  }

  public static boolean containsQuote(QuotePage page, QuotePersistentItem q) {
    // Uses the contract-id match of indexOfQuote.
    return indexOfQuote(page, q) != -1;
  }
}
