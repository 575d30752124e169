/*
 * Manages one named logical service that is multiplexed over the shared WebSocket connection
 * obtained from Control. It tracks the service state and holds STOMP send requests until the
 * service reports CONNECTED. Incoming frames are routed to registered Command handlers by their
 * subscription header. sendMessage registers a command under its request id and then sends the
 * request, queues it, or queues it and starts connecting. onMessage hands MESSAGE and ERROR frames
 * to dispatchCommandMessage and CONNECTED frames to onServiceConnected, which flushes the queue.
 * When the service disconnects while commands remain, scheduleReconnect starts a
 * ReconnectionThread that waits a growing delay and then calls startConnecting.
 */
package ws.services;

import app.logging.Logger;
import app.logging.StringUtils;

import app.stomp.StompMessage;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import utils.CommonUtils2;
import utils.PrefixedLogger;
import utils.QueuedLogger;

import ws.StompRequest;
import ws.WebSocketConnection;

public class BaseWebSocketService {

    /**
     * Numbers reconnection threads in their names; cleanup resets it to 0.
     */
    public final AtomicInteger threadCounter = new AtomicInteger();
    /**
     * The most recently scheduled reconnection; it is replaced or cancelled only while holding the
     * ReconnectionThread class monitor.
     */
    public ReconnectionThread reconnectThread;


    public BaseWebSocketService(String name) {
        // The hashCode suffix keeps log lines of two instances with the same name apart.
        log = new QueuedLogger("WS-Service[" + name + "]@" + hashCode());
        if (Control.isDebugEnabled()) log.dispatchDebug("created name=" + name);
        this.name = name;
    }

    /**
     * Acts only while Control reports connected. If the socket is already CONNECTED, a STOMP
     * connect request for this service is sent right away; otherwise the socket is asked to
     * connect, and onSocketConnected later calls back here. The method is synchronized, so calls
     * from sendMessage and ReconnectionThread run one at a time.
     */
    public synchronized void startConnecting() {
        final QueuedLogger l = log;
        l.dispatchDebug(".startConnectingToTarget");
        if (Control.getInstance().isConnectedFlag()) {
            // State is set to CONNECTING before anything is sent, so sendMessage calls made in the
            // meantime queue into pendingRequests instead of going straight to the socket.
            setServiceState(State.CONNECTING, null);
            final WebSocketConnection con = Control.getInstance().getWebSocketManager();
            final WebSocketConnection.State state = con.getState();
            if (state == WebSocketConnection.State.CONNECTED) {
                if (Control.isDebugEnabled()) l.dispatchDebug(".startConnectingToTarget CONNECTED: send connectRequest...");
                con.sendMessage(new StompRequest.ConnectRequest(getServiceName()));
            } else {
                if (Control.isDebugEnabled()) l.dispatchDebug(".startConnectingToTarget state=" + state + "; startConnecting...");
                con.startConnecting();
            }
        } else {
            l.dispatchDebug(".startConnectingToTarget skipped connecting since Control is not connected");
        }
    }


    /**
     * Linear backoff that adds one second per call and stops at 30 seconds. For example, 0 becomes
     * 1000 ms, the 30th call reaches 30000, and later calls stay there until onServiceConnected
     * resets it to 0. Any earlier scheduled thread is cancelled, so one reconnection is pending at
     * a time.
     */
    public final void scheduleReconnect() {
        // Reconnection: increase timeout by 1 sec until 30 secs max
        long timeout = reconnectTimeout + 1000;
        if (timeout > 30 * 1000) {
            timeout = 30 * 1000;
        }
        log.dispatchDebug(".onServiceDisconnected reconnectTimeout: " + reconnectTimeout + " -> " + timeout);
        reconnectTimeout = timeout;

        // The class object is the monitor, so this lock is shared by all service instances.
        synchronized (ReconnectionThread.class) {
            if (reconnectThread != null) {
                reconnectThread.cancel();
            }
            reconnectThread = new ReconnectionThread();
            reconnectThread.start();
        }
    }

