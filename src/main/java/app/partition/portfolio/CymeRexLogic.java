/*
 * Drives a partitioned portfolio table. It subscribes to the ZalbeVio portfolio of the selected
 * account, rebuilds section, subsection and position rows from each snapshot, and applies position
 * and partition updates one at a time. Listener callbacks are posted to the table as small task
 * objects, and the UI methods they call drop any update whose portfolio is no longer the current
 * one. Expanding or collapsing animates a limited number of rows and inserts or removes the rest
 * when the animation ends. While animationRunning or pendingExpand is set, a resubscribe is queued
 * as a PendingRunnable and run later by processPendingRunnables. firstPositionIndex maps server
 * position indices to table rows, so every row insertion or removal above the positions must
 * adjust it.
 */
package app.partition.portfolio;

import account.Account;
import account.AccountFilter;

import amc.table.ListState;

import android.widget.Toast;

import app.nav.AppFacade;

import atws.shared.activity.alerts.AlertDialogs;
import atws.shared.activity.partitions.CymeRexRowType;
import atws.shared.app.BaseClient;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.TableCallbacks;
import atws.shared.util.ThemeUtils;

import ui.color.Color2;

import com.connection.fix.FixUtils;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import localization.Strings;

import ui.logo.IAPartitionLogoLoader;
import logos.LogoRequests;

import app.model.ItemList;
import app.impact.icons.FlagSet;

import app.partition.portfolio.CymeRexRow.BaseTopRowData;
import app.partition.portfolio.CymeRexRow.PositionData;
import app.partition.portfolio.CymeRexRow.PositionGroupRow;
import app.partition.portfolio.CymeRexRow.PositionGroupRow.GroupRowInfo;
import app.partition.portfolio.CymeRexRow.SectionRow;
import app.partition.portfolio.CymeRexRow.SectionRow.SectionInfo;
import app.partition.portfolio.CymeRexRow.SubsectionRow;
import app.partition.portfolio.CymeRexRow.SubsectionRow.SubsectionInfo;

import portfolio.Partition;
import portfolio.PartitionFlags;
import portfolio.Position;

import app.portfolio.base.AbstractPortfolioLogic;
import app.portfolio.base.ZalbeVioLogic;

import app.resources.StringIds;

import app.rows.RowHost;

import app.logging.StringUtils;

import timing.AppState;

import zalbevio.PartitionStorage;
import zalbevio.PortfolioHolder;
import zalbevio.PortfolioListener;
import zalbevio.PortfolioListenerAdapter;
import zalbevio.PortfolioSelection;
import zalbevio.PortfolioSorting;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;

import utils.CommonUtils2;
import utils.PrefixedLogger2;
import utils.StringCallback;

/**
 * Holds the row state of one portfolio screen. viewportPosition and lastRequestedViewportPosition
 * are not declared here and come from AbstractPortfolioLogic. Most methods read or change table
 * rows and are meant to run on the UI thread, which is why listener callbacks are posted to the
 * table first.
 */
public abstract class CymeRexLogic extends AbstractPortfolioLogic {

    public static final PrefixedLogger2 LOG = new PrefixedLogger2("PPL: ");

    /**
     * Work deferred while an animation or a holder expand is pending. Every access synchronizes on
     * the list itself. subscribeData and updatePortfolioSelection clear it, so queued work from an
     * older request state is dropped rather than run against new rows.
     */
    public final List<PendingRunnable> pendingRunnables = new ArrayList<>();

    /**
     * Time in milliseconds of the last snapshot request, or 0 when none is outstanding.
     * subscribeData, changeSorting and the originator paths of expandSection and expandSubsection
     * set it, and processPortfolioInUI resets it to 0. While it is non-zero, resubscribe defers
     * itself and onItemClick ignores clicks for 5000 ms.
     */
    public long requestTime;

    /**
     * Single listener instance. subscribeData adds it and unsubscribeData removes it, and removal
     * only matches because the same object is used both times.
     */
    public final PortfolioListener portfolioListener = new IntZalbeVioListener();

    /**
     * Table row index of the first position row, or -1 when no positions are shown. A snapshot
     * sets it to the holder row index plus 1, expandPositions sets it to the row after its start,
     * and subsection inserts and collapses above it shift it. For example, with the holder at row
     * 3 it is 4, and server position index 2 maps to row 6.
     */
    public int firstPositionIndex = -1;

    /**
     * UI callbacks of the hosting screen. The constructor also takes the table from them, and new
     * CymeRexRow objects are built with them.
     */
    public final PortfolioUiCallbacks viewCallback;

    /**
     * Number of position rows asked for with each subscription. processPortfolioInUI also uses it
     * to decide whether a requested viewport lies inside the frame the server returned.
     */
    public int viewportHeight;

    /**
     * Account of the current subscription. isSubscribed is true exactly when it is non-null, and
     * unsubscribeData sets it back to null.
     */
    public Account account;

    public BaseTableModel table;

    /**
     * Row key of the opened position row. restoreExpandedPositionIfNeeded reopens it after a
     * snapshot. The key is cleared when a snapshot with positions lacks it, or when its row is
     * deleted.
     */
    public String expandedRowKey;

    /**
     * Portfolio of the current subscription, or null after cleanup. UI tasks compare the portfolio
     * they carry with this one, so updates from a replaced subscription are ignored.
     */
    public ZalbeVio portfolio;

    /**
     * Section and pie models built from the partitions by buildTopSectionsRows. Rows are rebuilt
     * from them by addPartitionTreeRows, and row indices are computed from them by
     * findPartitionRowIndex. The field is null before the first partition-tree snapshot and after
     * resetState.
     */
    public List<BaseTopRowData> topSectionsRowsData;

    /**
     * True once a snapshot for the current request has been applied. isPortfolioChanged uses it to
     * drop position updates that arrive before the snapshot.
     */
    public boolean snapshotReceived;

    public ZalbeVioType portfolioType;

    /**
     * Reacts to account switches by rebuilding the subscription. subscribeData registers it only
     * when called with true, and unsubscribeData(true) removes it.
     */
    public final AccountFilter accountListener = new AccountFilter() {
        @Override
        public void accountSelected(Account account) {
            LOG.log("Portfolio: accountChangeEvent. New account is: " + account, true);
            // The reload runs through viewCallback.runDelayed instead of directly inside the
            // account event.
            viewCallback.runDelayed(this::reloadAfterDelay);
        }

        // Unsubscribes with false so this listener stays registered, then clears all row state. It
        // resubscribes only while the table still has an adapter. subscribeDataAsync(false) does
        // not add the listener again, so it is not registered twice.
        private void reloadAfterDelay() {
            LOG.log("Portfolio: accountChangeEvent.delayed. resubscribing...", true);
            unsubscribeData(false);
            cleanup();
            if (table.getAdapter() != null) {
                subscribeDataAsync(false);
            }
        }
    };

    /**
     * Set while a snapshot is being applied, so scroll events caused by replacing the rows do not
     * reach viewportPositionChanged as user scrolls. It is cleared at the end of the holder
     * expand, or at once when there is no animation.
     */
    public boolean scrollBlocked;

    /**
     * End-of-expand cleanup waiting for the animation to finish. insertRowsAfterAnimation sets it,
     * and setCleanAnimationOnFinish nulls it so the cleanup runs once. onActivate runs it itself
     * if it is still set.
     */
    public Runnable afterExpandAnimationCallback;

    /**
     * Row found by symbol search that was not visible right after scrolling. forceViewportMoveInUI
     * expands it and clears it.
     */
    public Integer pendingExpandAfterSearch;

    public boolean animationRunning;

    /**
     * True from starting an expand (the animated holder expand of a snapshot, or a deferred row
     * insertion) until its end handling. Together with animationRunning it blocks clicks and
     * defers resubscribe.
     */
    public boolean pendingExpand;

    /**
     * Partition display flags read from ConfigStorage. They are sent with each subscription and
     * each sorting change, and changeSorting compares against them to skip unchanged requests.
     */
    public boolean subsectionFlag;
    public boolean partitionFlag;

    /**
     * Current sorting, translated for the app mode in the constructor and replaced by
     * changeSorting.
     */
    public PortfolioSorting subscriptionType;

    // expanded row key kept until the portfolio is subscribed and its snapshot is received
    public String pendingExpandedRow = null;

    /** The number of rows in view, as last reported by the scroll. */
    public int viewportEndPosition;

    /** The logic is active while it holds a subscription. */
    @Override
    public boolean isActive() {
        return isSubscribed();
    }

    /** A refresh (and a sort with it) can be asked for: the logic holds a subscription. */
    public boolean isRefreshable() {
        return isActive();
    }

    /** The market data columns the portfolio is subscribed with. */
    public FlagSet getViewCallback() {
        return getColumns();
    }

    /** The key of those columns, sent with the subscription. */
    public String getViewName() {
        return getColumnsKey();
    }

    /**
     * The table comes from the callbacks, so getTable must already return it when the logic is
     * built. The viewport starts at the given position, so the first subscription resumes where
     * the screen was. Sorting and flags are read from storage once here and change later only
     * through changeSorting.
     */
    public CymeRexLogic(PortfolioUiCallbacks portfolioUiCallbacks, int viewportHeight, int viewportStartPosition) {
        viewCallback = portfolioUiCallbacks;
        table = portfolioUiCallbacks.getTable();
        this.viewportHeight = viewportHeight;
        viewportPosition = viewportStartPosition;

        portfolioType = BaseClient.getPortfolioType();
        subscriptionType = PortfolioSorting.translateForMode(ConfigStorage.instance.getPortfolioSorting());
        partitionFlag = ConfigStorage.instance.getPartitionFlag();
        subsectionFlag = ConfigStorage.instance.getSubsectionFlag();
    }

    /**
     * Removes the listed rows from the list one by one. It fires no table event, so callers must
     * fire one after it.
     */
    public static void removeRows(ItemList rows, List<CymeRexRow> rowsToRemove) {
        for (CymeRexRow row : rowsToRemove) {
            rows.remove(row);
        }
    }

    public static Control getControl() {
        return Control.getInstance();
    }

    /**
     * A selected section wins at once. Otherwise the title of the first default-selected section
     * is kept, and a later default section replaces it only while the kept title is still empty.
     * For rows [A default, B selected] it returns B's title, and with no section at all it returns
     * null.
     */
    public static String findSelectedSectionTitle(ItemList rows) {
        String title = null;
        for (int i = 0; i < rows.size(); i++) {
            CymeRexRow row = (CymeRexRow) rows.getItemAt(i);
            if (row.resolveType() == CymeRexRowType.SECTION) {
                SectionRow sectionData = row.getSection();
                if (sectionData.isSelected()) {
                    return sectionData.getInfo().getTitle();
                }
                if (sectionData.isDefaultSelection() && StringUtils.isEmpty(title)) {
                    title = sectionData.getInfo().getTitle();
                }
            }
        }
        return title;
    }

    /**
     * Returns the section or subsection model at the holder index. It returns null when the index
     * is -1 or the row is of another type, and that null is also logged as an error.
     */
    public static PositionGroupRow lookupPortfolioHolder(ItemList rows, int portfolioHolderIndex) {
        PositionGroupRow portfolioHolder;
        if (portfolioHolderIndex != -1) {
            CymeRexRow row = (CymeRexRow) rows.getItemAt(portfolioHolderIndex);
            CymeRexRowType type = row.resolveType();
            if (type == CymeRexRowType.SECTION) {
                portfolioHolder = row.getSection();
            } else if (type == CymeRexRowType.SUBSECTION) {
                portfolioHolder = row.getSubsection();
            } else {
                portfolioHolder = null;
            }
        } else {
            portfolioHolder = null;
        }
        if (Control.isDebugEnabled()) {
            LOG.debug(" portfolioHolder=" + portfolioHolder);
        }
        if (portfolioHolder == null) {
            LOG.err(" lookupPortfolioHolder ERROR: portfolioHolderIndex=" + portfolioHolderIndex + "; rows: " + rows);
        }
        return portfolioHolder;
    }

    /**
     * With checkDailyPnl the daily P&L setting picks the label, otherwise the alternate P&L
     * setting does. True selects the primary label, false the secondary one.
     */
    public static String getPnlLabel(boolean checkDailyPnl) {
        return Strings.get((checkDailyPnl ? AppFacade.settings().isDailyPnl() : AppFacade.settings().isAltPnl())
                ? StringIds.pnl_label_primary : StringIds.pnl_label_secondary);
    }

    /**
     * Wraps each position in a new PositionData and replaces the holder's list with them. With a
     * null holder, the positions are only logged and dropped.
     */
    public static void populatePortfolioHolder(Position[] positions, PositionGroupRow portfolioHolder) {
        if (Control.isDebugEnabled()) {
            LOG.debug(" populatePortfolioHolder(zalbeVioCopy.len=" + positions.length + "), portfolioHolder=" + portfolioHolder);
        }
        if (portfolioHolder != null) {
            List<PositionData> positionsData = new ArrayList<>(positions.length);
            for (Position position : positions) {
                positionsData.add(new PositionData(position));
            }
            portfolioHolder.setPositions(positionsData);
        } else {
            LOG.err(" populatePortfolioHolder ERROR: zalbeVioCopy.len=" + positions.length + "), portfolioHolder=" + portfolioHolder);
        }
    }

    /**
     * priority is a bit mask, and an entry is removed when its own priority shares a bit with it.
     * Mask 2 removes a queued resubscribe (priority 2) but keeps a PositionChangeTask (priority
     * 1), and mask 3 removes both. Entries of priority 0 match no mask.
     */
    public final void removePendingRunnables(int priority) {
        synchronized (pendingRunnables) {
            if (!pendingRunnables.isEmpty()) {
                ListIterator<PendingRunnable> iterator = pendingRunnables.listIterator();
                int removed = 0;
                while (iterator.hasNext()) {
                    PendingRunnable pendingRunnable = iterator.next();
                    if ((pendingRunnable.getPriority() & priority) != 0) {
                        iterator.remove();
                        if (Control.isDebugEnabled()) {
                            LOG.debug(" removing pending for " + priority + " : " + pendingRunnable);
                        }
                        removed++;
                    }
                }
                if (removed > 0) {
                    LOG.log(" removed " + removed + " pending from queue for mask=" + priority + "; remained=" + pendingRunnables.size(), true);
                }
            }
        }
    }

    /**
     * Busy rows are skipped. The row's section model goes through expandSection with originator
     * true. For a holder section, that path collapses the current holder rows through
     * runAfterCollapse and sends a selection request, rather than inserting rows.
     */
    public final void collapseRowAt(RowAnimator layout, int index) {
        CymeRexRow row = (CymeRexRow) table.getItems().getRow(index);
        if (!row.isBusy()) {
            SectionRow sectionRow = row.getSection();
            expandSection(index, row, sectionRow, layout, true);
        }
    }

    /**
     * Resets to -1 only if the value still equals the one captured when the collapse began. If
     * another expand set a new first position meanwhile, that value is kept. For example, captured
     * 5 and current 5 gives -1, while captured 5 and current 9 keeps 9.
     */
    public final void resetFirstPositionIndex(int expectedFirstPositionIndex) {
        boolean debug = Control.isDebugEnabled();
        if (expectedFirstPositionIndex == firstPositionIndex) {
            firstPositionIndex = -1;
            if (debug) {
                LOG.debug("  set firstPositionIndex=" + firstPositionIndex);
            }
        } else if (debug) {
            LOG.debug("  new firstPositionIndex=" + firstPositionIndex + " comes during collapse - ignore firstPositionIndex reset");
        }
    }

    /**
     * Acts only when the positions holder lies within this row and some section has its positions
     * expanded. In that case it collapses that section and returns true unless this row is itself
     * the holder. In every other case it returns true, and the caller goes on with its own
     * collapse.
     */
    public final boolean collapsePortfolioHolderIfNeeded(PositionGroupRow portfolioHolder, RowAnimator layout) {
        int expandedRowIndex = findExpandedSectionIndex();
        String positionsHolderId = ZalbeVio.getPositionsHolderId();
        if ((positionsHolderId != null) && portfolioHolder.containsRow(positionsHolderId)) {
            if (expandedRowIndex != -1) {
                collapseRowAt(layout, expandedRowIndex);
                return !portfolioHolder.isPortfolioHolder();
            }
        }
        return true;
    }

