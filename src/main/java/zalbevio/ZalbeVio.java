/*
 * Keeps a client-side copy of one account's portfolio for one portfolio type. It sends subscribe,
 * viewport, sort, jump, value, select and filter messages through Control's command submission,
 * and turns the frames that come back into PortfolioListener callbacks. subscribe creates a
 * MainProcessor and a Storage and sends the query; every other public request returns early while
 * m_subscription is null, so subscribe must run first. MainProcessor.removeItem takes each frame,
 * checks its generation id, and applies snapshots, viewport moves and single-row changes to
 * Storage, which holds one holder per list index and marks which are live. The partition tree
 * lives in Control's portfolio settings and is read through the static snapshot helpers.
 */
package zalbevio;

import app.logging.Logger;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import app.strings.LocalizedStrings;
import app.impact.icons.FlagSet;
import app.impact.icons.TagBitmask;

import control.AppContext;
import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import account.Account;
import portfolio.Partition;
import portfolio.Position;

import utils.CommonUtils2;
import utils.ListenerList;
import utils.PrefixedLogger2;
import utils.TimerThread;

public class ZalbeVio {

	/**
	 * Sort options given to subscribe, resent with m_sortType and m_reverseSort in every
	 * full-synch filter request; sort() does not change them.
	 */
	private Boolean                    m_absSorted;
	private final Account              m_account;
	/**
	 * The identity hash in the prefix tells apart log lines from several instances.
	 */
	private final Logger               log                    = new PrefixedLogger2("ZalbeVio@" + hashCode());
	/**
	 * Read each time createCommand builds a handler, so setMode affects only commands sent
	 * afterwards.
	 */
	private Mode                       m_mode                 = Mode.NON_PARTITIONED;
	private final ZalbeVioType       m_portfolioType;
	//listener management
	private final ListenerList         m_listeners            = new ListenerList();
	/**
	 * Replaced on each subscribe; its subscribed flag blocks viewport moves until a snapshot frame
	 * has been accepted.
	 */
	private MainProcessor          m_processor;
	/**
	 * Non-null means subscribed; every public request checks it, and the last listener leaving
	 * sets it back to null.
	 */
	private PortfolioMessage            m_subscription;
	//position storage
	private Storage                    m_storage;
	//sorting
	private PortfolioSorting           m_sortType;
	private Boolean                    m_reverseSort;
	//viewport
	private int                        m_lastMoveViewportRequested;
	/**
	 * At most one delayed move is pending; each new request cancels it before deciding.
	 */
	private TimerThread                m_viewportTimer;
	//partitioning
	private final List                 m_partitionRowIds      = new ArrayList();
	/**
	 * Set from the currency field of snapshot frames that carry partition row ids.
	 */
	private String                     m_holderId;
	/**
	 * Id of the last command submitted to Control; sendCommand releases it before submitting the
	 * next, so one instance holds one command at a time.
	 */
	private String                     m_commandId;

    /**
     * A null account is logged as an error but not rejected; construction goes on, and subscribe
     * then sends a null account code.
     */
    public ZalbeVio(Account account, ZalbeVioType portfolioType) {
        log.info(".new account:" + account + " portfolioType: " + portfolioType);
        if(account == null){
            log.error("Attempt to create ZalbeVio with null account", new IllegalArgumentException("Account is null"));
        }
        m_account = account;
        m_portfolioType = portfolioType;
    }

	/**
	 * Decides whether a viewport move needs a server message. It drops requests made before
	 * subscribe, with a negative position, or before the processor has seen a snapshot. Unforced
	 * moves inside the live area are ignored because Storage already has those rows. A forced move
	 * to a new position is sent at once; anything else waits 100 ms. Example: unforced moves to
	 * 40, 60 and 80 within 100 ms, all outside the live area, each cancel the previous timer, so
	 * only 80 is sent.
	 */
	public void requestMoveViewport2(final int viewportPos, final boolean forced) {
		final boolean debugEnabled = Control.isDebugEnabled();
		if (debugEnabled) {
			log.debug( "ZalbeVio requestMoveViewport() viewportPos=" + viewportPos + "; forced=" + forced + "; m_lastMoveViewportRequested="
					+ m_lastMoveViewportRequested);
		}
		if (m_subscription == null) {
			log.warn("Move viewport attempt on unsubscribed portfolio!");
			return;
		}
		if (viewportPos < 0) {
			log.warn("Invalid viewport position" + viewportPos);
			return;
		}
		if (m_processor != null) {
			if (!m_processor.subscribed) {
				log.debug("Skip viewport move due to missing snapshot! pos:" + viewportPos);
				return;
			}
		}
        // The cancel happens before the live-area test, so even an ignored request discards a
        // pending delayed move.
        if (m_viewportTimer != null) {
			m_viewportTimer.cancel();
			m_viewportTimer = null;
		}

		// m_storage exists here because m_subscription is set only by subscribe, which creates it.
		if (!forced && m_storage.isInLiveArea(viewportPos)) {
			if (debugEnabled) {
				log.debug(" ignored - still in live area - do nothing");
			}
		} else {
			if (forced && m_lastMoveViewportRequested != viewportPos) {
				if (debugEnabled) {
					log.debug(" requestMoveViewportInt...");
				}
				sendViewportMove(viewportPos);
			} else {
				if (debugEnabled) {
					log.debug(" timer.runLater requestMoveViewportInt(viewportPos=" + viewportPos + ")...");
				}
				// The task reuses the debug flag read when the request was made and sends whatever
				// viewportPos was captured.
				m_viewportTimer = TimerThread.startOnce(  "UPorfolioMoveTimer",100, new Runnable() {
					@Override
					public void run() {
						if (debugEnabled) {
							log.debug(" requestMoveViewportInt delayed...");
						}
						sendViewportMove(viewportPos);
					}
				});
			}
		}
	}

	/**
	 * The position is recorded after sending; the forced-move test in requestMoveViewport2
	 * compares against it.
	 */
	private void sendViewportMove(final int viewportPos) {
		sendRequest(PortfolioMessage.createViewportMoveMessage(m_portfolioType, viewportPos));
		m_lastMoveViewportRequested = viewportPos;
	}