    public State getState() {
        return state;
    }

    public String getServiceName() {
        return name;
    }

    /**
     * A second command added under the same request id replaces the first.
     */
    public void addCommand(String requestId, Command command) {
        if (Control.isDebugEnabled()) log.dispatchDebug(".addCommand requestId=" + requestId + " command=" + command);
        synchronized (commandsLock) {
            commands.put(requestId, command);
        }
    }

    /**
     * Duplicate listeners are ignored. The list is copy-on-write, so setServiceState can iterate
     * it while listeners are added or removed.
     */
    public void addStateListener(StateListener l) {
        if (!stateListeners.contains(l)) {
            stateListeners.add(l);
        }
    }

    /**
     * Clears pending requests and commands and cancels a scheduled reconnection.
     */
    public void cleanup() {
        log.dispatchFlagged(".cleanup", true);
        // Switching to DISCONNECTED first notifies listeners before queued requests and commands
        // are dropped.
        setServiceState(State.DISCONNECTED, null);

        synchronized (pendingLock) {
            pendingRequests.clear();
        }

        synchronized (commandsLock) {
            commands.clear();
        }

        // The unsynchronized first check skips the lock when no reconnection is scheduled; the
        // check is repeated inside the lock.
        if (reconnectThread != null) {
            synchronized (ReconnectionThread.class) {
                if (reconnectThread != null) {
                    reconnectThread.cancel();
                    reconnectThread = null;
                }
            }
        }

        // After cleanup, request ids restart at the prefix followed by -0.
        requestCounter.set(0);
        threadCounter.set(0);
    }

    public boolean hasActiveCommands() {
        // Read without commandsLock.
        return !commands.isEmpty();
    }


    public QueuedLogger getLog() {
        return log;
    }

    /**
     * Returns false if such request is prohibited for current service.
     */
    public boolean isRequestTypeAllowed(StompRequest.RequestType requestType) {
        // Only the "mdfarm" service rejects SEND requests; every other name allows all request
        // types.
        return !"mdfarm".equals(name) || requestType != StompRequest.RequestType.SEND;
    }

    /**
     * Returns false if such message is prohibited for current service.
     */
    public boolean isMessageAllowed(StompMessage stompMessage) {
        // For "mdfarm", MESSAGE frames are rejected. An action not found by getByName yields null
        // and is therefore allowed.
        return !"mdfarm".equals(name) || ResponseMessageType.getByName(stompMessage.getAction()) != ResponseMessageType.MESSAGE;
    }

    public String nextRequestId() {
        // For example, service "hmds" yields "ws-hmds-0", then "ws-hmds-1", and so on; subclasses
        // may override the prefix.
        return getRequestIdPrefix() + "-" + requestCounter.getAndIncrement();
    }

    public void onMessage(StompMessage stompMessage) {
        final String action = stompMessage.getAction();
        final ResponseMessageType type = ResponseMessageType.getByName(action);
        // Frames with an action outside CONNECTED, MESSAGE and ERROR are logged and dropped.
        if (type == null) {
            log.dispatchAlert(".onMessage Unknown message type=" + action);
            return;
        }
        final QueuedLogger l = log;
        // This local flag shadows the log field, which is why the logger was captured in l just
        // above.
        boolean log = true;
        // MESSAGE frames for "mdfarm" and "hmds" are logged only when debug is enabled.
        if (type == ResponseMessageType.MESSAGE && ("mdfarm".equals(name) || "hmds".equals(name)) && !Control.isDebugEnabled()) {
            log = false;
        }

        if (log) {
            l.dispatchDebug(".onMessage action=" + action + " message=" + stompMessage);
        }

        switch (type) {
            case MESSAGE:
                dispatchCommandMessage(stompMessage, log);
                break;
            case CONNECTED:
                onServiceConnected();
                break;
            // An ERROR frame first goes to the matching command. It is then treated as a service
            // disconnect when the x-disconnected header equals "true", or when it arrives while
            // the connect is still in progress.
            case ERROR:
                dispatchCommandMessage(stompMessage, log);
                if (StringUtils.isEqual(stompMessage.getHeader("x-disconnected"), "true")) {
                    onServiceDisconnected();
                } else if (state == State.CONNECTING) {
                    getLog().dispatchAlert("got ERROR from service while CONNECTING");
                    onServiceDisconnected();
                }
                break;
        }
    }

