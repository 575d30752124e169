/*
 * Routes incoming FIX-style messages to the handler objects registered for them and writes each
 * message to the log with encoded fields masked. dispatchLoop takes byte chunks from the shared
 * ConnectionBuffer under its lock and hands them to the message reader. processFixMsg and
 * processFixMessageInternal turn each message into a timed call to dispatchMessage. That method
 * runs interceptors first, then routes by type tag 35, subtype and request id. Messages without a
 * request id go to single per-type handler slots filled by registerProcessor; messages with one
 * are looked up in commandsMap, which registerCommand fills. A FixTimeoutManager holds at most one
 * pending request timer, and transferCommands copies handlers and pending commands from an earlier
 * dispatcher into this one.
 */
package app.heartbeat;

import app.impact.icons.MarketDataCommand;
import app.impact.icons.RequestQueue;
import app.impact.icons.ResultHandler;
import app.impact.icons.TagBitmask;

import app.contracts.ContractRollReply;
import app.contracts.PromptRequest;

import account.AccountMessageTypes;
import account.CaptureState;

import atws.shared.util.BaseUIUtil;

import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionBase;
import com.connection.connect.ConnectionBuffer;
import com.connection.connect.ConnectionInfo;
import com.connection.connect.ConnectionListener;
import com.connection.ssl.SslCertificateValidity;

import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.FixIntMap;
import app.fix.FixMessage;
import app.fix.Message2;

import app.xml.tags.AlertFieldIds;

import utils.Base64Codec;
import app.logging.LogBridge;
import app.logging.LogEntry;
import app.logging.StringUtils;

import control.AllowedFeaturesHelper;
import control.Control;
import control.ControlConstants;
import control.ErrorReason;

import app.events.TaskCallback;
import app.events.TaskListener;

import app.itemlist.ConfigMessageHandler;

import app.alert.AlertDetailsRequest;
import app.alert.AlertResponseHandler;

import app.trades.ResultListenerAdapter;

import app.login.LoginCallback;
import login.LoginFallbackHandler;
import app.login.LoginProcessor;

import portfolio.RecentQuotesCounters;

import history.TimeSeriesCommand;

import commands.BaseCommand;
import command.CommandHandler;
import app.commands.CommandListener;
import app.callbacks.DataCallback;
import commands.TransientCommand;
import commands.NoRegisterCommand;

import notify.AlertEvent;
import notify.NotifyProcessor;

import cash.CashPositionsCommand;

import links.LinksCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import orders.AccountRelatedDataCommand;
import orders.OrderMessageHandler;
import orders.OrdersCommand;
import orders.OrdersCommandLight;
import orders.PositionForAccountListener;

import zalbevio.PortfolioMessageHandler;
import zalbevio.ZalbeVioType;

import utils.CommonUtils2;
import utils.LogFilterConfig;
import utils.LogFilterConfigs;
import utils.LogThreadManager;
import utils.TextUtils;
import utils.TimerThread;

import melneno.WebDrivenCommand;

/**
 * Overrides the ConnectionBase hooks for reading, writing, the dispatch loop and connection
 * callbacks. Most routing state lives in public mutable fields that registerProcessor,
 * unregisterProcessor and transferCommands fill and clear.
 */
public class FixDispatcher extends ConnectionBase {

    /**
     * When true, dispatchLoop logs the byte count of every chunk it takes from the buffer.
     */
    public static boolean debugLogging = false;

    /**
     * Static staging list for interceptors added while no dispatcher is being built. The next
     * constructor moves them into its own list and resets this to null, so each staged interceptor
     * is attached to exactly one dispatcher.
     */
    public static List pendingInterceptors = null;

    static {
        // Fields that decryptMessage looks for when masking a message before logging. Each
        // replacement is applied to the text already altered by the earlier tags.
        decryptTags = Arrays.asList(new AlertFieldIds.FieldId[]{
                AlertFieldIds.TEXT_TAG,
                AlertFieldIds.DETAILS_TAG,
                AlertFieldIds.DATA_TAG,
                AlertFieldIds.PAYLOAD_TAG
        });
        // The subset of decryptTags whose values are masked whole through maskPayload instead of
        // being replaced value by value through replaceEncoded.
        unencodedTags = Arrays.asList(new AlertFieldIds.FieldId[]{
                AlertFieldIds.DATA_TAG,
                AlertFieldIds.PAYLOAD_TAG
        });
        plainMessageTypes = Arrays.asList(new String[]{
                "j",    // trades
                "k",
                "l",    // orders
                "m",    // order status
                "q",
                "c",
                "s"
        });
    }

    /**
     * Creates the list lazily on first use. There is no locking, so calls are expected from one
     * thread before the dispatcher is constructed.
     */
    public static void addPendingInterceptor(MessageInterceptor interceptor) {
        if (pendingInterceptors == null) {
            pendingInterceptors = new ArrayList();
        }
        pendingInterceptors.add(interceptor);
    }

    /**
     * The base connection receives the name, a derived name with "secureConnect" appended, and the
     * shared logger.
     */
    public FixDispatcher(String name, ConnectionBuffer connectionbuffer, ConnectionInfo connectioninfo) {
        super(name, connectionbuffer, connectioninfo, name + "secureConnect", LogBridge.getLogger());
        // Marks a secure handshake as pending when the connection info is secure; onSecureConnect
        // clears the flag again.
        secureConnectPending.set(connectioninfo.isSecure());
        // Moves every staged interceptor into this instance, then drops the static list so a later
        // dispatcher does not receive the same interceptors again.
        if (pendingInterceptors != null) {
            for (Iterator it = pendingInterceptors.iterator(); it.hasNext();) {
                addInterceptor((MessageInterceptor) it.next());
            }
            pendingInterceptors.clear();
            pendingInterceptors = null;
        }
    }

    /**
     * Writes at CommonUtils2's debug level, while logVerbose below writes at its info level.
     */
    private static void logInfo(String s) {
        CommonUtils2.logDebug(s);
    }

    private static void logVerbose(String s) {
        CommonUtils2.logInfo(s);
    }

    /**
     * Invoked when we received server heartbeat request
     */
    public static void handleHeartbeatRequest(String requestId, AlertMessage msg) {
        if (CommonUtils2.isLogEnabled()) {
            logInfo("Got heartbeat request from server - sending response...");
        }

        // The ping reply reuses the server's request id. It is sent with a null listener, so no
        // command is expected to receive a reply to it.
        PingRequest request = PingRequest.fromRequestId(requestId);

        // sending ping request without listener
        Control.getInstance().sendMessage(request, null);

        // update server time if present with heartbeat request
        Message2 fields = msg.getFields();
        // Control's server time is updated only when the heartbeat carries a timestamp; a
        // heartbeat without one leaves it unchanged.
        if (fields.containsIntKey(AlertFieldIds.TIMESTAMP_TAG.getTag())) {
            long serverTime = AlertFieldIds.TIMESTAMP_TAG.getLong(fields);
            Control.getInstance().updateServerTime(serverTime);
        }
    }

    /**
     * Null and empty ids are ignored. ConcurrentHashMap.remove throws NullPointerException on a
     * null key.
     */
    public void removeCommand(String requestId) {
        if (StringUtils.isNotEmpty(requestId)) {
            commandsMap.remove(requestId);
        }
    }

    /**
     * The loop runs over a copy, so an interceptor may add or remove interceptors, itself
     * included, without a ConcurrentModificationException. A null result means the interceptor
     * passes the message on. The first non-null result decides: true makes dispatchMessage stop,
     * and false lets dispatch go on without asking later interceptors. The method returns false
     * when every interceptor returns null.
     */
    public final boolean runInterceptors(String MType, String requestId, AlertMessage message) {
        for (Iterator it = new ArrayList(interceptors).iterator(); it.hasNext();) {
            MessageInterceptor interceptor = (MessageInterceptor) it.next();
            Boolean result = interceptor.handle(MType, requestId, message);
            if (result != null) {
                return result.booleanValue();
            }
        }
        return false;
    }

