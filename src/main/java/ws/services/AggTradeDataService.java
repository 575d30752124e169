/*
 * Requests a trade history snapshot or one trade's details over a STOMP connection and turns the
 * JSON replies into AggTrade and TradeDetails objects for listeners. requestTrades and
 * requestTradeDetails build a JSON body and send it with a command object, and that command's
 * processMessage or processError later parses the reply or reports the failure to the caller's
 * listener. A refresh snapshot sent within 5000 ms of the previous refresh is deferred on a
 * one-thread scheduler. Deferred requests share one postponedTask/postponedFuture pair, and later
 * callers with the same range and account join its listener list. On connect the service first
 * sends a session settings message, and cleanup resets the refresh timing and replaces the
 * scheduler.
 */
package ws.services;

import app.contracts.ComboContract;
import app.contracts.SecurityType;
import app.locale.LanguageManager;
import app.logging.Logger;
import app.logging.StringUtils;
import app.trades.TradesLoggingKt;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import androidx.core.util.Pair;

import com.connection.fix.FixUtils;

import control.Control;
import control.EventContractData;
import control.TradeAction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.StompRequest;
import ws.WebSocketConnection;

public class AggTradeDataService extends BaseWebSocketService {

	/**
	 * Receives the result of requestTradeDetails, keyed by the request id that call returned:
	 * onDetails after a reply parses, onError when the server reports an error for the request.
	 */
	public static interface TradeDetailsListener {
		public void onDetails(String requestId, TradeDetails details);
		public void onError(String requestId, String errorMessage);

	}
	
	/**
	 * Receives snapshot results: onTradesSnapshotDetails once the final frame of a snapshot is
	 * parsed, and onTradesSnapshot from TradesSnapshotCommand.processError with the error text.
	 */
	public static interface TradesListener {
		public void onTradesSnapshot(String requestId, Date fromDate, Date toDate, String errorMessage, boolean refresh, String accountId);
		public void onTradesSnapshotDetails(String requestId, Date fromDate, Date toDate, List<AggTrade> trades, boolean hasMore, boolean refresh, boolean incomplete, String pnlBaseCurrency, Map<String, String> codeDescriptions, String accountId);
	}
	
	/**
	 * Each state listener of this service is cast to this type in requestTrades, so every
	 * registered state listener must implement it or the cast throws ClassCastException.
	 */
	public static interface TradesSubscriber extends BaseWebSocketService.StateListener {
		public abstract void addListener(TradesListener listener);
	}
	
	public AggTradeDataService(String name) {
		super(name);
	}

	@Override
	public String getRequestIdPrefix() {
		return "transactions-trades";
	}
	
	@Override
	public void setServiceState(State state, WebSocketConnection.ErrorType error) {
		super.setServiceState(state, error);
		if (state == State.CONNECTED) {
			// Declare support of event contract security types
			sendMessage(new SessionRequest(nextRequestId(), getServiceName()), new SessionCommand(getLog()));
		}
	}
	
    /**
     * Sends a JSON body of the form {"field_mask":[names...],"trade_id":id} and returns the new
     * request id, or null if building the JSON fails; fields must be non-null because its size is
     * logged.
     */
    public String requestTradeDetails(String tradeId, List<AggTradeDetailsFields> fields, TradeDetailsListener listener) {
		getLog().log(".requestTradeDetails: tradeId=" + tradeId + (Control.isDebugEnabled() ? "; fields=" + fields : "; fields.size=" + fields.size()), true);
		try {
			JSONObject obj = new JSONObject();
			JSONArray fieldsJsonArr = new JSONArray();
			fields.stream().map(AggTradeDetailsFields::getName).forEach(fieldsJsonArr::put);
			
			obj.put("field_mask", fieldsJsonArr);  
			obj.put("trade_id", tradeId); 
			String content = obj.toString();
			if (Control.isDebugEnabled())
				getLog().debug(" content=" + content);
			
			StompRequest.SendRequest request = new TradeDetailsRequest(nextRequestId(), getServiceName(), content);
			sendMessage(request, new TradeDetailsCommand(getLog(), listener));
			return request.getId();
		}
		catch(JSONException ex) {
			getLog().err(".requestTradeDetails request was not sent. JSON error: " + ex.getMessage(), ex);
			return null;
		}
    }
	