    /**
     * The request id comes from the subscription header. The command is looked up under
     * commandsLock, but handleMessage runs outside the lock so other threads are not blocked while
     * a handler works. A handler that returns true is finished and is removed; false keeps it for
     * further frames.
     */
    public final void dispatchCommandMessage(StompMessage stompMessage, boolean log) {
        final BaseWebSocketService.Command command;
        final String requestId = stompMessage.getHeader("subscription");
        if (StringUtils.isEmptyString(requestId)) {
            this.log.dispatchAlert(".onMessage message without id! Message: " + stompMessage);
            return;
        }
        synchronized (commandsLock) {
            command = commands.get(requestId);
        }

        if (command != null) {
            if (log) this.log.dispatchFlagged(".onMessage: requestId=" + requestId + "; command=" + command, true);
            if (command.handleMessage(requestId, stompMessage)) {
                synchronized (commandsLock) {
                    commands.remove(requestId);
                }
                if (Control.isDebugEnabled()) {
                    // commands.size() is read outside the lock and is used only for this log line.
                    this.log.dispatchDebug(".onMessage  command with id=" + requestId + " removed; remained " + commands.size() + " commands");
                }
            }
        } else {
            final List<String> commandIds;
            synchronized (commandsLock) {
                // The keys are copied under the lock so the alert can list the ids being waited
                // for.
                commandIds = new ArrayList<>(commands.keySet());
            }
            this.log.dispatchAlert(".onMessage: message with not expected requestId=" + requestId + ": ignored. waiting for ids: " + commandIds);
        }
    }


    /**
     * Resets the backoff, marks the service CONNECTED and sends the queued requests in the order
     * they were added. The queue is then cleared while pendingLock is still held.
     */
    public final void onServiceConnected() {
        log.dispatchFlagged(".onServiceConnected", true);
        reconnectTimeout = 0;
        setServiceState(State.CONNECTED, null);

        synchronized (pendingLock) {
            if (!pendingRequests.isEmpty()) {
                log.dispatchFlagged(" sending " + pendingRequests.size() + " pending requests...", true);
            }
            for (StompRequest request : pendingRequests) {
                Control.getInstance().getWebSocketManager().sendMessage(request);
            }
            pendingRequests.clear();
        }
    }

    /**
     * Reconnects only when commands are still registered and both Control and the socket report
     * connected. When the socket itself is down, no thread is scheduled here, and reconnection is
     * left to onSocketConnected.
     */
    public final void onServiceDisconnected() {
        log.dispatchFlagged(".onServiceDisconnected", true);
        setServiceState(State.DISCONNECTED, null);
        if (hasActiveCommands()) {
            Control c = Control.getInstance();
            if (c.isConnectedFlag()) {
                WebSocketConnection.State state = c.getWebSocketManager().getState();
                if (state == WebSocketConnection.State.CONNECTED) {
                    scheduleReconnect();
                } else {
                    log.dispatchDebug(".onServiceDisconnected skipped reconnecting since webSocket state is not CONNECTED. Actual state:" + state);
                }
            } else {
                log.dispatchDebug(".onServiceDisconnected skipped reconnecting since Control is not connected");
            }
        } else {
            log.dispatchDebug(".onServiceDisconnected skipped reconnecting since no active commands");
        }
    }


    public void onSocketConnected() {
        // commands.size() is read without the lock, for logging.
        log.dispatchDebug(".onSocketConnected commands num " + commands.size());
        // Starts the service-level connect even when no commands are registered.
        startConnecting();
    }

    public void onSocketDisconnected() {
        log.dispatchDebug(".onSocketDisconnected");
        setServiceState(State.DISCONNECTED, null);
    }