    /**
     * Interprets a login ("A") message for the current loginProcessor. Depending on the flags and
     * fields present, it passes on a session token, a rejection, a forwarded authentication, an
     * authentication request or account settings.
     */
    public final void handleLoginMessage(AlertMessage message) {
        LoginCallback processor = loginProcessor;
        if (processor != null) {
            processor.onConnected();
            Message2 fields = message.getFields();

            // When the processing flag is true, the message text is taken as the session token and
            // no other field is read.
            final Boolean processingFlag = AlertFieldIds.PROCESSING_FLAG.getValue(fields);
            if (null != processingFlag && processingFlag) {
                String token = AlertFieldIds.MESSAGE_TEXT.getString(fields);
                processor.setSessionToken(token);
            } else {

                // These fields are read up front because both the username branch and the
                // no-username branch use the session token, the token data and the token names.
                String username = AlertFieldIds.USERNAME_TAG.getString(fields);
                String tokenData = AlertFieldIds.TOKEN_DATA_TAG.getString(fields);
                String sessionToken = AlertFieldIds.SESSION_TOKEN_TAG.getValue(fields);
                TagBitmask accessMask = TagBitmask.fromBase64(
                        AlertFieldIds.ACCESS_MASK_TAG.getValue(fields)
                );

                Map tokenNames = LoginProcessor.parseTokenNames(
                        AlertFieldIds.TOKEN_NAMES_TAG.getValue(fields)
                );

                final String subType = AlertFieldIds.SUB_TYPE_TAG.getString(fields);

                // Subtype "D" rejects the login. So does a set rootedDevice flag, even for a login
                // that would otherwise succeed, and in that case a fixed warning replaces the
                // server's text.
                if (CommonUtils2.equalsIgnoreCase(subType, "D") || rootedDevice.get()) { // rejected
                    String msg = rootedDevice.get() ? "Warning: You may be using a rooted or jailbroken mobile device that can no longer be used to log in to this application. Please try again from another device or contact Client Services if you have questions." :
                            AlertFieldIds.MESSAGE_TEXT.getValue(fields);
                    // A blank disconnect reason is reported as "server forced disconnect".
                    String errCodeVal = AlertFieldIds.DISCONNECT_REASON_TAG.getValue(fields);

                    processor.onError(LogEntry.create(
                            msg,
                            StringUtils.isBlank(errCodeVal) ? "server forced disconnect" : errCodeVal));
                } else if (CommonUtils2.equalsIgnoreCase(subType, "F")) {
                    // Subtype "F" passes the whole message on unchanged. Account-type messages
                    // without a request id reach the same callback from dispatchMessage.
                    processor.onForwardAuth(message);
                } else {
                    // With a username, a session token takes precedence over token data. If both
                    // are empty, nothing further happens for this message.
                    if (StringUtils.isNotEmpty(username)) {

                        Integer subscriptionId = AlertFieldIds.SUBSCRIPTION_ID_TAG.getValue(fields);
                        String clientVersion = AlertFieldIds.VERSION_TAG.getValue(fields);

                        if (StringUtils.isNotEmpty(sessionToken)) {
                            processor.authenticate(sessionToken, tokenNames, username, subscriptionId);

                        } else if (StringUtils.isNotEmpty(tokenData)) {
                            byte[] tokenDataB = Base64Codec.decode(tokenData);
                            processor.sendAuthMessage(username, tokenDataB, subscriptionId, clientVersion);
                        }
                    } else {
                        // A set access-mask bit at ControlConstants.zero cancels the login. A
                        // missing mask skips this check.
                        if (accessMask != null && accessMask.isSet(ControlConstants.zero)) {
                            processor.handleCancel();
                        } else {
                            // Account, server alias, region and device tag are applied only when
                            // non-empty, so a missing field leaves Control's earlier value in
                            // place.
                            String accountId = AlertFieldIds.ACCOUNT_TAG.getValue(fields);

                            if (StringUtils.isNotEmpty(accountId)) {
                                Control.getInstance().setAccount(accountId);
                                processor.setConnectionToken(accountId);
                            }

                            String serverAlias = AlertFieldIds.SERVER_TAG.getValue(fields);
                            if (StringUtils.isNotEmpty(serverAlias)) {
                                Control.getInstance().setServerAlias(serverAlias);
                            }

                            String region = AlertFieldIds.REGION_TAG.getValue(fields);
                            if (StringUtils.isNotEmpty(region)) {
                                Control.getInstance().setRegion(region);
                            }
                            String devicetag = AlertFieldIds.DEVICE_TAG.getValue(fields);
                            if (StringUtils.isNotEmpty(devicetag)) {
                                processor.onMessage(devicetag);
                            }
                            // Same precedence as the username branch, except that the token data
                            // is processed directly as KSMAG_ENCODED. When neither value is
                            // present, the whole message goes to LoginFallbackHandler.
                            if (StringUtils.isNotEmpty(sessionToken)) {
                                processor.authenticate(sessionToken, tokenNames, null, null);
                            } else if (StringUtils.isNotEmpty(tokenData)) {
                                byte[] tokenDataB = Base64Codec.decode(tokenData);
                                processor.processAuthMessage(tokenDataB, MobileAuthParams.XYZAuthMessageType.KSMAG_ENCODED);
                            } else {
                                LoginFallbackHandler eh = new LoginFallbackHandler(processor);
                                eh.handle(message);
                            }
                        }
                    }
                }
            }

        } else {
            // Without a login processor, the message is only logged and then dropped.
            CommonUtils2.logError("no loginProcessor to process LoginMessage");
        }
    }

