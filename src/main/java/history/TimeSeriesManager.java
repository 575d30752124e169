/*
 * Keeps one active chart subscription and fans its data out to listeners. loadChart answers from a
 * small LRU cache or an error cache when it can, records the request in a single global
 * TimeSeriesId (a pan request hangs off it as a child), registers one replay processor per
 * listener and sends the request with serverListener as the callback. Incoming messages go to the
 * matching processors, which build a snapshot, merge a pan or append a tick to the shared stored
 * data and its UI copy; every matching processor then pushes a copy to its listener. The global
 * key, stored data and tick numbers are guarded by lock.
 */
package history;

import app.contracts.ComboContract;
import app.fix.FixMessage;
import app.logging.StringUtils;
import app.studies.ChartData;
import app.studies.SeriesOptions;
import app.studies.TimeSeriesBase;
import app.xml.tags.AlertFieldIds;
import control.Control;
import utils.CommonUtils2;
import utils.LruCache2;
import utils.PrefixedLogger2;
import utils.ValueProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimeSeriesManager
{
	/**
	 * Set by getInstance on its first call.
	 */
	static TimeSeriesManager instance;
	static final PrefixedLogger2 log = new PrefixedLogger2("35=w TimeSeriesManager: ");

	/**
	 * LRU cache, built with size 5, of series per chart key; setData fills it only when
	 * shouldCache agrees, and loadChart reads it before any request.
	 */
	private LruCache2						cache				= new LruCache2(5);
	/**
	 * Last failure text per chart key; cacheError writes it, and loadChart replays it to listeners
	 * when no cached series exists.
	 */
	private Map								errorCache			= new HashMap();
	/**
	 * The series that snapshots, pans and ticks update in place; listeners get new objects built
	 * from dataCopy rather than this object.
	 */
	private TimeSeriesData					data;
	private TimeSeriesData					dataCopy;
	private final Object					lock				= new Object();
	/**
	 * The one current subscription; a pan request is stored as its pan child rather than replacing
	 * it. It is null after clearState.
	 */
	private TimeSeriesId					globalKey;

	/**
	 * Holds one processor per listener, because addProcessor replaces an earlier one.
	 * Copy-on-write iteration works on a snapshot, so adding or removing processors during a
	 * dispatch doesn't disturb the loop.
	 */
	private CopyOnWriteArrayList<TimeSeriesReplayProcessor>	processors	= new CopyOnWriteArrayList<TimeSeriesReplayProcessor>();
	/**
	 * Number of the last stored tick; prevTickNum is set to it at the end of each incoming
	 * dispatch, and isNewTick relies on that.
	 */
	private Long							tickNum;
	/**
	 * Set just before a data request is sent, and cleared by a reply that carries a request id or
	 * by any failure. While it is set, loadChart refuses pans that would need a new request.
	 */
	private boolean							waitingForData;

	private Long							prevTickNum;

	private final TimeSeriesListener		serverListener		= new TimeSeriesListener()
																{
																	@Override
																	public void onIncoming(TimeSeriesMessage message)
																	{

																		// The details field carries the request id; only
																		// replies that have one clear waitingForData, and
																		// ticks without one don't.
																		String serverId = message.getDetails();
																		boolean requestProcessed = false;

																		if (serverId != null) {
																			waitingForData = false;
																		}

																		// Only the first matching processor handles the
																		// message, because onIncoming always returns true
																		// and the stored data is shared. Every matching
																		// processor then pushes a fresh copy to its
																		// listener.
																		for (TimeSeriesReplayProcessor processor : TimeSeriesManager.this.processors) {
																			if (processor.isMatch(processor, message.getDetails(), (message.getTag()))) {
																				if (!requestProcessed)
																					requestProcessed = processor.onIncoming(message);

																			    processor.pushData();
																			}
																		}

																		if (!requestProcessed)
																			getLog().warn("Processor for incoming not found! request:" + message.getDetails() + " serverId:" + message.getTag());

																		// Recording the tick number here makes isNewTick
																		// false for this tick from the next message on.
																		TimeSeriesManager.this.prevTickNum = TimeSeriesManager.this.tickNum;
																	}

																	@Override
																	public void onDataFailure(String msg, String reqId, String serverId, Integer errorAltTag)
																	{
																		boolean requestProcessed = false;
																		waitingForData = false;

																		// Unlike incoming messages, failures are offered to
																		// every processor, so each matching listener is
																		// told.
																		for (TimeSeriesReplayProcessor processor : processors) {
																			if (processor.onFailure(msg, reqId, serverId))
																				requestProcessed = true;
																		}

																		if (!requestProcessed)
																			getLog().warn("Processor for failure not found! request:" + reqId + " serverId:" + serverId);
																	}
																};

	public static Control getChartControl()
	{
		return Control.getInstance();
	}

	/**
	 * Creates the instance on the first call; later calls log an error but still return the same
	 * instance.
	 */
	public static TimeSeriesManager getInstance()
	{
		if (instance != null)
			CommonUtils2.logError("Duplicate TimeSeriesManager init call!");
		else
			instance = new TimeSeriesManager();

		return instance;
	}

	/**
	 * Returns the global key's pan child when that child's request id equals reqId; the global
	 * key's own request id isn't checked, so a non-null result means reqId belongs to a pan
	 * request.
	 */
	private TimeSeriesId findByReqId(String reqId)
	{
		TimeSeriesId result = null;

		synchronized (lock) {
			if (this.globalKey != null && this.globalKey.matchesReqId(reqId)) {
				result = this.globalKey.getPan();
			}
		}

		return result;
	}

	/**
	 * True only for the tick stored during the current dispatch. For example, with tickNum 7 and
	 * prevTickNum 6, isNewTick(7) is true; once onIncoming ends and prevTickNum becomes 7, it is
	 * false.
	 */
	public boolean isNewTick(Long tickNum)
	{
		return tickNum != null && StringUtils.areEqual(tickNum, this.tickNum) && !StringUtils.areEqual(tickNum, this.prevTickNum);
	}

	/**
	 * Removes the first processor bound to listener and reports whether the list is now empty,
	 * which is also true when the list was already empty.
	 */
	private boolean removeProcessor(HistoryListener listener)
	{
		boolean clear = false;
		TimeSeriesReplayProcessor remProc = null;

		for (TimeSeriesReplayProcessor processor : this.processors) {
			if (StringUtils.areEqual(processor.getListener(), listener)) {
				remProc = processor;
				break;
			}
		}

		if (remProc != null) {
			this.processors.remove(remProc);
			log.debug("processor removed unsubscribe " + remProc + " total proc:" + this.processors.size(), true);
		}

		if (this.processors.size() == 0) {
			clear = true;
		}

		return clear;
	}

	/**
	 * Loads with bar count -1 and a chart key built from the contract using a fixed format string.
	 */
	public void requestChart(ComboContract contract, String historyType, Boolean showBars, SourceWidget w, final HistoryListener listener)
	{
		ChartData key = new ChartData(contract, "%c/%t", historyType, showBars);
		loadChart(key, -1, w, listener);
	}

	/**
	 * Rebuilds the processor's request without a pan start date and records it as the global key.
	 * It then moves every processor on the old request id to the new one with no server id bound,
	 * and only after that sends the request, so the reply's request id finds them. Does nothing if
	 * the processor was already removed.
	 */
	private void resubscribe(TimeSeriesReplayProcessor processor)
	{
		if (processors.contains(processor)) {
		    TimeSeriesId timeSeriesId = processor.getId();
		    String oldReqId = timeSeriesId.getReqId();

		    TimeSeriesRequest request = TimeSeriesRequest.buildRequest(timeSeriesId.getKey(), timeSeriesId.getWidget(), timeSeriesId.getBarCount());
		    subscribeKey(request, timeSeriesId.getBarCount(), timeSeriesId.getWidget(), timeSeriesId.getKey());
		
		    String newReqId;
		    synchronized (lock) {
		        newReqId = globalKey.getReqId();
		    }
		
		    for (TimeSeriesReplayProcessor proc : processors) {
		        if (StringUtils.stringsEqual(proc.getId().getReqId(), oldReqId)) {
		            proc.setServerIds(newReqId, null);
		
		            log.debug("resubscribe " + proc + " new req id:" + newReqId, true);
		        }
		    }
		
		    TimeSeriesCommand command = new TimeSeriesCommand(serverListener);
		    TimeSeriesManager.getChartControl().sendMessage(request, command);
		}
	}

	private void subscribeKey(FixMessage request, int barCount, SourceWidget w, ChartData key)
	{
		// The request id is read back from the message's request-id field and stored as the new
		// global key or pan child.
		String oldReqId = AlertFieldIds.REQUEST_ID.getValue(request);
		setKeyData(oldReqId, barCount, w, key);
	}

	/**
	 * A pan request with an existing global key becomes its pan child and keeps the stored data
	 * for merging. Anything else replaces the global key and drops the stored data, the UI copy
	 * and both tick numbers.
	 */
	private void setKeyData(String reqId, int barCount, SourceWidget w, ChartData key)
	{
		synchronized (lock) {
			TimeSeriesId keyToSave = null;

			if (key.getTimeSeriesPan().isPan() && this.globalKey != null) {
				keyToSave = new TimeSeriesId(barCount, key, w, reqId);
			}

			if (keyToSave != null) {
				this.globalKey.setPan(keyToSave);
			} else {
				this.globalKey = new TimeSeriesId(barCount, key, w, reqId);
				data = null;
				this.dataCopy = null;
				this.tickNum = null;
				this.prevTickNum = null;
			}
			log.debug("setKeyData reqId:" + reqId + " key:" + key, true);
		}
	}

	private void applyServerResponse(TimeSeriesData timeSeriesData, TimeSeriesId timeSeriesId, RequestStatus snapshot)
	{
		// Stores the series together with a copy tagged with the given status, caching it if
		// shouldCache allows. It then binds the server id on whichever node of the global key
		// chain has this request id; a bound server id is kept.
		setData(timeSeriesId, timeSeriesData, new TimeSeriesData(timeSeriesData, snapshot), true);

		synchronized (lock) {
			if (this.globalKey != null) {
				this.globalKey.updateServerIdFor(timeSeriesId.getReqId(), timeSeriesId.getServerId());

				log.debug("Server id set:" + timeSeriesId.getServerId(), true);
			} else
				log.warn("Server id not set!" + timeSeriesId.getServerId());
		}
	}

	private void cacheError(TimeSeriesId timeSeriesId, String error)
	{
		errorCache.put(timeSeriesId.getKey(), error);
	}

	/**
	 * horStep is used as the bar count. Cached data or a cached error is delivered at once, and
	 * the method may still go on to register a processor and send requests.
	 */
	public void loadChart(ChartData key, int horStep, SourceWidget w, final HistoryListener listener)
	{
		boolean hasMatchedKey = hasMatchingKey(key, horStep, w);

		boolean isPan = key.getTimeSeriesPan().isPan();

		TimeSeriesData cacheData = (TimeSeriesData) cache.get(key);
		if (cacheData != null){
			listener.onData(key, cacheData);
			log.debug("cached data returned to processor " + key + " " + listener, true);
		} else {
			String errorMessage = (String) errorCache.get(key);
			if (errorMessage != null){
				listener.onError(key, null, errorMessage);
				log.debug("cached error '" + errorMessage + "' returned to processor " + key + " " + listener, true);
			}
		}

		boolean sendSnapshotRequest = false;
		TimeSeriesRequest requestData = null;
		TimeSeriesReplayProcessor processor = null;

		synchronized (lock) {
			TimeSeriesId id = this.globalKey;
			// A key set from the cache has request id "cachedData"; only a key from a real request
			// counts as an active server subscription.
			boolean hasKey = id != null && !StringUtils.stringsEqual(id.getReqId(), "cachedData");

			// The same key, bar count and widget are already subscribed and there is no pan, so
			// nothing is sent; the listener just gets a processor and the current copy.
			if (hasMatchedKey && !isPan) {
				sendSnapshotRequest = false;
			} else {
				if (cacheData != null) {
					sendSnapshotRequest = hasKey;
					// The global key switches to a "cachedData" entry and the cached series is
					// stored uncached. If a real subscription was active, a snapshot request is
					// sent after the lock.
					setKeyData("cachedData", horStep, w, key);
					setData(id, cacheData, cacheData, false);
				} else {
					// A pan merges into the previous reply's stored data, so a pan while a request
					// is outstanding is refused with an error and no processor is added.
					if (isPan && waitingForData) {
						CommonUtils2.logWarning("ignoring pan - waitingForData");
						listener.onError(key, null, "...");
						return;
					}

					CommonUtils2.logInfo("requesting " + horStep + " chart bars; isPan=" + isPan + "; " + key);

					requestData = TimeSeriesRequest.buildRequestWithDate(key, w, horStep, calculatePanStart(key));
					subscribeKey(requestData, horStep, w, key);
				}
			}

			// globalKey is non-null on every path that reaches this line, which addProcessor
			// needs.
			processor = addProcessor(listener);
		}

		// Cached data was already delivered above; otherwise the listener gets whatever UI copy
		// exists now.
		if (cacheData == null && processor != null)
			processor.pushData();

		if (sendSnapshotRequest)
			sendSnapshotRequest(false);

		if (requestData != null) {
			TimeSeriesCommand command = new TimeSeriesCommand(serverListener);
			// Set before the send, so a reply that clears it can't be overwritten afterwards.
			waitingForData = true;
			TimeSeriesManager.getChartControl().sendMessage(requestData, command);
		}

		log.debug("Subscribe response processors count:" + this.processors.size(), true);
	}

	private void storeTick(TimeSeriesData timeSeriesData, Long tickNum)
	{
		synchronized (this.lock) {
			this.data = timeSeriesData;
			// The UI copy is rebuilt on every tick with the TICK status, so the next pushData
			// sends the updated series.
			this.dataCopy = new TimeSeriesData(timeSeriesData, RequestStatus.TICK);
			this.tickNum = tickNum;
			log.info("tick" + tickNum);
		}
	}

	private Long getTickNum()
	{
		return this.tickNum;
	}

	private TimeSeriesData getUiCopy()
	{
		return this.dataCopy;
	}

	/**
	 * Sends the request from TimeSeriesRequest.createRequest with serverListener as the callback.
	 * With clearAnyway it then drops the processors, stored data and global key, but keeps both
	 * caches.
	 */
	private void sendSnapshotRequest(boolean clearAnyway)
	{
		TimeSeriesRequest requestData = TimeSeriesRequest.createRequest();
		TimeSeriesCommand command = new TimeSeriesCommand(serverListener);
		TimeSeriesManager.getChartControl().sendMessage(requestData, command);

		if (clearAnyway)
			clearState(false, false);
	}

	/**
	 * Only the last listener to leave triggers that request and the state clear; the others just
	 * lose their processor.
	 */
	public void unsubscribe(HistoryListener listener)
	{
		if (removeProcessor(listener))
			sendSnapshotRequest(true);
	}

	/**
	 * Replaces any processor already bound to this listener. Precondition: globalKey is non-null.
	 */
	private TimeSeriesReplayProcessor addProcessor(HistoryListener listener)
	{
		TimeSeriesReplayProcessor processorForRemoval = null;
		for (TimeSeriesReplayProcessor processor : processors) {
			if (StringUtils.areEqual(processor.getListener(), listener)) {
				processorForRemoval = processor;
				break;
			}
		}

		if (processorForRemoval != null)
			processors.remove(processorForRemoval);

		// Each processor gets its own copy of the key, so setServerIds on it leaves the global key
		// unchanged; the pan child object is shared with the copy.
		TimeSeriesId keyToBind = this.globalKey.getValue();
		TimeSeriesReplayProcessor replayProcessor = new TimeSeriesReplayProcessor(keyToBind, this, listener);

		// Existing processors with the same key, bar count and widget are moved onto the current
		// request and server ids.
		for (TimeSeriesReplayProcessor processor : processors)
			if (keyToBind.matchesId(processor.getId()))
				processor.setServerIds(keyToBind.getReqId(), keyToBind.getServerId());

		processors.add(replayProcessor);

		log.debug("Added processor for " + replayProcessor, true);

		return replayProcessor;
	}

	public boolean shouldCache(TimeSeriesData data)
	{
		boolean cache = false;

		// Pan data and pan-enabled data are never cached.
		if (!data.isPanEnabled() && !data.getKey().getTimeSeriesPan().isPan()) {
			ChartData key;
			synchronized (lock) {
				// The period comes from the current global key, not from the data's own key.
				TimeSeriesId globalKey = this.globalKey;
				key = globalKey == null ? null : globalKey.getKey();
			}
			if (key == null) {
				return false;
			}

			String period = key.getPeriod();
			String subPeriod = key.getSubPeriod();

			// only long periods or large bar sizes are cached
			if (StringUtils.isNotEmpty(period) && (subPeriod == null || "l".equals(subPeriod)) && TimePeriods.parsePeriodOrZero(period) > 50400L
					|| StringUtils.isNotEmpty(subPeriod) && TimePeriods.parsePeriodOrDay(subPeriod) >= 25200L) {
				// Reached when the period parses above 50400 with no sub-period or sub-period "l",
				// or when the sub-period parses to at least 25200. For example, a sub-period of
				// exactly 25200 is cached, but a period of exactly 50400 is not.
				cache = true;
			}
		}

		return cache;
	}

	/**
	 * Only pan keys get a start. A backward pan starts at the time of the UI copy's first bar; a
	 * forward pan, a missing global key or a missing UI copy gives null.
	 */
	private String calculatePanStart(ChartData key)
	{
		String start = null;

		if (key != null && key.getTimeSeriesPan().isPan()) {
			TimeSeriesId timeSeriesId;
			synchronized (lock) {
				timeSeriesId = this.globalKey;
			}

			if (timeSeriesId == null) {
				CommonUtils2.logError("Pan ignored due to global key is null: " + key);
				return null;
			}


			TimeSeriesPan pan = key.getTimeSeriesPan();
			TimeSeriesBase uiCopy = getUiCopy();
			if (uiCopy != null) {
				if (pan.isBackward()) {
					start = uiCopy.getFirstBar().getTime();
				}
			} else {
				CommonUtils2.logWarning("calculatePanStartTimeIfNecessary() error: uiCopy is null; key=" + key);
			}
		}

		return start;
	}

	public void clearCache()
	{
		clearState(false, true);
	}

	/**
	 * clearCache also empties both caches. The processors, stored data, global key and tick
	 * numbers are always cleared.
	 */
	private void clearState(boolean clearProc, boolean clearCache)
	{
		if (clearCache) {
			this.cache.clear();
			this.errorCache.clear();
		}

		// With clearProc false, more than one remaining processor is logged as an error before all
		// of them are dropped.
		if (!clearProc && this.processors.size() > 1)
			log.error("non zero on clear" + this.processors);

		this.processors.clear();

		synchronized (lock) {
			this.data = null;
			this.dataCopy = null;
			this.globalKey = null;
			this.tickNum = null;
			this.prevTickNum = null;

			log.debug("Clear", true);
		}
	}

	private TimeSeriesData getStoredData()
	{
		return this.data;
	}

	public void setData(TimeSeriesId keyToUse, TimeSeriesData timeSeriesData, TimeSeriesData dataCopy, boolean checkForCacheData)
	{
		this.data = timeSeriesData;
		this.dataCopy = dataCopy;

		// Only server responses pass true; stored cached data is never re-cached.
		if (checkForCacheData && shouldCache(timeSeriesData))
			cache.put(keyToUse.getKey(), timeSeriesData);
	}

	/**
	 * True when the global key, or any pan child in its chain, has an equal chart key, the same
	 * bar count and the very same widget object.
	 */
	public boolean hasMatchingKey(ChartData key, int horStep, SourceWidget w)
	{
		boolean flag = false;

		synchronized (lock) {
			if (this.globalKey != null && this.globalKey.matches(key, horStep, w))
				flag = true;
		}

		return flag;
	}

	public boolean hasKey(TimeSeriesId id)
	{
		boolean flag = false;

		synchronized (lock) {
			if (this.globalKey != null && this.globalKey.matchesId(id))
				flag = true;
		}

		return flag;
	}

	public boolean hasServerId(String reqId, String serverId)
	{
		boolean flag = false;

		synchronized (lock) {
			if (this.globalKey != null && this.globalKey.matchesServer(reqId, serverId))
				flag = true;
		}

		return flag;
	}

	public static PrefixedLogger2 getLog()
	{
		return log;
	}

	public void clearAll()
	{
		clearState(true, true);
	}

	public enum RequestStatus
	{
		SNAPSHOT, PAN_BACK, TICK, ERROR;
	}

	/**
	 * Binds one listener to a copy of the subscription id. It routes each message it handles to a
	 * snapshot build, a pan merge or a tick append on the manager's shared data.
	 */
	public static class TimeSeriesReplayProcessor
	{
		private final TimeSeriesManager manager;

		private HistoryListener listener;
		private TimeSeriesId seriesId;

		public TimeSeriesReplayProcessor(TimeSeriesId seriesId, TimeSeriesManager timeSeriesManager, HistoryListener historyListener)
		{
			this.seriesId = seriesId;
			this.listener = historyListener;
			this.manager = timeSeriesManager;
		}

		public HistoryListener getListener()
		{
			return this.listener;
		}

		public TimeSeriesId getId()
		{
			return this.seriesId;
		}

		public void pushData()
		{
			// Sends nothing until a UI copy exists; otherwise the listener gets a new series built
			// from the copy, under this processor's key.
			TimeSeriesData uiCopy = this.manager.getUiCopy();
			if (uiCopy != null) {
				TimeSeriesData copy = new TimeSeriesData(uiCopy, null);
				listener.onData(seriesId.getKey(), copy);
			}
		}

		private boolean matchesIds(String reqId, String serverId)
		{
			// Matching is against the manager's global key, not this processor's own ids: the key
			// must cover this series id, and the global chain must hold the request or server id.
			return this.manager.hasKey(this.seriesId) && this.manager.hasServerId(reqId, serverId);
		}

		public void setServerIds(String reqId, String serverId)
		{
			this.seriesId.setIds(reqId, serverId);
		}

		static boolean isMatch(TimeSeriesReplayProcessor proc, String reqId, String serverId)
		{
			return proc.matchesIds(reqId, serverId);
		}

		/**
		 * Equal when the series ids match by key, bar count and widget and the listeners are
		 * equal; the list's contains and remove use this.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) {
				return true;
			}

			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			TimeSeriesReplayProcessor other = (TimeSeriesReplayProcessor) obj;

			boolean matchesId = seriesId.matchesId(other.getId());

			if (!matchesId || !StringUtils.areEqual(listener, other.listener))
				return false;

			return true;
		}

		/**
		 * Merges the pan reply into the stored series and publishes it with the PAN_BACK status;
		 * it is ignored when nothing is stored yet.
		 */
		void applyPan(TimeSeriesMessage timeSeriesMessage, ChartData key)
		{
			TimeSeriesData data = this.manager.getStoredData();
			
			if(data == null){
			    log.warn("Pan ignored - no data in storage! id=" + seriesId + "; key=" + key);
			    return;	
			}
			

			TimeSeriesData panData = new TimeSeriesData(timeSeriesMessage, key, RequestStatus.PAN_BACK);

			data.mergePan(panData, key.getTimeSeriesPan());

			this.manager.applyServerResponse(data, this.seriesId, RequestStatus.PAN_BACK);
		}

		void updateReqId(String errorMessage)
		{
			TimeSeriesData data = this.manager.getStoredData();
			if (data != null)
				data.setError(errorMessage);
		}

		private void snapshot(TimeSeriesMessage timeSeriesMessage)
		{
			TimeSeriesData uiCopy = this.manager.getUiCopy();

			// Builds data only when no UI copy exists yet, so a later snapshot reply for loaded
			// data is ignored.
			if (uiCopy == null) {
				TimeSeriesData data = new TimeSeriesData(timeSeriesMessage, this.seriesId.getKey(), RequestStatus.SNAPSHOT);
				data.initRange(data.getBarCount(), data.getFirstBar());
				ensureBars(data);

				this.manager.applyServerResponse(data, this.seriesId, RequestStatus.SNAPSHOT);
			}
		}

		void updateStoredId(String errorMessage)
		{
			this.manager.cacheError(this.seriesId, errorMessage);
		}

		/**
		 * The first tick after a snapshot is accepted with any number. After that, each tick must
		 * be exactly one more than the stored one, or the chart is requested again.
		 */
		void applyTick(TimeSeriesMessage timeSeriesMessage)
		{
			Long incomingTickNum = timeSeriesMessage.getVersion();
			Long currentTickNum = this.manager.getTickNum();

			if (currentTickNum != null && this.manager.isNewTick(incomingTickNum)) {
				return;
			}

			// For example, with current 7, an incoming 8 is applied, while an incoming 9 or a
			// missing number leads to resubscribe.
			if (incomingTickNum == null || currentTickNum != null && currentTickNum.longValue() + 1L != incomingTickNum.longValue()) {
				String message = "Tick num mismatch! incoming:" + incomingTickNum + " current:" + currentTickNum;

				log.warn(message + " Rerequest chart!");

				this.manager.resubscribe(this);
				return;
			}

			TimeSeriesData data = this.manager.getStoredData();

			if(data == null){
				log.warn("Tick ignored - no data in storage! id=" + seriesId);
				return;
			}
			
			SeriesOptions options = data.getOptions();
			TimeSeriesTickData tickData = new TimeSeriesTickData(timeSeriesMessage, this.seriesId.getKey(), options);

			data.addTick(tickData);

			this.manager.storeTick(data, incomingTickNum);
		}

		/**
		 * A pan request's failure marks the stored series with the error. Any other failure is
		 * cached under the chart key, so later loads replay it.
		 */
		boolean onFailure(String errorMessage, String reqId, String serverId)
		{
			if (!matchesIds(reqId, serverId))
				return false;

			TimeSeriesId existMatchedProcessor = this.manager.findByReqId(reqId);
			if (existMatchedProcessor != null)
				updateReqId(errorMessage);
			else
				updateStoredId(errorMessage);

			listener.onError(seriesId.getKey(), (existMatchedProcessor == null ? null : existMatchedProcessor.getKey()), errorMessage);

			return true;
		}

		/**
		 * Binds the server id from the tag if this id has none yet. A message with a request id is
		 * a pan reply when that id belongs to the global key's pan child, and a snapshot
		 * otherwise; a message without one is a tick.
		 */
		boolean onIncoming(TimeSeriesMessage timeSeriesMessage)
		{
			if (seriesId.updateServerIdFor(timeSeriesMessage.getDetails(), timeSeriesMessage.getTag()))
				log.info("bind to server id: " + this);

			if (timeSeriesMessage.getDetails() != null) {
				TimeSeriesId matchedProcessor = this.manager.findByReqId(timeSeriesMessage.getDetails());
				if (matchedProcessor != null)
					applyPan(timeSeriesMessage, matchedProcessor.getKey());
				else
					snapshot(timeSeriesMessage);
			} else {
				applyTick(timeSeriesMessage);
			}

			return true;
		}

		@Override
		public int hashCode()
		{
			return this.seriesId.hashCode();
		}

		private void ensureBars(TimeSeriesData timeSeriesData)
		{
			// For example, 800 received bars and a requested -1 give 800; with FORCE_MIN_BARS set,
			// they give 1500.
			int bars = Math.max(timeSeriesData.getBarCount(), seriesId.getBarCount());

			if (TimeSeriesBase.FORCE_MIN_BARS) {
				bars = Math.max(bars, 1500);
			}

			timeSeriesData.setBarCount(bars);
			timeSeriesData.rebuild();
		}

		@Override
		public String toString()
		{
			return "TimeSeriesReplayProcessor: #" + System.identityHashCode(this) + " " + this.listener.hashCode() + " " + this.seriesId;
		}
	}

	/**
	 * Identifies a request by chart key, bar count and widget, plus the request and server ids. An
	 * optional pan child forms a chain that the matching methods search.
	 */
	public static class TimeSeriesId implements ValueProvider<TimeSeriesId>
	{
		private final ChartData	key;
		private final int		barCount;
		private final SourceWidget w;
		private String			serverId;
		private String			reqId;
		private TimeSeriesId	pan;

		public TimeSeriesId(int barCount, ChartData key, SourceWidget w, String reqId)
		{
			this.barCount = barCount;
			this.key = key;
			this.w = w;
			this.reqId = reqId;
		}

		public int getBarCount()
		{
			return this.barCount;
		}

		public TimeSeriesId(TimeSeriesId src)
		{
			this.barCount = src.getBarCount();
			this.key = src.getKey();
			this.w = src.getWidget();
			this.serverId = src.getServerId();
			this.reqId = src.getReqId();
			// The pan child object is shared with the source, not copied.
			this.pan = src.getPan();

		}

		@Override
		public TimeSeriesId getValue()
		{
			return new TimeSeriesId(this);
		}

		/**
		 * Checks only the pan child's request id, never this node's own.
		 */
		public boolean matchesReqId(String reqId)
		{
			return this.pan != null && StringUtils.stringsEqual(this.pan.getReqId(), reqId);
		}

		public ChartData getKey()
		{
			return this.key;
		}

		public boolean matches(ChartData key, int barCount, SourceWidget w)
		{
			// The widget is compared by identity, not equals.
			boolean flag = this.key.equals(key) && this.barCount == barCount && this.w == w;

			if (!flag && this.pan != null)
				flag = this.pan.matches(key, barCount, w);

			return flag;
		}

		public boolean matchesId(TimeSeriesId timeSeriesId)
		{
			return matches(timeSeriesId.getKey(), timeSeriesId.getBarCount(), timeSeriesId.getWidget());
		}

		public boolean matchesServer(String requestId, String id)
		{
			// An empty request id or server id never matches, so a null id can't match a node
			// without one.
			boolean flag = StringUtils.isNotEmpty(requestId) && StringUtils.stringsEqual(this.reqId, requestId) || StringUtils.isNotEmpty(id) && StringUtils.stringsEqual(id, this.serverId);

			if (!flag && this.pan != null)
				flag = this.pan.matchesServer(requestId, id);

			return flag;
		}

		public TimeSeriesId getPan()
		{
			return this.pan;
		}

		public void setPan(TimeSeriesId timeSeriesId)
		{
			this.pan = timeSeriesId;
		}

		public String getReqId()
		{
			return this.reqId;
		}

		public String getServerId()
		{
			return this.serverId;
		}

		public boolean updateServerIdFor(String requestId, String id)
		{
			boolean flag = false;

			// Only the node whose request id equals requestId is changed; pan children are
			// searched when this node doesn't match.
			if (StringUtils.stringsEqual(requestId, this.reqId)) {
				flag = setServerId(id);
			} else if (this.pan != null)
				flag = this.pan.updateServerIdFor(requestId, id);

			return flag;
		}

		// a server id already bound is kept
		public boolean setServerId(String id)
		{
			// For example, with no id bound, setting "A" binds "A" and returns true; setting "B"
			// afterwards keeps "A" and returns false.
			String oldServerId = this.serverId;
			String promotedServerId = oldServerId == null ? id : oldServerId;
			this.serverId = promotedServerId;
			return !StringUtils.stringsEqual(oldServerId, promotedServerId);
		}

		public void setIds(String requestId, String id)
		{
			// Unlike setServerId, this overwrites both ids; resubscribe passes a null server id so
			// the next reply can bind one.
			this.reqId = requestId;
			this.serverId = id;
		}

		public SourceWidget getWidget()
		{
			return w;
		}

		@Override
		public String toString()
		{
			return "TimeSeriesId [m_key=" + key + ", m_serverId=" + serverId + ", m_reqId=" + reqId + "]" + (pan != null ? ", pan:=" + pan : "");
		}
	}
}