	/**
	 * Builds a select message from partition row ids, using the partition tree held by Control.
	 * Collapse-only tells listeners about the collapse at once and sends a null holder id. Expand
	 * needs the partition to exist; the holder id comes from the snapshot, or becomes the expanded
	 * row when the partition says so. Example: holder "P1", expand "P2" with changePartitionHolder
	 * true gives holder "P2", equal to the expanded row, so the processor flags are reset; without
	 * that flag the holder stays "P1" and nothing is reset.
	 */
	public void requestPartitionExpandCollapse(String expandPartitionRowId, String collapsePartitionRowId) {
		final boolean debugEnabled = Control.isDebugEnabled();
		if (debugEnabled) {
			log.debug( "ZalbeVio.requestPartitionExpandCollapse() expandPartitionRowId=" + expandPartitionRowId
					+ "; collapsePartitionRowId=" + collapsePartitionRowId);
		}
		if (m_subscription == null) {
			log.warn("PartitionExpandCollapse attempt on unsubscribed portfolio!");
			return;
		}
		PartitionStorage controlSnapshot = getCurrentSnapshot();
		if (controlSnapshot == null) {
			return;
		}
		String positionsHolderId = null;
		if (expandPartitionRowId == null) {
			if (collapsePartitionRowId == null) {
				log.warn( "requestPartitionExpandCollapse error. both are null: expandPartitionRowId=" + expandPartitionRowId
						+ "; collapsePartitionRowId=" + collapsePartitionRowId);
				return;
			} else {
				//just collapse
				if (debugEnabled) {
					log.debug(" just collapsing collapsePartitionRowId=" + collapsePartitionRowId);
				}
				Partition partition = controlSnapshot.getPartition(collapsePartitionRowId);
				if(partition != null) {
	                // Listeners hear of the collapse before the server answers; the request is
	                // still sent below.
	                queuePartitionCollapsed(partition);
				}
			}
		} else {
            Partition partition = controlSnapshot.getPartition(expandPartitionRowId);
			if (partition == null) {
				log.warn("requestPartitionExpandCollapse error. not found partition with expandPartitionRowId=" + expandPartitionRowId);
				return;
			}
			if (debugEnabled) {
				log.debug(" partition=" + partition);
			}
			boolean changePartitionHolder = partition.isChangePartitionHolder();
			positionsHolderId = controlSnapshot.getPositionsHolderId();
			if (debugEnabled) {
				log.debug(" changePartitionHolder=" + changePartitionHolder + "; positionsHolderId=" + positionsHolderId);
			}
			if (debugEnabled) {
				log.debug("  expandPartitionRowId=" + expandPartitionRowId + "; collapsePartitionRowId=" + collapsePartitionRowId);
			}
			if(changePartitionHolder) {
				positionsHolderId = expandPartitionRowId;
			}
		}
		MainProcessor processor = m_processor;
		// Resetting the flags makes MainProcessor drop frames until a new "S" or "T" snapshot
		// arrives, and blocks viewport moves until then.
		if (positionsHolderId != null && StringUtils.isEqual(positionsHolderId, expandPartitionRowId)) {
			if (processor != null) {
				processor.resetFlags();
			}
		}

		sendExpandCollapseRequest(processor, positionsHolderId, expandPartitionRowId, collapsePartitionRowId);
	}

	/**
	 * Each call replaces the processor and the storage, which drops every row held before, and
	 * sends a new query. The holder id and partition row ids collected earlier are kept.
	 */
	public void subscribe( FlagSet tagsSet, int viewportHeight, int viewportStart, String sortTag, PortfolioSorting sortType, 
	        Boolean reverseSort, Boolean absSorted, Integer levels, Integer total, String region, String viewName, String viewValue, 
	        Integer refreshRate, Boolean transmitEmpty, String viewType) {
        String accountCode = m_account == null ? null : m_account.getAccountId();
		m_processor = new MainProcessor();
		m_storage = new Storage();
		m_storage.setViewportHeight(viewportHeight);
		m_sortType = sortType;
		m_reverseSort = reverseSort;
		m_absSorted = absSorted;
		// A null tag set asks for every tag.
		TagBitmask tagsMask = tagsSet == null ? TagBitmask.ALL : TagBitmask.fromFlags(tagsSet);
		m_subscription = buildSubscribeRequest(accountCode, tagsMask, viewportHeight, viewportStart, sortTag, sortType, reverseSort, absSorted, levels, total, region, viewName, viewValue, refreshRate, transmitEmpty, viewType, m_processor);
	}

	/**
	 * Used for both subscribing and unsubscribing: it builds a handler around the given sink,
	 * submits the query and returns it.
	 */
	private PortfolioMessage buildSubscribeRequest(String accountCode, TagBitmask tagsMask, int viewportHeight, int viewportStart, String sortTag,
			PortfolioSorting sortType, Boolean reverseSort, Boolean absSorted, Integer levels, Integer total, String region, String viewName, String viewValue,
			Integer refreshRate, Boolean transmitEmptyField, String viewType, PortfolioItemSink processor) {
		PortfolioMessageHandler command = createCommand(processor);
		PortfolioMessage subscription = PortfolioMessage.createQueryMessage(m_portfolioType, accountCode, tagsMask, viewportHeight, viewportStart, sortTag, sortType, reverseSort,
				absSorted, levels, total, region, viewName, viewValue, refreshRate, transmitEmptyField, viewType);
		sendCommand(command, subscription);
		return subscription;
	}

	public void subscribeDefault(String region, String viewType) {
		// Subscribes with every tag. It passes -1 for viewport height, start, levels and total,
		// and null for all sort and view options; Storage then keeps -1 as its height.
		subscribe(null, -1, -1, null, null, null, null, -1, -1, region, null, null, null, null, viewType);
	}

	/**
	 * Resets the processor flags so that frames arriving before the re-sorted snapshot are
	 * dropped. The sort options here are not stored, so a later full synch resends those given to
	 * subscribe.
	 */
	public void sort(PortfolioSorting sort, boolean reverseSort, boolean absSorted) {
		if (m_subscription == null) {
			log.warn("Sorting attempt on unsubscribed portfolio!");
			return;
		}
		if (m_processor != null) {
			m_processor.resetFlags();
		}
		PortfolioMessageHandler command = createCommand(m_processor);
		sendCommand(command, PortfolioMessage.createSortMessage(m_portfolioType, sort, reverseSort, absSorted));
	}

	/** Moves the live area of the portfolio (see requestMoveViewport2). */
	public void setViewport(int viewportPos, boolean forced) {
		requestMoveViewport2(viewportPos, forced);
	}

	/** Asks for a new sort of the portfolio (see sort). */
	public void setSorting(PortfolioSorting sort, boolean reverseSort, boolean absSorted) {
		sort(sort, reverseSort, absSorted);
	}

	/** Expands one partition and collapses another (see requestPartitionExpandCollapse). */
	public void requestExpandCollapse(String expandPartitionRowId, String collapsePartitionRowId) {
		requestPartitionExpandCollapse(expandPartitionRowId, collapsePartitionRowId);
	}

	/** Collapses the partition row: its visibility is toggled under the partition flags of the tree. */
	public void requestCollapse(String rowId, String treeKey) {
		requestVisibilityToggle(rowId, treeKey);
	}

	/** Jumps the portfolio to the row found by the text, from the given position. */
	public void setExpandedRow(int position, String rowKey) {
		search(position, rowKey);
	}

	/**
	 * The answer comes back as a snapshot frame of subtype "J" whose viewport position is
	 * forwarded through queueSymbolSearch. setExpandedRow passes its position argument as conid.
	 */
	public void search(int conid, String symbol) {
		if (m_subscription == null) {
			log.warn("Search attempt on unsubscribed portfolio!");
			return;
		}
		sendRequest(PortfolioMessage.createJumpMessage(m_portfolioType, conid, symbol));
	}