    /**
     * Routes one parsed message. Messages without a request id go to the per-type slots, and
     * messages with one go through heartbeat, account-subscription, prompt, links or commandsMap
     * lookup. Each call can also trigger the periodic command statistics log.
     */
    public final void dispatchMessage(String MType, AlertMessage fixmessage) {
        final String requestId = fixmessage.getValue(AlertFieldIds.REQUEST_ID_TAG.getTag());
        final String subtype = fixmessage.getValue(AlertFieldIds.SUB_TYPE_TAG.getTag());

        final boolean isMarketData = MessageTypes.isMarketDataType(MType);
        final boolean isAlraFen = MessageTypes.isAlraFenType(MType);
        final boolean heartbeat = MessageTypes.isHeartbeat(MType, subtype);
        // A true result means the message is not written to the log; see shouldProcessLocally.
        boolean shouldProcessLocally = shouldProcessLocally(MType, subtype, requestId, isMarketData, isAlraFen, heartbeat);

        // Logging happens before the interceptors run, so a message an interceptor consumes still
        // appears in the log.
        if (!shouldProcessLocally) {
            decryptMessage(fixmessage);
        }

        // An interceptor returning true consumes the message. Nothing below runs, including the
        // five-minute statistics check.
        if (interceptors != null && runInterceptors(MType, requestId, fixmessage)) {
            return;
        }

        // The order of the checks matters. Market data is tested before any single type, the
        // scanner handler before the plain market data handler, "t" with subtype "l" or "d" before
        // AlraFen types, and "AP" with subtype "A" before any other "AP".
        if (null == requestId) {

            // A market data message goes to the scanner handler when one is set and the first
            // character of its status field is not 'Q'. Otherwise it goes to marketDataProcessor.
            if (scannerMarketDataProcessor != null && isMarketData && 'Q' != fixmessage.getValue(AlertFieldIds.STATUS_TAG.getTag()).charAt(0)) {
                if (CommonUtils2.isDebugEnabled()) {
                    logVerbose(" messageType=ScannerMarketDataMessage");
                }
                scannerMarketDataProcessor.handle(fixmessage);
            } else if (marketDataProcessor != null && isMarketData) {
                if (Control.isDebugEnabled()) {
                    logVerbose(" messageType=MarketDataMessage");
                }
                marketDataProcessor.handle(fixmessage);
            } else if (ZalbeVioType.isZalbeVioType(MType)) {
                dispatchZalbeVio(fixmessage);
            } else if ("l".equals(MType)) {
                dispatchOrders(fixmessage);
            } else if ("ll".equals(MType)) {
                dispatchLightOrders(fixmessage);
            } else if ("j".equals(MType)) {
                dispatchTrades(fixmessage);
            } else if ("m".equals(MType)) {
                if (CommonUtils2.isLogEnabled())
                    logInfo(" messageType=OrderStatusMessage");
                // Order status messages that arrive while no detail handler is registered are only
                // logged.
                if (detailProcessor != null) {
                    detailProcessor.handle(fixmessage);
                } else {
                    logInfo("OrderStatusMessage msg comes while unsubscribed: " + fixmessage);
                }
            } else if ("A".equals(MType)) {
                if (CommonUtils2.isLogEnabled()) {
                    logInfo(" messageType=LoginMessage");
                }
                handleLoginMessage(fixmessage);
            } else if ("u".equals(MType)) {
                if (CommonUtils2.isLogEnabled()) {
                    logInfo(" messageType=NotifyMessage");
                }
                notifyProcessor.onNotifyMessage(fixmessage);
            } else if ("t".equals(MType) && StringUtils.equalsSafe("l", subtype)) {
                dispatchAlerts(fixmessage);
            } else if ("t".equals(MType) && StringUtils.equalsSafe("d", subtype)) {
                if (CommonUtils2.isLogEnabled()) {
                    logInfo(" messageType=AlertsMessage; subtype = AlertDetails");
                }
                alertDetailsProcessor.handle(fixmessage);
            } else if (isAlraFen) {
                dispatchAlraFen(fixmessage);
            } else if ("F".equals(MType)) {
                if (CommonUtils2.isLogEnabled()) {
                    logInfo(" messageType=ContractRollReply");
                }
                if (null != rolloverProcessor) {
                    final ResultHandler p = rolloverProcessor;
                    // Each reply is wrapped in a new ContractRollReply before it is handed to the
                    // rollover handler.
                    p.onResult(new ContractRollReply(fixmessage));
                } else {
                    CommonUtils2.logWarning("No rolloverProcessor set to process: " + fixmessage.getMessage());
                }
            } else if ("w".equals(MType)) {
                historyProcessor.handle(fixmessage);
            } else if ("CO".equals(MType)) {
                portfolioProcessor.handle(fixmessage);
            } else if ("AP".equals(MType) && "A".equals(subtype)) {
                orderProcessor.handle(fixmessage);
            } else if ("AP".equals(MType)) {
                tradeStatusProcessor.handle(fixmessage);
            } else if ("CP".equals(MType)) {
                dispatchCashPositions(fixmessage);
            } else if ("NA".equals(MType)) {
                CaptureState.dispatch(fixmessage);
            } else if ("AF".equals(MType)) {
                AllowedFeaturesHelper.notifyAllowedFeatures(fixmessage);
            } else if (AccountMessageTypes.isAccountType(MType)) {
                loginProcessor.onForwardAuth(fixmessage);
            } else {
                CommonUtils2.logWarning("--------- Message without requestId: " + fixmessage.getMessage());
            }
        } else {
            // Heartbeats and "u" messages with subtype R, O or L are checked first. Neither
            // cancels the pending request timeout.
            if (heartbeat) {
                handleHeartbeatRequest(requestId, fixmessage);
            } else if (StringUtils.equalsSafe(MType, "u") && (StringUtils.equalsSafe(subtype, "R")
                    || StringUtils.equalsSafe(subtype, "O")
                    || StringUtils.equalsSafe(subtype, "L"))) {
                // These notification subtypes go to accountSubscription together with their
                // subtype and request id, not through commandsMap.
                accountSubscription.dispatch(fixmessage, subtype, requestId);
            } else {
                // Every other reply with an id cancels the pending timer, but only when the ids
                // match. A timer started for "42" stops on reply "42" and keeps running on reply
                // "43".
                fixTimeout.cancelIfMatches(requestId);

                // Prompt requests ("R") are routed by subtype, not by request id.
                if ("R".equals(MType)) {
                    dispatchPromptRequest(fixmessage, subtype);
                } else if ("B".equals(MType) && StringUtils.equalsSafe(requestId, "-1")) {
                    // processing unsolicited Links request message (not in reply to initiated request)
                    processUnsolicitedLinks(fixmessage);
                } else {
                    dispatchByRequestId(MType, fixmessage, requestId);
                }
            }
        }

        // 5 * 60 * 1000 = 300000 ms. logCommandStats resets lastCleanupTime, so statistics are
        // logged at most once per five minutes. The check runs only when a message arrives, so an
        // idle connection logs none.
        if ((System.currentTimeMillis() - lastCleanupTime) > 5 * 60 * 1000L) {
            // 5 minutes
            logCommandStats(false);
        }
    }

    /**
     * Finds the handler for a reply by its request id. "JP" replies fall back to the web-driven
     * command maps, and other unmatched replies get a few type-based fallbacks before a warning is
     * logged.
     */
    public final void dispatchByRequestId(String MType, AlertMessage fixmessage, String requestId) {
        DataCallback processor = (DataCallback) commandsMap.get(requestId);
        // Unmatched "JP" replies are looked up in webDrivenCommands, first by subtype and then by
        // request key. Without a request key, the first key of the HashMap's key set is taken,
        // which follows hash order, not registration order.
        if (null == processor && "JP".equals(MType)) {
            Message2 messageObject = fixmessage.getFields();
            String subType = AlertFieldIds.SUB_TYPE_TAG.getValue(messageObject);
            String requestKey = AlertFieldIds.REQUEST_KEY_TAG.getValue(messageObject);

            HashMap m = (HashMap) webDrivenCommands.get(subType);
            if (m != null) {
                if (requestKey != null) {
                    processor = (DataCallback) m.get(requestKey);
                } else {
                    Object instanceId[] = m.keySet().toArray();
                    if (instanceId.length > 0) {
                        processor = (DataCallback) m.get(instanceId[0]);
                    }
                }
            }
        }

        // With no handler found, "d" replies go to the detail handler only if it claims them.
        // Portfolio types go to the portfolio slots whatever their id, and anything else is logged
        // as unmatched.
        if (null == processor) {
            boolean processed = false;

            if (detailProcessor != null && "d".equals(MType)) {
                processed = detailProcessor.dispatchIfMatched(fixmessage);
            } else if (ZalbeVioType.isZalbeVioType(MType)) {
                CommonUtils2.logDebug("processing portfolio command with unknown request id [" + requestId + "]");
                dispatchZalbeVio(fixmessage);
                processed = true;
            }

            if (!processed) {
                CommonUtils2.logWarning("can't find processor for request id [" + requestId + "]");
            }
        } else {
            // A handler that is not a CommandListener is removed before handle runs, so it gets
            // one reply only. Listeners stay registered for further replies unless they are
            // CompletableCommands that report completion after handling.
            if (!(processor instanceof CommandListener)) {
                commandsMap.remove(requestId);
            }
            processor.handle(fixmessage);
            // Completion is checked after handle, so the reply that finishes the command is still
            // delivered to it.
            if (processor instanceof CommandListener.CompletableCommand) {
                if (((CommandListener.CompletableCommand) processor).isComplete()) {
                    commandsMap.remove(requestId);
                }
            }
            Thread.yield();
        }
    }