    public void onSocketError(final WebSocketConnection.ErrorType errorType) {
        log.dispatchDebug(".onSocketError");
        // Only this path passes a non-null error type to listeners; every other state change
        // passes null.
        setServiceState(State.ERROR, errorType);
    }

    /**
     * Drops the handler and also any queued, unsent request with the same id. The loop walks
     * backward so removing by index does not skip the next element.
     */
    public void removeCommand(String requestId) {
        if (Control.isDebugEnabled()) log.dispatchDebug(".removeCommand requestId=" + requestId);
        synchronized (commandsLock) {
            commands.remove(requestId);
        }
        synchronized (pendingLock) {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                final StompRequest.SendRequest request = pendingRequests.get(i);
                if (StringUtils.isEqual(requestId, request.getRequestId())) {
                    pendingRequests.remove(i);
                }
            }
        }
    }

    public void removeStateListener(StateListener l) {
        stateListeners.remove(l);
    }

    public String getRequestIdPrefix() {
        return "ws-" + getServiceName();
    }

    public void sendMessage(final StompRequest.SendRequest message, final Command command) {
        // The command is registered before sending, so a quick reply already finds its handler.
        addCommand(message.getRequestId(), command);

        // isValid only decides whether the CONNECTED branch logs the message.
        final boolean loggable = message.isValid();
        switch (state) {
            case CONNECTED:
                if (loggable) {
                    log.dispatchFlagged(".sendMessage: message=" + message, true);
                }
                Control.getInstance().getWebSocketManager().sendMessage(message);
                break;
            // Only queued here, because the connect in progress will flush the queue from
            // onServiceConnected.
            case CONNECTING: // pending waiting connect to complete
                log.dispatchDebug(".sendMessage state=CONNECTING: add message to pendingRequests; message=" + message);
                synchronized (pendingLock) {
                    pendingRequests.add(message);
                }
                break;
            case ERROR:
            // Queues the request and starts a new connect, which ends in onServiceConnected
            // sending it.
            case DISCONNECTED: // initiate connection;
                log.dispatchDebug(".sendMessage state=" + state + ": add message to pendingRequests and startConnecting... ; message=" + message);
                synchronized (pendingLock) {
                    pendingRequests.add(message);
                }
                startConnecting();
                break;
        }
    }


    /**
     * There is no check for an unchanged state, so listeners are notified on every call,
     * synchronously on the caller's thread; no lock guards the state field.
     */
    public void setServiceState(State newState, WebSocketConnection.ErrorType errorType) {
        log.dispatchDebug(".setServiceState: currentState=" + state + " -> state=" + newState);
        state = newState;

        stateListeners.forEach(l -> notifyStateListener(newState, errorType, l));
    }

    public final void notifyStateListener(BaseWebSocketService.State theState, WebSocketConnection.ErrorType type, BaseWebSocketService.StateListener service) {
        service.onStateChanged(BaseWebSocketService.this, theState, type);
    }


    /**
     * handleMessage returns true when the command is finished and should be removed from the map.
     */
    public interface Command {
        boolean processMessage(String requestId, String dump, String body, String contentLength);

        void processError(String requestId, String dump, String message);

        boolean handleMessage(String requestId, StompMessage stompMessage);
    }

    public interface StateListener {
        void onStateChanged(BaseWebSocketService service, BaseWebSocketService.State theState, WebSocketConnection.ErrorType type);
    }

    /**
     * Implements handleMessage by decoding the frame type and delegating to processMessage or
     * processError, which subclasses supply.
     */
    public static abstract class AbstractCommand implements Command {
        public final PrefixedLogger logger;

        public AbstractCommand(Logger logger, String prefix) {
            this.logger = new PrefixedLogger(logger, prefix + "@" + hashCode());
        }

        @Override
        public boolean handleMessage(String requestId, StompMessage stompMessage) {
            final String action = stompMessage.getAction();
            final ResponseMessageType type = ResponseMessageType.getByName(action);

            boolean log = isLoggable(type);
            if (log) {
                getLog().dispatchDebug(".onMessage action=" + action);
            }

            if (type == null) {
                getLog().dispatchAlert(".onMessage Unknown message type=" + action);
                // Returning true for an unknown type causes the caller to remove this command.
                return true;
            }

            switch (type) {
                case MESSAGE:
                    String body = stompMessage.getBody();
                    if (log) getLog().dispatchDebug(".onMessage Body.len=" + body.length());
                    if (Control.isDebugEnabled()) {
                        // dump the body in chunks of 4000 characters
                        for (int i = 0, len = body.length(); i < len; i += 4000) {
                            CommonUtils2.logDebug(len - i < 4000 ? body.substring(i) : body.substring(i, i + 4000));
                        }
                    }
                    // The subclass's return value decides whether the command stays registered.
                    return processMessage(requestId, stompMessage.getRaw(), body, stompMessage.getHeader("content-length"));
                case ERROR:
                    String errorMessage = stompMessage.getHeader("message");
                    getLog().dispatchAlert(".onMessage errorMessage=" + errorMessage);
                    processError(requestId, stompMessage.getRaw(), errorMessage);
                    // An ERROR always ends the command.
                    return true;
            }

            // Any other type, such as CONNECTED, also ends the command.
            return true;
        }

        /**
         * Returns true if message of provided type should be logged.
         */
        public boolean isLoggable(final ResponseMessageType type) {
            return true;
        }


        public Logger getLog() {
            return logger;
        }
    }

    /**
     * Delay in milliseconds that the next ReconnectionThread sleeps before reconnecting.
     */
    public long reconnectTimeout = 0;
    public final QueuedLogger log;
    public final String name;
    public final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    public final AtomicInteger requestCounter = new AtomicInteger();

    /**
     * Access is guarded by pendingLock, since ArrayList is not thread-safe.
     */
    public final List<StompRequest.SendRequest> pendingRequests = new ArrayList<>();
    public final Object pendingLock = new Object();
    /**
     * Maps request id to its handler; access is guarded by commandsLock.
     */
    public final Map<String, Command> commands = new HashMap<>();
    public final Object commandsLock = new Object();
    /**
     * Starts as DISCONNECTED and changes only through setServiceState.
     */
    public State state = State.DISCONNECTED;

    /**
     * An inner class that reads the outer reconnectTimeout and calls the outer startConnecting.
     */
    public class ReconnectionThread extends Thread {
        public boolean running = true;

        public ReconnectionThread() {
            super("ServiceReconnectionThread-" + name + "-" + threadCounter.getAndIncrement());
        }

        /**
         * The interrupt wakes a sleeping thread with InterruptedException. The running flag covers
         * a cancel that arrives after the sleep has already ended.
         */
        public void cancel() {
            running = false;
            this.interrupt();
        }

        public void run() {
            try {
                log.dispatchDebug(" " + getName() + " run()  sleep " + reconnectTimeout + "ms...");
                // reconnectTimeout is read when the thread runs, not when it is created.
                sleep(reconnectTimeout);
                if (running) {
                    startConnecting();
                }
            } catch (InterruptedException e) {
                log.dispatchDebug(" " + getName() + " interrupted");
            }
        }
    }

    public enum State {
        CONNECTING, CONNECTED, DISCONNECTED, ERROR;

        @Override
        public String toString() {
            // Prints, for example, SERV_CONNECTED, so these states read differently from socket
            // states in logs.
            return "SERV_" + super.toString();
        }
    }

    public enum ResponseMessageType {
        CONNECTED("CONNECTED"),
        MESSAGE("MESSAGE"),
        ERROR("ERROR");

        private final String m_name;

        ResponseMessageType(String name) {
            m_name = name;
        }

        /**
         * Linear, case-sensitive match on the action string; returns null for an unknown or null
         * name.
         */
        public static ResponseMessageType getByName(String name) {
            for (ResponseMessageType type : values()) {
                if (type.m_name.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }


}