    /**
     * Scans position rows for the stored key and opens the first match. A stored key that no
     * position row has is cleared only when at least one position row exists. With no position
     * rows at all the key is kept, so a later snapshot can still restore it.
     */
    public final void restoreExpandedPositionIfNeeded() {
        ItemList rows = table.getItems();
        int num = rows.size();
        String expandedRowIdFound = null;
        int foundExpandedRowIndex = -1;
        boolean isAtLeastOnePosition = false;
        for (int i = 0; i < num; i++) {
            CymeRexRow row = (CymeRexRow) rows.get(i);
            if (row.resolveType() == CymeRexRowType.POSITION) {
                isAtLeastOnePosition = true;
                String ppRowId = row.getRowKey();
                if (expandedRowKey != null && expandedRowIdFound == null && StringUtils.areEqual(ppRowId, expandedRowKey)) {
                    expandedRowIdFound = ppRowId;
                    foundExpandedRowIndex = i;
                    row.setOpened(true);
                }
            }
        }
        if (Control.isDebugEnabled()) {
            LOG.debug("restoreExpandedPositionIfNeeded() num=" + num + "; m_expandedRowKey=" + expandedRowKey +
                    "; foundExpandedRowIndex=" + foundExpandedRowIndex);
        }
        if (StringUtils.isNotEmpty(expandedRowKey)) {
            if (expandedRowIdFound == null && isAtLeastOnePosition) {
                expandedRowKey = null;
                viewCallback.resetExpandedRow();
            } else if (expandedRowIdFound != null) {
                viewCallback.restoreExpandedRow(expandedRowIdFound, foundExpandedRowIndex);
            }
        }
    }

    /**
     * Must run before rows are collected for removal, because it readies the layout for the
     * collapse.
     */
    public static void startCollapsePartition(RowAnimator layout, String partitionRowId) {
        layout.prepareCollapse();
        String positionsHolderId = ZalbeVio.getPositionsHolderId();
        if (Control.isDebugEnabled()) {
            LOG.debug(" startCollapsePartition() rowId=" + partitionRowId + "; positionsHolderId=" + positionsHolderId);
        }
        // the collapsed partition holds the positions: drop the holder
        if (StringUtils.areEqual(positionsHolderId, partitionRowId)) {
            ZalbeVio.getPartitionStorage().setPositionsHolder(null);
        }
    }

    public final boolean isAtsApp() {
        return AppType.currentApp() == AppType.ATWS;
    }

    /**
     * Click handling goes through three gates in order: the snapshot wait window, then any running
     * animation or pending expand, then dispatch by row type. Row types other than section,
     * subsection and wizard are ignored.
     */
    public void onItemClick(int position, CymeRexRow item, RowAnimator layout, boolean originator) {
        CymeRexRowType cymeRexRowType = item.resolveType();

        if (CommonUtils2.isLogEnabled()) {
            LOG.info("CymeRexLogic.onItemClick(position=" + position + ") row=" + item);
            LOG.info(" animationRunning=" + animationRunning + "; pendingPortfolioHolderExpand=" + pendingExpand + "; firstPositionIndex=" + firstPositionIndex);
        }

        // A click within 5000 ms of an outstanding request is dropped. For example, a request at
        // 1000 ms and a click at 3000 ms gives 2000 ms passed, so the click is ignored. Once the
        // snapshot arrives, requestTime is 0 and this check is skipped.
        if (requestTime != 0) {
            long passed = System.currentTimeMillis() - requestTime;
            if (CommonUtils2.isLogEnabled()) {
                LOG.info(" passed " + passed + " ms from snapshot giving request");
            }
            if (passed < 5000) {
                LOG.info("  item click ignored (waiting snapshot) position=" + position + ": " + item);
                return;
            }
        }

        if (isAnimatingOrPending()) {
            LOG.info("  item click ignored: animationRunning=" + animationRunning + "; pendingPortfolioHolderExpand=" + pendingExpand);
            return;
        }

        switch (cymeRexRowType) {
            case SECTION:
                onSectionClick(position, item, layout, originator);
                break;
            case SUBSECTION:
                onSubsectionClick(position, item, layout, originator);
                break;

            case WIZARD:
                onWizardClick(item, layout);
                break;

            default:
                break;
        }
        // Read back from the layout after dispatch, so an expand or collapse started by this click
        // blocks the clicks that follow it.
        animationRunning = layout.isAnimating();
        if (Control.isDebugEnabled()) {
            LOG.debug("EO onItemClick. set animationRunning=" + animationRunning);
        }
    }

    @Override
    public void notifyPositionChanged(PortfolioHolder update) {
        // Posted straight to the table, although PositionChangeTask is a PendingRunnable of
        // priority 1. It runs on the UI thread and is not queued behind animations.
        table.post(new PositionChangeTask(update));
    }

    public boolean isSnapshotReceived() {
        return snapshotReceived;
    }

    public final String snapshotDebugState() {
        return "snapshotReceived=" + snapshotReceived +
                "; portfolioHolder=" + ZalbeVio.getPositionsHolderId();
    }

    /**
     * The holder row sits right before the first position row, so its index is firstPositionIndex
     * minus 1. With firstPositionIndex 4 the holder is row 3. If there is no holder (index 0 or
     * less), the index is out of range, or the row id differs from the holder id, afterCollapsed
     * runs at once. After a successful collapse it runs at the animation end. If
     * collapsePortfolioHolderRowInner returns false, afterCollapsed is not run.
     */
    public final void runAfterCollapse(RowAnimator layout, Runnable afterCollapsed) {
        int portfolioHolderRowIndex = firstPositionIndex;
        if (portfolioHolderRowIndex > 0) {
            portfolioHolderRowIndex--;
            ItemList rows = table.getItems();
            int rowsNum = rows.size();
            boolean debug = Control.isDebugEnabled();
            String positionsHolderId = ZalbeVio.getPositionsHolderId();
            if (debug) {
                LOG.debug(" positionsHolderId=" + positionsHolderId + "; portfolioHolderIndex=" + portfolioHolderRowIndex + "; rowsNum=" + rowsNum);
            }
            if (portfolioHolderRowIndex < rowsNum) {
                CymeRexRow portfolioHolderRow = (CymeRexRow) rows.get(portfolioHolderRowIndex);
                String portfolioHolderRowId = portfolioHolderRow.getRowId();
                if (debug) {
                    LOG.debug("  portfolioHolderRow=" + portfolioHolderRow + "; portfolioHolderRowId=" + portfolioHolderRowId);
                }
                if (StringUtils.areEqual(portfolioHolderRowId, positionsHolderId)) {
                    if (collapsePortfolioHolderRowInner(layout, portfolioHolderRowIndex, portfolioHolderRow)) {
                        layout.runOnAnimationEnd(afterCollapsed);
                    }
                } else {
                    LOG.err("expandSubsection error: not equal: portfolioHolderRowId=" + portfolioHolderRowId + " and positionsHolderId=" + positionsHolderId);
                    afterCollapsed.run();
                }
            } else {
                LOG.err("expandSubsection error: portfolioHolderIndex=" + portfolioHolderRowIndex + "; rowsNum=" + rowsNum);
                afterCollapsed.run();
            }
        } else {
            afterCollapsed.run();
        }
    }

    /**
     * Collapses with originator false, so no request is sent, and with collapseInSubsectionOnly
     * true. It returns false only for row types other than section and subsection.
     */
    public final boolean collapsePortfolioHolderRowInner(RowAnimator layout, int portfolioHolderRowIndex, CymeRexRow portfolioHolderRow) {
        CymeRexRowType portfolioHolderType = portfolioHolderRow.resolveType();
        if (Control.isDebugEnabled()) {
            LOG.debug("    CymeRexRowType=" + portfolioHolderType);
        }
        if (portfolioHolderType == CymeRexRowType.SECTION) {
            collapseSection(portfolioHolderRowIndex, portfolioHolderRow, layout, false, true, null);
        } else if (portfolioHolderType == CymeRexRowType.SUBSECTION) {
            collapseSubsection(portfolioHolderRowIndex, portfolioHolderRow, layout, false, true);
        } else {
            LOG.err("collapsePortfolioHolderRow error: portfolioHolderType=" + portfolioHolderType +
                    " portfolioHolderIndex=" + portfolioHolderRowIndex);
            return false;
        }
        return true;
    }

    /**
     * A null storage yields a fixed default key instead of a storage key.
     */
    public String getPortfolioKey(PartitionStorage partitionStorage) {
        return partitionStorage == null ? "DFLT" : partitionStorage.getKey();
    }

    /**
     * Applies every position of the batch, collects the row indices that changed, and fires one
     * rowsChanged event for all of them. Positions whose rows are out of range or are not position
     * rows are skipped and not reported.
     */
    public final void processMultiplePositionsUpdateInUI(ZalbeVio portfolio, PortfolioSelection update) {
        if (isPortfolioChanged(portfolio)) {
            LOG.debug("IGNORED processMultiplePositionsUpdateInUI " + snapshotDebugState() + "; update=" + update);
            return;
        }
        ItemList rows = table.getItems();
        int updatesNum = update.size();
        List<Integer> affectedRowIndices = new ArrayList<>(updatesNum);

        for (int i = 0; i < updatesNum; i++) {
            Position position = update.getPosition(i);
            int affectedRowIndex = processSinglePositionUpdate(rows, i, update.getIndex(i), position);
            if (affectedRowIndex != -1) {
                affectedRowIndices.add(affectedRowIndex);
            }
        }

        int affectedRowsNumber = affectedRowIndices.size();
        int[] indices = new int[affectedRowsNumber];
        for (int i = 0; i < affectedRowsNumber; i++) {
            indices[i] = affectedRowIndices.get(i);
        }
        table.fireRowsChanged(indices);
        notifyChanged(this.portfolio);
    }

    /**
     * symbolIndex counts from the first position, so the table row is symbolIndex plus
     * getFirstPositionIndex. With first position 4 and symbol 10, the row is 14. Nothing happens
     * unless the table is a RowHost, and the scroll waits until its layout is done.
     */
    public final void processSymbolSearchInUI(ZalbeVio portfolio, Integer symbolIndex) {
        boolean debug = Control.isDebugEnabled();
        if (debug) {
            LOG.debug("processSymbolSearchInUI symbolIndex=" + symbolIndex);
        }
        if (portfolio != this.portfolio) {
            LOG.debug("IGNORED processSymbolSearchInUI portfolio not matched");
            return;
        }
        final int newIndex = symbolIndex + getFirstPositionIndex();
        if (debug) {
            LOG.debug(" fireScrollTo newIndex=" + newIndex);
        }

        if (table instanceof RowHost) {
            ((RowHost) table).runAfterLayout(() -> scrollAndExpandRow(debug, newIndex));
        }
    }

    /**
     * Without an adapter nothing happens. After scrolling, a row that is already visible is
     * expanded at once. Otherwise the index is kept in pendingExpandAfterSearch until
     * forceViewportMoveInUI.
     */
    public final void scrollAndExpandRow(boolean debug, int newIndex) {
        if (debug) {
            LOG.debug("  after scroll. newIndex=" + newIndex);
        }
        TableCallbacks tableCallbacks = table.getAdapter();
        if (tableCallbacks != null) {
            table.scrollTo(newIndex);
            if (debug) {
                LOG.debug("   expandRow newIndex=" + newIndex);
            }
            if (tableCallbacks.isRowVisible(newIndex)) {
                tableCallbacks.expandRow(newIndex);
            } else {
                pendingExpandAfterSearch = newIndex;
            }
        }
    }

    /**
     * Clearing animationRunning first is what lets processPendingRunnables actually run the queue.
     * pendingExpand must also be false for the queue to run.
     */
    public final void finishAnimationUi() {
        animationRunning = false;
        if (Control.isDebugEnabled()) {
            LOG.debug("setAnimationFinished() UI. set animationRunning=false");
        }
        processPendingRunnables();
    }

    /**
     * Shows or hides the loading veil, then expands the row left over from symbol search if there
     * is one, and clears it either way.
     */
    public final void forceViewportMoveInUI(boolean showLoadingVeilAfterSearch) {
        viewCallback.showLoadingVeil(showLoadingVeilAfterSearch);
        boolean debug = Control.isDebugEnabled();
        if (debug) {
            LOG.debug("forceViewportMoveInUI() m_pendingExpandAfterSearch=" + pendingExpandAfterSearch);
        }
        if (pendingExpandAfterSearch != null) {
            TableCallbacks tableCallbacks = table.getAdapter();
            if (tableCallbacks != null) {
                if (debug) {
                    LOG.debug("  expandRow() " + pendingExpandAfterSearch);
                }
                tableCallbacks.expandRow(pendingExpandAfterSearch);
            }
            pendingExpandAfterSearch = null;
        }
    }

    public final void notifyAnimationFinished() {
        if (Control.isDebugEnabled()) {
            LOG.debug("setAnimationFinished() account=" + account);
        }
        // Posted to the table, so the flag is cleared and the queue processed after the current UI
        // work, even when this is called from inside an animation callback.
        table.post(this::finishAnimationUi);
    }

    /**
     * With a subscription and an applied snapshot, the key goes to the server at once together
     * with the viewport. Otherwise it is kept in pendingExpandedRow, and
     * processPartitionUpdateInUI retries it. The local expandedRowKey field is not changed here.
     */
    public void setExpandedRowKey(String expandedRowKey) {
        if (isSubscribed() && isSnapshotReceived()) {
            final Control control = Control.getInstance();
            control.getPortfolio(account, portfolioType)
                    .setExpandedRow(viewportPosition, expandedRowKey);
            pendingExpandedRow = null;
        } else {
            pendingExpandedRow = expandedRowKey;
        }
    }