    /**
     * Runs on the dispatcher thread until the connection stops. Each pass takes everything
     * currently in the buffer, processes it outside the lock and then marks dispatching as
     * finished.
     */
    @Override
    public void dispatchLoop() {
        // main message dispatching loop
        CommonUtils2.logDebug("Dispatcher.started");
        ConnectionBuffer buffer = getBuffer();

        // The label lets the exits inside the inner loop end the outer loop as well.
        dispatching:
        while (this.isAlive() && isRunning()) {
            int size;
            // The buffer is both the lock and the wait target. Data is copied into the message
            // reader and the buffer is cleared while the lock is held, so bytes written later land
            // in an empty buffer.
            synchronized (buffer) {
                while (true) {
                    if (0 != buffer.size()) {
                        size = buffer.size();
                        if (debugLogging) {
                            logVerbose("Dispatcher.got data: " + size + " bytes");
                        }
                        getMessageReader().append(buffer.bytes(), size);

                        buffer.clear();
                        // setDispatching(true) marks a chunk as in progress while the lock is
                        // released. It is reset after processing, and on failure too, because
                        // exceptions are caught.
                        buffer.setDispatching(true);
                        break;
                    }
                    // Once the buffer is empty, a pending notify request wakes the threads waiting
                    // on the buffer, telling them that all received data has been dispatched.
                    if (buffer.isNotifyRequested()) {
                        buffer.setNotifyRequested(false);
                        LogBridge.log("Dispatcher - all dispatched - notify");
                        buffer.notifyAll();
                    }

                    if (Control.isDebugEnabled()) {
                        logVerbose("Dispatcher: no data - WAITing...");
                    }

                    // The flush-and-die check comes after the data check, so the thread ends only
                    // once the buffer is empty.
                    if (isFlushAndDie()) {
                        if (CommonUtils2.isLogEnabled())
                            logInfo("Dispatcher.flushAndDie");
                        break dispatching;
                    }

                    // A false result from shouldWait ends the dispatcher thread; otherwise the
                    // inner loop checks the buffer again.
                    if (!buffer.shouldWait()) {
                        if (CommonUtils2.isLogEnabled())
                            logInfo("Dispatcher.interrupted");
                        break dispatching;
                    }
                }
            }
            // Messages are processed outside the buffer lock, so writers can go on filling the
            // buffer while this chunk is handled.
            final long startTime = System.currentTimeMillis();
            Control.getInstance().markDispatchTime(startTime);
            try {
                int msgProcessed = processMessages();
                if (msgProcessed > 1 && CommonUtils2.isDebugEnabled()) {
                    CommonUtils2.logInfo("Dispatcher: " + msgProcessed + " messages processed in one chunk");
                }
                long time = System.currentTimeMillis() - startTime;
                // Chunks that take longer than 1000 ms are logged as a warning, with the size and
                // the message count.
                if (time > 1000) {
                    CommonUtils2.logWarning("Dispatching time: " + time + "ms, data size: " + size + ", msgProcessed: " + msgProcessed);
                }
            } catch (Throwable t) {
                CommonUtils2.logErrorWithCause("Exception during dispatching: " + LogThreadManager.describeThrowable(t), t);
            }

            synchronized (buffer) {
                buffer.setDispatching(false);
            }
        }
        if (CommonUtils2.isLogEnabled()) {
            CommonUtils2.logDebug("Dispatcher thread finished");
        }
    }

    /**
     * Routes prompt messages by subtype: "C" to the close-all-positions prompt, "T" or "B" to the
     * close-currency-preview prompt, and "R" or a blank subtype by the advanced flag. "M" goes to
     * notifyProcessor. Any other subtype is dropped without a log entry.
     */
    public final void dispatchPromptRequest(AlertMessage fixmessage, String subtype) {
        if (CommonUtils2.isDebugEnabled()) {
            logVerbose(" messageType=PromptRequest");
        }
        if ("C".equals(subtype)) {
            if (closeAllPositionsPrompt != null) {
                closeAllPositionsPrompt.handle(fixmessage);
            } else {
                CommonUtils2.logWarning("Received close all positions prompt, but command is null!");
            }
        } else if ("T".equals(subtype) || "B".equals(subtype)) {
            if (closeCurrencyPreviewPrompt != null) {
                closeCurrencyPreviewPrompt.handle(fixmessage);
            } else {
                CommonUtils2.logWarning("Received close currency preview prompt, but command is null!");
            }
        } else if ("R".equals(subtype) || StringUtils.isBlank(subtype)) {
            // A missing advanced flag counts as true, so a prompt without the flag takes the
            // queued path.
            boolean advancedPrompt = CommonUtils2.valueOrDefaultBoolean(
                    AlertFieldIds.ADVANCED_FLAG_TAG.getValue(fixmessage.getFields()), true);
            if (advancedPrompt) {
                if (null != rolloverProcessor) {
                    final ResultHandler p = rolloverProcessor;

                    // The prompt is queued through RequestQueue, and the rollover handler only
                    // receives onComplete, not the request.
                    PromptRequest request = new PromptRequest(fixmessage);
                    CommonUtils2.logDebug("Got PromptMessage: " + request);
                    RequestQueue.getInstance().enqueue(request);

                    p.onComplete();
                } else {
                    CommonUtils2.logWarning("No rolloverProcessor set to process: " + fixmessage.getMessage());
                }
            } else {
                // Non-advanced prompts are shown as alert events, not queued.
                notifyProcessor.onAlertEvent(AlertEvent.fromMessage(fixmessage));
            }
        } else if ("M".equals(subtype)) {
            notifyProcessor.onPrompt(new PromptRequest(fixmessage));
        }
    }

    /**
     * Processes unsolicited links message
     */
    public final void processUnsolicitedLinks(AlertMessage msg) {
        CommonUtils2.logDebug(".processUnsolicitedLinksRequestMessage: " + msg);
        // Links messages with request id "-1" reach this method from dispatchMessage. Without a
        // command set through setAsyncLinksRequestCommand, they are logged and dropped.
        if (asyncLinksRequestCommand != null) {
            asyncLinksRequestCommand.handle(msg);
        } else {
            CommonUtils2.logWarning(".processUnsolicitedLinksRequestMessage: Message ignored. No asyncLinksRequestCommand set. Message: " + msg);
        }
    }

    /**
     * The list is reset to null once it is empty, so dispatchMessage skips the interceptor pass
     * entirely.
     */
    public void removeInterceptor(MessageInterceptor interceptor) {
        if (interceptors != null) {
            interceptors.remove(interceptor);
            if (interceptors.isEmpty()) {
                interceptors = null;
            }
        }
    }

    @Override
    public void onStatusMessage(String s) {
        // Status text from the connection becomes Control's current request.
        control.Control.getInstance().setCurrentRequest(s, true);
    }

    public void setRolloverProcessor(ResultHandler processor) {
        rolloverProcessor = processor;
    }

    @Override
    public void onError(LogEntry logEntry) {
        loginProcessor.onError(logEntry);
    }

    /**
     * Only one timer exists at a time, so starting a new one cancels any timer still pending.
     */
    public void startFixTimeout(final String requestId, long timeout) {
        fixTimeout.startTimer(requestId, timeout);
    }

    public void setAsyncLinksRequestCommand(LinksCommand asyncLinksRequestCommand) {
        this.asyncLinksRequestCommand = asyncLinksRequestCommand;
    }