	/**
	 * Sends a value message without changing local state; visibility answers arrive through
	 * MainProcessor.addItem.
	 */
	public void requestVisibilityToggle(String id, String subType) {
		if (Control.isDebugEnabled()) {
			log.debug("ZalbeVio.requestVisibilityToggle() rowId=" + id + "; partitionFlags=" + subType);
		}
		if (m_subscription == null) {
			log.warn("VisibilityToggle attempt on unsubscribed portfolio!");
			return;
		}
		PortfolioMessage request = PortfolioMessage.createValueMessage(m_portfolioType, id, subType);
		sendRequest(request);
	}

	/**
	 * The parameters named flags carry partition row ids; the handler wraps the processor passed
	 * in, which may be null.
	 */
	private void sendExpandCollapseRequest(MainProcessor processor, String positionsHolderId, String expandPartitionFlags, String collapsePartitionFlags) {
		PortfolioMessageHandler command = createCommand(processor);
		PortfolioMessage request = PortfolioMessage.createSelectMessage(m_portfolioType, expandPartitionFlags, collapsePartitionFlags, positionsHolderId);
		if (Control.isDebugEnabled()) {
			log.debug( "send ExpandCollapseRequest: expandPartitionRowId=" + expandPartitionFlags + "; collapsePartitionRowId=" + collapsePartitionFlags + "; positionsHolderId=" + positionsHolderId
					+ " ...");
		}
		sendCommand(command, request);
	}

	public Account getAccount() {
		return m_account;
	}

	/**
	 * Releasing before submitting keeps one outstanding command per instance; on the first call
	 * the id passed to releaseCommand is null.
	 */
	private void sendCommand(PortfolioMessageHandler command, PortfolioMessage request) {
		Control.getInstance().releaseCommand(m_commandId);
		m_commandId = Control.getInstance().submitCommand(request, command);
	}

	/**
	 * Adding a listener already present has no effect.
	 */
	public void addListener(PortfolioListener l) {
		if (!m_listeners.contains(l)) {
			m_listeners.add(l);
		}
	}

	/**
	 * Reads m_processor once, so replies go to the processor current at send time even if
	 * subscribe replaces it later.
	 */
	private void sendRequest(PortfolioMessage request) {
		MainProcessor processor = m_processor;
		PortfolioMessageHandler command = createCommand(processor);
		sendCommand(command, request);
	}

	public String getHolderId() {
		return m_holderId;
	}

	public List getPartitionRowIds() {
		return m_partitionRowIds;
	}

	public PortfolioMessageHandler createCommand(PortfolioItemSink processor) {
		return m_portfolioType.createCommand(m_mode, processor);
	}

	private void queueForceViewportMove(final boolean logicalSelectedIssueChanged) {
		// Tells each listener to move its viewport; the flag is true when the storage trimmed its
		// start and false after a server move.
		m_listeners.forEach(l -> notifyForceViewportMove(logicalSelectedIssueChanged, (PortfolioListener) l));
	}

	/**
	 * Scans the storage's own list, not a copy, and returns the first merged position whose conid
	 * string equals the argument, or null when none matches. Needs subscribe to have created the
	 * storage.
	 */
	public Position findPositionById(String conid) {
		List entries = getStorageEntries();
		for (PortfolioHolder holder : (List<PortfolioHolder>)entries) {
			Position position = holder.getMerged();
			if (StringUtils.isEqual(position.getConidString(), conid)) {
				return position;
			}
		}
		return null;
	}

	/** The clarification types (disclaimers) that the positions held now need, each once. */
	public List getDisclaimerContracts() {
		List<String> types = new ArrayList<>();
		if (m_storage != null) {
			// Works on a copy taken under the storage lock; slots not yet loaded can give a null
			// position, which is skipped, and types keep the order of first appearance.
			for (Object entry : m_storage.copyEntries()) {
				Position position = ((PortfolioHolder) entry).getMerged();
				control.Record record = position != null ? position.getRecord() : null;
				String type = record != null ? record.clarificationId() : null;
				if (type != null && !types.contains(type)) {
					types.add(type);
				}
			}
		}
		return types;
	}

	/**
	 * Returns a copy of the list of PortfolioHolder objects, not Position objects.
	 */
	public List getPositions() {
		return m_storage.copyEntries();
	}

	public void removeListener(PortfolioListener l) {
		removeListenerAndUnsubscribe(l, true);
	}

	/**
	 * With the flag set, the last listener leaving tears the subscription down. Flags are reset
	 * first so frames that still arrive count as pre-snapshot. An unsubscribe query goes out only
	 * when Control's active portfolio of this type is this instance: totals-only uses the totals
	 * mask and the account code, other types a null account and the general mask. The reply sink
	 * only logs. Processor and storage are kept; later requests are refused because m_subscription
	 * becomes null.
	 */
	public void removeListenerAndUnsubscribe(PortfolioListener listener, boolean unsubscribeOnLastEvent) {
		m_listeners.remove(listener);
		if (unsubscribeOnLastEvent) {
			if (m_listeners.isEmpty() && m_processor != null) {
				if (CommonUtils2.isLogEnabled()) {
					CommonUtils2.logDebug("ZalbeVio[" + m_account + "] no more listeners - unsubscribing...");
				}
				PortfolioItemSink unsubscribeProcessor = new PortfolioItemSink() {
					@Override
					public void addItem(PortfolioRow responseMessage) {
						if (CommonUtils2.isLogEnabled()) {
							CommonUtils2.logDebug("ZalbeVio[" + getAccount() + "].unsubscribe OK: " + responseMessage);
						}
					}
					@Override
					public void updateItem(String objectId, PortfolioRow responseMessage) {
						if (CommonUtils2.isLogEnabled()) {
							CommonUtils2.logDebug("ZalbeVio[" + getAccount() + "].unsubscribe fail: " + objectId);
						}
					}
					@Override
					public void removeItem(PortfolioRow responseMessage) {
						if (CommonUtils2.isLogEnabled()) {
							CommonUtils2.logDebug("ZalbeVio[" + getAccount() + "].unsubscribe OK: " + responseMessage);
						}
					}
				};
				m_processor.resetFlags();
				Control control = Control.getInstance();
				boolean subscribed = control.findActivePortfolio(m_portfolioType) == this;
                if(subscribed){
				    String accountCode = null;
				    TagBitmask mask = null;
				    if(m_portfolioType.equals(ZalbeVioType.TOTALS_ONLY)){
	                    mask = TagBitmask.TOTALS_UNSUBSCRIBE;
	                    if(m_account != null){
	                        accountCode = m_account.getAccountCode();
	                    }
	                }else{
                        mask = TagBitmask.UNSUBSCRIBE;
	                }
				    // sendCommand here releases the subscription's command and records the
				    // unsubscribe command id, which is released a few lines below.
				    buildSubscribeRequest(accountCode, mask, -1, -1, null, null, null, null, null, null, null, null, null, null, null, null, unsubscribeProcessor);
                }else{
                    log.debug("removePortfolioListener() : skip server unsubscribe due to this is not active portfolio! Type:" + m_portfolioType);
                }
				m_subscription = null;
				m_lastMoveViewportRequested = 0;
				control.releaseCommand(m_commandId);
				m_commandId = null;
                if(subscribed){
                    // The handler is built with null mode and sink.
                    control.resetCommand(m_portfolioType.createCommand(null, null));
                }
			}
		}
	}