    /**
     * Returns the first section row whose positions are expanded, or -1.
     */
    public final int findExpandedSectionIndex() {
        ItemList rows = table.getItems();
        int num = rows.size();
        for (int i = 0; i < num; i++) {
            CymeRexRow row = (CymeRexRow) rows.get(i);
            if (row.resolveType() == CymeRexRowType.SECTION) {
                SectionRow sectionData = row.getSection();
                if ((sectionData != null) && sectionData.isPositionsExpanded()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Inserts the rows in order right after lastExpandedIndex. For lastExpandedIndex 7 and three
     * rows they become rows 8, 9 and 10. Appending at the end is allowed, and only a start beyond
     * the end returns false. A null or empty list returns true and fires no event.
     */
    public final boolean insertRows(List<CymeRexRow> rowsToInsert, int lastExpandedIndex) {
        if ((rowsToInsert != null) && !rowsToInsert.isEmpty()) {
            ItemList rows = table.getItems();
            int startIndex = lastExpandedIndex + 1;
            int size = rows.size();
            if (startIndex > size) {
                LOG.err("attempt to insert rows at index=" + lastExpandedIndex + " when rowsNum=" + size);
                return false;
            }
            for (CymeRexRow row : rowsToInsert) {
                rows.add(startIndex, row);
                startIndex++;
            }
            table.fireTableChanged();
        }
        return true;
    }

    /**
     * With a layout and animated rows, the remaining rows wait for the animation end, and the
     * callback is kept in the field so onActivate can run it. Without animation, the rows go in
     * now, both flags are cleared, and the queue is processed.
     */
    public final void insertRowsAfterAnimation(RowAnimator layout, List<CymeRexRow> rowsToAnimate,
                                               List<CymeRexRow> rowsToInsert, int lastExpandedIndex) {
        boolean debug = Control.isDebugEnabled();
        if (layout != null && !rowsToAnimate.isEmpty()) {
            // the rows which are not animated are inserted once the animation ends
            layout.runOnAnimationEnd(afterExpandAnimationCallback =
                    () -> setCleanAnimationOnFinish(rowsToAnimate, rowsToInsert, lastExpandedIndex, debug));
            table.fireTableChanged();
        } else {
            insertRows(rowsToInsert, lastExpandedIndex);
            pendingExpand = false;
            animationRunning = false;
            if (debug) {
                LOG.debug("setCleanAnimationOnFinish()   set pendingPortfolioHolderExpand to false; animationRunning to false");
            }
            processPendingRunnables();
        }
    }

    /**
     * The null check makes a second call a no-op, since both the animation end and onActivate may
     * call it. It clears the animation of the animated rows and inserts the rest. animationRunning
     * is cleared later through notifyAnimationFinished, which then processes the queue.
     */
    public final void setCleanAnimationOnFinish(List<CymeRexRow> rowsToAnimate, List<CymeRexRow> rowsToInsert,
                                                int lastExpandedIndex, boolean debug) {
        if (afterExpandAnimationCallback == null) {
            LOG.debug("do not call afterExpandAnimationCallback twice");
            return;
        }
        afterExpandAnimationCallback = null;
        for (CymeRexRow animatedRow : rowsToAnimate) {
            animatedRow.setAnimation(null);
        }
        int rowsToInsertNum = rowsToInsert.size();
        LOG.log(" animation finished for " + rowsToAnimate.size() + " rows, try to insert " + rowsToInsertNum + " rest row", true);
        if (!insertRows(rowsToInsert, lastExpandedIndex)) {
            LOG.debug("animation finished, unable to insert " + rowsToInsertNum + " rows at index " + lastExpandedIndex);
        }
        pendingExpand = false;
        if (debug) {
            LOG.debug("setCleanAnimationOnFinish() set pendingPortfolioHolderExpand to false");
        }
        notifyAnimationFinished();
    }

    /**
     * The row whose id equals the argument is marked loading, and every other top row and
     * subsection is marked not loading. A null id clears the loading mark everywhere.
     */
    public final void updateLoadingPartition(String partitionRowId) {
        if (Control.isDebugEnabled()) {
            LOG.debug("setLoadingPartition(positionsHolderId=" + partitionRowId + ")");
        }
        List<BaseTopRowData> topRows = topSectionsRowsData;
        if (topRows != null) {
            for (BaseTopRowData baseTopRowData : topRows) {
                baseTopRowData.setLoading(StringUtils.areEqual(baseTopRowData.getId(), partitionRowId));
                if (baseTopRowData instanceof SectionRow) {
                    SectionRow sectionRow = (SectionRow) baseTopRowData;
                    List<SubsectionRow> subsections = sectionRow.getSubsections();
                    if (subsections != null) {
                        for (SubsectionRow subsection : subsections) {
                            String rowId = subsection.getId();
                            boolean subsectionMatches = StringUtils.areEqual(rowId, partitionRowId);
                            // a loading expanded subsection which is no longer requested gets collapsed
                            if (subsection.isLoading() && !subsectionMatches && subsection.isExpanded()) {
                                // The subsection is collapsed only if it is the current positions
                                // holder.
                                String expectedSubsectionId = ZalbeVio.getPositionsHolderId();
                                if (expectedSubsectionId != null && StringUtils.areEqual(rowId, expectedSubsectionId)) {
                                    subsection.setExpanded(false);
                                }
                            }
                            subsection.setLoading(subsectionMatches);
                        }
                    }
                }
            }
        }
    }

    public final void setSnapshotReceived(boolean snapshotReceived) {
        this.snapshotReceived = snapshotReceived;
        if (Control.isDebugEnabled()) {
            LOG.debug("setSnapshotReceived=" + snapshotReceived);
        }
    }

    /**
     * Searches top rows first, then the subsections of each section, whether or not they are
     * expanded. Returns null if nothing matches or there is no model.
     */
    public final BaseTopRowData findRowById(String partitionRowId) {
        List<BaseTopRowData> topRows = topSectionsRowsData;
        if (topRows != null) {
            for (BaseTopRowData baseTopRowData : topRows) {
                if (StringUtils.areEqual(partitionRowId, baseTopRowData.getId())) {
                    return baseTopRowData;
                } else if (baseTopRowData instanceof SectionRow) {
                    SectionRow sectionRow = (SectionRow) baseTopRowData;
                    List<SubsectionRow> subsections = sectionRow.getSubsections();
                    if (subsections != null) {
                        for (SubsectionRow subsection : subsections) {
                            if (StringUtils.areEqual(partitionRowId, subsection.getId())) {
                                return subsection;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike position updates, only the portfolio identity is checked here, not snapshot validity.
     * The row index comes from the model, and the update is applied only if the row found there
     * has the same id. A subsection under a collapsed section is expected to be missing and is not
     * an error. Other misses log the whole row tree.
     */
    public final void processPartitionUpdateInUI(ZalbeVio portfolio, Partition partition) {
        if (portfolio != this.portfolio) {
            LOG.debug("IGNORED processPartitionUpdateInUI snapshotReceived=" + snapshotReceived + "; partition=" + partition);
            return;
        }

        ItemList rows = table.getItems();
        int rowIndex = findPartitionRowIndex(partition);
        final int rowsNum = rows.size();
        if ((rowIndex != -1) && (rowIndex < rowsNum)) {
            CymeRexRow ppRow = (CymeRexRow) rows.getItemAt(rowIndex);
            String rowId = ppRow.getRowId();
            String partitionId = partition.getPartitionId();
            if (!StringUtils.areEqual(rowId, partitionId)) {
                LOG.err("processPartitionUpdateInUI() error: partitionId=" + partitionId + " and rowId=" + rowId + " not matched. update IGNORED. rowIndex=" + rowIndex + "; partition=" +
                        partition + "; ppRow=" + ppRow);
            } else {
                ppRow.updatePartition(partition);
                table.fireRowChanged(rowIndex);
            }
        } else {
            String partitionRowId = partition.getPartitionId();
            BaseTopRowData row = findRowById(partitionRowId);
            SectionRow section;
            if (row instanceof SubsectionRow && !(section = ((SubsectionRow) row).getParentSection()).isExpanded()) {
                LOG.debug("ignored partition update since parent section is already collapsed: partitionRowId=" + partitionRowId + "; section=" + section + "; partition=" + partition);
            } else {
                LOG.err("processPartitionUpdateInUI error: partitionRowId=" + partitionRowId + "; rowIndex=" + rowIndex + "; rowsNum=" + rowsNum + "; partition=" +
                        partition);
                logRowTree();
            }
        }

        // A partition update is a point at which the subscription may be ready, so a held
        // expanded-row key is sent again from here.
        if (pendingExpandedRow != null) {
            setExpandedRowKey(pendingExpandedRow);
        }
    }

    /**
     * The table row is the first position index plus the server index: first 4 and index 2 removes
     * row 6, with the holder at row 3. Removing the only row of the table sets the EMPTY state.
     * The holder model also drops the position, so a later rebuild from the model matches the
     * rows. When firstPositionIndex is -1, the clamped value 0 puts the holder at -1, and the
     * holder step is skipped.
     */
    public final void processPositionDeleteInUI(ZalbeVio portfolio, int index) {
        if (isPortfolioChanged(portfolio)) {
            LOG.debug("IGNORED processPositionDeleteInUI " + snapshotDebugState() + "; index=" + index);
            return;
        }

        boolean debug = Control.isDebugEnabled();

        ItemList rows = table.getItems();
        int firstPositionIndex = getFirstPositionIndex();
        int positionRowIndex = firstPositionIndex + index;
        int rowsNum = rows.size();
        if (debug) {
            LOG.debug("CymeRexLogic.processPositionDeleteInUI() index=" + index + "; firstPositionIndex=" + firstPositionIndex +
                    "; rowsNum=" + rowsNum);
        }
        if ((positionRowIndex < 0) || (positionRowIndex >= rowsNum)) {
            LOG.err("ERROR deleting position at index=" + index + "; firstPositionIndex=" + this.firstPositionIndex + " => positionRowIndex=" + positionRowIndex +
                    "; rows.size=" + rowsNum);
        } else {
            // rowsNum counts the whole table before removal, so 1 means the table becomes empty.
            table.setState((rowsNum == 1) ? ListState.EMPTY : ListState.LOADED, null);
            CymeRexRow ppRow = (CymeRexRow) rows.getItemAt(positionRowIndex);
            if (debug) {
                LOG.debug(" deleting partition row: positionRowIndex=" + positionRowIndex + " : " + ppRow);
            }
            if (StringUtils.isNotEmpty(expandedRowKey)) {
                String expandedRowId = ppRow.getRowKey();
                if (StringUtils.areEqual(expandedRowId, expandedRowKey)) {
                    expandedRowKey = null;
                    viewCallback.resetExpandedRow();
                }
            }
            table.removeRow(positionRowIndex);

            int portfolioHolderIndex = firstPositionIndex - 1;
            String positionsHolderId = ZalbeVio.getPositionsHolderId();
            if (debug) {
                LOG.debug(" positionsHolderId=" + positionsHolderId + "; portfolioHolderIndex=" + portfolioHolderIndex + "; rowsNum=" + rows.size());
            }
            if (portfolioHolderIndex >= 0 && portfolioHolderIndex < rows.size()) {
                CymeRexRow portfolioHolderRow = (CymeRexRow) rows.get(portfolioHolderIndex);
                PositionGroupRow portfolioHolderRowData = portfolioHolderRow.getGroupData();
                if (portfolioHolderRowData != null) {
                    portfolioHolderRowData.removePosition(index);
                } else {
                    LOG.err("ERROR deleting position: row at index " + portfolioHolderIndex + " expected to be portfolioHolder. We have : " + portfolioHolderRow);
                }
            }
        }
        notifyChanged(this.portfolio);
    }

    /**
     * Updates one position in place and fires a change only for its row. A skipped update still
     * notifies listeners of the portfolio.
     */
    public final void processPositionUpdateInUI(ZalbeVio portfolio, Position position, final int index) {
        if (isPortfolioChanged(portfolio)) {
            LOG.debug("IGNORED processPositionUpdateInUI " + snapshotDebugState() + "; index=" + index + "; copy=" + position);
            return;
        }

        ItemList rows = table.getItems();
        int rowIndex = processSinglePositionUpdate(rows, -1, index, position);
        if (rowIndex != -1) {
            table.fireRowChanged(rowIndex);
        }

        notifyChanged(this.portfolio);
    }

    /**
     * i is the index within a batch, or -1 for a single update, and is used only in logs. It
     * returns the table row that was updated, or -1 when the row is out of range or holds no
     * position data.
     */
    public final int processSinglePositionUpdate(ItemList rowsData, int i, int receivedRowIndex, Position uUpdate) {
        int positionRowIndex = getFirstPositionIndex() + receivedRowIndex;
        int rowsNum = rowsData.size();

        if ((positionRowIndex < 0) || (positionRowIndex >= rowsNum)) {
            LOG.err("processSinglePositionUpdate() i=" + i + " ERROR: index=" + receivedRowIndex +
                    "; firstPositionIndex=" + firstPositionIndex + " => rowIndex=" + positionRowIndex + "; pendingPortfolioHolderExpand=" + pendingExpand +
                    "; portfolioHolderId=" + ZalbeVio.getPositionsHolderId() + "; rows.size()=" + rowsNum + "; requestTime=" + requestTime + "; copy=" + uUpdate);
            positionRowIndex = -1;
        } else {
            CymeRexRow ppRow = (CymeRexRow) rowsData.getRow(positionRowIndex);
            PositionData positionData = ppRow.getPositionData();
            if (positionData != null) {
                positionData.update(uUpdate);
            } else {
                LOG.err("processSinglePositionUpdate[i=" + i + "] ERROR: index=" + receivedRowIndex +
                        "; firstPositionIndex=" + firstPositionIndex + " => rowIndex=" + positionRowIndex + "; pendingPortfolioHolderExpand=" + pendingExpand +
                        "; portfolioHolderId=" + ZalbeVio.getPositionsHolderId() + "; rows.size()=" + rowsNum + ", requestTime=" + requestTime);
                LOG.error(" ppRow[" + positionRowIndex + "]=" + ppRow + "; copy=" + uUpdate, new Exception("trace"));
                positionRowIndex = -1;
            }
        }

        return positionRowIndex;
    }

    /**
     * True means drop the update: the portfolio was replaced, the snapshot of the current request
     * is not in yet, or ZalbeVio reports its snapshot as no longer valid.
     */
    public final boolean isPortfolioChanged(ZalbeVio portfolio) {
        return (portfolio != this.portfolio || !snapshotReceived || !ZalbeVio.isSnapshotValid());
    }

    /**
     * Allows an index equal to the row count, which appends the row. After inserting, the holder
     * model gets the position at the same server index. Here the holder index uses the unclamped
     * field, so -1 gives -2 and the holder is skipped.
     */
    public final void processPositionAddInUI(ZalbeVio portfolio, Position position, int zalbeVioIndex) {
        if (isPortfolioChanged(portfolio)) {
            LOG.debug("IGNORED processPositionAddInUI " + snapshotDebugState() + "; index=" + zalbeVioIndex + "; copy=" + position);
            return;
        }

        ItemList rows = table.getItems();
        int rowsNum = rows.size();
        int positionRowIndex = getFirstPositionIndex() + zalbeVioIndex;
        boolean debug = Control.isDebugEnabled();
        if (debug) {
            LOG.debug("CymeRexLogic.processPositionAddInUI() index=" + zalbeVioIndex + "; positionRowIndex=" + positionRowIndex);
        }
        if ((positionRowIndex >= 0) && (positionRowIndex <= rowsNum)) {
            PositionData positionData = new PositionData(position);
            rows.add(positionRowIndex, new CymeRexRow(viewCallback, positionData));
            table.setState(ListState.LOADED, null);
            table.fireTableChanged();

            // inform the parent section about the added position
            int portfolioHolderIndex = firstPositionIndex - 1;
            String positionsHolderId = ZalbeVio.getPositionsHolderId();
            if (debug) {
                LOG.debug(" positionsHolderId=" + positionsHolderId + "; portfolioHolderIndex=" + portfolioHolderIndex + "; rowsNum=" + rowsNum);
            }
            if ((portfolioHolderIndex >= 0) && (portfolioHolderIndex <= rowsNum)) {
                CymeRexRow portfolioHolderRow = (CymeRexRow) rows.get(portfolioHolderIndex);
                PositionGroupRow portfolioHolderRowData = portfolioHolderRow.getGroupData();
                if (portfolioHolderRowData != null) {
                    portfolioHolderRowData.addPosition(positionData, zalbeVioIndex);
                } else {
                    LOG.err("ERROR adding position: row at index " + portfolioHolderIndex + " expected to be portfolioHolder. We have : " + portfolioHolderRow);
                }
            }
        }
        notifyChanged(this.portfolio);
    }

    /**
     * Only a subscribed logic takes a new type. A different type then triggers resubscribe(true),
     * which starts the viewport from the top.
     */
    public void setPortfolioType(ZalbeVioType portfolioType) {
        if (!isSubscribed()) {
            return;
        }
        if (portfolioType == this.portfolioType) {
            return;
        }
        this.portfolioType = portfolioType;
        resubscribe(true);
    }

    /**
     * Defers while a request is outstanding or an expand or animation is pending. Any queued
     * resubscribe (priority 2) is removed first, so only the latest survives, with its own reset
     * flag. Otherwise it unsubscribes, optionally moves the viewport to 0, and posts a new
     * subscription that registers the account listener again.
     */
    public void resubscribe(boolean reset) {
        boolean debug = Control.isDebugEnabled();
        if (debug) {
            LOG.debug("CymeRexLogic resubscribe()");
        }
        if (requestTime != 0 || shouldDeferRequest("resubscribe")) {
            if (debug) {
                LOG.debug(" resubscribe delayed. requestTime=" + requestTime);
            }
            removePendingRunnables(2);
            addPending(new PendingRunnable() {
                @Override
                public int getPriority() {
                    return 2;
                }

                @Override
                public void run() {
                    if (Control.isDebugEnabled()) {
                        LOG.debug(" execute delayed resubscribe...");
                    }
                    resubscribe(reset);
                }

                @Override
                public String toString() {
                    return "CymeRexLogic.resubscribe pending";
                }
            });
        } else {
            unsubscribe();
            if (reset) {
                viewportPosition = 0;
            }
            subscribeDataNow();
        }
    }

    /**
     * Sends the new sorting to the existing portfolio without resubscribing. Marking the snapshot
     * as missing and recording requestTime makes position updates drop and clicks wait until the
     * re-sorted snapshot arrives. The viewport goes back to 0 so that snapshot starts at the top.
     * force resends settings that have not changed.
     */
    public void changeSorting(PortfolioSorting sorting, boolean partitionFlag, boolean subsectionFlag, boolean force) {
        if (!isSubscribed()) {
            return;
        }
        if (!force && sorting == subscriptionType && this.partitionFlag == partitionFlag && this.subsectionFlag == subsectionFlag) {
            return;
        }
        this.partitionFlag = partitionFlag;
        subscriptionType = sorting;
        this.subsectionFlag = subsectionFlag;
        setSnapshotReceived(false);
        requestTime = System.currentTimeMillis();
        ZalbeVio zalbeVio = getControl().getPortfolio(account, portfolioType);
        viewportPosition = 0;
        lastRequestedViewportPosition = 0;
        zalbeVio.setSorting(sorting, partitionFlag, subsectionFlag);
    }

    /**
     * Clears the rows, records the request time and the currently selected account, and attaches
     * the listener to that account's portfolio in partitioned mode. A different portfolio object
     * resets all row state before the keys are built. In that case buildExpandedRowsKey returns
     * null, while resubscribing to the same portfolio sends the sections now expanded. The queue
     * is cleared after the request is sent.
     */
    public final void subscribeData(boolean waitForResponse) {
        showLoading();
        setSnapshotReceived(false);
        this.requestTime = System.currentTimeMillis();
        this.account = getControl().getSelectedAccount();
        if (waitForResponse) {
            getControl().addAccountListener(accountListener);
        }
        ZalbeVio previousPortfolio = portfolio;

        portfolio = getControl().getPortfolio(this.account, portfolioType);
        portfolio.setMode(ZalbeVio.Mode.PARTITIONED);
        portfolio.addListener(portfolioListener);
        if (portfolio != previousPortfolio) {
            resetState();
        }

        String portfolioId = getPortfolioKey(ZalbeVio.getPartitionStorage());
        String expandedRowsKey = buildExpandedRowsKey();
        String snapshotKey = getSnapshotKey();
        String viewName = getViewName();
        boolean includeEmpty = ConfigStorage.instance.isIncludeEmpty();

        // Kept so processPortfolioInUI can compare it with the viewport the server actually
        // returns.
        lastRequestedViewportPosition = viewportPosition;
        ZalbeVioLogic.subscribePortfolio(portfolio, getViewCallback(), viewportHeight, viewportPosition, subscriptionType,
                partitionFlag, subsectionFlag, null,
                null, snapshotKey, expandedRowsKey, portfolioId, ThemeUtils.getThemeType(table.getContext()).getIdForPortfolio(), viewName, includeEmpty);
        // The row whose id equals the storage key is shown as loading until the snapshot arrives.
        updateLoadingPartition(portfolioId);
        synchronized (pendingRunnables) {
            pendingRunnables.clear();
        }
        if (CommonUtils2.isLogEnabled()) {
            LOG.info("CymeRexLogic: Subscribed for portfolio. Account is " + account);
        }
    }

    /**
     * An empty PartitionFlags encoding, sent for each expanded subsection in buildExpandedRowsKey.
     */
    public String getSubsectionTreeKey() {
        return new PartitionFlags().encode();
    }

    public String getPartitionTreeKey() {
        return buildPartitionFilterKey();
    }

    public String getSnapshotKey() {
        return buildSnapshotKey();
    }

    /**
     * Builds the flag set in a fixed order. Some flags depend on allowed features and on the daily
     * P&L setting. With daily P&L on, the code from getPartitionFilterCode and the one added later
     * are two different codes; with it off, the later one is not added and the set starts with
     * that same code.
     */
    public static String buildPartitionFilterKey() {
        PartitionFlags partitionFlags = new PartitionFlags();

        partitionFlags.add(getPartitionFilterCode());
        partitionFlags.add("mv");

        if (AllowedFeatures.isIaAllowed()) {
            partitionFlags.add("ia");
        }
        if (AllowedFeatures.isRoAllowed()) {
            partitionFlags.add("ro");
        }
        partitionFlags.add("rpl");
        partitionFlags.add("nl");
        partitionFlags.add("el");
        partitionFlags.add("mm");
        partitionFlags.add("sm");

        if (AppFacade.settings().isDailyPnl()) {
            partitionFlags.add("fupl");
        }
        partitionFlags.add("idt");
        partitionFlags.add("gt");
        partitionFlags.add("gv");
        if (AllowedFeatures.FOH_FEATURE.isAllowed(true)) {
            partitionFlags.add("foh");
        }

        partitionFlags.add("af");
        return partitionFlags.encode();
    }

    public static String getPartitionFilterCode() {
        return AppFacade.settings().isDailyPnl() ? "dpl" : "fupl";
    }

    /**
     * Groups are joined by semicolons, and each group is a leading tag, a comma, then codes. The
     * first group carries the whole partition filter key. The second repeats the filter code with
     * feature-dependent codes joined by colons. The other two are fixed.
     */
    public static String buildSnapshotKey() {
        boolean iaAllowed = AllowedFeatures.isIaAllowed();
        boolean roAllowed = AllowedFeatures.isRoAllowed();

        return "1," + buildPartitionFilterKey() + ";" +
                "2" + "," + getPartitionFilterCode() + ":" + "mv" +
                (roAllowed ? ":ro" : "") +
                (iaAllowed ? ":ia" : "") +
                ";" +
                "4" + "," + "pas" + ":" + "pae" + ":" + "pt" + ":" + "fp" +
                ";" +
                "8" + "," + "u1" + ":" + "u1";
    }

    /**
     * Still posts the subscription rather than running it inline, and passes true so the account
     * listener is registered.
     */
    public void subscribeDataNow() {
        subscribeDataAsync(true);
    }

    /**
     * Posting puts the subscription on the UI thread after the current work. toString names the
     * task in logs.
     */
    public void subscribeDataAsync(final boolean b) {
        table.post(new Runnable() {
            @Override
            public void run() {
                subscribeData(b);
            }

            @Override
            public String toString() {
                return "CymeRexLogic.subscribeData";
            }
        });
    }

    /**
     * Nothing happens to the portfolio while there is no account. Otherwise it looks the portfolio
     * up again by account and type, removes the listener, and clears the account, which makes
     * isSubscribed false. It then shows the loading state with the rows cleared.
     */
    public void unsubscribeData(boolean waitForResponse) {
        if (waitForResponse) {
            Control.getInstance().removeAccountListener(accountListener);
        }
        if (account != null) {
            ZalbeVio portfolio = Control.getInstance().getPortfolio(account, portfolioType);
            portfolio.removeListener(portfolioListener);
            if (CommonUtils2.isLogEnabled()) {
                LOG.info("unsubscribed from portfolio " + portfolio);
            }
            account = null;
            setSnapshotReceived(false);
            showLoading();
        }
    }

    /**
     * Sets the local key only. Nothing is sent to the server, unlike setExpandedRowKey.
     */
    public void setViewportRowKey(String viewportRowKey) {
        this.expandedRowKey = viewportRowKey;
    }

    /**
     * Collects everything under a section, subsections included, and splits it between animation
     * and removal. It returns true if any collected row is the positions holder, which
     * collapseSection uses to decide how to reset firstPositionIndex.
     */
    public static boolean collapseRowsWithinSection(int collapsedRowIndex, RowAnimator layout, ItemList rows, List<CymeRexRow> rowsToAnimateCollapse, List<CymeRexRow> rowsToRemove, boolean collapseInSubsectionOnly) {
        List<CymeRexRow> iterated = collectRowsAfter(collapsedRowIndex, rows, true);

        moveRowsToLists(iterated, layout, rowsToAnimateCollapse, rowsToRemove, collapseInSubsectionOnly);

        String positionsHolderId = ZalbeVio.getPositionsHolderId();
        boolean keepFirstInvisible = false;
        for (CymeRexRow row : iterated) {
            if (StringUtils.areEqual(row.getRowId(), positionsHolderId)) {
                keepFirstInvisible = true;
            }
        }

        return keepFirstInvisible;
    }

    /**
     * Collects only the position and cash rows under a subsection and stops at the next
     * subsection. The collected rows are still split between animation and removal.
     */
    public static void collapseRowsWithinSectionNoAnim(int collapsedRowIndex, RowAnimator layout, ItemList rows, List<CymeRexRow> rowsToAnimateCollapse, List<CymeRexRow> rowsToRemove, boolean collapseInSubsectionOnly) {
        List<CymeRexRow> iterated = collectRowsAfter(collapsedRowIndex, rows, false);
        moveRowsToLists(iterated, layout, rowsToAnimateCollapse, rowsToRemove, collapseInSubsectionOnly);
    }

    /**
     * In subsection-only mode the first N rows are animated and the rest removed. Otherwise the
     * first (size minus N) rows are removed and the last N animated. For 10 rows and N 4,
     * subsection-only animates rows 0 to 3 and removes 4 to 9, while the other mode removes 0 to 5
     * and animates 6 to 9. With fewer rows than N, every row is animated.
     */
    public static void moveRowsToLists(List<CymeRexRow> iterated, RowAnimator layout,
                                       List<CymeRexRow> rowsToAnimateCollapse,
                                       List<CymeRexRow> rowsToRemove,
                                       boolean collapseInSubsectionOnly) {
        int maxRowsToAnimate = layout.getMaxRowsToAnimate();
        int insertedSize = iterated.size();
        int maxAllowedRowsToRemove = insertedSize - maxRowsToAnimate;
        for (int j = 0; j < insertedSize; j++) {
            CymeRexRow inserted = iterated.get(j);
            if (collapseInSubsectionOnly) {
                if (j < maxRowsToAnimate) {
                    layout.addAnimatedRow(inserted);
                    rowsToAnimateCollapse.add(inserted);
                } else {
                    rowsToRemove.add(inserted);
                }
            } else {
                if (j < maxAllowedRowsToRemove) {
                    rowsToRemove.add(inserted);
                } else {
                    layout.addAnimatedRow(inserted);
                    rowsToAnimateCollapse.add(inserted);
                }
            }
        }
    }

    /**
     * Collects the contiguous run of child rows after rowIndex and stops at the first other row
     * type, such as the next section or a pie. Subsections count as children only when lowerLevel
     * is true.
     */
    public static List<CymeRexRow> collectRowsAfter(int rowIndex, ItemList rows, boolean lowerLevel) {
        int rowsNum = rows.size();
        List<CymeRexRow> iterated = new ArrayList<>();
        for (int j = rowIndex + 1; j < rowsNum; j++) {
            CymeRexRow inserted = (CymeRexRow) rows.get(j);
            CymeRexRowType type = inserted.resolveType();
            boolean isNestedSubsection = (type == CymeRexRowType.SUBSECTION) && lowerLevel;
            if (isNestedSubsection ||
                    (type == CymeRexRowType.POSITION) ||
                    (type == CymeRexRowType.CASH) ||
                    (type == CymeRexRowType.CASH_HEADER_ROW) ||
                    (type == CymeRexRowType.METALS_HEADER_ROW)) {
                iterated.add(inserted);
            } else {
                break;
            }
        }
        return iterated;
    }

    /**
     * Converts the first visible table row into a position index by subtracting the first position
     * index, clamped at 0. First visible row 12 with first position 4 gives 8. Without forceReset,
     * an unchanged viewport, a blocked scroll or a running animation sends nothing.
     */
    public void viewportPositionChanged(int firstVisibleItem, int visibleItemCount, boolean forceReset) {
        if (!isSubscribed()) {
            return;
        }
        int viewportPositionIn = firstVisibleItem - getFirstPositionIndex();
        if (viewportPositionIn < 0) viewportPositionIn = 0;
        if (!forceReset) {
            if (viewportPosition == viewportPositionIn && viewportEndPosition == visibleItemCount) return;
            if (scrollBlocked || animationRunning) return;
        }

        boolean debug = Control.isDebugEnabled();
        if (debug) {
            LOG.debug("CymeRexLogic viewportPositionChanged() newPositionIn=" + firstVisibleItem + "; forced=" + forceReset);
            LOG.debug(" firstPositionIndex=" + firstPositionIndex + "; old viewportPosition=" + viewportPosition +
                    "; new viewportPosition=" + viewportPositionIn + "; scrollBlocked=" + scrollBlocked);
        }
        viewportPosition = viewportPositionIn;
        viewportEndPosition = visibleItemCount;

        final Control control = Control.getInstance();
        control.getPortfolio(account, portfolioType)
                .setViewport(viewportPosition, forceReset);
    }

    public final int getFirstPositionIndex() {
        return (firstPositionIndex < 0) ? 0 : firstPositionIndex;
    }

    /**
     * Disabled sections ignore clicks. An expanded section collapses only when its positions are
     * not expanded, the partition count is known and is not 1, and collapsePortfolioHolderIfNeeded
     * allows it; that call may collapse another section first. A collapsed section expands.
     */
    public final void onSectionClick(int index, CymeRexRow item, RowAnimator layout, boolean originator) {
        SectionRow sectionRow = item.getSection();

        LOG.info("onSectionClick(sendRequest=" + originator + ") index=" + index + "; sectionRow=" + item + "; sectionData=" + sectionRow);
        if (sectionRow.isEnabled()) {
            if (sectionRow.isExpanded()) {
                List<Partition> partitions = ZalbeVio.getPartitions();
                if (!sectionRow.isPositionsExpanded() &&
                        (partitions != null) &&
                        (partitions.size() != 1) &&
                        collapsePortfolioHolderIfNeeded(sectionRow, layout)) {
                    collapseSection(index, item, layout, originator, true, new Runnable() {
                        @Override
                        public void run() {
                            if (Control.isDebugEnabled()) {
                                LOG.debug("section collapsed. index=" + index + "; subsectionRow=" + item);
                            }
                        }
                    });
                }
            } else {
                expandSection(index, item, sectionRow, layout, originator);
            }
        }
    }

    public final void onWizardClick(CymeRexRow item, RowAnimator layout) {
        item.getWizardData();
        throw null;
    }

    /**
     * Disabled subsections ignore clicks. If some section has its positions expanded, that section
     * row goes through collapseRowAt instead of this subsection. Otherwise the subsection
     * collapses with a request.
     */
    public void onSubsectionClick(int index, CymeRexRow item, RowAnimator layout, boolean originator) {
        if (Control.isDebugEnabled()) {
            LOG.debug("onSubsectionClick(sendRequest=" + originator + ") index=" + index + "; subsectionRow=" + item);
        }
        SubsectionRow subsectionRow = item.getSubsection();
        if (subsectionRow.isEnabled()) {
            if (subsectionRow.isExpanded()) {
                int expandedSectionIndex = findExpandedSectionIndex();
                if (expandedSectionIndex != -1) {
                    collapseRowAt(layout, expandedSectionIndex);
                } else {
                    collapseSubsection(index, item, layout, originator, true);
                }
            } else {
                expandSubsection(index, item, subsectionRow, layout, originator);
            }
        }
    }

    public boolean isAnimatingOrPending() {
        return animationRunning || pendingExpand;
    }

    /**
     * requestName is used only in the debug log. The result is the same as isAnimatingOrPending.
     */
    public final boolean shouldDeferRequest(String requestName) {
        if (isAnimatingOrPending()) {
            if (Control.isDebugEnabled()) {
                LOG.debug(requestName + "() animationRunning=" + animationRunning + "; pendingPortfolioHolderExpand=" + pendingExpand
                        + " -  adding pending Runnable");
            }
            return true;
        }
        return false;
    }

    /**
     * A holder section clicked by the user needs its positions from the server. So the current
     * holder is collapsed first, the row is marked loading, and an expand request is sent, and the
     * rows come with the next snapshot. Any other case expands locally: subsections and then
     * positions are inserted under the section, animating up to the layout's limit.
     */
    public final void expandSection(int index, CymeRexRow item, final SectionRow sectionData, RowAnimator layout,
                                    boolean originator) {
        String positionsHolderId = ZalbeVio.getPositionsHolderId();
        boolean isPortfolioHolder = sectionData.isPortfolioHolder();
        boolean debug = Control.isDebugEnabled();
        LOG.log("expandSection(index=" + index + "; sendRequest=" + originator + ") isPortfolioHolder=" + isPortfolioHolder +
                "; sectionData=" + sectionData, true);
        String rowId = item.getRowId();
        if (originator && isPortfolioHolder) {
            if (debug) {
                LOG.debug(" collapse current with animation and send request");
            }
            runAfterCollapse(layout, new Runnable() {
                @Override
                public void run() {
                    sectionData.setExpanded(true);
                    notifyAnimationFinished();
                }
            });
            // Marking the snapshot as missing drops position updates for the old holder and starts
            // the click wait window.
            setSnapshotReceived(false);
            requestTime = System.currentTimeMillis();
            updateLoadingPartition(rowId);
            table.fireTableChanged();
            updateSelectionAnimated(rowId, positionsHolderId);
        } else {
            if (debug) {
                LOG.debug(" just expand with animation");
            }
            layout.prepareExpand();
            sectionData.setExpanded(true);
            List<CymeRexRow> rowsToAnimate = new ArrayList<>();
            List<CymeRexRow> rowsToInsert = new ArrayList<>();

            // Only the ATWS app animates the section row itself.
            if (isAtsApp()) {
                layout.addAnimatedRow(item);
                rowsToAnimate.add(item);
            }

            // The indices chain. A section at row 2 with 3 subsections fills rows 3 to 5,
            // lastSubsectionIndex is 5, and positions start at row 6.
            int lastSubsectionIndex = expandSubsections(index, sectionData, layout, rowsToAnimate);
            int lastExpandedIndex = expandPositions(lastSubsectionIndex, sectionData, layout, rowsToAnimate, rowsToInsert);
            LOG.log(" collected " + rowsToAnimate.size() + " rowsToAnimate and " + rowsToInsert.size() + " rowsToInsert; index2=" + lastSubsectionIndex + "; index3=" + lastExpandedIndex, true);
            // An unchanged index means nothing was inserted, so no change event is needed.
            if (lastExpandedIndex != index) {
                table.fireTableChanged();
            }
            insertRowsAfterAnimation(layout, rowsToAnimate, rowsToInsert, lastExpandedIndex);
            if (originator) {
                // Tells the server this row is expanded, with nothing to collapse.
                updateSelectionAfterExpand(rowId, null);
            }
        }
    }

    /**
     * Passes the row only as the row to collapse, with no row to expand.
     */
    public final void forceUpdateRows(String nextLevelSubsectionRowId) {
        updatePortfolioSelection(null, nextLevelSubsectionRowId);
    }

    public final void forceUpdateSubsectionRows(String subsectionRowId) {
        updatePortfolioSelection(null, subsectionRowId);
    }

    /**
     * Counts the rows already animated, such as the section and subsection rows, against the
     * layout limit. Positions under the limit are inserted now and the rest go to rowsToInsert for
     * later. With a limit of 5, 2 rows already animated and 6 positions, 3 go in now and 3 later.
     * A null layout animates nothing. It returns the last inserted row, or rowIndex when there are
     * no positions.
     */
    public final int expandPositions(int rowIndex, PositionGroupRow sectionData, RowAnimator layout,
                                     List<CymeRexRow> rowsToAnimate,
                                     List<CymeRexRow> rowsToInsert) {
        int currentRowToAnimateID = 0;
        int maxRowsToAnimate = (layout == null) ? 0 : layout.getMaxRowsToAnimate();
        if (layout != null) {
            currentRowToAnimateID = layout.getAnimatedRowsCount();
        }
        List<PositionData> positionsData = sectionData.getPositions();
        if ((positionsData != null) && !positionsData.isEmpty()) {
            int startPosition = rowIndex + 1;
            ItemList rows = table.getItems();
            int lastAnimatedRowIndex = rowIndex;
            int currentRowID = startPosition;
            for (PositionData positionData : positionsData) {
                CymeRexRow ppRow = new CymeRexRow(viewCallback, positionData);
                if (currentRowToAnimateID < maxRowsToAnimate) {
                    if (layout != null) {
                        layout.addAnimatedRow(ppRow);
                    }
                    rowsToAnimate.add(ppRow);
                    rows.add(currentRowID, ppRow);
                    lastAnimatedRowIndex++;
                } else {
                    rowsToInsert.add(ppRow);
                }
                currentRowID++;
                currentRowToAnimateID++;
            }

            // The new positions start right after rowIndex, whether or not they were inserted yet.
            firstPositionIndex = startPosition;
            if (Control.isDebugEnabled()) {
                LOG.debug(" expandPositions(" + rowIndex + "); set firstPositionIndex=" + firstPositionIndex);
            }
            rowIndex = lastAnimatedRowIndex;
        }
        return rowIndex;
    }

    /**
     * Every subsection is animated and inserted, with no limit. A section above the positions
     * shifts firstPositionIndex by the number added: section row 2, first position 10 and 3
     * subsections give 13. With firstPositionIndex -1 there is no shift. It returns the last
     * subsection row.
     */
    public final int expandSubsections(int rowIndex, SectionRow sectionData, RowAnimator layout,
                                       List<CymeRexRow> rowsToAnimate) {
        List<SubsectionRow> subsections = sectionData.getSubsections();
        if ((subsections != null) && !subsections.isEmpty()) {
            ItemList rows = table.getItems();
            int currentRowID = rowIndex + 1;
            for (SubsectionRow subsectionData : subsections) {
                CymeRexRow ppRow = new CymeRexRow(viewCallback, subsectionData);
                if (layout != null) {
                    layout.addAnimatedRow(ppRow);
                }
                rowsToAnimate.add(ppRow);
                rows.add(currentRowID, ppRow);
                currentRowID++;
            }
            int newRowsNum = subsections.size();
            int lastSubsectionIndex = rowIndex + newRowsNum;
            if (rowIndex < firstPositionIndex) {
                firstPositionIndex += newRowsNum;
                if (Control.isDebugEnabled()) {
                    LOG.debug(" expandSubsections(" + rowIndex + "); +" + newRowsNum + "; set firstPositionIndex=" + firstPositionIndex);
                }
            }
            rowIndex = lastSubsectionIndex;
        }
        return rowIndex;
    }

    /**
     * A user click on a subsection follows the same request path as a holder section: collapse the
     * current holder, mark loading, send the request. Otherwise it expands locally, inserting only
     * the positions under the subsection. Impact and HSBC apps do not animate the subsection row
     * itself.
     */
    public final void expandSubsection(int index, CymeRexRow item, SubsectionRow subsectionData, RowAnimator layout,
                                       boolean originator) {
        boolean debug = Control.isDebugEnabled();
        if (debug) {
            LOG.debug("expandSubsection(sendRequest=" + originator + ", index=" + index + ") firstPositionIndex=" + firstPositionIndex + "; subsectionData=" + subsectionData);
        }

        String rowId = subsectionData.getId();
        if (originator) {
            String positionsHolderId = ZalbeVio.getPositionsHolderId();
            // collapse the current holder first, expand when the collapse is finished
            runAfterCollapse(layout, new Runnable() {
                @Override
                public void run() {
                    subsectionData.setExpanded(true);
                    notifyAnimationFinished();
                }
            });
            setSnapshotReceived(false);
            requestTime = System.currentTimeMillis();
            updateLoadingPartition(rowId);
            table.fireTableChanged();
            updateSelectionAnimated(rowId, positionsHolderId);
        } else {
            layout.prepareExpand();
            List<CymeRexRow> rowsToAnimate = new ArrayList<CymeRexRow>();

            List<CymeRexRow> rowsToInsert = new ArrayList<CymeRexRow>();

            if (!(AppType.impact() || AppType.hsbc())) {
                layout.addAnimatedRow(item);
                rowsToAnimate.add(item);
            }

            int num = expandPositions(index, subsectionData, layout, rowsToAnimate, rowsToInsert);

            if (debug) {
                LOG.debug(" collected " + rowsToAnimate.size() + " rowsToAnimate and " + rowsToInsert.size() + " rowsToInsert; maxRowsToAnimate=" + layout.getMaxRowsToAnimate());
            }

            table.fireTableChanged();
            // Marked expanded only after its rows are collected and inserted.
            subsectionData.setExpanded(true);
            insertRowsAfterAnimation(layout, rowsToAnimate, rowsToInsert, num);
        }
    }

    /**
     * Collects the rows under the section, removes the non-animated part at once, and tells the
     * layout where that block was. The animated rows are removed when the animation ends, with
     * afterCollapsed run last. Without animated rows the section is marked collapsed at once, a
     * collapse request is sent, and afterCollapsed runs. An originator additionally requests a
     * collapse for the row.
     */
    public final void collapseSection(int index, final CymeRexRow item, RowAnimator layout,
                                      boolean originator, boolean collapseInSubsectionOnly, final Runnable afterCollapsed) {
        boolean debug = Control.isDebugEnabled();
        if (debug) {
            LOG.debug("collapseSection(sendCollapseSection=" + originator + ") index=" + index + "; sectionRow=" + item);
        }
        if (!AppType.impact() && !AppType.hsbc()) {
            layout.addAnimatedRow(item);
        }
        String rowId = item.getRowId();

        startCollapsePartition(layout, rowId);
        ItemList rows = this.table.getItems();
        if (debug) {
            LOG.debug(" rowId=" + rowId + "; rows num=" + rows.size());
        }
        final List<CymeRexRow> rowsToAnimateCollapse = new ArrayList<CymeRexRow>();
        final List<CymeRexRow> rowsToRemove = new ArrayList<CymeRexRow>();

        final boolean keepFirstInvisible = collapseRowsWithinSection(index, layout, rows, rowsToAnimateCollapse, rowsToRemove, collapseInSubsectionOnly);

        int maxAllowedRowsToRemove = rowsToRemove.size();
        int indicesSize = rowsToAnimateCollapse.size();
        if (debug) {
            LOG.debug(" collected " + indicesSize + " rowsToAnimate and " + maxAllowedRowsToRemove + " rowsToRemove; maxRowsToAnimate=" + layout.getMaxRowsToAnimate());
        }
        // the portfolio holder row right before the first position is kept as well
        boolean keepFirstInvisible2 = keepFirstInvisible;
        if (!keepFirstInvisible) {
            keepFirstInvisible2 = index == (firstPositionIndex - 1);
        }
        // Value taken before this collapse, compared at the end by resetFirstPositionIndex.
        final int tempFirstPositionIndex = firstPositionIndex;

        removeRows(rows, rowsToRemove);
        if (debug) {
            LOG.debug("  removed " + maxAllowedRowsToRemove + " rows. remained " + rows.size() + " rows");
        }

        // Rows removed above the positions move them up. For example, 6 removed rows move first
        // position 20 to 14.
        if (index < firstPositionIndex) {
            firstPositionIndex -= maxAllowedRowsToRemove;
            if (debug) {
                LOG.debug("  -" + maxAllowedRowsToRemove + " invisible rows removed; set firstPositionIndex=" + firstPositionIndex);
            }
        }

        notifyRowsRemoved(layout, index, collapseInSubsectionOnly, rowsToAnimateCollapse, maxAllowedRowsToRemove);

        final SectionRow sectionData = item.getSection();

        final boolean keepFirstInvisible3 = keepFirstInvisible2;

        if (!rowsToAnimateCollapse.isEmpty()) {
            if (debug) {
                LOG.debug("  animating collapse of " + indicesSize + " rows...");
            }
            layout.runOnAnimationEnd(new Runnable() {
                @Override
                public void run() {
                    ItemList rows = table.getItems();
                    if (debug) {
                        LOG.debug("collapseSection() animation finished. rowsNum=" + rows.size() + " for " + item);
                    }
                    for (CymeRexRow ppRow : rowsToAnimateCollapse) {
                        rows.remove(ppRow);
                        // A subsection that is collapsed along with its section gets its model
                        // collapsed too.
                        BaseTopRowData data = ppRow.getSubsection();
                        if (data != null) {
                            data.setExpanded(false);
                        }
                        ppRow.setAnimation(null);
                    }
                    if (debug) {
                        LOG.debug("  removed " + maxAllowedRowsToRemove + " rows. remained " + rows.size() + " rows");
                    }
                    item.setAnimation(null);
                    if (keepFirstInvisible3) {
                        resetFirstPositionIndex(tempFirstPositionIndex);
                    } else if (index < firstPositionIndex) {
                        firstPositionIndex -= indicesSize;
                        if (debug) {
                            LOG.debug("  -" + indicesSize + " collapsed rows removed; set firstPositionIndex=" + firstPositionIndex);
                        }
                    }
                    notifyAnimationFinished();
                    sectionData.setExpanded(false);

                    table.fireTableChanged();
                    layout.finishAnimation();
                    if (afterCollapsed != null) {
                        afterCollapsed.run();
                    }
                }
            });
        } else {
            if (debug) {
                LOG.debug(" no animation needed to collapse " + item);
            }
            if (keepFirstInvisible2) {
                // The holder went away with the section, so no position rows remain.
                firstPositionIndex = -1;
                if (debug) {
                    LOG.debug("  set firstPositionIndex=" + firstPositionIndex);
                }
            }

            notifyAnimationFinished();
            sectionData.setExpanded(false);
            updateSelectionAsync(sectionData.getId(), getPartitionTreeKey());

            if (afterCollapsed != null) {
                afterCollapsed.run();
            }
        }
        table.fireTableChanged();
        if (originator) {
            forceUpdateRows(rowId);
        }
    }

    /**
     * Collects only the rows up to the next subsection, removes the non-animated ones at once, and
     * removes the animated ones at the animation end. In the no-animation path firstPositionIndex
     * becomes -1 only if this subsection is the positions holder.
     */
    public final void collapseSubsection(int index, final CymeRexRow item, RowAnimator layout,
                                         boolean originator, final boolean collapseInSubsectionOnly) {
        boolean debug = Control.isDebugEnabled();
        if (debug) {
            LOG.debug("collapseSubsection() index=" + index + "; subsectionRow=" + item);
        }
        if (isAtsApp()) {
            layout.addAnimatedRow(item);
        }

        final SubsectionRow subsectionData = item.getSubsection();
        String rowId = subsectionData.getId();
        startCollapsePartition(layout, rowId);
        final ItemList rows = table.getItems();
        if (debug) {
            LOG.debug(" rowId=" + rowId + "; rows num=" + rows.size());
        }
        final List<CymeRexRow> rowsToAnimateCollapse = new ArrayList<CymeRexRow>();
        final List<CymeRexRow> rowsToRemove = new ArrayList<CymeRexRow>();

        collapseRowsWithinSectionNoAnim(index, layout, rows, rowsToAnimateCollapse, rowsToRemove, collapseInSubsectionOnly);

        int maxAllowedRowsToRemove = rowsToRemove.size();
        int indicesSize = rowsToAnimateCollapse.size();
        if (debug) {
            LOG.debug(" collected " + indicesSize + " rowsToAnimate and " + maxAllowedRowsToRemove + " rowsToRemove; maxRowsToAnimate=" + layout.getMaxRowsToAnimate());
        }

        removeRows(rows, rowsToRemove);
        if (debug) {
            LOG.debug("  removed " + maxAllowedRowsToRemove + " rows. remained " + rows.size() + " rows");
        }

        notifyRowsRemoved(layout, index, collapseInSubsectionOnly, rowsToAnimateCollapse, maxAllowedRowsToRemove);

        final int tempFirstPositionIndex = firstPositionIndex;
        if (!rowsToAnimateCollapse.isEmpty()) {
            layout.runOnAnimationEnd(new Runnable() {
                @Override
                public void run() {
                    if (debug) {
                        LOG.debug("collapseSubsection() animation finished");
                    }
                    ItemList rows = table.getItems();
                    for (CymeRexRow ppRow : rowsToAnimateCollapse) {
                        rows.remove(ppRow);
                        ppRow.setAnimation(null);
                    }

                    item.setAnimation(null);
                    resetFirstPositionIndex(tempFirstPositionIndex);
                    notifyAnimationFinished();
                    subsectionData.setExpanded(false);

                    table.fireTableChanged();
                    layout.finishAnimation();
                }
            });
        } else {
            if (StringUtils.areEqual(ZalbeVio.getPositionsHolderId(), rowId)) {
                firstPositionIndex = -1;
                if (debug) {
                    LOG.debug("  set firstPositionIndex=-1");
                }
            }
            notifyAnimationFinished();
            subsectionData.setExpanded(false);
        }

        table.fireTableChanged();
        if (originator) {
            forceUpdateSubsectionRows(rowId);
        }
    }

    /**
     * Reports the removed block to the layout, but only when rows were removed. The block starts
     * after the collapsed row, and also after the animated rows unless in subsection-only mode.
     * Row 3 with 4 animated and 6 removed, not subsection-only, gives start 8 and length 6; in
     * subsection-only mode the start is 4.
     */
    public final void notifyRowsRemoved(RowAnimator layout, int collapsedRowIndex, boolean collapseInSubsectionOnly, List<CymeRexRow> rowsToAnimateCollapse, int maxAllowedRowsToRemove) {
        if (maxAllowedRowsToRemove > 0) {
            int visibleRowsToRemove = collapseInSubsectionOnly ? 0 : rowsToAnimateCollapse.size();
            int start = (collapsedRowIndex + 1) + visibleRowsToRemove;
            if (Control.isDebugEnabled()) {
                LOG.debug("  notify that rows block was removed: start=" + start + "; len=" + maxAllowedRowsToRemove);
            }
            layout.onRowsRemoved(start, maxAllowedRowsToRemove);
        }
    }

    public final void updateSelectionAfterExpand(String rowIdToExpand, String rowIdToCollapse) {
        updatePortfolioSelection(rowIdToExpand, rowIdToCollapse);
    }

    public final void updateSelectionAnimated(String rowIdToExpand, String rowIdToCollapse) {
        updatePortfolioSelection(rowIdToExpand, rowIdToCollapse);
    }

    /**
     * Does nothing while unsubscribed or without partition storage. Unlike
     * updatePortfolioSelection it leaves the pending queue alone.
     */
    public final void updateSelectionAsync(String rowId, String treeKey) {
        if (!isSubscribed()) {
            return;
        }
        final Control control = Control.getInstance();
        ZalbeVio zalbeVio = control.getPortfolio(account, portfolioType);
        if (ZalbeVio.getPartitionStorage() != null) {
            zalbeVio.requestCollapse(rowId, treeKey);
        }
    }

    /**
     * Does nothing while unsubscribed or without partition storage. When the request is sent,
     * queued work, a deferred resubscribe included, is dropped.
     */
    public final void updatePortfolioSelection(final String rowIdToExpand, String rowIdToCollapse) {
        if (!isSubscribed()) {
            return;
        }
        final Control control = Control.getInstance();
        ZalbeVio zalbeVio = control.getPortfolio(account, portfolioType);
        if (ZalbeVio.getPartitionStorage() != null) {
            zalbeVio.requestExpandCollapse(rowIdToExpand, rowIdToCollapse);
            synchronized (pendingRunnables) {
                pendingRunnables.clear();
            }
        }
    }

    public void clearPartitionRows() {
        Control.getInstance().setPartitionRowsHandler(null);
    }

    @Override
    public Collection getPositions() {
        // Returns the column ids of the layout, not position objects.
        return LayoutManager.getCymeRexLayout().getColumnIds();
    }

    /**
     * Collapses every expanded holder-flagged row except the one with the given id, checking top
     * rows and the subsections of sections. Pie rows are skipped by the instanceof check.
     */
    public final void clearPendingRows(String positionsHolderId) {
        List<BaseTopRowData> topRows = topSectionsRowsData;
        if (topRows != null) {
            for (BaseTopRowData baseTopRowData : topRows) {
                if (baseTopRowData instanceof PositionGroupRow) {
                    clearPendingSelection(positionsHolderId, baseTopRowData);
                }
                if (baseTopRowData instanceof SectionRow) {
                    List<SubsectionRow> subsections = ((SectionRow) baseTopRowData).getSubsections();
                    if (subsections != null) {
                        for (SubsectionRow subsectionData : subsections) {
                            clearPendingSelection(positionsHolderId, subsectionData);
                        }
                    }
                }
            }
        }
    }

    /**
     * The row is collapsed only when it is flagged as a holder, is expanded, and is not the chosen
     * one.
     */
    public static void clearPendingSelection(String expandedRowId, BaseTopRowData rowData) {
        PositionGroupRow sectionRow = (PositionGroupRow) rowData;
        boolean portfolioHolder = sectionRow.isPortfolioHolder();
        boolean expanded = sectionRow.isExpanded();
        boolean chosen = StringUtils.areEqual(rowData.getId(), expandedRowId);
        if (portfolioHolder && expanded && !chosen) {
            rowData.setExpanded(false);
        }
    }

    /**
     * Replaces the model with a new list each time. Each section gets the previous section as its
     * parent. Only children of type 2 become subsections, and selected subsections start a logo
     * request. A partition without a row type is logged and skipped, and other types are ignored.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void buildTopSectionsRows() {
        topSectionsRowsData = new ArrayList<>();

        List<Partition> partitions = ZalbeVio.getPartitions();
        boolean debug = Control.isDebugEnabled();
        if (debug) {
            LOG.debug(" processSnapshotInUi() partitions=" + partitions);
        }
        if (partitions != null) {
            int partitionsNum = partitions.size();
            LOG.log(" partitionsNum=" + partitionsNum, true);
            SectionRow parentSection = null;
            for (Partition partition : partitions) {
                if (debug) {
                    LOG.debug("  next partition=" + partition);
                }

                Integer rowType = partition.getRowType();
                if (rowType != null) {
                    // row type: 1 - section, 2 - subsection, 4 - pie
                    if (rowType == 1) {
                        PartitionSectionData sectionData = new PartitionSectionData(partition, parentSection);
                        parentSection = sectionData;
                        List<Partition> childPartitions = partition.getChildren();
                        if (childPartitions != null) {
                            List<SubsectionRow> subsections = new ArrayList<>(childPartitions.size());
                            for (Partition childPartition : childPartitions) {
                                int childRowType = childPartition.getRowType();
                                if (childRowType == 2) {
                                    PartitionSubsectionData subsectionData = new PartitionSubsectionData(childPartition);
                                    subsections.add(subsectionData);
                                    if (subsectionData.isSelected()) {
                                        requestPartitionData(subsectionData);
                                    }
                                }
                            }
                            sectionData.setSubsections(subsections);
                        }

                        topSectionsRowsData.add(sectionData);
                    } else if (rowType == 4) {
                        PieRow pieRow = new PieRow("PIE", partition);
                        topSectionsRowsData.add(pieRow);
                    } else if (debug) {
                        LOG.debug("   unsupported row type: =" + rowType);
                    }
                } else {
                    LOG.err("no row type provided in partition: " + partition);
                }
            }
        }
    }

    /**
     * Requests the logo under the subsection's logo id. On success it posts an adapter refresh,
     * provided an adapter exists, and applies the logo data. A failure is only logged.
     */
    public final void requestPartitionData(PartitionSubsectionData subsectionData) {
        LogoRequests.requester.requestLogo(AppFacade.getPlatformAccess().getContext(), subsectionData.getLogoId(), new StringCallback() {
            @Override
            public void onResult(Object result) {
                TableCallbacks tableCallbacks = table.getAdapter();
                if (tableCallbacks != null) {
                    table.post(() -> tableCallbacks.notifyDataSetChanged());
                }
                IAPartitionLogoLoader.INSTANCE.applyLogo(((LogoRequests.LogoResult) result).getLogoData());
            }

            @Override
            public void onError2(String msg) {
                CommonUtils2.logError("IA Partition data request failed. Reason: " + msg);
            }
        });
    }

    /**
     * Drops the portfolio as well as the row state. The account and the subscription are
     * untouched.
     */
    public void cleanup() {
        portfolio = null;
        resetState();

        LOG.log("CymeRexLogic.cleanup() - destroyed", true);
    }

    /**
     * Clears the expanded key, partition handler, model and first position index, and moves the
     * viewport back to 0. The pending queue and the account stay as they are.
     */
    public final void resetState() {
        expandedRowKey = null;

        clearPartitionRows();
        topSectionsRowsData = null;

        viewCallback.resetExpandedRow();

        firstPositionIndex = -1;
        viewportPosition = 0;
        pendingExpand = false;

        if (Control.isDebugEnabled()) {
            LOG.debug("cleanupState(); set firstPositionIndex=-1; pendingPortfolioHolderExpand to false");
        }
    }

    /**
     * Empties the table and marks the snapshot as missing, so updates wait for the next snapshot.
     */
    public final void showLoading() {
        table.setState(ListState.LOADING, null);
        table.clearRows();
        setSnapshotReceived(false);
    }

    /**
     * Builds the rows from the model, without positions. Each top row is added, and its
     * subsections too when it is expanded or is the holder. It returns the holder row index, and a
     * matching subsection overrides a matching section. Example: expanded S1 with subsections A
     * and B, B being the holder, gives rows S1=0, A=1, B=2 and returns 2. For an expanded or
     * holder pie, the PieRow itself follows its wrapping row.
     */
    public final int addPartitionTreeRows(ItemList rows) {
        String portfolioHolderId = ZalbeVio.getPositionsHolderId();
        boolean debug = Control.isDebugEnabled();
        if (debug) {
            LOG.debug(" addPartitionTreeRows() portfolioHolderId=" + portfolioHolderId + "; topSectionsRowsData=" + this.topSectionsRowsData);
        }
        List<BaseTopRowData> topRows = this.topSectionsRowsData;
        int portfolioHolderIndex = -1;
        if (topRows != null) {
            for (BaseTopRowData topRowData : topRows) {
                if (debug) {
                    LOG.debug("  next topRowData=" + topRowData);
                }
                CymeRexRow topRow = new CymeRexRow(viewCallback, topRowData);
                rows.add(topRow);
                String topRowId = topRowData.getId();
                boolean topRowIsHolder = portfolioHolderId != null && StringUtils.areEqual(portfolioHolderId, topRowId);
                if (topRowIsHolder) {
                    portfolioHolderIndex = rows.size() - 1;
                }
                // Collapsed rows that are not the holder get no children.
                if (!topRowData.isExpanded() && !topRowIsHolder) {
                    continue;
                }
                if (debug) {
                    LOG.debug("   got expanded topRowData=" + topRowData);
                }
                topRow.setOpened(true);
                CymeRexRowType type = topRowData.getType();
                if (type == CymeRexRowType.SECTION && topRowData instanceof SectionRow) {
                    List<SubsectionRow> subsections = ((SectionRow) topRowData).getSubsections();
                    if (debug) {
                        LOG.debug("    subsections=" + subsections);
                    }
                    if (subsections != null) {
                        for (SubsectionRow subsectionData : subsections) {
                            if (debug) {
                                LOG.debug("     next subsectionData=" + subsectionData);
                            }
                            CymeRexRow subsectionRow = new CymeRexRow(viewCallback, subsectionData);
                            rows.add(subsectionRow);
                            String subsectionRowId = subsectionData.getId();
                            boolean subsectionIsHolder = portfolioHolderId != null && StringUtils.areEqual(portfolioHolderId, subsectionRowId);
                            if (debug) {
                                LOG.debug("      subsectionRowId=" + subsectionRowId + "; subsectionIsHolder=" + subsectionIsHolder);
                            }
                            if (subsectionIsHolder) {
                                portfolioHolderIndex = rows.size() - 1;
                                if (debug) {
                                    LOG.debug("       got portfolioHolderIndex=" + portfolioHolderIndex);
                                }
                            }
                            if (!subsectionData.isExpanded() && !subsectionIsHolder) {
                                continue;
                            }
                            subsectionRow.setOpened(true);
                        }
                    }
                    // Sections never reach the pie check below.
                    continue;
                }
                if (type == CymeRexRowType.PIE) {
                    rows.add((PieRow) topRowData);
                }
            }
        } else {
            LOG.err("addPartitionTreeRows error: m_topSectionsRowsData==null; portfolioHolderId=" + portfolioHolderId);
        }
        return portfolioHolderIndex;
    }

    /**
     * Inserts the holder's positions from the first position index onward and marks the holder
     * expanded. It is used when the expand could not be animated. A null holder adds nothing.
     */
    public final void populateWithRows(ItemList rows, PositionGroupRow portfolioHolder) {
        boolean debug = Control.isDebugEnabled();
        if (debug) {
            LOG.debug(" populateWithRows(), portfolioHolder=" + portfolioHolder + "; rows=" + rows);
        }
        if (portfolioHolder != null) {
            List<PositionData> positions = portfolioHolder.getPositions();
            int firstIndex = getFirstPositionIndex();
            int size = positions.size();
            if (debug) {
                LOG.debug("  firstPositionIndex=" + firstIndex + "; positions.size=" + size);
            }
            for (int i = 0; i < size; i++) {
                PositionData positionData = positions.get(i);
                rows.add(firstIndex + i, new CymeRexRow(viewCallback, positionData));
            }
            portfolioHolder.setExpanded(true);
        }
    }

    /**
     * Applies a full snapshot. The rows are rebuilt from the model, which is rebuilt from the
     * partitions first for a partition tree. The positions go into the holder model, and the table
     * is then set without them. The positions come in either through the animated holder expand or
     * directly through populateWithRows. Listeners are notified at the end.
     */
    public final void processPortfolioInUI(ZalbeVio portfolio, Position[] positions, int receivedViewportPosition, boolean onPartitionTree) {
        if (portfolio != this.portfolio) {
            LOG.debug("IGNORED processPortfolioInUI portfolio=" + portfolio + "; m_portfolio=" + this.portfolio);
            return;
        }
        boolean debug = Control.isDebugEnabled();
        int length = positions.length;
        LOG.log("processPortfolioInUI(zalbeVioCopy.len=" + length + ", viewportPosition=" + receivedViewportPosition + ", onPartitionTree="
                + onPartitionTree + ") snapshot. animationRunning=" + animationRunning + "; pendingPortfolioHolderExpand=" + pendingExpand, true);
        // Blocks viewport requests while the rows are replaced and scrolled.
        scrollBlocked = true;
        setSnapshotReceived(true);
        // The snapshot answers the outstanding request and ends the click wait window.
        requestTime = 0;
        table.onSnapshotStart();
        ItemList rows = new ItemList(length);
        if (onPartitionTree) {
            buildTopSectionsRows();
        }
        int portfolioHolderIndex = addPartitionTreeRows(rows);
        // No holder (-1) gives 0.
        firstPositionIndex = portfolioHolderIndex + 1;
        LOG.log(" PartitionTreeRows added. rows.num=" + rows.size() + "; portfolioHolderIndex=" + portfolioHolderIndex
                + "; set firstPositionIndex=" + firstPositionIndex, true);
        PositionGroupRow portfolioHolder = lookupPortfolioHolder(rows, portfolioHolderIndex);
        String portfolioHolderId;
        if (portfolioHolder == null) {
            portfolioHolderId = null;
        } else {
            portfolioHolderId = portfolioHolder.getId();
        }
        if (onPartitionTree) {
            updateLoadingPartition(portfolioHolderId);
            if (AlertDialogs.isEnabled() && !AppType.impact()) {
                String title = findSelectedSectionTitle(rows);
                if (!StringUtils.isEmpty(title)) {
                    viewCallback.setTitle(title);
                }
            }
        } else {
            // A snapshot without a partition tree clears the loading marks and collapses other
            // expanded holders.
            updateLoadingPartition(null);
            if (portfolioHolder != null) {
                clearPendingRows(portfolioHolderId);
            }
        }
        populatePortfolioHolder(positions, portfolioHolder);
        table.setRows(rows);
        boolean animated;
        if (portfolioHolderIndex != -1) {
            if (debug) {
                LOG.debug("  pendingPortfolioHolderExpand=" + pendingExpand + "; fireAnimateExpandCollapse portfolioHolderIndex=" + portfolioHolderIndex);
            }
            // Runs when the holder expand animation ends: it reopens the expanded row and scrolls
            // to the returned viewport. If the server returned a different position but the
            // requested one lies inside the returned frame, the requested one is used. Requested
            // 30, received 25 and height 20 give frame end 45, so it scrolls to 30 plus the first
            // index. Requested 10 with received 25 scrolls to 25 plus the first index.
            Runnable afterExpand = new Runnable() {
                @Override
                public void run() {
                    LOG.log("finished animated expand (animationEnd) for row " + portfolioHolderIndex + "; rows.num="
                            + table.getItems().size() + "; viewportPosition=" + receivedViewportPosition, true);
                    restoreExpandedPositionIfNeeded();
                    if (receivedViewportPosition > 0) {
                        int firstIndex = getFirstPositionIndex();
                        int positionToScroll = receivedViewportPosition + firstIndex;
                        if (lastRequestedViewportPosition != receivedViewportPosition) {
                            LOG.log("iserver returns different viewportPosition=" + receivedViewportPosition
                                    + " than requested m_lastRequestedViewportPosition=" + lastRequestedViewportPosition, true);
                            LOG.log(" m_viewportPosition=" + viewportPosition + "; m_viewportEndPosition="
                                    + viewportEndPosition + "; m_viewportHeight=" + viewportHeight, true);
                            int frameEnd = receivedViewportPosition + viewportHeight;
                            // the requested position is still inside of the returned frame
                            if (receivedViewportPosition < lastRequestedViewportPosition && lastRequestedViewportPosition <= frameEnd) {
                                LOG.log("  m_lastRequestedViewportPosition=" + lastRequestedViewportPosition
                                        + " is inside of returned by iserver positions frame [" + receivedViewportPosition + "..." + frameEnd
                                        + "] - scroll to requested position", true);
                                positionToScroll = lastRequestedViewportPosition + firstIndex;
                            }
                        }
                        LOG.log(" scrolling to positionToScroll=" + positionToScroll + " (firstPositionIndex=" + firstIndex
                                + " + viewportPosition=" + receivedViewportPosition + ")", true);
                        table.scrollTo(positionToScroll);
                    }
                    scrollBlocked = false;
                    pendingExpand = false;
                    notifyAnimationFinished();
                    if (debug) {
                        LOG.debug("  set pendingPortfolioHolderExpand to false");
                    }
                    processPendingRunnables();
                    viewCallback.showLoadingVeil(false);
                }
            };
            LOG.log(" starting animated expand for row " + portfolioHolderIndex, true);
            // The return value tells whether an animation actually started. If not, the positions
            // are inserted directly below.
            animated = table.animateExpand(true, portfolioHolderIndex, afterExpand);
            pendingExpand = true;
            if (debug) {
                LOG.debug("  set pendingPortfolioHolderExpand to true");
            }
            table.fireTableChanged();
        } else {
            animated = false;
        }
        if (!animated) {
            LOG.debug(" no UI to animate expand");
            // Positions are inserted into the rows now on the table, not into the local list built
            // above.
            populateWithRows(table.getItems(), portfolioHolder);
            restoreExpandedPositionIfNeeded();
            table.fireTableChanged();
            table.scrollTo(getFirstPositionIndex() + receivedViewportPosition);
            scrollBlocked = false;
            pendingExpand = false;
            if (debug) {
                LOG.debug("  set pendingPortfolioHolderExpand to false");
            }
            processPendingRunnables();
        }
        viewCallback.onSnapshotProcessed(onPartitionTree);
        notifyChanged(this.portfolio);
    }

    /**
     * If an expand animation was still waiting, its cleanup runs now so the remaining rows get
     * inserted. Search and expand flags are cleared and the animation is finished before the base
     * class activates.
     */
    @Override
    public void onActivate() {
        if (Control.isDebugEnabled()) {
            LOG.debug("unbind() -> setAnimationFinished");
        }
        if (afterExpandAnimationCallback != null) {
            LOG.debug("unbind while running ExpandAnimation. run afterExpandAnimationCallback");
            afterExpandAnimationCallback.run();
        }
        pendingExpandAfterSearch = null;
        pendingExpand = false;
        notifyAnimationFinished();
        super.onActivate();
    }

    @Override
    public void onColumnsChanged() {
        // Keeps the viewport, because reset is false.
        resubscribe(false);
    }

    /**
     * Collapses a row without animation and without any request. A section also removes its
     * subsections, while a subsection stops at the next subsection. The row must carry group data.
     */
    public void collapsePartition(int index) {
        ItemList tokens = table.getItems();
        CymeRexRow item = (CymeRexRow) tokens.getRow(index);

        boolean debug = Control.isDebugEnabled();
        if (debug) {
            LOG.debug("collapsePartition(index=" + index + ") row: " + item);
        }

        BaseTopRowData baseSectionData = item.getGroupData();
        if (debug) {
            LOG.debug("  baseSectionData: " + baseSectionData);
        }

        boolean expanded = baseSectionData.isExpanded();
        if (debug) {
            LOG.debug("   expanded: " + expanded);
        }
        if (expanded) {
            CymeRexRowType rowType = item.resolveType();
            boolean top = rowType == CymeRexRowType.SECTION;
            if (debug) {
                LOG.debug("    already expanded. type= " + rowType + "; collapseSubsections=" + top);
            }
            List<CymeRexRow> rowsToRemove = collectRowsAfter(index, tokens, top);
            int maxAllowedRowsToRemove = rowsToRemove.size();
            if (debug) {
                LOG.debug(" collected " + maxAllowedRowsToRemove + " rowsToCollapse");
            }
            if (maxAllowedRowsToRemove > 0) {
                removeRows(tokens, rowsToRemove);
                table.fireTableChanged();
            }
            baseSectionData.setExpanded(false);
        }
    }

    /**
     * For each expanded section it appends the id, a field separator, the partition tree key and
     * an entry separator. Each expanded subsection of it follows with the subsection tree key.
     * Subsections of collapsed sections are skipped. It returns null when there is no model, and
     * an empty string when nothing is expanded.
     */
    public String buildExpandedRowsKey() {
        if (topSectionsRowsData == null) {
            return null;
        }
        StringBuilder expandedRows = new StringBuilder();
        for (BaseTopRowData baseTopRowData : topSectionsRowsData) {
            if ((baseTopRowData.getType() == CymeRexRowType.SECTION) && (baseTopRowData instanceof SectionRow)) {
                SectionRow sectionRow = (SectionRow) baseTopRowData;
                if (sectionRow.isExpanded()) {
                    expandedRows.append(baseTopRowData.getId());
                    expandedRows.append(FixUtils.FIELD_SEPARATOR);
                    expandedRows.append(getPartitionTreeKey());
                    expandedRows.append(FixUtils.ENTRY_SEPARATOR);

                    List<SubsectionRow> subsections = sectionRow.getSubsections();
                    if (subsections != null) {
                        for (BaseTopRowData subsectionData : subsections) {
                            if (subsectionData.isExpanded()) {
                                expandedRows.append(subsectionData.getId());
                                expandedRows.append(FixUtils.FIELD_SEPARATOR);
                                expandedRows.append(getSubsectionTreeKey());
                                expandedRows.append(FixUtils.ENTRY_SEPARATOR);
                            }
                        }
                    }
                }
            }
        }
        return expandedRows.toString();
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        // Passing true also removes the account listener.
        unsubscribeData(true);
    }

    @Override
    public boolean isSubscribed() {
        return account != null;
    }

    /**
     * A portfolio listener bound to this logic; the update tasks it hands on reach the logic
     * through it.
     */
    public abstract class PortfolioListener extends PortfolioListenerAdapter {
        /**
         * Outer logic of this listener, exposed so code holding only the listener can reach it.
         */
        public final CymeRexLogic logic = CymeRexLogic.this;
    }

    /**
     * Each data callback posts a task to the table, so processing happens on the UI thread. The
     * task carries the portfolio so its UI method can drop stale updates. Sort and collapse
     * notices go to the UI callbacks directly, without posting.
     */
    public class IntZalbeVioListener extends PortfolioListener {

        @Override
        public void onPortfolio(final ZalbeVio portfolio, final Position[] positions, final int viewportPosition, final boolean hasSectionData) {
            if (Control.isDebugEnabled()) {
                LOG.debug("IntZalbeVioListener.onPortfolio(#" + System.identityHashCode(this) + ") positions.len=" + positions.length +
                        "; viewportPosition=" + viewportPosition +
                        "; onPartitionTree=" + hasSectionData);
            }
            table.post(new PortfolioUpdateTask(hasSectionData, positions, viewportPosition, portfolio));
        }

        @Override
        public void onPortfolioSort(ZalbeVio zalbeVio) {
            viewCallback.onSortChanged();
        }

        @Override
        public void onPartitionChanged(final ZalbeVio portfolio, final Partition partition) {
            if (Control.isDebugEnabled()) {
                LOG.debug("IntZalbeVioListener.onPartitionChanged() partition=" + partition);
            }
            table.post(new PartitionUpdateTask(portfolio, partition));
        }

        @Override
        public void onPortfolioCollapsed(ZalbeVio zalbeVio, Partition responsePartition) {
            viewCallback.resetExpandedRow();
        }

        @Override
        public void onPositionAdded(final ZalbeVio portfolio, final Position position, final int index) {
            if (Control.isDebugEnabled()) {
                LOG.debug("IntZalbeVioListener.onPositionAdded() index=" + index);
            }
            table.post(new PositionAddTask(index, portfolio, position));
        }

        @Override
        public void onPositionChanged(ZalbeVio zalbeVio, final Position position, final int i) {
            table.post(new PositionUpdateTask(zalbeVio, position, i));
        }

        @Override
        public void onPositionsChanged(ZalbeVio portfolio, PortfolioSelection update) {
            if (Control.isDebugEnabled()) {
                LOG.debug("IntZalbeVioListener.onPositionsChanged()");
            }
            table.post(new MultiplePositionsUpdateTask(portfolio, update));
        }

        @Override
        public void fullSynch() {
        }

        @Override
        public void onPositionRemoved(final ZalbeVio portfolio, final int index) {
            if (Control.isDebugEnabled()) {
                LOG.debug("IntZalbeVioListener.onPositionRemoved() index=" + index);
            }
            table.post(new PositionRemoveTask(index, portfolio));
        }

        @Override
        public void symbolSearch(final ZalbeVio portfolio, final Integer symbolIndex) {
            if (Control.isDebugEnabled()) {
                LOG.debug("IntZalbeVioListener.symbolSearch() symbolIndex=" + symbolIndex);
            }
            // A null index is dropped here, because processSymbolSearchInUI unboxes it.
            if (symbolIndex != null) {
                table.post(new SymbolSearchTask(portfolio, symbolIndex));
            }
        }

        @Override
        public void fail(final String text, final boolean showToast) {
            if (Control.isDebugEnabled()) {
                LOG.debug("IntZalbeVioListener.fail() failText=" + text);
            }
            table.post(new Runnable() {
                @Override
                public void run() {
                    // With showToast the text shows as a short toast if an adapter exists.
                    // Otherwise the table switches to the error state with the text.
                    if (showToast) {
                        TableCallbacks adapter = table.getAdapter();
                        if (adapter != null) {
                            Toast.makeText(adapter.getContext(), text, Toast.LENGTH_SHORT).show();
                        } else {
                            LOG.err("IntZalbeVioListener.fail() can't show the toast. Adapter is missing");
                        }
                    } else {
                        table.setState(ListState.ERROR, text);
                        table.fireTableChanged();
                    }
                }

                @Override
                public String toString() {
                    return "CymeRexLogic.onPositionFail";
                }
            });
        }

        @Override
        public void forceViewportMove(final boolean showLoadingVeilAfterSearch) {
            if (Control.isDebugEnabled()) {
                LOG.debug("IntZalbeVioListener.forceViewportMove()");
            }
            table.post(new Runnable() {
                @Override
                public void run() {
                    forceViewportMoveInUI(showLoadingVeilAfterSearch);
                }

                @Override
                public String toString() {
                    return "CymeRexLogic.forceViewportMove";
                }
            });
        }
    }

    /**
     * Does nothing while animating or pending. The queue is copied and cleared under the lock and
     * run outside it, so a runnable may queue again, as a deferred resubscribe does. Without an
     * account the copy is just discarded. A runnable that throws is logged, and the next one still
     * runs.
     */
    public final void processPendingRunnables() {
        if (!AppState.isUiThread()) {
            LOG.error("processPending() should be called in UI thread.", new Exception("Trace"));
        }
        LOG.log("processPending() animationRunning=" + animationRunning + "; pendingPortfolioHolderExpand=" + pendingExpand +
                "; pending.size=" + pendingRunnables.size(), true);
        if (!isAnimatingOrPending()) {
            boolean debug = Control.isDebugEnabled();
            List<Runnable> pending;
            synchronized (pendingRunnables) {
                if (pendingRunnables.isEmpty()) {
                    if (debug) {
                        LOG.debug(" no Pendings to process");
                    }
                    return;
                }
                pending = new ArrayList<>(pendingRunnables);
                pendingRunnables.clear();
            }
            if (account == null) {
                LOG.debug("processPending() on un_subscribed logic - just clean pendings");
            } else {
                if (debug) {
                    LOG.debug(" processing " + pending.size() + " Pendings");
                }
                if (!pending.isEmpty()) {
                    int num = pending.size();
                    for (int i = 0; i < num; i++) {
                        Runnable runnable = pending.get(i);
                        try {
                            if (debug) {
                                LOG.debug(" *** processing pending " + i + " of " + num + " " + runnable);
                            }
                            runnable.run();
                        } catch (Exception e) {
                            LOG.error("Error processing pending: " + buildExpandedRowsKey(), e);
                        }
                    }
                    if (debug) {
                        LOG.debug("processed " + pending.size() + " pending");
                    }
                }
            }
        }
    }

    public final void addPending(PendingRunnable pendingRunnable) {
        synchronized (pendingRunnables) {
            pendingRunnables.add(pendingRunnable);
            LOG.log(" added pending. now pending size=" + pendingRunnables.size() + "; runnable=" + pendingRunnable, true);
        }
    }

    /**
     * Computes the row index from the model in the same order as the rows: each top row counts 1,
     * and an expanded section adds its subsections and then its own positions. An expanded
     * subsection that is not loading adds its positions. Example: S0 collapsed, then S1 expanded
     * with A (expanded, 3 positions) and B gives S0=0, S1=1, A=2, B=6. It returns -1 if not found.
     */
    public final int findPartitionRowIndex(Partition partition) {
        String partitionRowId = partition.getPartitionId();
        List<BaseTopRowData> topRows = topSectionsRowsData;
        if (topRows != null) {
            int nextRowIndex = 0;
            for (BaseTopRowData baseTopRowData : topRows) {
                if (StringUtils.areEqual(partitionRowId, baseTopRowData.getId())) {
                    return nextRowIndex;
                }
                nextRowIndex++;
                boolean expanded = baseTopRowData.isExpanded();
                if (expanded) {
                    SectionRow sectionData = (SectionRow) baseTopRowData;
                    List<SubsectionRow> subsections = sectionData.getSubsections();
                    if (subsections != null) {
                        for (SubsectionRow subsection : subsections) {
                            if (StringUtils.areEqual(partitionRowId, subsection.getId())) {
                                return nextRowIndex;
                            }
                            nextRowIndex++;
                            boolean subExpanded = subsection.isExpanded();
                            boolean loading = subsection.isLoading();
                            if (subExpanded && !loading) {
                                List<PositionData> positions = subsection.getPositions();
                                if (positions != null) {
                                    nextRowIndex += positions.size();
                                }
                            }
                        }
                    }
                    List<PositionData> positions = sectionData.getPositions();
                    if (positions != null) {
                        nextRowIndex += positions.size();
                    }
                }
            }
        } else {
            LOG.err("no topSectionsRowsData to get index of partition " + partition);
        }
        return -1;
    }

    /**
     * Logs the model as the same row walk that findPartitionRowIndex uses, with the index of each
     * row.
     */
    public final void logRowTree() {
        LOG.err("logIntTree()");
        int rowIndex = 0;
        List<BaseTopRowData> topRows = topSectionsRowsData;
        if (topRows != null) {
            for (BaseTopRowData baseTopRowData : topRows) {
                LOG.err(" [" + rowIndex + "] : " + baseTopRowData);
                rowIndex++;
                boolean expanded = baseTopRowData.isExpanded();
                if (expanded) {
                    SectionRow sectionData = (SectionRow) baseTopRowData;
                    List<SubsectionRow> subsections = sectionData.getSubsections();
                    if (subsections != null) {
                        for (SubsectionRow subsection : subsections) {
                            LOG.err(" [" + rowIndex + "] :  " + subsection);
                            rowIndex++;
                            boolean subExpanded = subsection.isExpanded();
                            boolean loading = subsection.isLoading();
                            if (subExpanded && !loading) {
                                List<PositionData> positions = subsection.getPositions();
                                if (positions != null) {
                                    LOG.err(" [" + rowIndex + "] :   + " + positions.size() + " positions");
                                    rowIndex += positions.size();
                                }
                            }
                        }
                    }
                    List<PositionData> positions = sectionData.getPositions();
                    if (positions != null) {
                        LOG.err(" [" + rowIndex + "] :  + " + positions.size() + " positions");
                        rowIndex += positions.size();
                    }
                }
            }
        } else {
            LOG.err(" no topSectionsRowsData");
        }
        LOG.err(" [" + rowIndex + "] : END");
    }

    public boolean hasSingleSection() {
        List<BaseTopRowData> topRows = topSectionsRowsData;
        // True for zero or one top rows, false when there is no model.
        return topRows != null && topRows.size() < 2;
    }

    // Entry points of the update tasks that reach a logic through its PortfolioListener.

    public static PrefixedLogger2 getLog() {
        return LOG;
    }

    public static boolean shouldDeferRequest(CymeRexLogic logic, String requestName) {
        // Lets code that holds only a logic reference use the instance method; the same holds for
        // the forwarding methods below.
        return logic.shouldDeferRequest(requestName);
    }

    public static void addPendingRunnable(CymeRexLogic logic, PendingRunnable pendingRunnable) {
        logic.addPending(pendingRunnable);
    }

    public static ZalbeVio getPortfolio(CymeRexLogic logic) {
        return logic.portfolio;
    }

    public static BaseTableModel getTable(CymeRexLogic logic) {
        return logic.table;
    }

    public static boolean isAnimationRunning(CymeRexLogic logic) {
        return logic.animationRunning;
    }

    public static boolean isPendingExpand(CymeRexLogic logic) {
        return logic.pendingExpand;
    }

    /** Sets animationRunning, as the expand animation's end callback does. */
    public static void afterExpandAnimationCallback(CymeRexLogic logic, boolean animationRunning) {
        logic.animationRunning = animationRunning;
    }

    /**
     * Sets the flag directly, without processing the queue.
     */
    public static void setPendingPortfolioHolderExpand(CymeRexLogic logic, boolean pendingExpand) {
        logic.pendingExpand = pendingExpand;
    }

    public static void scrollToPosition(CymeRexLogic logic, int row) {
        logic.table.scrollTo(row);
    }

    public static void processPortfolioHolderUpdate(CymeRexLogic logic, ZalbeVio portfolio, Position[] positions, int viewportPosition, boolean onPartitionTree) {
        // Runs the snapshot handling directly, so the caller must already be on the UI thread; the
        // methods below likewise.
        logic.processPortfolioInUI(portfolio, positions, viewportPosition, onPartitionTree);
    }

    public static void processPortfolioUpdate(CymeRexLogic logic, ZalbeVio portfolio, PortfolioSelection update) {
        logic.processMultiplePositionsUpdateInUI(portfolio, update);
    }

    public static void processPartitionUpdate(CymeRexLogic logic, ZalbeVio portfolio, Partition partition) {
        logic.processPartitionUpdateInUI(portfolio, partition);
    }

    public static void processPositionAdd(CymeRexLogic logic, ZalbeVio portfolio, Position position, int index) {
        logic.processPositionAddInUI(portfolio, position, index);
    }

    public static void processPositionDelete(CymeRexLogic logic, ZalbeVio portfolio, int index) {
        logic.processPositionDeleteInUI(portfolio, index);
    }

    public static void processPositionUpdate(CymeRexLogic logic, ZalbeVio portfolio, Position position, int index) {
        logic.processPositionUpdateInUI(portfolio, position, index);
    }

    public static void processSymbolSearch(CymeRexLogic logic, ZalbeVio portfolio, Integer symbolIndex) {
        logic.processSymbolSearchInUI(portfolio, symbolIndex);
    }

    /**
     * Queue entry that carries a priority bit mask. The default 0 matches no mask in
     * removePendingRunnables.
     */
    public abstract static class PendingRunnable implements Runnable {

        public int getPriority() {
            return 0;
        }
    }

    /**
     * Adapts a Partition to row info. setPartition swaps the partition under an existing row, so
     * values read later come from the new partition.
     */
    public abstract static class PartitionRowBase implements GroupRowInfo {
        public Partition partition;

        public PartitionRowBase(Partition partition) {
            this.partition = partition;
        }

        @Override
        public String getWeight() {
            return partition.getValues().getWeight();
        }

        @Override
        public boolean isPositive() {
            return partition.getValues().isPositive();
        }

        @Override
        public String getPnl() {
            // The daily P&L setting is read on each call, so a settings change shows without
            // rebuilding the rows.
            return AppFacade.settings().isDailyPnl() ?
                    partition.getValues().getDailyPnl() : partition.getValues().getUnrealizedPnl();
        }

        @Override
        public int getColor() {
            // a partition may come without a color
            String color = partition.getColor();
            return (color == null) ? Color2.DEFAULT : Color2.parse(color);
        }

        @Override
        public boolean isSummary() {
            return partition.isSummary();
        }

        @Override
        public boolean isHighlighted() {
            return partition.isHighlighted();
        }

        @Override
        public boolean isDelayed() {
            return partition.getValues().isDelayed();
        }

        @Override
        public String getId() {
            return partition.getPartitionId();
        }

        @Override
        public String getMarketValue() {
            return partition.getValues().getMarketValue();
        }

        @Override
        public String getTitle() {
            return partition.getName();
        }

        @Override
        public void setPartition(Partition partition) {
            this.partition = partition;
        }

        @Override
        public void applyPartition(Partition partition) {
            // Goes through setPartition, so a subclass override such as the section holder's field
            // update also runs.
            setPartition(partition);
        }

        /** The row id: the partition's id. */
        @Override
        public String getName() {
            return partition.getPartitionId();
        }

        @Override
        public String getGroupId() {
            return partition.getPartitionId();
        }

        @Override
        public String getGroupName() {
            return partition.getName();
        }

        @Override
        public String getSubtitle() {
            return partition.getDescription();
        }

        /** The partition's own data is complete as sent; the row keeps its loading state itself. */
        @Override
        public boolean isLoading() {
            return false;
        }

        /** A summary partition neither opens nor takes clicks. */
        @Override
        public boolean isExpandable() {
            return !partition.isSummary();
        }

        @Override
        public boolean isSelectable() {
            return !partition.isSummary();
        }

        /** The partition that holds the positions opens expanded. */
        @Override
        public boolean isExpandedByDefault() {
            return StringUtils.areEqual(partition.getPartitionId(), ZalbeVio.getPositionsHolderId());
        }

        /** Top-level partitions have level 0, the ones under a parent level 1. */
        @Override
        public int getIndentLevel() {
            return StringUtils.isEmpty(partition.getParentId()) ? 0 : 1;
        }
    }

    public static class PartitionSectionData extends SectionRow {

        public PartitionSectionData(Partition partition, SectionRow parentSection) {
            super(new PartitionSectionHolder(partition), parentSection);
        }

        @Override
        public String toString() {
            return "PartitionSectionData[id=" + getId() + ", expanded=" + isExpanded() + "]";
        }

        /**
         * Section info backed by a partition. fields is derived from the partition and refreshed
         * whenever the partition changes.
         */
        public static class PartitionSectionHolder extends PartitionRowBase implements SectionInfo {

            public final PartitionRowFields fields;

            public PartitionSectionHolder(Partition partition) {
                super(partition);

                this.fields = new PartitionRowFields(partition);
            }

            @Override
            public int getSectionColor() {
                String color = partition.getSectionColor();
                // A null or empty color gives the section default.
                return StringUtils.isEmpty(color) ? Color2.SECTION_DEFAULT : Color2.parse(color);
            }

            @Override
            public boolean isHolder() {
                return partition.isHolder();
            }

            @Override
            public String getDescription() {
                return partition.getDescription();
            }

            @Override
            public String getTitle() {
                // A shared portfolio shows the partition name, and one specific name is replaced
                // by a localized string. A section that is not shared shows a fixed localized
                // title.
                String title;
                if (isSharedPortfolio()) {
                    title = partition.getName();
                    if (StringUtils.areEqual(title, "My Investments")) {
                        title = Strings.get(StringIds.my_investments);
                    }
                } else {
                    title = Strings.get(StringIds.section_title);
                }
                return title;
            }

            public boolean isSharedPortfolio() {
                return partition.isShared();
            }

            @Override
            public boolean isSectionExpandable() {
                return isExpandable();
            }

            @Override
            public int getLevel() {
                return getIndentLevel();
            }

            @Override
            public String getHeader() {
                return getTitle();
            }

            @Override
            public PartitionRowFields getFields() {
                return fields;
            }

            @Override
            public void setPartition(Partition partition) {
                // Keeps fields in step with the new partition.
                super.setPartition(partition);
                this.fields.update(partition);
            }
        }
    }

    public static class PartitionSubsectionData extends SubsectionRow {

        public PartitionSubsectionData(Partition partition) {
            super(new PartitionSubsectionHolder(partition));
        }

        @Override
        public String toString() {
            return "PartitionSubsectionData[id=" + getId() + ", expanded=" + isExpanded() + "]";
        }

        /**
         * Subsection info backed by a partition. Its color is 0 whatever color the partition has.
         */
        public static class PartitionSubsectionHolder extends PartitionRowBase implements SubsectionInfo {
            public PartitionSubsectionHolder(Partition partition) {
                super(partition);
            }

            @Override
            public int getColor() {
                return 0;
            }

            @Override
            public String getLabel() {
                return partition.getValues().getLabel();
            }

            @Override
            public String getSecondaryPnl() {
                return partition.getValues().getUnrealizedPnl();
            }

            @Override
            public String getSubsectionTitle() {
                return getTitle();
            }

            @Override
            public String getSubsectionSubtitle() {
                return getLabel();
            }

            @Override
            public String getAccountId() {
                return partition.getValues().accountId();
            }

            @Override
            public boolean isReadOnly() {
                // A partition that cannot be closed is read-only.
                return !partition.getValues().isClosable();
            }

            @Override
            public boolean isRestricted() {
                return partition.getValues().isHidden();
            }
        }

        /** The logo of the partition's account: its account id, else the partition id. */
        public String getLogoId() {
            // The cast holds because the constructor creates the info as a
            // PartitionSubsectionHolder.
            Partition partition = ((PartitionSubsectionHolder) info).partition;
            String accountId = partition.getValues().accountId();
            return StringUtils.isNotEmpty(accountId) ? accountId : partition.getPartitionId();
        }
    }

    /**
     * Carries one batch update to the UI thread; the tasks below do the same for their own update
     * types.
     */
    private class MultiplePositionsUpdateTask implements Runnable {

        private final ZalbeVio portfolio;
        private final PortfolioSelection update;

        public MultiplePositionsUpdateTask(ZalbeVio portfolio, PortfolioSelection update) {
            this.portfolio = portfolio;
            this.update = update;
        }

        @Override
        public void run() {
            processMultiplePositionsUpdateInUI(portfolio, update);
        }
    }

    private class PortfolioUpdateTask implements Runnable {

        private final boolean onPartitionTree;
        private final Position[] positions;
        private final int viewportPosition;
        private final ZalbeVio portfolio;

        public PortfolioUpdateTask(boolean onPartitionTree, Position[] positions, int viewportPosition, ZalbeVio portfolio) {
            this.onPartitionTree = onPartitionTree;
            this.positions = positions;
            this.viewportPosition = viewportPosition;
            this.portfolio = portfolio;
        }

        @Override
        public void run() {
            processPortfolioInUI(portfolio, positions, viewportPosition, onPartitionTree);
        }
    }

    private class PartitionUpdateTask implements Runnable {

        private final Partition partition;
        private final ZalbeVio portfolio;

        public PartitionUpdateTask(ZalbeVio portfolio, Partition partition) {
            this.portfolio = portfolio;
            this.partition = partition;
        }

        @Override
        public void run() {
            processPartitionUpdateInUI(portfolio, partition);
        }
    }

    private class PositionAddTask implements Runnable {

        private final int index;
        private final ZalbeVio portfolio;
        private final Position zalbeVioData;

        public PositionAddTask(int index, ZalbeVio portfolio, Position zalbeVioData) {
            this.index = index;
            this.portfolio = portfolio;
            this.zalbeVioData = zalbeVioData;
        }

        @Override
        public void run() {
            processPositionAddInUI(portfolio, zalbeVioData, index);
        }
    }

    /**
     * Its priority 1 lets removePendingRunnables drop it with a mask that has bit 1 set, if it was
     * queued.
     */
    private class PositionChangeTask extends PendingRunnable {

        private final PortfolioHolder update;

        public PositionChangeTask(PortfolioHolder update) {
            this.update = update;
        }

        @Override
        public void run() {
            // Fires a full table change before handing the update to the UI callbacks.
            table.fireTableChanged();
            viewCallback.updatePosition(update);
        }

        @Override
        public int getPriority() {
            return 1;
        }
    }

    private class PositionRemoveTask implements Runnable {

        private final int index;
        private final ZalbeVio portfolio;

        public PositionRemoveTask(int index, ZalbeVio portfolio) {
            this.index = index;
            this.portfolio = portfolio;
        }

        @Override
        public void run() {
            processPositionDeleteInUI(portfolio, index);
        }
    }

    private class PositionUpdateTask implements Runnable {

        private final Position position;
        private final int index;
        private final ZalbeVio portfolio;

        public PositionUpdateTask(ZalbeVio portfolio, Position position, int index) {
            this.position = position;
            this.index = index;
            this.portfolio = portfolio;
        }

        @Override
        public void run() {
            processPositionUpdateInUI(portfolio, position, index);
        }
    }

    private class SymbolSearchTask implements Runnable {

        private final Integer symbolIndex;
        private final ZalbeVio portfolio;

        public SymbolSearchTask(ZalbeVio portfolio, Integer symbolIndex) {
            this.symbolIndex = symbolIndex;
            this.portfolio = portfolio;
        }

        @Override
        public void run() {
            processSymbolSearchInUI(portfolio, symbolIndex);
        }
    }
}