    /**
     * Builds the snapshot body from the account's allocation type, the dates, the time zone, the
     * limit and the field list, then either sends it now or defers it. Returns the id the reply
     * will carry: the new request's id, or the key of a deferred task that this call joined.
     * Returns null on an unsupported allocation type or a JSON error.
     */
    public String requestTrades(Account account, String timeZone, Date fromDate, Date toDate, int maxTrades, List<AggTradeDataFields> fields, boolean refresh, TradesListener listener, String accountId) {
		getLog().log(".requestTrades: account=" + account + 
				"; timeZone=" + timeZone + 
				"; from=" + fromDate + 
				"; to=" + toDate + 
				"; limit=" + maxTrades + 
				(Control.isDebugEnabled() ? "; fields=" + fields : "; fields.size=" + fields.size()), true);
		
		try {
			JSONObject obj = new JSONObject();
			
			String accountIdentifier = account.getAccountIdentifier();
			String allocationId = account.getAllocationId();
			String[] split = StringUtils.notNull(allocationId).split(FixUtils.SEPARATOR);
			AllocationDetailsHolder.AllocationType type = account.getAllocationType();
			boolean isMaster = account.isMaster();
			boolean isAll = account.isAll();
			AllocationDataHolder holder = Control.getInstance().getAllocationHolder();
			boolean singleAccountSetup = holder.isSingleAccountSetup();

			if (Control.isDebugEnabled()) {
				Account masterAccount = AllocationDataHolder.getMasterAccount();
				getLog().debug("requestTrades: account=" + account + "; allocationId=" + allocationId + "; split=" + Arrays.asList(split) + "; accountId=" + accountIdentifier + "; type=" + type + "; isMaster=" + isMaster + "; isAll=" + isAll + "; hasSubAccounts=" + account.hasSubAccounts() + "; isAccount=" + account.isAccount() + "; isAllGroup=" + account.isAllGroup() + "; masterAccount=" + masterAccount + "; singleAccountSetup=" + singleAccountSetup);
			}
			// Exactly one target key is written: "family", "group", "model" or "account",
			// depending on the allocation type.
			switch(type) {
			case GROUP:
			case ALL:
				// The family key is used only when the account is both the all-accounts entry and
				// the master and the holder supplies a non-null family; otherwise the group is
				// named by the account identifier.
				String family = isAll && isMaster ? holder.getFamily() : null;
				if (family != null) 
					obj.put("family", family);
				else
					obj.put("group", accountIdentifier);
				break;
			case MODEL:
				// The allocation id is split on FixUtils.SEPARATOR; with at least two parts, e.g.
				// "A" and "B", the model is sent as "A.B", while a single-part id falls back to
				// the plain account identifier.
				if (split.length > 1)
					obj.put("model", split[0] + "." + split[1]);
				else
					obj.put("account", accountIdentifier);
				break;
			case ACCOUNT:
				obj.put("account", accountIdentifier);
				break;
			default:
				// Nothing is sent for any other allocation type; the caller gets null.
				getLog().error("Not supported AllocationType=" + type + " of account=" + account);
				return null;
			}

			JSONArray fieldsJsonArr = new JSONArray();
			fields.stream().map(AggTradeDataFields::getName).forEach(fieldsJsonArr::put);
			obj.put("field_mask", fieldsJsonArr);

			String currentAppLang = LanguageManager.getCurrentLanguageCode();
			Locale currentLocale = LanguageManager.getAppLocale();
			if (Control.isDebugEnabled()) 
				getLog().debug(" currentAppLang=" + currentAppLang + "; currentLocale=" + currentLocale);
			
			// Only the day of each date is sent, as yyyyMMdd, so the time of day is dropped; the
			// zone to read those days in is sent separately as time_zone.
			obj.put("from", dateFormat.format(fromDate));
			obj.put("to", dateFormat.format(toDate));
			obj.put("time_zone", timeZone);
			obj.put("limit", maxTrades);
			// The refresh key is sent only when true; a plain snapshot omits it entirely.
			if (refresh)
				obj.put("refresh", true);
			obj.put("lang", currentAppLang);
			
			String content = obj.toString();
			if (Control.isDebugEnabled())
				getLog().debug(" content=" + content);
			
			// The request object is built before the timing check, so a deferred task sends this
			// same object with this same id when it runs.
			StompRequest.SendRequest request = new TradesSnapshotRequest(nextRequestId(), getServiceName(), content);
			String requestId = request.getId();
			// lastRequestTime is read once so the window test and the delay below use the same
			// value despite other threads writing it.
			long requesTime = this.lastRequestTime;
			// Only refreshes are throttled: with the last refresh at t=1000 and now t=3000 the gap
			// is 2000 ms, under 5000, so this request is deferred.
			if (refresh && (System.currentTimeMillis() - requesTime) < 5000 ) {
				getLog().log(".requestTrades: request was postponed", true);
				PostponedSnapshotTask existingTask = postponedTask;
				Future<?> existingFuture = postponedFuture;
				// cancel the existing task if it was issued for different parameters
				if (existingTask != null && !existingTask.matches(fromDate, toDate, accountId)) {
					existingFuture.cancel(false);
					existingTask = null;
				}
				
				// create new task when there is no reusable one
				PostponedSnapshotTask task = existingTask != null ? existingTask : new PostponedSnapshotTask(request.getId(), fromDate, toDate, accountId, listener) {
					// Runs on the scheduler thread; it sends with the broadcaster so every
					// listener that joined the task gets the reply, then restarts the 5000 ms
					// window.
					@Override
					public void run() {
						long startTime = System.currentTimeMillis();
						sendMessage(request, new TradesSnapshotCommand(fromDate, toDate, getLog(), this.broadcaster, true, startTime, singleAccountSetup, accountId));
			        	lastRequestTime = System.currentTimeMillis();
			        	// postponedFuture is left set here; the isDone check below makes a
			        	// finished future count as free.
			        	postponedTask = null;  // reset itself
					}
				};
				if (existingFuture == null || existingFuture.isCancelled() || existingFuture.isDone()) {
					// let request be executed not before the refresh timeout is elapsed
					long gap = requesTime + 5000 - System.currentTimeMillis();
					// With the last refresh at t=1000 and now t=3000, gap is 1000 + 5000 - 3000 =
					// 3000 ms, so the send happens 5000 ms after the previous refresh.
					ScheduledFuture<?> schedule = scheduler.schedule(task, gap, TimeUnit.MILLISECONDS);
					// post this task as the postponed as it is deferred
					postponedFuture = schedule;
					postponedTask = task;
				} else {
					// just add listener for the reused postponed task
					task.addListener(listener);
				}
				// The caller gets the deferred task's key, not the id of the request built above,
				// so a later removeCommand with this key can cancel the deferred send.
				requestId = task.requestKey;
			} else {
				// directly send out the request when it's not refreshed or the refresh timeout is elapsed;
				// only a refresh sent now replaces a deferred one, which a plain snapshot leaves to run
				Future<?> existingTask = postponedFuture;
				// Only a refresh cancels the pending deferred send; cancel(false) does not
				// interrupt one that has already started running.
				if (existingTask != null && refresh) {
					existingTask.cancel(false);
				}
		    	long startTime = System.currentTimeMillis();
				sendMessage(
						request, 
						new TradesSnapshotCommand(fromDate, toDate, getLog(), listener, refresh, startTime, singleAccountSetup, accountId));
				// A plain snapshot does not start a new throttle window; only a refresh moves
				// lastRequestTime.
				if (refresh)
					lastRequestTime = System.currentTimeMillis();
			}
			// The listener is added to each state listener on every call, whether the request was
			// sent, deferred or joined.
			stateListeners.forEach(sub -> registerListener(listener, (TradesSubscriber) sub));
			return requestId;
		}
		catch(JSONException ex) {
			getLog().err(".requestTrades request was not sent. JSON error: " + ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Returns null without sending when Control is not connected; otherwise uses the device's
	 * default time zone id and a limit of 10000 trades.
	 */
	public String requestTrades(Account account, Date fromDate, Date toDate, List<AggTradeDataFields> fields, boolean refresh, TradesListener listener, String accountId) {
		if (!Control.getInstance().isConnected()) {
			getLog().warning(".requestTrades ignored - Control is not connected");
			return null;
		}
		return requestTrades(account, TimeZone.getDefault().toZoneId().getId(), fromDate, toDate, 10000, fields, refresh, listener, accountId);
	}

	/**
	 * Uses the current account and never requests a refresh, so this form is never deferred;
	 * returns null when there is no current account.
	 */
	public String requestTrades(Date fromDate, Date toDate, List<AggTradeDataFields> fields, TradesListener listener) {
		Account account = Control.getInstance().getCurrentAccount();
		if (account == null) {
			getLog().error(".requestTrades Account is null");
			return null;
		}
		return requestTrades(account, fromDate, toDate, fields, false, listener, Control.getInstance().getCurrentAccount().getAccountId());
	}
	
	/**
	 * Time of the last refresh that was actually sent, in epoch ms; 0 means none, so the next
	 * refresh is sent at once.
	 */
	public volatile long lastRequestTime = 0;
	/**
	 * A single thread, so deferred snapshots run one at a time; cleanup replaces it.
	 */
	public ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * The future of the task in postponedTask; the two are written together when a task is
	 * scheduled and read together when a task is reused or cancelled.
	 */
	public ScheduledFuture<?> postponedFuture;
	public volatile PostponedSnapshotTask postponedTask;

	/**
	 * Shared formatter for the from and to days; formatting uses the JVM's default time zone.
	 */
	public static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

	/**
	 * A deferred refresh that can be shared: callers asking for the same from, to and account add
	 * their listener instead of scheduling another send, and run() is supplied by requestTrades.
	 */
	public static abstract class PostponedSnapshotTask implements Runnable { 
		public PostponedSnapshotTask(String key, Date from, Date to, String accountId, TradesListener listener) {
			requestKey = key;
			fromDate = from;
			toDate = to;
			this.accountId = accountId;
			addListener(listener);
		}
		public void addListener(TradesListener listener) {
			// addIfAbsent keeps a listener from being told twice when the same caller joins the
			// task again.
			listeners.addIfAbsent(listener);
		}

		public final CopyOnWriteArrayList<TradesListener> listeners = new CopyOnWriteArrayList<>();
		/**
		 * Passed to the snapshot command in place of a single listener; each callback is forwarded
		 * to every listener in the list at the moment it fires.
		 */
		public final TradesListener broadcaster = new TradesListener() {

			private static void forwardSnapshot(String rqKey, Date fromDate, Date toDate, String errorMessage, boolean refresh, String accountId, TradesListener listener) {
				listener.onTradesSnapshot(rqKey, fromDate, toDate, errorMessage, refresh, accountId);
			}

			@Override
			public void onTradesSnapshot(String rqKey, Date fromDate, Date toDate, String errorMessage, boolean refresh, String accountId) {
				listeners.forEach(listener -> forwardSnapshot(rqKey, fromDate, toDate, errorMessage, refresh, accountId, listener));
			}

			private static void forwardSnapshotDetails(String rqKey, Date fromDate, Date toDate, List<AggTrade> trades, boolean hasMore, boolean refresh, boolean incomplete, String pnlBaseCurrency, Map<String, String> codeDescriptions, String accountId, TradesListener listener) {
				listener.onTradesSnapshotDetails(rqKey, fromDate, toDate, trades, hasMore, refresh, incomplete, pnlBaseCurrency, codeDescriptions, accountId);
			}

			@Override
			public void onTradesSnapshotDetails(String rqKey, Date fromDate, Date toDate,
					List<AggTrade> trades, boolean hasMore, boolean refresh, boolean incomplete, String pnlBaseCurrency,
					Map<String, String> codeDescriptions, String accountId) {
				listeners.forEach(listener -> forwardSnapshotDetails(rqKey, fromDate, toDate, trades, hasMore, refresh, incomplete, pnlBaseCurrency, codeDescriptions, accountId, listener));
			}
		};
		public final String requestKey;
		public final Date fromDate;
		public final Date toDate;
		public final String accountId;

		/**
		 * The stored dates and account id are dereferenced, so a task built with any of them null
		 * throws here; the arguments themselves may be null and then simply do not match.
		 */
		public boolean matches(Date fromDate, Date toDate, String accountId) {
			return this.fromDate.equals(fromDate) && this.toDate.equals(toDate) && this.accountId.equals(accountId);
		}
	}

	/**
	 * Collects one snapshot reply that may span several frames: trades from each frame are
	 * appended to one list, and the listener is called once, on the frame marked as the end of the
	 * snapshot.
	 */
	public static class TradesSnapshotCommand extends AbstractCommand {

		public TradesSnapshotCommand(
				Date fromDate, 
				Date toDate, 
				Logger log, 
				TradesListener listener, 
				boolean refresh,
				long startTime,
				boolean singleAccountSetup,
				String accountId) {
			super(log, "TradesSnapshotCommand");
			this.listener = listener;
			this.fromDate = fromDate;
			this.toDate = toDate;
			this.refresh = refresh;
			this.startTime = startTime;
			this.singleAccountSetup = singleAccountSetup;
			this.accountId = accountId;
		}

		public final TradesListener listener;
		public final Date fromDate;
		public final Date toDate;
		public final boolean refresh;
		public final long startTime;
		/**
		 * Grows across frames and is the same list handed to the listener, so it holds every trade
		 * of the snapshot.
		 */
		public final ArrayList<AggTrade> trades = new ArrayList<>();
		/**
		 * Sum of the content lengths of the frames received before the last one, used only for the
		 * size reported in the success log.
		 */
		public int accumulatedLength;
		public final boolean singleAccountSetup;
		public final String accountId;

		@Override
		public boolean processMessage(String id, String destination, String body, String contentLength) {
			getLog().log(".processMessage: requestId=" + id, true);
			try {
				JSONObject json = new JSONObject(body);
				
				// code_descriptions is optional; when absent the map stays null and each trade's
				// codes get "" as their description.
				JSONObject codeJsonArr = json.optJSONObject("code_descriptions");  
				getLog().log(".processMessage: codeDescriptions=" + (Control.isDebugEnabled() ? codeJsonArr : codeJsonArr == null ? "null" : "nonNull"), true);
				HashMap<String, String> codeDescriptions = null;
				if (codeJsonArr != null) {
					codeDescriptions = new HashMap<>();
					for(Iterator<String> keys = codeJsonArr.keys(); keys.hasNext(); ) {
						String key = keys.next();
						String value = codeJsonArr.getString(key);
						codeDescriptions.put(key, value);
					}
				}
				if (Control.isDebugEnabled())
					getLog().debug(".processMessage codeDescriptionsMap=" + codeDescriptions);

				// trades and has_more are required; a missing key throws JSONException, which
				// reaches the catch below.
				JSONArray tradesJsonArr = json.getJSONArray("trades");  
				if (Control.isDebugEnabled())
					getLog().debug(".processMessage trades=" + tradesJsonArr);
				int count = tradesJsonArr.length();
				
				// Reserves room for this frame's trades on top of those kept from earlier frames.
				this.trades.ensureCapacity(this.trades.size() + count);
				for (int i = 0; i < count; i++) {
	                JSONObject tradeJsonObj = tradesJsonArr.getJSONObject(i);
					AggTrade trade = new AggTrade(tradeJsonObj, codeDescriptions);
					this.trades.add(trade);
				}
				
				boolean hasMore = json.getBoolean("has_more");
				String pnlBaseCurrency = null;
				boolean incompleteFlag = false, eos = true;
				// A reply without end_of_snapshot is treated as final, so a single-frame snapshot
				// needs no flag.
				eos = json.optBoolean("end_of_snapshot", true);
				Boolean override = incompleteOverride;
				// The static override wins over the server's flag and is cleared after one use, so
				// it affects only the next frame processed by any snapshot command.
				incompleteFlag = override != null ? override : json.optBoolean("incomplete", false);
				incompleteOverride = null;
				// optString gives "" rather than null when pnl_base_currency is absent.
				pnlBaseCurrency = json.optString("pnl_base_currency");
				getLog().log(
						".processMessage: " +
						"allTrades=" + this.trades.size() + 
						"; incomingTrades=" + count +  
						"; has_more=" + hasMore + 
						"; incomplete=" + incompleteFlag +
						"; end_of_snapshot=" + eos, true);
				if (eos) {
					listener.onTradesSnapshotDetails(id, this.fromDate, this.toDate, this.trades, hasMore, refresh, incompleteFlag, pnlBaseCurrency, codeDescriptions, this.accountId);
					// Integer division truncates to whole days: 129600000 ms (36 hours) gives 1.
					int daySpan = (int)((this.toDate.getTime() - this.fromDate.getTime()) / 1000L / 60L / 60L / 24L);  // ms, seconds, minutes, hours --> days
					long duration = System.currentTimeMillis() - this.startTime;
					int length = accumulatedLength;
					// With frames earlier summing to 3000 and this frame's length "500" the total
					// is "3500"; with no earlier frames the raw header string is logged as is,
					// even if it does not parse.
					String totalLength = length != 0 ? String.valueOf(length + parseContentLength(contentLength)) : contentLength;
					TradesLoggingKt.logRequestSuccess(daySpan, singleAccountSetup, duration, this.trades.size(), totalLength, hasMore);
					return true;
				} else {
					// The frame's parsed length is added to the running sum; an unparsable length
					// adds 0.
					this.accumulatedLength += parseContentLength(contentLength);
					return false;
				}
			} catch (Exception ex) {
				if (Control.isDebugEnabled()) getLog().debug(".processMessage: messageBody=" + body);
				getLog().err(".processMessage error: " + ex, ex);
				// The listener is told through processError, and true is returned below so no
				// further frames are expected.
				processError(id, destination, ex.getMessage());
			}
			return true;
		}

		/**
		 * Integer.parseInt also throws NumberFormatException for null, so a missing header also
		 * yields 0.
		 */
		public final int parseContentLength(String contentLength) {
			try {
				return Integer.parseInt(contentLength);
			} catch (NumberFormatException e) {
				getLog().err("contentLength field in the incoming header can not be parsed to integer. Fallback to 0.", e);
				return 0;
			}
		}

		@Override
		public void processError(String id, String destination, String msg) {
			getLog().warning(".processError: requestId=" + id + "; errorMessage=" + msg);
			listener.onTradesSnapshot(id, this.fromDate, this.toDate, msg, refresh, this.accountId);
			long duration = System.currentTimeMillis() - this.startTime;
			TradesLoggingKt.logRequestError(StringUtils.notNull(msg), singleAccountSetup, duration);
		}
	}
	
	/**
	 * Called once per state listener by requestTrades with each cast subscriber.
	 */
	private static void registerListener(TradesListener listener, TradesSubscriber sub) {
		sub.addListener(listener);
	}
	
	/** Overrides the 'incomplete' flag of the next received snapshot; reset after use */
	public static Boolean incompleteOverride = null;

	/**
	 * Field names for the snapshot field_mask; each constant carries the key string used both in
	 * the request and when reading a trade.
	 */
	public static enum AggTradeDataFields {
		trade_id("trade_id"),
		exchange_trade_id("exchange_trade_id"),
		account_id("account_id"),
		conid_ex("conid_ex"),
		order_type("order_type"),
		description("description"),
		side("side"),
		exercise_type("exercise_type"),
		symbol("symbol"),
		/**
		 * The only constant whose wire name differs from its identifier.
		 */
		companyName("company_name"),
		contract_description("contract_description"),
		currency("currency"),
		sec_type("sec_type"),
		put_or_call("put_or_call"),
		is_event_contract("is_event_contract"),
		trade_time("trade_time"),
		exchange("exchange"),
		size("size"),
		formatted_price("formatted_price"),
		price("price"),
		price_decimal_digits("price_decimal_digits"),
		commission("commission"),
		net_amount("net_amount"),
		net_amount_base("net_amount_base"),
		realized_pnl("realized_pnl"),
		realized_pnl_base("realized_pnl_base"),
		order_id("order_id"),
		is_pending_fund("is_pending_fund"),
		contract_clarification_type("contract_clarification_type"),
		external_position_holder("external_position_holder"),
		is_transfer("is_transfer"),
		codes("codes"),
		ec_side("ec_side"),
		ec_full_description("ec_full_description");
		
		private final String m_name;
		private AggTradeDataFields(String name) {
			m_name = name;
		}
		public String getName() {
			return m_name;
		}
		public static String nameOf(AggTradeDataFields param) {
			return param.getName();
		}
		/**
		 * Arrays.asList returns a fixed-size list over a new values() array, so add and remove
		 * throw.
		 */
		public static List<AggTradeDataFields>allFields() {
			return Arrays.asList(values());
		}
	}

	/**
	 * One trade from a snapshot reply, read eagerly from its JSON object, which is also kept for
	 * raw access and toString.
	 */
	public static class AggTrade {
		public final JSONObject json;
		public final String tradeId;
		public final String exchangeTradeId;
		public final String accountId;
		public final String conid;
		public final String orderType;
		public final String description;
		public final TradeAction side;
		public final TradeAction exerciseType;
		public final String symbol;
		public final String companyName;
		public final String contractDescription;
		public final String currency;
        public final SecurityType secType;
		public final String putOrCall;
		public final Boolean isEventContract;
		public final EventContractData.Side ecSide;
		public final Date tradeTime;
		public long tradeTimeMillis;
		public final String exchange;
		public final double size;
		public final String formattedPrice;
		public final double price;
		public final int priceDecimalDigits;
		public final double commission;
		public final double roundedCommission;
		public final double netAmount;
		public final double roundedNetAmount;
		public final double netAmountBase;
		public final double realizedPnl;
		public final double realizedPnlBase;
		public final long orderId;
		public final boolean isPendingFund;
		public final String contractClarificationType;
		public final String externalPositionHolder;
		public final boolean isTransfer;
		public final HashMap<String, String> codeDescriptions;
		public final ArrayList<Pair<String, String>> codes = new ArrayList<>();
		public final String ecFullDescription;
		
		/**
		 * account_id and trade_time are required and throw JSONException when missing; every other
		 * key is optional and falls back to org.json's defaults: "" for strings, false for
		 * booleans, NaN for doubles, 0 for ints and longs.
		 */
		public AggTrade(JSONObject obj, HashMap<String, String> codeDescriptions) throws JSONException {
			this.json = obj;
			this.tradeId = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.trade_id));
			this.exchangeTradeId = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.exchange_trade_id));
			this.accountId = obj.getString(AggTradeDataFields.nameOf(AggTradeDataFields.account_id));
			this.conid = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.conid_ex));
			this.orderType = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.order_type));
			this.description = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.description));
			// side accepts either a name or a code, while exercise_type is parsed as a constant
			// name.
			this.side = TradeAction.parseNameOrCode(obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.side)));
			this.exerciseType = TradeAction.parseConstant(obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.exercise_type)));
			this.symbol = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.symbol));
			this.companyName = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.companyName));
			this.contractDescription = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.contract_description));
			this.currency = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.currency));
			this.secType = SecurityType.fromCode(obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.sec_type)));
			this.putOrCall = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.put_or_call));
			this.isEventContract = obj.optBoolean(AggTradeDataFields.nameOf(AggTradeDataFields.is_event_contract));
			EventContractData.Side ecs = null;
			// getBoolean throws when ec_side is absent or not a boolean, which leaves ecSide null
			// instead of failing the trade.
			try {
				boolean ecSide = obj.getBoolean(AggTradeDataFields.nameOf(AggTradeDataFields.ec_side));
				ecs = EventContractData.Side.side(ecSide);
			} catch (JSONException e) {
				// ignore
			}
			this.ecSide = ecs;
			this.ecFullDescription = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.ec_full_description));
			// trade_time is epoch ms and read twice, so tradeTime and tradeTimeMillis always hold
			// the same instant.
			this.tradeTime = new Date(obj.getLong(AggTradeDataFields.nameOf(AggTradeDataFields.trade_time)));
			this.tradeTimeMillis = obj.getLong(AggTradeDataFields.nameOf(AggTradeDataFields.trade_time));
			this.exchange = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.exchange));
			this.size = obj.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.size));
			this.formattedPrice = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.formatted_price));
			this.price = obj.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.price));
			this.priceDecimalDigits = obj.optInt(AggTradeDataFields.nameOf(AggTradeDataFields.price_decimal_digits));
			this.commission = obj.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.commission));
			// The BigDecimal is built from the exact binary value of the double. For example,
			// 1.005 is stored just below 1.005, so HALF_UP gives 1.0, not 1.01. A missing
			// commission reads as NaN and is kept as NaN without rounding. The same rules apply
			// to net_amount below.
			this.roundedCommission = Double.isNaN(this.commission) ? this.commission : new BigDecimal(this.commission).setScale(2, RoundingMode.HALF_UP).doubleValue();
			this.netAmount = obj.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.net_amount));
			this.roundedNetAmount = Double.isNaN(this.netAmount) ? this.netAmount : new BigDecimal(this.netAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
			this.netAmountBase = obj.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.net_amount_base));
			this.realizedPnl = obj.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.realized_pnl));
			this.realizedPnlBase = obj.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.realized_pnl_base));
			// A missing order_id reads as 0, which buildKey replaces with a generated id.
			this.orderId = obj.optLong(AggTradeDataFields.nameOf(AggTradeDataFields.order_id));
			this.isPendingFund = obj.optBoolean(AggTradeDataFields.nameOf(AggTradeDataFields.is_pending_fund));
			this.contractClarificationType = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.contract_clarification_type));
			this.externalPositionHolder = obj.optString(AggTradeDataFields.nameOf(AggTradeDataFields.external_position_holder));
			this.isTransfer = obj.optBoolean(AggTradeDataFields.nameOf(AggTradeDataFields.is_transfer));
			// Empty code strings are skipped, and each kept code is paired with its description
			// from the snapshot map, or "" when the map or the entry is missing.
			JSONArray codesJsonArr = obj.optJSONArray(AggTradeDataFields.nameOf(AggTradeDataFields.codes));
			if (codesJsonArr != null) {
				for (int i = 0; i < codesJsonArr.length(); i++) {
					String code = codesJsonArr.optString(i);
					if (StringUtils.isNotEmpty(code)) 
						this.codes.add(new Pair<>(code, codeDescriptions != null ? codeDescriptions.getOrDefault(code, "") : ""));
				}
			}
			this.codeDescriptions = codeDescriptions;
		}
		/**
		 * @return the putOrCall
		 */
		public String getPutOrCall() {
			return putOrCall;
		}

		/**
		 * @return the realizedPnl
		 */
		public double getRealizedPnl() {
			return realizedPnl;
		}
		
		public double getRealizedPnlBase() {
			return realizedPnlBase;
		}
		
		/**
         * @return the secType
         */
        public SecurityType getSecType() {
            return secType;
        }

		/**
		 * @return the side
		 */
		public TradeAction getSide() {
			return side;
		}
		
		/** TRANSFER for transfers, 'exerciseType' instead of 'side' for derivatives when it is known, 'side' otherwise */
		public TradeAction getEffectiveSide() {
			return isTransfer
				? TradeAction.TRANSFER
				: exerciseType != TradeAction.UNKNOWN && SecurityType.isDerivative(secType) ? exerciseType : side;
		}

		/**
		 * @return the size
		 */
		public double getSize() {
			return size;
		}

		/**
		 * @return the symbol
		 */
		public String getSymbol() {
			return symbol;
		}

		/**
		 * @return the tradeId
		 */
		public String getTradeId() {
			return tradeId;
		}

		/**
		 * @return the tradeTime
		 */
		public Date getTradeTime() {
			return tradeTime;
		}
		
		public long getTradeTimeMillis() {
			return tradeTimeMillis;
		}
		
		/**
		 * @return the accountId
		 */
		public String getAccountId() {
			return accountId;
		}

		/**
		 * @return the codeDescriptions
		 */
		public HashMap<String, String> getCodeDescriptions() {
			return codeDescriptions;
		}

		/**
		 * @return the codes
		 */
		public ArrayList<Pair<String, String>> getCodes() {
			return codes;
		}

		/**
		 * @return the commission
		 */
		public double getCommission() {
			return commission;
		}
		
		public double getRoundedCommission() {
			return roundedCommission;
		}

		/**
		 * @return the companyName
		 */
		public String getCompanyName() {
			return companyName;
		}

		/**
		 * @return the conid
		 */
		public String getConid() {
			return conid;
		}

		/**
		 * @return the contractClarificationType
		 */
		public String getContractClarificationType() {
			return contractClarificationType;
		}

		/**
		 * @return the contractDescription
		 */
		public String getContractDescription() {
			return contractDescription;
		}

		/**
		 * @return the currency
		 */
		public String getCurrency() {
			return currency;
		}

		/**
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * @return the exchange
		 */
		public String getExchange() {
			return exchange;
		}

		/**
		 * @return the exchangeTradeId
		 */
		public String getExchangeTradeId() {
			return exchangeTradeId;
		}

		/** The exchange's id of the order, when the trade carries it; "" otherwise. */
		public String getExchangeOrderId() {
			return json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.exchange_order_id));
		}

		/**
		 * @return the externalPositionHolder
		 */
		public String getExternalPositionHolder() {
			return externalPositionHolder;
		}

		/**
		 * @return the formattedPrice
		 */
		public String getFormattedPrice() {
			return formattedPrice;
		}

		/**
		 * Shared across all trades so each generated placeholder id is distinct within the
		 * process.
		 */
		public static final AtomicLong dummyCounter = new AtomicLong();

		/**
		 * Build key for aggregated trade from purpose, accountId, orderId and conid
		 * 
		 * @param purpose
		 * @return aggregated key
		 */		
		public String buildKey(String purpose) {
			// For orderId 0 the counter advances on every call, so calling this twice on the same
			// trade gives two different keys, e.g. purpose "P" and account "U1" give "PU1dummy_1…"
			// then "PU1dummy_2…".
			String orderIdString = orderId != 0 ? String.valueOf(orderId) : "dummy_" + dummyCounter.incrementAndGet();
			String key = purpose + this.accountId + orderIdString;
			if (this.conid != null) {
				// The conid string is passed through ComboContract and the value of its getConid()
				// is appended.
				ComboContract combo = new ComboContract(this.conid);
				key += combo.getConid();
			} else {
				key += "-1";  // add -1 if no conid exists, so that it is clearly an undefined id
			}
			return key;
		}

		/**
		 * @return the isEventContract
		 */
		public Boolean isEventContract() {
			return isEventContract;
		}

		/**
		 * @return the isPendingFund
		 */
		public boolean isPendingFund() {
			return isPendingFund;
		}

		public JSONObject getRawJson() {
			return this.json;
		}
		
		/**
		 * @return the netAmount
		 */
		public double getNetAmount() {
			return netAmount;
		}
		
		public double getNetAmountBase() {
			return netAmountBase;
		}

		public double getRoundedNetAmount() {
			return roundedNetAmount;
		}

		/**
		 * @return the orderId
		 */
		public long getOrderId() {
			return orderId;
		}
		
		/**
		 * @return the orderType
		 */
		public String getOrderType() {
			return orderType;
		}

		/**
		 * @return the price
		 */
		public double getPrice() {
			return price;
		}

		public int getPriceDecimalDigits() {
			return priceDecimalDigits;
		}

		@Override
		public String toString() {
			return this.json.toString();
		}
	}

	/**
	 * Snapshot requests go to /trades/snapshot with the JSON body built in requestTrades.
	 */
	public static class TradesSnapshotRequest extends StompRequest.SendRequest {
		public TradesSnapshotRequest(String id, String name, String content) {
			super(id, name, "/trades/snapshot", null, content);
		}
	}

	/**
	 * Field names for a details request; the wire name of each constant is its identifier, read
	 * once in the constructor.
	 */
	public static enum AggTradeDetailsFields {
		full_description,
		exchange_order_id,
		ccp_order_id,
		is_liquidation_trade,
		is_recurring_investment,
		is_zero_commission,
		has_exit_strategy,
		can_close_position,
		position,
		allow_duplicate_opposite,
		allow_tax_optimizer,
		submitter,
		order_type,
		order_size,
		tif,
		limit_price,
		order_cash_size,
		fee_label,
		fee_reported_amount,
		transaction_fees,
		total_to_pay;
	
		private final String m_name;
		private AggTradeDetailsFields() {
			// super.toString() of an enum constant is its declared name, so getName() stays equal
			// to name() even if toString is overridden later.
			m_name = super.toString();
		}
		public String getName() {
			return m_name;
		}
		public static String nameOf(AggTradeDetailsFields param) {
			return param.getName();
		}
		public static List<AggTradeDetailsFields>allFields() {
			return Arrays.asList(values());
		}
	}

	/**
	 * Details requests go to /trades/details with the body built in requestTradeDetails.
	 */
	public static class TradeDetailsRequest extends StompRequest.SendRequest {
		public TradeDetailsRequest(String id, String name, String content) {
			super(id, name, "/trades/details", null, content);
		}
	}

	/**
	 * Handles the single-message reply to a details request and passes the result or the server's
	 * error to its listener.
	 */
	public static class TradeDetailsCommand extends AbstractCommand {
		public TradeDetailsCommand(Logger log, TradeDetailsListener listener) {
			super(log, "TradesDetailsCommand");
			this.listener = listener;
		}
		public final TradeDetailsListener listener;

		@Override
		public boolean processMessage(String id, String destination, String body, String contentLength) {
			getLog().log(".processMessage requestId=" + id, true);
			if (Control.isDebugEnabled()) getLog().debug(" messageBody=" + body);
			try {
				JSONObject json = new JSONObject(body);
				TradeDetails details = new TradeDetails(json);
				getLog().log(".processMessage success", true);
				listener.onDetails(id, details);
				return true;
			} catch (Exception ex) {
				getLog().err(".processMessage error: " + ex, ex);
				return true;
			}
		}

		@Override
		public void processError(String id, String destination, String msg) {
			getLog().warning(".processError requestId=" + id + "; errorMessage=" + msg);
			listener.onError(id, msg);
		}
	}
	
	/**
	 * The details of one trade, read from the reply's JSON object, which is kept as raw and used
	 * by toString.
	 */
	public static class TradeDetails {

		/**
		 * Every key is optional: a missing string reads as "", a boolean as false and a double as
		 * NaN.
		 */
		public TradeDetails(JSONObject json) {
			this.raw = json;
			this.fullDescription = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.full_description));
			this.exchangeOrderId = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.exchange_order_id));
			this.ccpOrderId = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.ccp_order_id));
			this.isLiquidationTrade = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.is_liquidation_trade));
			this.isRecurringInvestment = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.is_recurring_investment));
			this.isZeroCommission = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.is_zero_commission));
			this.hasExitStrategy = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.has_exit_strategy));
			this.canClosePosition = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.can_close_position));
			this.position = json.optDouble(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.position));
			this.allowDuplicateOpposite = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.allow_duplicate_opposite));
			this.allowTaxOptimizer = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.allow_tax_optimizer));
			this.submitter = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.submitter));
			this.orderType = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.order_type));
			this.orderSize = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.order_size));
			this.tif = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.tif));
			this.limitPrice = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.limit_price));
			this.orderCashSize = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.order_cash_size));
			this.feeLabel = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.fee_label));
			this.feeReportedAmount = json.optDouble(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.fee_reported_amount));
			this.transactionFees = json.optDouble(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.transaction_fees));
			this.totalToPay = json.optDouble(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.total_to_pay));
		}

		public final JSONObject raw;
		public final String fullDescription;
		public final String exchangeOrderId;
		public final String ccpOrderId;
		public final boolean isLiquidationTrade;
		public final boolean isRecurringInvestment;
		public final boolean isZeroCommission;
		public final boolean hasExitStrategy;
		public final boolean canClosePosition;
		public final double position;
		public final boolean allowDuplicateOpposite;
		public final boolean allowTaxOptimizer;
		public final String submitter;
		public final String orderType;
		public final String orderSize;
		public final String tif;
		public final String limitPrice;
		public final String orderCashSize;
		public final String feeLabel;
		public final double feeReportedAmount;
		public final double transactionFees;
		public final double totalToPay;
		
		public boolean isAllowDuplicateOpposite() {
			return allowDuplicateOpposite;
		}

		public boolean isAllowTaxOptimizer() {
			return allowTaxOptimizer;
		}

		public boolean canClosePosition() {
			return canClosePosition;
		}

		public String getCcpOrderId() {
			return ccpOrderId;
		}

		public String getExchangeOrderId() {
			return exchangeOrderId;
		}

		public String getFeeLabel() {
			return feeLabel;
		}

		public double getFeeReportedAmount() {
			return feeReportedAmount;
		}

		public String getFullDescription() {
			return fullDescription;
		}

		public boolean hasExitStrategy() {
			return hasExitStrategy;
		}

		public boolean isLiquidationTrade() {
			return isLiquidationTrade;
		}

		public boolean isRecurringInvestment() {
			return isRecurringInvestment;
		}

		public boolean isZeroCommission() {
			return isZeroCommission;
		}

		public String getLimitPrice() {
			return limitPrice;
		}

		public String getOrderCashSize() {
			return orderCashSize;
		}

		public String getOrderSize() {
			return orderSize;
		}

		public String getOrderType() {
			return orderType;
		}

		public double getPosition() {
			return position;
		}

		public String getSubmitter() {
			return submitter;
		}

		public String getTif() {
			return tif;
		}

		public double getTotalToPay() {
			return totalToPay;
		}

		@Override
		public String toString() {
			return this.raw.toString();
		}

		public double getTransactionFees() {
			return transactionFees;
		}
		
	}
	
	@Override
	public void cleanup() {
		super.cleanup();
		this.lastRequestTime = 0;
		this.postponedTask = null;
		this.postponedFuture = null;
		// shutdownNow drops any deferred send not yet started and interrupts one that is running;
		// a new pool is created so the service can schedule again afterwards.
		this.scheduler.shutdownNow();
		this.scheduler = Executors.newScheduledThreadPool(1);
	}
	
	@Override
	public void removeCommand(String rqKey) {
		super.removeCommand(rqKey);
		PostponedSnapshotTask existingTask = postponedTask;
		Future<?> existingFuture = postponedFuture;
		if (existingTask != null && existingTask.requestKey.equals(rqKey)) {
			postponedTask = null;
			existingFuture.cancel(false);
		}
	}
	
	/**
	 * Sent to /session/settings on each connect to declare support for event contract security
	 * types.
	 */
	public static class SessionRequest extends StompRequest.SendRequest {
		public SessionRequest(String id, String name) {
			super(id, name, "/session/settings", null, buildSessionBody());
		}
		
		public static String buildSessionBody() {
		    try {
		        JSONObject body = new JSONObject();
		        // The value is the string "true", not a JSON boolean.
		        body.put("support_ec_sec_type", "true");
		        return body.toString();
		    } catch (final JSONException ex) { 
		        // A JSONException here is rethrown unchecked, so it propagates out of the
		        // SessionRequest constructor.
		        throw new RuntimeException("SessionRequest.build error: " + ex, ex);
		    }
		}
	}
	
	/**
	 * Completes on the first reply without reading it; a server error is only logged.
	 */
	public static class SessionCommand extends AbstractCommand {
		public SessionCommand(Logger log) {
			super(log, "SessionCommand");
		}
		
		@Override
		public boolean processMessage(String id, String destination, String body, String contentLength) {
			return true;
		}
		
		@Override
		public void processError(String id, String destination, String msg) {
			getLog().warning(".processError: requestId=" + id + "; errorMessage=" + msg);
		}
				
	}
}