	/**
	 * Each notify helper forwards one event to one listener; the queue methods further down apply
	 * them to every listener in m_listeners.
	 */
	private static void notifyForceViewportMove(final boolean logicalSelectedIssueChanged, PortfolioListener listener) {
		listener.forceViewportMove(logicalSelectedIssueChanged);
	}

	private static void notifyFailure(final String error, final boolean resubscribe, PortfolioListener listener) {
		listener.fail(error, resubscribe);
	}

	private void notifyPositionAdded(final Position rxPosition, final int i, PortfolioListener listener) {
		listener.onPositionAdded(this, rxPosition, i);
	}

	private void notifyPortfolioCollapsed(final Partition partition, PortfolioListener listener) {
		listener.onPortfolioCollapsed(this, partition);
	}

	private void notifyPortfolio(final Position[] positions, final int viewportStart, final boolean logicalSelectedIssueChanged, PortfolioListener listener) {
		listener.onPortfolio(this, positions, viewportStart, logicalSelectedIssueChanged);
	}

	private void notifyPositionRemoved(final int i, PortfolioListener listener) {
		listener.onPositionRemoved(this, i);
	}

	private void notifyPortfolioSort(PortfolioListener listener) {
		listener.onPortfolioSort(this);
	}

	private void notifyPositionsChanged(final PortfolioSelection change, PortfolioListener listener) {
		listener.onPositionsChanged(this, change);
	}

	private void notifyPositionChanged(final Position position, final int i, PortfolioListener listener) {
		listener.onPositionChanged(this, position, i);
	}

	private void notifyPartitionChanged(final Partition partition, PortfolioListener listener) {
		listener.onPartitionChanged(this, partition);
	}

	private void notifyVisibilityChanged(final boolean visibility, PortfolioListener listener) {
		listener.onVisibilityChanged(this, visibility);
	}

	private void notifySymbolSearch(final Integer pos, PortfolioListener listener) {
		listener.symbolSearch(this, pos);
	}

	public void setMode(Mode newMode) {
		m_mode = newMode;
	}

	private static Control getControl() {
		return Control.getInstance();
	}

	public ZalbeVioType getPortfolioType() {
		return m_portfolioType;
	}

	/**
	 * Returns the live list, not a copy: callers iterate it without the storage lock, and
	 * setPositions or clear later swap in a new list object.
	 */
	public List getStorageEntries() {
		return m_storage.getEntries();
	}

	/** The partition tree of the current portfolio snapshot; null before one arrived. */
	public static PartitionStorage getPartitionStorage() {
		return getCurrentSnapshot();
	}

	/** The id of the partition that holds the positions; null without a snapshot. */
	public static String getPositionsHolderId() {
		return getCurrentHolderId();
	}

	/** The partitions shown, in display order; null without a snapshot. */
	public static List getPartitions() {
		return getDisplayList();
	}

	/** A partition snapshot is there to work on. */
	public static boolean isSnapshotValid() {
		return getCurrentSnapshot() != null;
	}

	/**
	 * Every static helper goes through this call, so all instances read the same partition storage
	 * in Control, not state on the instance.
	 */
	private static PartitionStorage getCurrentSnapshot() {
		return getControl().getPortfolioSettings();
	}

	private static List getDisplayList() {
		PartitionStorage snapshot = getCurrentSnapshot();
		if(snapshot != null) {
			return snapshot.getDisplayList();
		}
		return null;
	}

	private static String getCurrentHolderId() {
		PartitionStorage snapshot = getCurrentSnapshot();
		if(snapshot != null) {
			return snapshot.getPositionsHolderId();
		}
		return null;
	}

	/**
	 * True when the holder id is non-empty and differs from both fixed marker strings.
	 */
	private static boolean hasActiveHolder() {
		String holderId = getCurrentHolderId();
		return StringUtils.isNotEmpty(holderId) && !StringUtils.isEqual(holderId, "NONE") && !StringUtils.isEqual(holderId, "NONE\\u001E");
	}
    
    /**
     * Holds one PortfolioHolder per row index of the server list. Rows from one viewport height
     * above the start to two heights below it are live: with start 10, height 5 and 100 rows, rows
     * 5..19 are live. m_lock guards m_entries and the viewport start; the height is read without
     * it.
     */
    private static class Storage {

		/**
		 * Handed to every holder created here; updatePositions looks holders up in it by conid
		 * string.
		 */
		private final Map m_positionsHashMap = new HashMap();
		private int m_storageViewportStart;
		private int m_storageViewportHeight;
		private List m_entries = new ArrayList();
		/**
		 * Last accepted generation id; null after resetGenId until the next id is taken as the
		 * baseline.
		 */
		private Integer m_genId;
		private final Object m_lock = new Object();

		Storage() {
			m_storageViewportStart = 0;
			// Height stays 1 until subscribe sets the real one.
			m_storageViewportHeight = 1;
		}

		/**
		 * Inserting shifts every later row down by one. The holder starts live and is demoted when
		 * the index falls outside the live range for the new size. Example: start 10, height 5,
		 * size 30 after the insert gives live rows 5..19, so an insert at 3 is not live.
		 */
		public PortfolioHolder addPosition(Position position, int pos, Integer genId) {
			PortfolioHolder holder = new PortfolioHolder(position, true, m_positionsHashMap);
			int nViewport, size, startI;
			boolean inLiveArea;
			synchronized (m_lock) {
				m_entries.add(pos, holder);
				size = m_entries.size();
				nViewport = m_storageViewportStart;
			}			
			// Computed from the size taken under the lock, which already counts the new row.
			startI = liveStart(nViewport, size, m_storageViewportHeight);
            inLiveArea = pos <= liveEnd(nViewport, size, m_storageViewportHeight) && pos >= startI;
            if(!inLiveArea) {
				holder.setLive(false);
			}
			if (Control.isDebugEnabled()) {
				CommonUtils2.logWithFlag("Position " + pos + " added as live=" + inLiveArea, true);
			}
			return holder;
		}

		/**
		 * Later rows shift up by one; live flags at the range edges are corrected by buildChange
		 * through refreshViewport.
		 */
		public void removePosition(int pos) {
			synchronized (m_lock) {
				m_entries.remove(pos);
			}
		}