    /**
     * Fills the per-type slots used for messages without a request id. The instanceof checks run
     * in order and the first match wins, so an object of several types lands in one slot only, and
     * the nested portfolio handler types are tested before PortfolioMessageHandler. Every slot
     * except light orders and web-driven commands holds one handler, and a new registration
     * replaces the old one.
     */
    public void registerProcessor(DataCallback command) {
        if (command instanceof PortfolioMessageHandler.AddingHandler) {
            portfolioTotalsProcessor = (PortfolioMessageHandler.AddingHandler) command;
        } else if (command instanceof PortfolioMessageHandler.PlainHandler) {
            optionExerciseProcessor = (PortfolioMessageHandler.PlainHandler) command;
        } else if (command instanceof PortfolioMessageHandler) {
            zalbeVioProcessor = (PortfolioMessageHandler) command;
        } else if (command instanceof MarketDataCommand) {
            marketDataProcessor = (MarketDataCommand) command;
        } else if (command instanceof OrdersCommand) {
            ordersProcessor = (OrdersCommand) command;
        } else if (command instanceof OrdersCommandLight) {
            // Light orders commands are keyed by name. dispatchLightOrders matches that name
            // against the status field of incoming "ll" messages.
            final OrdersCommandLight cmd = (OrdersCommandLight) command;
            final String serverId = cmd.getName();
            lightOrdersCommands.put(serverId, cmd);
        } else if (command instanceof ResultListenerAdapter) {
            tradesProcessor = (ResultListenerAdapter) command;
        } else if (command instanceof AlertResponseHandler) {
            alertsProcessor = (AlertResponseHandler) command;
        } else if (command instanceof AlertDetailsRequest) {
            alertDetailsProcessor = (AlertDetailsRequest) command;
        } else if (command instanceof OrderMessageHandler) {
            // A disabled order message handler is ignored and leaves any earlier detailProcessor
            // in place.
            OrderMessageHandler handler = (OrderMessageHandler) command;
            if (handler.isEnabled()) {
                detailProcessor = handler;
            }
        } else if (command instanceof ConfigMessageHandler) {
            alraFenProcessor = (ConfigMessageHandler) command;
        } else if (command instanceof WebDrivenCommand) {
            // Web-driven commands are kept in a nested map from command name to id to command. A
            // second command with the same name and id replaces the first.
            WebDrivenCommand wdCmd = (WebDrivenCommand) command;
            HashMap m = (HashMap) webDrivenCommands.get(wdCmd.getName());
            if (m == null) {
                m = new HashMap();
                webDrivenCommands.put(wdCmd.getName(), m);
            }
            m.put(wdCmd.getId(), wdCmd);
        } else if (command instanceof TimeSeriesCommand) {
            historyProcessor = (TimeSeriesCommand) command;
        } else if (command instanceof RecentQuotesCounters) {
            portfolioProcessor = (RecentQuotesCounters) command;
        } else if (command instanceof PositionForAccountListener) {
            tradeStatusProcessor = (PositionForAccountListener) command;
        } else if (command instanceof AccountRelatedDataCommand) {
            orderProcessor = (AccountRelatedDataCommand) command;
        } else if (command instanceof TaskListener) {
            closeAllPositionsPrompt = (TaskListener) command;
        } else if (command instanceof TaskCallback) {
            closeCurrencyPreviewPrompt = (TaskCallback) command;
        } else if (command instanceof CashPositionsCommand) {
            cashPositionsProcessor = (CashPositionsCommand) command;
        }
    }

    @Override
    public void onAuthMessage(byte[] data, MobileAuthParams.XYZAuthMessageType type) {
        loginProcessor.processAuthMessage(data, MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES);
    }

    /**
     * Returns true when the message is not to be written to the log.
     */
    public final boolean shouldProcessLocally(String messageType, String subType, String requestId, final boolean isMarketData, final boolean isAlraFen, final boolean isHeartbeat) {

        // True means the message is not logged. With debug off, market data, AlraFen data while
        // LogBridge is off, silent, portfolio and alert messages, and notifications with a blank
        // subtype are not logged. With debug on, this part is always false.
        boolean result = !Control.isDebugEnabled() && (
                isMarketData ||
                        (isAlraFen && !LogBridge.isEnabled()) ||
                        MessageTypes.isSilentMessage(messageType, subType, requestId) ||
                        MessageTypes.isPortfolioMessage(messageType, subType) ||
                        MessageTypes.isAlertMessage(messageType) ||
                        (MessageTypes.isNotificationMessage(messageType) && StringUtils.isBlank(subType))
        );

        // The default log filter can still silence a message, even with debug on. Full mode
        // silences heartbeats, and partial mode silences "l" and "ll" order messages.
        if (!result) {
            LogFilterConfig config = LogFilterConfigs.DEFAULT;
            if (config.isEnabled()) {
                result = (config.isFullMode() && isHeartbeat);

                if (!result) {
                    final boolean isOrderMessage = StringUtils.equalsSafe("l", messageType) || StringUtils.equalsSafe("ll", messageType);
                    result = (config.isPartialMode() && isOrderMessage);
                }
            }
        }
        return result;
    }

    /**
     * Unlike processFixMsg, this path skips isFiltered and the SecurityException handling.
     */
    public void processFixMessage(AlertMessage fixmessage) {
        processFixMessageInternal(fixmessage);
    }

    @Override
    public boolean writeData(byte[] data, int size, boolean firstTime) {
        // When the one-shot flag is set, bytes 0, 10, 20 and onward across the whole array become
        // 0xFF before the base write. The flag is then cleared, so only one buffer is changed.
        if (scrambleNextBuffer) {
            int l = data.length;
            for (int i = 0; i < l; i += 10) {
                data[i] = (byte) 0xFF;
            }
            scrambleNextBuffer = false;
        }

        return super.writeData(data, size, firstTime);
    }

    /**
     * Runs a message given as text through the same path as received data, without changing its
     * first byte.
     */
    public void injectFixMessage(final String fixmessage) {
        processFixMsg(fixmessage, false);
    }

    /**
     * Clears the slot that matches the command's type. A light orders command with a blank name
     * clears ordersProcessor; otherwise it is removed from the light orders map by name. Slots
     * with no branch here keep their handler until registerProcessor replaces it.
     */
    public void unregisterProcessor(DataCallback command) {
        if (command instanceof OrdersCommandLight) {
            String serverId = ((OrdersCommandLight) command).getName();
            if (StringUtils.isBlank(serverId)) {
                ordersProcessor = null;
            } else {
                lightOrdersCommands.remove(serverId);
            }
        } else if (command instanceof PortfolioMessageHandler.AddingHandler) {
            portfolioTotalsProcessor = null;
        } else if (command instanceof PortfolioMessageHandler.PlainHandler) {
            optionExerciseProcessor = null;
        } else if (command instanceof PortfolioMessageHandler) {
            zalbeVioProcessor = null;
        } else if (command instanceof AlertResponseHandler) {
            alertsProcessor = null;
        } else if (command instanceof ResultListenerAdapter) {
            tradesProcessor = null;
        } else if (command instanceof ConfigMessageHandler) {
            alraFenProcessor = null;
        } else if (command instanceof CashPositionsCommand) {
            cashPositionsProcessor = null;
        } else if (command instanceof TaskCallback) {
            closeCurrencyPreviewPrompt = null;
        } else if (command instanceof WebDrivenCommand) {
            WebDrivenCommand wdCmd = (WebDrivenCommand) command;
            // Only the single id entry is removed; the name's inner map stays in place even when
            // it becomes empty.
            HashMap m = (HashMap) webDrivenCommands.get(wdCmd.getName());
            if (m != null) {
                m.remove(wdCmd.getId());
            }
        }
    }

    /**
     * Keeps the largest processing time seen, in milliseconds, as passed in by
     * processFixMessageInternal.
     */
    public final void recordProcessingTime(final int value) {
        if (value > maxProcessingTime) {
            maxProcessingTime = value;
        }
    }

    @Override
    public void processFixMsg(String s, final boolean flipFirstByte) {
        // Raw tags 91 and 90 are read for the filter check before any other processing.
        AlertMessage fixmessage = new AlertMessage(s, flipFirstByte);
        String requestId = fixmessage.getValue(91);
        String subtype = fixmessage.getValue(90);

        try {
            if (isFiltered(requestId, subtype)) {
                return;
            }
            processFixMessageInternal(fixmessage);
        } catch (SecurityException e) {
            CommonUtils2.logErrorWithCause("Dispatcher.processFixMsg: failed", e);
            onSecureConnectError();
        }
    }

    @Override
    public boolean readData(ConnectionBuffer readbuf) {
        final byte[] bytes = readbuf.bytes();
        // When the one-shot flag is set, the first byte of the read buffer becomes '@' before the
        // base read, and the flag is cleared.
        if (flipFirstByte) {
            bytes[0] = (byte) '@';
            flipFirstByte = false;
        }
        return super.readData(readbuf);
    }

    @Override
    public void processOutOfBandMsg(byte[] data, int size, int type) {
        CommonUtils2.logError("---------Dispatcher.processOutOfBandMsg not implemented yet");
    }

    @Override
    public void onRedirect(String s) {
        // The redirect target is always logged; it is passed on only when a listener is present.
        CommonUtils2.logInfo(String.format("Dispatcher.onRedirect to \"%s\"", s), true);
        ConnectionListener listener = getListener();
        if (listener != null) {
            listener.onRedirect(s);
        } else {
            CommonUtils2.logError(String.format("Dispatcher.onRedirect to \"%s\" failed - no listener found", s));
        }
    }