		/**
		 * Rebuilds the whole list with size holders. positions is one contiguous slice whose first
		 * element's POSITION_INDEX field gives its list index; the other slots get null positions.
		 * Example: size 50, index 20 and 10 positions fill slots 20..29. Empty input leaves
		 * currPos at -1, so every slot is null. Returns false only when the index does not parse,
		 * which includes a null value, leaving the storage as it was.
		 */
		public boolean setPositions(List positions, int pos, int size) {
			int currPos = -1;
			try {
				if (!positions.isEmpty()) {
					Position first = (Position) positions.get(0);
					String value = AlertFieldIds.POSITION_INDEX.get(first);
                    currPos = Integer.parseInt(value);
				}
			} catch (NumberFormatException e) {
				CommonUtils2.logError("Failed to parse position index!");
				return false;
			}

			int positionsSize = positions.size();

			int startI, endI;
			startI = liveStart(pos, size, m_storageViewportHeight);
			endI = liveEnd(pos, size, m_storageViewportHeight);
			boolean live;
			// The new list is built outside the lock and swapped in together with the viewport
			// start, so copyEntries sees either the old list or the new one.
			List newEntries = new ArrayList(size);
			for (int i = 0; i < size; i++) {
				live = i >= startI && i <= endI;
				Position position;
				if (i >= currPos && i <= currPos + positionsSize - 1) {
					position = (Position) positions.get(i - currPos);
				} else {
					position = null;
				}
				PortfolioHolder holder = new PortfolioHolder(position, live, m_positionsHashMap);
				newEntries.add(holder);
			}
			synchronized (m_lock) {
				m_storageViewportStart = pos;
				m_entries = newEntries;
			}
			// After a full rebuild, the next generation id is taken unchecked as the new baseline.
			resetGenId();
			return true;
		}

		/**
		 * Each incoming position whose conid string is already in the map goes to that holder's
		 * mergeMissingInto before the list is rebuilt by setPositions, whose result is returned.
		 */
		public boolean updatePositions(List positions, int pos, int size) {
			for (Iterator iter = positions.iterator(); iter.hasNext();) {
				Position p = (Position) iter.next();
				String id = p.getConidString();
				PortfolioHolder ph = (PortfolioHolder) m_positionsHashMap.get(id);
				if (ph != null) {
					ph.mergeMissingInto(p);
				}
			}
			return setPositions(positions, pos, size);
		}

		/**
		 * Loads the new data into the existing holder at that index. When the holder goes from no
		 * live rows to having some, Control.haltContract gets its count and name. An index outside
		 * the list throws, which the calling branches in MainProcessor catch and report as a
		 * failure.
		 */
		public PortfolioHolder updatePosition(Position position, int pos) {
			PortfolioHolder holder = (PortfolioHolder) m_entries.get(pos);
			boolean wasLive = holder.hasLiveRows();
			holder.load(position, m_positionsHashMap);
			if (holder.hasLiveRows() && !wasLive) {
				getControl().haltContract(holder.count(), holder.getName());
			}
			return holder;
		}

		/**
		 * Moves the live range and returns the indices that stopped being live, or null when none
		 * did. Old rows still inside the new range are cut out by the two index helpers. Example,
		 * height 5, 100 rows: start 10 to 14 moves live 5..19 to 9..23, demoting 5..8. Start 14 to
		 * 10 demotes 20..23. When the old range lies entirely inside the new one, the count is
		 * negative and nothing is demoted.
		 */
		public int[] moveViewport(int newViewportP) {
			PortfolioHolder tmp;
			int start, end, i, limitS, limitE, newStartI, newEndI;
			int count;
			int[] result;
			synchronized (m_lock) {
				final int size = m_entries.size();
				start = liveStart(m_storageViewportStart, size, m_storageViewportHeight);
				end = liveEnd(m_storageViewportStart, size, m_storageViewportHeight);
				m_storageViewportStart = newViewportP;
				newStartI = liveStart(newViewportP, size, m_storageViewportHeight);
				newEndI = liveEnd(m_storageViewportStart, size, m_storageViewportHeight);

				limitS = adjustIndexAfterInsert(start, newStartI, newEndI, size);
				limitE = clampIndex(end, newStartI, newEndI);
				count = limitE - limitS + 1;
				if (count > 0) {
					result = new int[count];
				} else {
					result = null;
				}
				int k = 0;
				for (i = limitS; i <= limitE; i++, k++) {
					tmp = (PortfolioHolder) m_entries.get(i);
					tmp.setLive(false);
					result[k] = i;
				}
				for (i = newStartI; i <= newEndI; i++) {
					tmp = (PortfolioHolder) m_entries.get(i);
					tmp.setLive(true);
				}
				return result;
			}
		}

		/**
		 * True when the new start is at or after the current live start and either leaves at least
		 * one full height below it inside the live rows or has the same clamped live end. Example,
		 * height 5, 100 rows, start 10 (live 5..19): 14 gives 14 <= 14, true; 15 is false. With 30
		 * rows and start 20 (live 15..29), 27 fails the first test, but its live end is also 29,
		 * so it is true.
		 */
		public boolean isInLiveArea(int nViewport) {
			final boolean debugEnabled = Control.isDebugEnabled();
			int storageViewportHeight, storageSize, storageViewportPos, liveStartI, newEndI, endI;
			boolean inLiveArea;
			synchronized (m_lock) {
				storageViewportHeight = m_storageViewportHeight;
				storageSize = m_entries.size();
				storageViewportPos = m_storageViewportStart;
			}
			if (debugEnabled) {
				CommonUtils2.logWarning("inLiveArea(newViewportStart=" + nViewport + ") storageSize=" + storageSize + "; storageViewportPos=" + storageViewportPos
						+ "; storageViewportHeight=" + storageViewportHeight);
			}
			endI = liveEnd(storageViewportPos, storageSize, storageViewportHeight);
			newEndI = liveEnd(nViewport, storageSize, storageViewportHeight);
			liveStartI = liveStart(storageViewportPos, storageSize, storageViewportHeight);
			if (debugEnabled) {
				CommonUtils2.logWarning(" liveEnd=" + endI + "; newLiveEnd=" + newEndI + "; liveStart=" + liveStartI);
			}
			inLiveArea = nViewport >= liveStartI && (nViewport <= endI - storageViewportHeight || endI == newEndI);
			if (Control.isDebugEnabled()) {
				CommonUtils2.logWithFlag("In live area: " + inLiveArea + " nViewport" + nViewport + " oldV:" + storageViewportPos + " liveS:" + liveStartI + " liveE"
						+ endI, true);
			}

			return inLiveArea;
		}

		/**
		 * Last live index: start + 2 * height - 1, capped at the last row; start 10 and height 5
		 * give 19.
		 */
		private static int liveEnd(int pos, int size, int height) {
			return Math.min(pos - 1 + height * 2, size - 1);
		}

		/**
		 * First live index: the start, pulled back to the last row when past it, minus one height
		 * and floored at 0. With 8 rows, start 10 and height 5 give 7 - 5 = 2.
		 */
		private static int liveStart(int pos, int size, int height) {
			int startI = pos >= size ? size - 1 : pos;
			return Math.max(0, startI - height);
		}

		/**
		 * Applied to the old live end: when it falls inside the new range, demotion stops just
		 * before the new start.
		 */
		private int clampIndex(int val, int fromI, int toI) {
			return val >= fromI && val <= toI ? Math.max(0, fromI - 1) : val;
		}

		/**
		 * Applied to the old live start: when it falls inside the new range, demotion begins just
		 * after the new end, capped at size.
		 */
		private int adjustIndexAfterInsert(int val, int fromI, int toI, int size) {
			return val >= fromI && val <= toI ? Math.min(size, toI + 1) : val;
		}

		public List copyEntries() {
			synchronized (m_lock) {
				return new ArrayList(m_entries);
			}
		}

		public List getEntries() {
			return m_entries;
		}

		public void resetGenId() {
			// Next checkGenId call takes whatever id it gets as the baseline.
			m_genId = null;
		}

		/**
		 * Generation ids cycle 0..9. Incremental frames must carry the previous id plus one modulo
		 * 10, so 9 is followed by 0; other frames must repeat the current id. On a mismatch the
		 * stored id is kept and false is returned.
		 */
		public boolean checkGenId(Integer genId, boolean increaseCheck) {
			boolean result = true;
			if (m_genId == null) {
				m_genId = genId;
				return result;
			}
			if (increaseCheck) {
				int expected = (m_genId.intValue() + 1) % 10;
				if (genId.intValue() == expected) {
					m_genId = genId;
				} else {
					result = false;
					CommonUtils2.logWarning("GenId failed exp:" + expected + " inc:" + genId);
				}
			} else {
				result = genId.intValue() == m_genId.intValue();
				if (!result) {
					CommonUtils2.logWarning("GenId failed eq:" + m_genId + " inc:" + genId);
				}
			}
			return result;
		}

		/**
		 * Fixes live flags after an insert, removal or clear. Only the rows at and just outside
		 * the two ends of the live range are checked: outside rows are made not live, end rows
		 * live, and each flip is recorded. Returns null when the list is empty or nothing flipped,
		 * and trims the viewport start last.
		 */
		private PortfolioSelection buildChange() {
			if (m_entries.size() == 0) {
				return null;
			}

			PortfolioHolder tmp;
			List rows = new ArrayList(4);
			List changedPositions = new ArrayList(4);
			int start, end, i;
            synchronized (m_lock) {
				int size = m_entries.size();
				start = liveStart(m_storageViewportStart, size, m_storageViewportHeight);
				end = liveEnd(m_storageViewportStart, size, m_storageViewportHeight);
				if (start > 0) {
					i = start - 1;
					tmp = (PortfolioHolder) m_entries.get(i);
					toggleLiveEntry(tmp, i, rows, changedPositions, false);
				}
				if (end < size - 1) {
					i = end + 1;
					tmp = (PortfolioHolder) m_entries.get(i);
					toggleLiveEntry(tmp, i, rows, changedPositions, false);
				}
				toggleLiveEntry((PortfolioHolder) m_entries.get(start), start, rows, changedPositions, true);
				toggleLiveEntry((PortfolioHolder) m_entries.get(end), end, rows, changedPositions, true);
				if (Control.isDebugEnabled()) {
					CommonUtils2.logWithFlag("LStart:" + start + " lEnd:" + end + " size:" + size, true);
				}
			}
			PortfolioSelection change = null;
			if (rows.size() > 0) {
				Position[] rxRows = new Position[rows.size()];
				int[] changedPositionsArr = new int[rows.size()];
				for (int k = 0; k < changedPositionsArr.length; k++) {
					rxRows[k] = (Position) rows.get(k);
					changedPositionsArr[k] = ((Integer) changedPositions.get(k)).intValue();
				}
				change = new PortfolioSelection(changedPositionsArr, rxRows);
			}
			// Trimming after the flips lets refreshViewport see a changed start by comparing
			// before and after.
			trimViewport();
			return change;
		}

		/**
		 * Records a row only when its flag really changes, so repeated calls add nothing.
		 */
		private PortfolioHolder toggleLiveEntry(PortfolioHolder rh, int pos, List rows, List changedPositions, boolean live) {
			if (rh.isLive() != live) {
				rh.setLive(!rh.isLive());
				rows.add(rh.getMerged());
				changedPositions.add(new Integer(pos));
				return rh;
			} else {
				return null;
			}
		}

        /**
         * Only the rows are dropped; the viewport start and generation id stay as they were.
         */
        public void clear() {
            synchronized (m_lock) {
				m_entries = new ArrayList();
			}
        }

		/**
		 * Clamps the start into 0..size-height. Example: 12 rows, height 5, start 10 becomes 7;
		 * with 3 rows it becomes -2 and then 0.
		 */
		private boolean trimViewport() {
			boolean trimmed = false;
			synchronized (m_lock) {
				int size = m_entries.size();
				if (m_storageViewportStart > size - m_storageViewportHeight) {
					m_storageViewportStart = size - m_storageViewportHeight;
					trimmed = true;
				}
				if (m_storageViewportStart < 0) {
					m_storageViewportStart = 0;
					trimmed = true;
				}
			}
			return trimmed;
		}

		private void setViewportHeight(int viewportHeight) {
			m_storageViewportHeight = viewportHeight;
		}

		private int getViewportStart() {
			return m_storageViewportStart;
		}

		@Override
		public String toString() {
			return "Storage[m_viewportStart=" + m_storageViewportStart + ", m_viewportHeight=" + m_storageViewportHeight + "]";
		}
	}

	
	
	/**
	 * Receives the subscription's frames. The volatile flags are written by request methods
	 * through resetFlags and read while frames are handled: subscribed means a snapshot was
	 * accepted since the last reset, and fullSynchRequested means an "F" frame is awaited after a
	 * generation mismatch.
	 */
	private class MainProcessor implements PortfolioItemSink {

        private volatile boolean subscribed;
		private volatile boolean fullSynchRequested;

		@Override
		public void addItem(PortfolioRow responseMessage) {
		    // Visibility
		    Boolean visibility = responseMessage.getVisibility();
		    if (visibility != null) {
		        // Listeners get the negation of the visibility value in the row.
		        queueVisibilityChanged(!visibility);
		    }
		    
			List partitions = responseMessage.getPartitions();
			if (partitions != null) {
				for (Iterator iter = partitions.iterator(); iter.hasNext();) {
					Partition partition = (Partition) iter.next();
					queuePartitionChanged(partition);
				}
			}
		}