    /**
     * Takes over the state of the dispatcher this one replaces.
     */
    @Override
    public void transferCommands(ConnectionBase another) {
        FixDispatcher prev = (FixDispatcher) another;
        FixTimeoutManager prevTimeout = prev.fixTimeout;
        // A pending timer that is still alive on the old dispatcher is fired at once. The old
        // manager's onTimeout removes that command from the old map before the copy below, so it
        // is not carried over.
        FixMessageTimeout timer = prevTimeout != null ? prevTimeout.timer : null;
        if (timer != null) {
            if (timer.isAlive()) {
                final String key = timer.requestId;
                if (StringUtils.isNotEmpty(key)) {
                    CommonUtils2.logInfo(String.format("Dispatcher 'Transfer Commands' finishing command with ID=%s by time-out", key), true);
                    prevTimeout.onTimeout(key);
                }
            }
        }

        // Every pending command except TransientCommands is copied by key. The old map is then
        // cleared, so the old dispatcher can no longer deliver replies to them.
        final ConcurrentHashMap oldCommands = prev.commandsMap;
        for (Enumeration e = oldCommands.keys(); e.hasMoreElements();) {
            final String key = (String) e.nextElement();
            final DataCallback cmd = (DataCallback) oldCommands.get(key);
            if (cmd != null && !(cmd instanceof TransientCommand)) {
                commandsMap.put(key, cmd);
            }
        }
        oldCommands.clear();

        // Key-to-request-id links are copied only when both sides are non-empty, keeping
        // registerCommand's replacement of old ids working on this dispatcher.
        final ConcurrentHashMap oldMap = prev.requestIdsByFixId;
        for (Enumeration e = oldMap.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String requestId = (String) oldMap.get(key);
            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(requestId)) {
                requestIdsByFixId.put(key, requestId);
            }
        }
        oldMap.clear();

        // Handler slots are copied by reference. webDrivenCommands and interceptors become the
        // very same objects as the old dispatcher's, not copies.
        loginProcessor = prev.loginProcessor;

        zalbeVioProcessor = prev.zalbeVioProcessor;
        optionExerciseProcessor = prev.optionExerciseProcessor;
        portfolioTotalsProcessor = prev.portfolioTotalsProcessor;
        marketDataProcessor = prev.marketDataProcessor;
        scannerMarketDataProcessor = prev.scannerMarketDataProcessor;
        ordersProcessor = prev.ordersProcessor;
        tradesProcessor = prev.tradesProcessor;
        detailProcessor = prev.detailProcessor;
        notifyProcessor = prev.notifyProcessor;

        rolloverProcessor = prev.rolloverProcessor;

        alertDetailsProcessor = prev.alertDetailsProcessor;
        alraFenProcessor = prev.alraFenProcessor;
        accountSubscription = prev.accountSubscription;

        historyProcessor = prev.historyProcessor;
        portfolioProcessor = prev.portfolioProcessor;

        tradeStatusProcessor = prev.tradeStatusProcessor;
        orderProcessor = prev.orderProcessor;
        webDrivenCommands = prev.webDrivenCommands;

        interceptors = prev.interceptors;