		@Override
		public void updateItem(String objectId, PortfolioRow responseMessage) {
			log.warn("ZalbeVioProcessor  failed!:" + objectId);
			boolean resubscribeRequest = false;
			if (responseMessage != null && StringUtils.isEqual(responseMessage.getSymbol(), "J")) {
				resubscribeRequest = true;
			}
			queueFailure(objectId, resubscribeRequest);
		}

		@Override
		public void removeItem(PortfolioRow responseMessage) {
		    List positions = responseMessage.getPositions();
			String subType = responseMessage.getSymbol();
			Integer genId = responseMessage.getRank();
			String ownerId = responseMessage.getCurrency();

			if(responseMessage.isSnapshot()){
                String ids = responseMessage.getDisplayName();
				if (ids != null) {
					// Ids split on commas are added once each, so "a,b,a" adds a and b.
					String[] splitStr = ids.split(",");
					m_holderId = ownerId;
					for (int i = 0; i < splitStr.length; i++) {
						if (!m_partitionRowIds.contains(splitStr[i])) {
							m_partitionRowIds.add(splitStr[i]);
						}
					}
				}
			}
			List partitions = responseMessage.getPartitions();
			int partitionsSize = partitions == null ? -1 : partitions.size();
			boolean debugEnabled = Control.isDebugEnabled();
			boolean partitionUpdated = false;
			// A "Z" frame replaces the partition tree and sends the full portfolio without waiting
			// for a snapshot, then goes through the generation check and dispatch like any other
			// frame.
			if (StringUtils.isEqual(subType, "Z")) {
				if (debugEnabled) {
					log.debug("ZalbeVioMainProcessor.onPortfolio(SUB_TYPE_PARTITION_TREE) partitionsNum=" + partitionsSize);
					log.debug(" partitions=" + partitions);
				}
				applyPartitions(responseMessage);
				applyPositionsHolder(responseMessage);
                queuePortfolio(true);
			} else {
                PartitionStorage snapshot = getCurrentSnapshot();
				if (partitions != null && snapshot != null) {
					if (debugEnabled) {
						log.debug("ZalbeVioMainProcessor.onPortfolio() update for partitions: partitionsNum=" + partitionsSize);
						log.debug(" partitions=" + partitions);
					}
					for (Iterator iter = partitions.iterator(); iter.hasNext();) {
						Partition partition = (Partition) iter.next();
						Partition currPartition = snapshot.updatePartition(partition);
						if (currPartition != null) {
                            queuePartitionChanged(currPartition);
							partitionUpdated = true;
						}
					}
				}
				
				// Until a snapshot is accepted, only snapshot frames of subtype "S" or "T" get
				// past this point; partition updates above are applied even for dropped frames.
				// The first accepted one marks "portfolio" ready with the subscription manager.
				if (!subscribed) {
					if (  !responseMessage.isSnapshot() || !(StringUtils.isEqual(subType, "S") || StringUtils.isEqual(subType, "T"))   ) {
						if(!partitionUpdated) {
							log.debug("Ignored - waiting for snapshot!");
						}						
						return;
					}
					subscribed = true;
					AppContext.getSubscriptionManager().markReady("portfolio");
				}
				
				if (StringUtils.isEqual(subType, "E")) {
					applyPositionsHolder(responseMessage);
				}
			}
			
			// Clearing the id lets the "F" frame's own id become the new baseline in checkGenId.
			if (StringUtils.isEqual(subType, "F")) {
				m_storage.resetGenId(); 
			}
			
			// Read once, so the generation test and the gating below use the same value.
			boolean fullSynchRequested = this.fullSynchRequested;
			// "D" and "A" frames must advance the id by one, other frames must repeat it. A
			// mismatch with no full synch pending starts one and drops this frame. With one
			// already pending, the mismatch is passed over and the next test drops every frame
			// except "F".
			if (genId != null) {
				boolean incrementalUpdateFrame = StringUtils.isEqual(subType, "D") || StringUtils.isEqual(subType, "A");
				if (!m_storage.checkGenId(genId, incrementalUpdateFrame) && !fullSynchRequested) {
					requestFullSynch2(true);
					return;
				}
			}
			
			if(fullSynchRequested && !StringUtils.isEqual(subType, "F")) {
				log.debug("Ignored - fullSynchRequested");
				return;
			}
			// Any frame reaching here ends the wait for a full synch.
			this.fullSynchRequested = false;
			
			int size = positions.size();
			// Grouped as (snapshot and "S") or "F" or "T", so "F" and "T" frames rebuild the list
			// with or without the snapshot flag.
			if (  responseMessage.isSnapshot() && StringUtils.isEqual(subType, "S")  
                    || StringUtils.isEqual(subType, "F") || StringUtils.isEqual(subType, "T")) {
	            Integer p = responseMessage.getViewportPosition();
				// With no positions the list size is forced to 0, so an empty snapshot leaves the
				// storage with no rows.
				Integer listSize = size > 0 ? responseMessage.getListSize() : Integer.valueOf(0);
				if (p == null || listSize == null) {
					log.warn("Missing viewport position or list size! viewportPosition=" + p + "; listSize=" + listSize);
					updateItem(LocalizedStrings.getString(LocalizedStrings.dataProcessingError), null);
					return;
				}
				// "T" rebuilds through updatePositions and also fires a sort event; if it returns
				// false, setPositions is tried with the same input.
				if (StringUtils.isEqual(subType, "T") && m_storage.updatePositions(positions, p.intValue(), listSize.intValue())) {
					applyPartitions(responseMessage);
					applyPositionsHolder(responseMessage);
                    queuePortfolio(false);
 					queuePortfolioSort();
				} else {
					if (m_storage.setPositions(positions, p.intValue(), listSize.intValue())) {
						applyPartitions(responseMessage);
						applyPositionsHolder(responseMessage);
                        queuePortfolio(false);
					} else {
						updateItem(LocalizedStrings.getString(LocalizedStrings.dataProcessingError), null);
						return;
					}
				}
			} else if (responseMessage.isSnapshot() && StringUtils.isEqual(subType, "J")) {
				//position jump update
                Integer pos = responseMessage.getViewportPosition();
                queueSymbolSearch(pos);
			} else if (StringUtils.isEqual(subType, "M")) {
				//viewport update
				try {
                    Integer p = responseMessage.getViewportPosition();
					if (p == null) {
						log.warn("Move viewport missing pos!");
						updateItem(LocalizedStrings.getString(LocalizedStrings.dataProcessingError), null);
						return;
					}
					int[] changedPositions = m_storage.moveViewport(p.intValue());
					int[] changedPositionsFixed = new int[size];
					for (int i = 0; i < size; i++) {
						Position rxPosition = (Position) positions.get(i);
						int pos = Integer.parseInt(rxPosition.getIssueType());
						m_storage.updatePosition(rxPosition, pos);
						changedPositionsFixed[i] = pos;
					}
					queuePositionsChanged(new PortfolioSelection(changedPositionsFixed, changedPositions, ZalbeVio.this));
					queueForceViewportMove(false);
				} catch (Exception e) {
					log.error("Failed to process portfolio move!", e);
					queueFailure(LocalizedStrings.getString(LocalizedStrings.dataProcessingError), false);
				}
			} else if (size > 0) {
			    //positions update
				try {
                    PartitionStorage snapshot = getCurrentSnapshot();
					if (snapshot != null && snapshot.getPositionsHolderId() == null) {
						log.debug("ignored positions update - no storage or no positionsHolder. " + positions);
					} else {
						for (Iterator iter = positions.iterator(); iter.hasNext();) {
							Position positionL = (Position) iter.next();
                            int pos = Integer.parseInt(positionL.getIssueType());
							if (StringUtils.isEqual(subType, "P")) {
                                //position update
								PortfolioHolder holder = m_storage.updatePosition(positionL, pos);
                                queuePositionChanged(holder.getMerged(), pos);
							} else if (StringUtils.isEqual(subType, "D")) {
                                //delete position
								m_storage.removePosition(pos);
                                queuePositionRemoved(pos);
								refreshViewport();
                            } else if (StringUtils.isEqual(subType, "A")) {
                                //add position
								PortfolioHolder holder = m_storage.addPosition(positionL, pos, genId);
								queuePositionAdded(holder.getMerged(), pos);
								refreshViewport();
							} else { // Unknown update type: update the position in place
								PortfolioHolder holder = m_storage.updatePosition(positionL, pos);
								queuePositionChanged(holder.getMerged(), pos);
							}
						}
					}
				} catch (Exception e) {
					log.error("Failed to process portfolio update!", e);
					queueFailure(LocalizedStrings.getString(LocalizedStrings.dataProcessingError), false);
				}
			} else if (size == 0 && StringUtils.isEqual(subType, "D")) {
				m_storage.clear();
                queuePortfolio(false);
				refreshViewport();
			}
        }
		
		/**
		 * buildChange can trim the viewport start, for example 12 rows, height 5 and start 10
		 * become start 7, and the changed start makes listeners move their viewport.
		 */
		private void refreshViewport() {
			int oldViewportS = m_storage.getViewportStart();
			PortfolioSelection change = m_storage.buildChange();
			if(change != null) {
                queuePositionsChanged(change);
			}
			int newViewportS = m_storage.getViewportStart();
			if (oldViewportS != newViewportS) {
				queueForceViewportMove(true);
			}
		}

		/**
		 * The flag is set before the filter request goes out, so frames arriving meanwhile are
		 * dropped until the "F" reply. The request carries the current viewport start and the sort
		 * options from subscribe; with force true, listeners are told of the full synch too.
		 */
		private void requestFullSynch2(boolean force) {
			log.debug("requestFullSynch() notify=" + force);
			fullSynchRequested = true;
			if (force) {
                queueFullSynch();
			}
			PortfolioMessage request = PortfolioMessage.createFilterMessage(m_portfolioType, m_storage.getViewportStart(),
                    m_sortType, m_reverseSort, m_absSorted);
			sendRequest(request);
		}
		
		public void resetFlags() {
			subscribed = false;
			fullSynchRequested = false;
		}

		/**
		 * A frame without a partition list leaves Control's partition storage as it is; otherwise
		 * a new one replaces it.
		 */
		private void applyPartitions(PortfolioRow msg) {
		    List partitions = msg.getPartitions();
			if(partitions != null) {
				Control.getInstance().setPartitionStorage(new PartitionStorage(partitions));
			}
		}

		/**
		 * The level becomes the holder id as a string; it is stored only when non-empty and a
		 * partition snapshot exists.
		 */
		private void applyPositionsHolder(PortfolioRow msg) {
			PartitionStorage snapshot = getCurrentSnapshot();
			if(snapshot != null){
				String currentPositionsHolderId = msg.getLevel() != null ? String.valueOf(msg.getLevel()) : null;
				if (StringUtils.isNotEmpty(currentPositionsHolderId)) {
					snapshot.setPositionsHolderId(currentPositionsHolderId);
				}
			}
		}
		
	}

	private void queueFailure(final String error, final boolean resubscribe) {
		m_listeners.forEach(l -> notifyFailure(error, resubscribe, (PortfolioListener) l));
	}

	private void queueFullSynch() {
		m_listeners.forEach(l -> ((PortfolioListener) l).fullSynch());
	}

	private void queuePositionAdded(final Position position, final int pos) {
		m_listeners.forEach(l -> notifyPositionAdded(position, pos, (PortfolioListener) l));
	}

	private void queuePartitionCollapsed(final Partition partition) {
		m_listeners.forEach(l -> notifyPortfolioCollapsed(partition, (PortfolioListener) l));
	}

	/**
	 * Builds one array of merged positions from the storage's list at call time, read without the
	 * lock, and passes that same array and viewport start to every listener.
	 */
	private void queuePortfolio(final boolean logicalSelectedIssueChanged) {
		int viewportStart = m_storage.getViewportStart();
		List entries = m_storage.getEntries();
		Position[] positions = new Position[entries.size()];
		int size = entries.size();
		for (int i = 0; i < size; i++) {
			positions[i] = ((PortfolioHolder) entries.get(i)).getMerged();
		}
		m_listeners.forEach(l -> notifyPortfolio(positions, viewportStart, logicalSelectedIssueChanged, (PortfolioListener) l));
	}

	private void queuePositionRemoved(final int i) {
		m_listeners.forEach(l -> notifyPositionRemoved(i, (PortfolioListener) l));
	}

	private void queuePortfolioSort() {
		m_listeners.forEach(l -> notifyPortfolioSort((PortfolioListener) l));
	}

	private void queuePartitionChanged(final Partition updPartition) {
		m_listeners.forEach(l -> notifyPartitionChanged(updPartition, (PortfolioListener) l));
	}

	private void queuePositionChanged(final Position position, final int pos) {
		m_listeners.forEach(l -> notifyPositionChanged(position, pos, (PortfolioListener) l));
	}

	private void queuePositionsChanged(final PortfolioSelection change) {
		m_listeners.forEach(l -> notifyPositionsChanged(change, (PortfolioListener) l));
	}

	private void queueVisibilityChanged(final boolean visibility) {
		m_listeners.forEach(l -> notifyVisibilityChanged(visibility, (PortfolioListener) l));
	}

	private void queueSymbolSearch(final Integer pos) {
		m_listeners.forEach(l -> notifySymbolSearch(pos, (PortfolioListener) l));
	}


	@Override
	public String toString() {
		return "ZalbeVio [mode=" + m_mode + ", account=" + m_account + ", portfolioType=" + m_portfolioType + ", sortingType=" + m_sortType
        + ", reverseSort=" + m_reverseSort + ", absSorted="+ m_absSorted +"]";
	}

    /**
     * Passed to the portfolio type whenever a command handler is created; instances start as
     * NON_PARTITIONED.
     */
    public static enum Mode {
		NON_PARTITIONED, PARTITIONED;
	}

}