        // Logs the inherited commands and restarts the five-minute statistics window.
        logCommandStats(true);
    }

    @Override
    public void onSecureConnect() {
        // Clears the pending flag set in the constructor before the listener is told.
        secureConnectPending.set(false);

        ConnectionListener listener = getListener();
        if (listener != null) {
            listener.onSecureConnect();
        } else {
            CommonUtils2.logError("Dispatcher.onSecureConnect failed - no listener found.");
        }
    }

    /**
     * Registers a reply handler under a request id and also offers it to registerProcessor. For a
     * CommandHandler with a key, the earlier request id stored for that key is dropped from
     * commandsMap, so only the newest request receives replies. Example: key "K" registered under
     * "5" and then under "9" removes "5" and stores K → "9".
     */
    public void registerCommand(String requestId, DataCallback processor) {
        String suid = null;
        if (processor instanceof CommandHandler) {
            String key = ((CommandHandler) processor).getKey();
            if (StringUtils.isNotEmpty(key)) {
                suid = (String) requestIdsByFixId.remove(key);
            }

            if (StringUtils.isNotEmpty(suid)) {
                commandsMap.remove(suid);
            }

            suid = key;
        }

        // A NoRegisterCommand is kept out of commandsMap and the key map, but it still fills its
        // type slot below.
        if (!(processor instanceof NoRegisterCommand)) {
            commandsMap.put(requestId, processor);
            if (StringUtils.isNotEmpty(suid)) {
                requestIdsByFixId.put(suid, requestId);
            }
        }
        registerProcessor(processor);
    }

    /**
     * Interceptors run in the order they were added, and the first non-null answer decides.
     */
    public void addInterceptor(MessageInterceptor interceptor) {
        if (interceptors == null) {
            interceptors = new ArrayList();
        }
        interceptors.add(interceptor);
    }

    /**
     * Cancels whichever timer is pending, whatever its request id.
     */
    public void cancelFixTimeout() {
        fixTimeout.cancelTimer();
    }

    public boolean hasInterceptor(MessageInterceptor interceptor) {
        return interceptors != null && interceptors.contains(interceptor);
    }

    /**
     * NOT_YET_VALID maps to CERTIFICATE_NOT_VALID, EXPIRED maps to CERTIFICATE_EXPIRED, and every
     * other validity maps to SECURE_CONNECT_FAILED. Without a listener, the error is only logged.
     */
    @Override
    public void onSecureConnectError(SslCertificateValidity validity) {
        CommonUtils2.logError("Dispatcher.onSecureConnectError:" + validity);
        final ConnectionListener listener = getListener();
        if (listener != null) {
            listener.onConnectError(validity == SslCertificateValidity.NOT_YET_VALID ? ErrorReason.CERTIFICATE_NOT_VALID :
                    (validity == SslCertificateValidity.EXPIRED ? ErrorReason.CERTIFICATE_EXPIRED : ErrorReason.SECURE_CONNECT_FAILED));
        }
    }

    /**
     * Returns the first registered command of the given class or a subclass, in the map's
     * iteration order, not its registration order. Returns null when there is none.
     */
    public DataCallback findCommandOfType(Class cl) {
        Enumeration en = commandsMap.elements();
        while (en.hasMoreElements()) {
            DataCallback dc = (DataCallback) en.nextElement();
            if (cl.isInstance(dc)) {
                return dc;
            }
        }
        return null;
    }

    /**
     * Logs the pending commands grouped by class, with their request ids, then the web-driven
     * statistics, and resets lastCleanupTime. The flag is passed through unchanged to both log
     * calls.
     */
    public void logCommandStats(boolean go) {
        Hashtable mmm = new Hashtable();
        Enumeration en = commandsMap.keys();
        while (en.hasMoreElements()) {
            String id = (String) en.nextElement();
            DataCallback dc = (DataCallback) commandsMap.get(id);
            // Skips entries removed by another thread between reading the keys and the get.
            if (dc == null) {
                continue;
            }
            Class cl = dc.getClass();
            Vector idsV = (Vector) mmm.get(cl);
            if (idsV == null) {
                idsV = new Vector();
                mmm.put(cl, idsV);
            }
            idsV.addElement(id);
        }

        StringBuilder sb = new StringBuilder("Dispatcher.CommandsMap Stat: ");
        en = mmm.keys();
        while (en.hasMoreElements()) {
            Class cls = (Class) en.nextElement();
            Vector v = (Vector) mmm.get(cls);
            sb.append(cls.getName());
            sb.append(":");
            sb.append(v.size());
            sb.append(" ");
            sb.append(v);
            sb.append("; ");
        }
        if (!StringUtils.isEmptyMap(lightOrdersCommands)) {
            sb.append("lightOrdersCommandsMap size=" + lightOrdersCommands.size());
        }

        CommonUtils2.logInfo(sb.toString(), go);
        logWebDrivenStats(go);
        lastCleanupTime = System.currentTimeMillis();
    }

    /**
     * Writes the message to the log with encoded field values replaced.
     */
    public final void decryptMessage(final AlertMessage fixmessage) {
        // Builds the log text from both the displayed text and the original message. Each masking
        // step is applied to both, so they can be compared afterwards.
        String message = fixmessage.getText();
        String origMessage = fixmessage.getOriginalMessage();
        Message2 messageObject = fixmessage.getFields();
        final String messageType = messageObject.getString(35);

        // Plain-listed types skip masking and log the plain form as both strings, so the second
        // log line is skipped unless verbose is on.
        if (FixMessage.tagsEnabled && plainMessageTypes.contains(messageType)) {
            message = fixmessage.getPlainMessage();
            origMessage = message;
        } else {
            FixIntMap parsedTags = null;
            for (Iterator i = decryptTags.iterator(); i.hasNext();) {
                AlertFieldIds.FieldId tag = (AlertFieldIds.FieldId) i.next();
                final int tagNumber = tag.getTag();

                // tag is not found in field map, do not decode.
                if (!messageObject.containsIntKey(tagNumber)) {
                    continue;
                }

                // The original message is parsed at most once, and only when at least one decrypt
                // tag is present.
                if (null == parsedTags) {
                    parsedTags = AlertUtils.parse(origMessage);
                }
                List values = parsedTags.getList(tagNumber);
                // A tag can occur more than once, and each non-empty value is masked. Payload tags
                // mask the whole payload, and other tags replace the encoded value.
                for (Iterator j = values.iterator(); j.hasNext();) {
                    String tagVal = (String) j.next();
                    if (StringUtils.isNotEmpty(tagVal)) {
                        if (unencodedTags.contains(tag)) {
                            message = BaseUIUtil.maskPayload(message);
                            origMessage = BaseUIUtil.maskPayload(origMessage);

                        } else {
                            message = TextUtils.replaceEncoded(message, tagVal);
                            origMessage = TextUtils.replaceEncoded(origMessage, tagVal);
                        }
                    }
                }
            }
        }
        // Decrypted messages are marked with a prefix on both strings.
        if (fixmessage.isDecrypted()) {
            message = "[DECRYPTED]:" + message;
            origMessage = "[DECRYPTED]:" + origMessage;
        }

        // The original is always logged. The altered text is logged as well only when the lengths
        // differ, so a masking step that keeps the length produces a single line unless verbose
        // formatting is on.
        logLongString(origMessage);
        if (origMessage.length() != message.length()) {
            // only log decoded message if it was altered in some way.
            logLongString(CommonUtils2.verbose ? CommonUtils2.formatFixMessageForLog(message) : message);
        } else if (CommonUtils2.verbose) {
            logLongString(CommonUtils2.formatFixMessageForLog(origMessage));
        }
    }

    /**
     * Splits a string into 4000-character log lines. A 9500-character string logs 0–4000,
     * 4000–8000 and 8000–9500, and an empty string logs nothing.
     */
    public final void logLongString(final String message) {
        final int size = 4000;
        int pos = 0;
        int length = message.length();
        while (pos < length) {
            int endPos = pos + size;
            if (endPos > length) endPos = length;
            CommonUtils2.logInfo(message.substring(pos, endPos), true);
            pos = endPos;
        }
    }

    /**
     * Logs, for each web-driven command name, how many instances are registered and their ids, in
     * HashMap iteration order.
     */
    public final void logWebDrivenStats(boolean go) {
        Set wdcCommandsSet = webDrivenCommands.keySet();

        StringBuilder logsb = new StringBuilder("Dispatcher.WebDrivenCommandsMap Stat: ");
        for (Iterator cmIt = wdcCommandsSet.iterator(); cmIt.hasNext();) {
            String command = (String) cmIt.next();
            logsb.append(command);
            logsb.append(":");

            Set instancesSet = ((HashMap) webDrivenCommands.get(command)).keySet();
            logsb.append(instancesSet.size());
            logsb.append(" instances: ");

            for (Iterator it = instancesSet.iterator(); it.hasNext();) {
                logsb.append((String) it.next());
                logsb.append("; ");
            }
        }

        CommonUtils2.logInfo(logsb.toString(), go);
    }

    /**
     * dispatchMessage, onError and onAuthMessage all delegate to the processor set here.
     */
    public void setLoginProcessor(LoginCallback loginProcessor) {
        this.loginProcessor = loginProcessor;
    }

    public void setNotifyProcessor(NotifyProcessor notifyProcessor) {
        this.notifyProcessor = notifyProcessor;
    }

    /**
     * Alert list messages that arrive while no alerts handler is registered are only logged.
     */
    public final void dispatchAlerts(AlertMessage fixmessage) {
        if (CommonUtils2.isLogEnabled()) {
            logInfo(" msgType=AlertsMessage; subtype = RequestAlerts");
        }
        if (alertsProcessor != null) {
            alertsProcessor.handle(fixmessage);
        } else {
            logInfo("AlertsMessage msg comes while unsubscribed: " + fixmessage);
        }
    }

    /**
     * AlraFen messages that arrive while no handler is registered are only logged.
     */
    public final void dispatchAlraFen(AlertMessage fixmessage) {
        if (CommonUtils2.isDebugEnabled()) {
            logVerbose(" msgType=AlraFenMessage;");
        }
        if (alraFenProcessor != null) {
            alraFenProcessor.handle(fixmessage);
        } else {
            logInfo("AlraFenMessage msg comes while unsubscribed: " + fixmessage);
        }
    }

    @Override
    public void onSecureConnectError() {
        CommonUtils2.logError("Dispatcher.onSecureConnectError");
        // Without a listener, the failure is only logged.
        final ConnectionListener listener = getListener();
        if (listener != null) {
            listener.onConnectError(ErrorReason.SECURE_CONNECT_FAILED);
        }
    }

    public final void dispatchCashPositions(AlertMessage fixmessage) {
        if (CommonUtils2.isLogEnabled()) {
            logInfo(" msgType=CashPositionsMessage");
        }
        // Cash position messages that arrive while no handler is registered are only logged.
        if (cashPositionsProcessor != null) {
            cashPositionsProcessor.handle(fixmessage);
        } else {
            logInfo("CashPositionsMessage msg comes while unsubscribed: " + fixmessage);
        }
    }

    public final void dispatchLightOrders(AlertMessage fixmessage) {
        if (CommonUtils2.isLogEnabled()) {
            logInfo(" msgType=LightOrdersMessage");
        }
        // The server id comes from the status field, the same field that sends market data to the
        // scanner handler. A message with status "S1" goes to the light orders command registered
        // under the name "S1".
        String serverId = fixmessage.getFields().getString(AlertFieldIds.STATUS_TAG.getTag());

        if (StringUtils.isNotEmpty(serverId)) {
            OrdersCommandLight processor = (OrdersCommandLight) lightOrdersCommands.get(serverId);
            if (null != processor) {
                processor.handle(fixmessage);
            } else {
                logInfo("LightOrdersMessage for unknown serverId=" + serverId + ": " + fixmessage);
            }
        } else {
            logInfo("LightOrdersMessage without serverId: " + fixmessage);
        }
    }

    public final void dispatchOrders(AlertMessage fixmessage) {
        if (CommonUtils2.isLogEnabled()) {
            logInfo(" msgType=OrdersMessage");
        }
        // There is a single orders handler; orders messages that arrive without one are only
        // logged.
        if (ordersProcessor != null) {
            ordersProcessor.handle(fixmessage);
        } else {
            logInfo("OrdersMessage msg comes while unsubscribed: " + fixmessage);
        }
    }

    public final void dispatchTrades(AlertMessage fixmessage) {
        if (CommonUtils2.isLogEnabled()) {
            logInfo(" msgType=TradesMessage");
        }
        // Trades messages that arrive while no trades handler is registered are only logged.
        if (tradesProcessor != null) {
            tradesProcessor.handle(fixmessage);
        } else {
            logInfo("TradesMessage msg comes while unsubscribed: " + fixmessage);
        }
    }

    /**
     * Totals-only and option-exercise types use their own slots, and every other portfolio type
     * uses zalbeVioProcessor.
     */
    public final void dispatchZalbeVio(AlertMessage fixmessage) {
        if (CommonUtils2.isDebugEnabled()) {
            logVerbose(" msgType=ZalbeVioMessage");
        }
        // The type is read again from tag 35 because this method is also reached from
        // dispatchByRequestId.
        String msgType = fixmessage.getValue(35);
        BaseCommand processor;
        if (ZalbeVioType.isPortfolioTotalsOnlyType(msgType)) {
            processor = portfolioTotalsProcessor;
        } else if (ZalbeVioType.isOptionExerciseType(msgType)) {
            processor = optionExerciseProcessor;
        } else {
            processor = zalbeVioProcessor;
        }

        // An empty slot for the chosen type drops the message with a log line, even if another
        // portfolio slot is filled.
        if (processor != null) {
            processor.handle(fixmessage);
        } else {
            logInfo("ZalbeVio msg comes while unsubscribed - ignored: " + fixmessage);
        }
    }

    public final void processFixMessageInternal(AlertMessage fixmessage) {
        long start = System.currentTimeMillis();

        // Tag 35 gives the message type; type "i" is left out of the per-message receive log.
        String MType = fixmessage.getValue(35);

        if (CommonUtils2.isLogEnabled() && !"i".equals(MType)) {
            logInfo("Received fix msg. MSGTYPE=" + MType);
        }

        dispatchMessage(MType, fixmessage);
        // The measured time covers interceptors, logging and dispatch. It is cast to int before
        // recordProcessingTime keeps the maximum.
        long time = System.currentTimeMillis() - start;
        if (Control.isDebugEnabled() && time > 100) {
            logVerbose("Dispatcher message processed in: " + time + " ms");
        }
        recordProcessingTime((int) time);
    }

    /**
     * A timer thread named after its request id. It runs its task after aTimeout milliseconds, and
     * the id is kept so replies and transfers can be matched against it.
     */
    public class FixMessageTimeout extends TimerThread {
        public String requestId;

        public FixMessageTimeout(String aId, long aTimeout, Runnable aTimeoutTask) {
            super("FixMessage timeout[id=" + aId + "]", aTimeout, 0L, aTimeoutTask);
            requestId = aId;
        }

        public String getRequestId() {
            return requestId;
        }
    }

    /**
     * Holds at most one pending request timer. Its synchronized methods guard the timer field
     * against the timer thread, the dispatcher thread and transferCommands.
     */
    public class FixTimeoutManager {

        public FixMessageTimeout timer;

        public FixTimeoutManager() {
        }

        /**
         * Cancels and clears the timer only when the reply id equals the timer's id; a null reply
         * id never matches a timer.
         */
        public synchronized void cancelIfMatches(final String response) {
            FixMessageTimeout current = timer;
            if (current != null && StringUtils.equalsSafe(response, current.getRequestId())) {
                timer.cancel();
                timer = null;
            }
        }

        /**
         * Only BaseCommands are timed out. The command is removed before onTimeout, so a reply
         * that arrives later finds no handler and is logged as unmatched.
         */
        public void onTimeout(String requestId) {
            Object processor = commandsMap.get(requestId);
            if (processor instanceof BaseCommand) {
                CommonUtils2.logInfo("Timeout on command - requestId=" + requestId + "; " + processor.getClass().getName(), true);

                commandsMap.remove(requestId);

                BaseCommand command = (BaseCommand) processor;
                command.onTimeout();
            }
        }

        /**
         * Starting a timer while one exists is logged as an error, and the old timer is cancelled
         * before it is replaced.
         */
        public synchronized void startTimer(final String response, long timeout) {
            if (timer != null) {
                CommonUtils2.logError("FixMessage timeout timer exists");
                timer.cancel();
            }

            // The one-element array lets the task compare itself with the current timer. A task
            // whose timer was already replaced leaves the newer timer in place, and onTimeout is
            // called outside the lock.
            final FixMessageTimeout[] self = new FixMessageTimeout[1];
            timer = new FixMessageTimeout(response, timeout, new Runnable() {
                @Override
                public void run() {
                    synchronized (FixTimeoutManager.this) {
                        if (timer == self[0]) {
                            timer = null;
                        }
                    }
                    onTimeout(response);
                }
            });
            self[0] = timer;
            timer.start();

            if (CommonUtils2.isLogEnabled()) {
                CommonUtils2.logDebug("FixMessage timer started: " + response);
            }
        }

        /**
         * Clears the field so that the next startTimer does not log an error about an existing
         * timer.
         */
        public synchronized void cancelTimer() {
            TimerThread current = timer;
            if (current != null) {
                current.cancel();
                timer = null;
            }
        }
    }

    /**
     * Per-type handler slots, filled by registerProcessor and read by dispatchMessage and
     * dispatchZalbeVio for messages without a request id.
     */
    public PortfolioMessageHandler zalbeVioProcessor;
    public PortfolioMessageHandler.PlainHandler optionExerciseProcessor;
    public PortfolioMessageHandler.AddingHandler portfolioTotalsProcessor;
    public MarketDataCommand marketDataProcessor;
    public MarketDataCommand scannerMarketDataProcessor;
    public OrdersCommand ordersProcessor;
    public AlertResponseHandler alertsProcessor;
    public AlertDetailsRequest alertDetailsProcessor;
    public OrderMessageHandler detailProcessor;
    public ResultListenerAdapter tradesProcessor;
    public static final List decryptTags;
    public static final List unencodedTags;
    public static final List plainMessageTypes;
    /**
     * Concurrent because entries are added by registering threads and removed by the dispatcher
     * and timer threads; null keys and values are not allowed.
     */
    public final ConcurrentHashMap commandsMap = new ConcurrentHashMap(); // request => command
    /**
     * Maps a CommandHandler's key to its latest request id, so registerCommand can drop the
     * previous registration.
     */
    public final ConcurrentHashMap requestIdsByFixId = new ConcurrentHashMap(); // fixId => requestId
    /**
     * Maps a light orders command name to the command, which dispatchLightOrders looks up by
     * server id.
     */
    public final Map lightOrdersCommands = Collections.synchronizedMap(new HashMap());
    public ConfigMessageHandler alraFenProcessor;
    public LoginCallback loginProcessor;
    public NotifyProcessor notifyProcessor;

    public ResultHandler rolloverProcessor;
    public TaskListener closeAllPositionsPrompt;
    public TaskCallback closeCurrencyPreviewPrompt;

    /**
     * A plain HashMap from command name to a HashMap of id to command, shared by reference after
     * transferCommands.
     */
    public HashMap webDrivenCommands = new HashMap();

    public int maxProcessingTime;

    /**
     * One-shot flags read by writeData and readData, each cleared after its single use.
     */
    public boolean scrambleNextBuffer,
            flipFirstByte;

    public TimeSeriesCommand historyProcessor;
    public RecentQuotesCounters portfolioProcessor;
    public PositionForAccountListener tradeStatusProcessor;
    public AccountRelatedDataCommand orderProcessor;
    public CashPositionsCommand cashPositionsProcessor;
    /**
     * Handles "u" messages with subtype R, O or L that carry a request id.
     */
    public AccountRelatedDataSubscription accountSubscription = new AccountRelatedDataSubscription();

    public LinksCommand asyncLinksRequestCommand;

    public final FixTimeoutManager fixTimeout = new FixTimeoutManager();
    /**
     * Null whenever no interceptor is registered, which lets dispatchMessage skip the interceptor
     * pass.
     */
    public List interceptors;
    /**
     * Time of the last statistics log, used for the five-minute check in dispatchMessage.
     */
    public long lastCleanupTime = System.currentTimeMillis();
    /**
     * Static and shared by all dispatchers. While set, every login message is treated as rejected.
     */
    public static AtomicBoolean rootedDevice = new AtomicBoolean();

    /**
     * Returns null to pass a message on, true to consume it and stop dispatch, or false to let
     * normal dispatch go on without asking later interceptors.
     */
    public static interface MessageInterceptor {
        Boolean handle(String mtype, String requestId, AlertMessage message);
    }
}
