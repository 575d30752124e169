/*
 * Runs the lifecycle of one network connection: a ConnectionThread opens the session wrapper,
 * takes its streams, starts a StreamReader and polls until authentication finishes or the auth
 * monitor expires, disconnecting and retrying in a loop. sendMessage encrypts in secure mode and
 * hands each message to a sender thread that is started on first use. disconnectWithFlag and
 * destroy tear down the threads and streams, and TimedTask flag bits let a finalizer run once
 * every awaited part has reported that it stopped. Streams, sender, listener, wrapper and the
 * connected and destroyed flags are swapped or read under lock. attachListener has to be called to
 * start the connection thread.
 */
package com.connection.connect;

import app.logging.FlagSet;
import app.logging.LogBridge;
import app.logging.Logger;
import app.logging.Stopwatch;
import app.thread.ResultThread;
import com.connection.jauthentication.crypt.MessageCipher;
import fix.session.EncryptedUserRequest;
import fix.session.SecureSessionRequest;
import utils.CommonUtils2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Базовий клас підключення.
 *
 * <p>Керує потоком підключення, потоком читання, потоком відправки, диспетчером
 * та закриттям потоків вводу/виводу.</p>
 */
public abstract class Connection {

    /**
     * Used by waitBeforeReconnect only when reconnecting is not allowed: 1000 ms while the attempt
     * count is 3 or less, 5000 ms after that.
     */
    public static final long SHORT_RECONNECT_DELAY = TimeUnit.SECONDS.toMillis(1);
    public static final long LONG_RECONNECT_DELAY = TimeUnit.SECONDS.toMillis(5);

    /**
     * Passed to every StreamReader that the connection thread creates.
     */
    public static final Callback NO_OP_CALLBACK = new Callback() {
        @Override
        public void call() {
            // do nothing
        }
    };

    public final Logger log;
    /**
     * Taken from the static counter at construction, so the first Connection gets 0 and the next
     * gets 1. The id also appears in thread names and log lines.
     */
    public final long connectionId = idCounter++;
    public String sessionId;
    public ConnectionInfo config;
    public ConnectionSession wrapper;
    public InputStream inputStream;
    public OutputStream outputStream;
    public final ConnectionThread connectionThread;
    public StreamReader streamReader;
    public DispatcherThread dispatcher;
    public TradePageCounterAdapter sender;
    public DebitCardEntry listener;
    /**
     * Set to true by initConnection once both streams are obtained, and back to false by
     * disconnectWithFlag. sendInOrder and writeBytes refuse to send while it is false.
     */
    public boolean connected;
    /**
     * Guards the swap of streams, sender, reader, wrapper and listener, and the connected and
     * destroyed flags. Closing and interrupting are done after the lock is released.
     */
    public final Object lock = new Object();
    // Each message is encrypted (the cipher chains its IV from one message to the next) and
    // queued under one lock, so messages reach the wire in the order they were encrypted.
    private final Object sendOrder = new Object();
    public final AuthTimeoutMonitor authMonitor;
    public final AccountRelatedDataSubscription queue;
    /**
     * Volatile because the connection thread and notifyListener read it without holding lock. Once
     * it is true, disconnectWithFlag and destroy return early.
     */
    public volatile boolean destroyed;
    public static final Stopwatch ENCRYPT_LOG = new Stopwatch("Connection - encrypt: ", false);

    /**
     * Set by startDispatcher. Until it is set, interruptDispatcher only marks flag 8 and
     * getDispatcherIfStarted returns null.
     */
    public volatile boolean dispatcherStarted;
    /**
     * Incremented by each createDispatcher call, so the dispatcher built in the constructor gets
     * sequence 0 and the first replacement made in startDispatcher gets 1.
     */
    public long nextSequence;
    public static long idCounter = 0;

    /**
     * createAuthMonitor and createDispatcherThread are overridable and run here before the
     * subclass constructor body, so overrides must not depend on subclass fields.
     */
    public Connection(ConnectionInfo config, Connection prevConnection, Logger log) {
        this.config = config;
        this.log = log;
        this.connectionThread = new ConnectionThread();
        this.authMonitor = this.createAuthMonitor();
        // The queue has to exist before createDispatcher, because createDispatcher passes
        // this.queue to the new dispatcher thread.
        this.queue = new AccountRelatedDataSubscription();
        this.dispatcher = this.createDispatcher(prevConnection);
    }

    /**
     * The field is cleared under lock and the stream is closed outside it, so a slow close does
     * not block other users of lock. A second call finds null and does nothing. Close errors are
     * logged and not rethrown.
     */
    public final void closeInputStream() {
        InputStream inputToClose = null;
        synchronized (this.lock) {
            inputToClose = this.inputStream;
            this.inputStream = null;
        }
        if (inputToClose != null) {
            try {
                inputToClose.close();
            } catch (Exception err) {
                this.log.error("Error closing input stream - " + err, err);
            }
        }
    }

    /**
     * Same pattern as closeInputStream: clear under lock, close outside it, log any failure.
     */
    public final void closeOutputStream() {
        OutputStream outputToClose = null;
        synchronized (this.lock) {
            outputToClose = this.outputStream;
            this.outputStream = null;
        }
        if (outputToClose != null) {
            try {
                outputToClose.close();
            } catch (Exception err) {
                this.log.error("Error closing output stream - " + err, err);
            }
        }
    }

    /**
     * Встановлює слухача, передає його диспетчеру і запускає потік підключення.
     *
     * @param outerListener слухач результату
     */
    public void attachListener(DebitCardEntry outerListener) {
        // The listener reaches the dispatcher before the connection thread starts, so the first
        // connect attempt already sees it.
        synchronized (this.lock) {
            this.listener = outerListener;
            this.dispatcher.attachListener(outerListener);
            this.connectionThread.start();
        }
    }

    public abstract String getDescription();

    /**
     * Унікальний id підключення.
     *
     * @return id
     */
    public long getId() {
        return this.connectionId;
    }

    public abstract String getName();

    public abstract AuthorizationCallback createSession();

    public ConnectionInfo getConfig() {
        return this.config;
    }

    /** Префікс імені потоку підключення. Перевизначується у підкласах. */
    public String getThreadPrefix() {
        return "CT-";
    }

    /**
     * Повертає обгортку з'єднання.
     *
     * @return обгортка з'єднання
     */
    public ConnectionSession getWrapper() {
        return this.wrapper;
    }

    public abstract AuthTimeoutMonitor createAuthMonitor();

    public final AccountRelatedDataListener newError(String text) {
        // The error code is 4 for a fixed config and 5 otherwise.
        return AccountRelatedDataListener.create(getConfig(), text, getConfig().isFixed() ? 4 : 5, getDescription());
    }

    public abstract ConnectionSession createWrapper();

    /**
     * Builds a dispatcher with the current nextSequence and then increments it. Dispatcher state
     * is copied from the previous connection's dispatcher when there is one. startDispatcher
     * passes this, so a replacement inherits from the dispatcher it replaces.
     */
    public final DispatcherThread createDispatcher(Connection prevConnection) {
        DispatcherThread newDispatcher = this.createDispatcherThread(this.connectionId, this.nextSequence, this.queue, this.config);
        if ((prevConnection != null) && (prevConnection.dispatcher != null)) {
            newDispatcher.inheritFrom(prevConnection.dispatcher);
        }
        this.nextSequence = this.nextSequence + 1;
        return newDispatcher;
    }

    /**
     * Used by the connection thread when shouldReconnect says to stop trying.
     */
    public AccountRelatedDataListener newInsufficientCoverageError() {
        return new AccountRelatedDataListener(getConfig(), getName(), "Not sufficient coverage", 1, true, true);
    }

    public abstract TradePageCounterAdapter createSender();

    public final AccountRelatedDataListener newAuthFinishTimeoutError() {
        return new AccountRelatedDataListener(getConfig(), getDescription(), "Auth not finished in allowed time", 2, true, true);
    }

    /**
     * Черга, передана диспетчеру при створенні.
     *
     * @return черга підписки
     */
    public AccountRelatedDataSubscription getQueue() {
        return this.queue;
    }

    /**
     * Знищує підключення: перериває потоки, закриває потоки вводу/виводу і скасовує таймер автентифікації.
     *
     * @param finalizeTask завдання, що отримує прапорці зупинених потоків
     */
    public void destroy(TimedTask finalizeTask) {
        // On a repeated destroy, 15 (1|2|4|8) sets every stop bit at once, so a task waiting on
        // any combination of those bits still completes.
        if (this.destroyed) {
            LogBridge.info("Connection already destroyed [" + this.connectionId + "]. Ignoring duplicate destroy call", true);
            if (finalizeTask != null) {
                finalizeTask.addFlags(15);
            }
            return;
        }
        try {
            this.log.info("Connection destroyed [" + Long.toString(this.connectionId) + "]", true);
            this.destroyed = true;
            // The connection thread is stopped first so it cannot open a new socket while the
            // reader, sender, streams and dispatcher are being shut down. The auth fuse is
            // cancelled last so no delayed onTimeout fires afterwards.
            this.interruptConnectionThread(finalizeTask);
            this.interruptStreamReader(finalizeTask);
            this.stopSender();
            this.closeInputStream();
            this.closeOutputStream();
            this.interruptDispatcher(finalizeTask);
            this.authMonitor.cancelFuse();
        } finally {
            // Flag 2 marks that destroy itself has finished. It is in finally, so a waiting task
            // still gets it when a step above throws.
            if (finalizeTask != null) {
                finalizeTask.addFlags(2);
            }
        }
    }

    /**
     * The sender is detached under lock so that only one caller stops it. With a flush pending it
     * is asked to shut down, and this thread waits up to 2000 ms, which works only if the caller
     * holds this object's monitor (as disconnect does). Without the monitor,
     * IllegalMonitorStateException is caught and logged and the method returns at once. With no
     * flush pending, the sender is interrupted instead.
     */
    public final void stopSender() {
        TradePageCounterAdapter senderThread = null;
        synchronized (this.lock) {
            senderThread = this.sender;
            this.sender = null;
        }
        if ((senderThread != null) && senderThread.isAlive()) {
            if (isFlushPending()) {
                senderThread.shutdown();
                try {
                    this.wait(2000);
                } catch (InterruptedException ignore) {
                    this.log.info("Wait on flush and die interrupted", true);
                } catch (IllegalMonitorStateException ignore) {
                    this.log.info("Wait on flush: has no lock", true);
                }
            } else {
                senderThread.interrupt();
            }
        }
    }

    public abstract boolean shouldReconnect();

    /**
     * Розриває підключення остаточно.
     *
     * @param cancelMessage причина розриву
     */
    public synchronized void disconnect(AccountRelatedDataListener cancelMessage) {
        // Synchronized on this, not on lock. Holding this monitor is what lets stopSender's
        // wait(2000) succeed on this path.
        this.disconnectWithFlag(cancelMessage, true);
    }

    /**
     * Розриває підключення. Якщо {@code keepReconcil} = true — підключення позначається
     * знищеним, слухач відв'язується, а потік підключення і диспетчер зупиняються.
     *
     * @param cancelMessage причина відключення
     * @param keepReconcil true — остаточний розрив
     */
    public void disconnectWithFlag(AccountRelatedDataListener cancelMessage, boolean keepReconcil) {
        // Listener and config are captured under lock before the listener is cleared, so the
        // finalizer reports to the listener that was attached when the disconnect began.
        DebitCardEntry slavedListener = null;
        ConnectionInfo slavedConfig = null;
        synchronized (this.lock) {
            if (this.log.isDebugEnabled()) {
                this.log.debug("Connection.disconnect [" + Long.toString(this.connectionId) + "] [" + keepReconcil + "]" + cancelMessage);
            }
            if (this.destroyed) {
                if (this.log.isDebugEnabled()) {
                    this.log.debug("Already destroyed");
                }
                return;
            }
            slavedListener = this.listener;
            slavedConfig = this.config;
            // A final disconnect (keepReconcil true) detaches the listener and sets destroyed, so
            // any later disconnect returns early. A non-final one only drops connected and the
            // session id, which lets the connection thread reconnect.
            if (keepReconcil) {
                this.listener = null;
            }
            this.connected = false;
            this.sessionId = null;
            if (keepReconcil) {
                this.destroyed = true;
            }
        }
        DebitCardEntry finalListener = slavedListener;
        ConnectionInfo finalConfig = slavedConfig;
        Runnable finalizer = () -> {
            this.finishDisconnectTask(finalListener, finalConfig, cancelMessage);
        };
        if (keepReconcil) {
            // Flag 1 is the required mask, so finishDisconnectTask runs only after the connection
            // thread reports that it ended. The dispatcher gets EMPTY, so nothing waits on it. On
            // the non-final path, the finalizer runs at once on the calling thread.
            this.interruptConnectionThread(new TimedTask(finalizer, 1));
            this.interruptDispatcher(TimedTask.EMPTY);
        } else {
            finalizer.run();
        }
    }

    /** Розриває підключення з причиною PAUSE. */
    public void pause() {
        // Goes through disconnect, so a pause is a final disconnect: the connection is marked
        // destroyed and is not reconnected.
        this.disconnect(AccountRelatedDataListener.create(getConfig(), "PAUSE", 5, this.getDescription()));
    }

    public DispatcherThread getDispatcherIfStarted() {
        return this.dispatcherStarted ? this.dispatcher : null;
    }

    public final void finishDisconnect(DebitCardEntry inboxUpdates, ConnectionInfo wrapperInfo, AccountRelatedDataListener unsolicitedFinish) {
        // The reader is interrupted with EMPTY, so nothing waits for it. The sender, streams and
        // wrapper are then released in that order.
        this.interruptStreamReader(TimedTask.EMPTY);
        this.stopSender();
        this.closeInputStream();
        this.closeOutputStream();
        this.closeWrapper();
        // The listener is told only when the message asks to notify. The message's config is
        // filled in from the captured config when it has none. unsolicitedFinish is dereferenced
        // whenever the listener is non-null, so it must not be null there.
        if ((inboxUpdates != null) && unsolicitedFinish.shouldNotify()) {
            if (unsolicitedFinish.getConfig() == null) {
                unsolicitedFinish.setConfig(wrapperInfo);
            }
            inboxUpdates.onDisconnect(unsolicitedFinish, this);
        }
    }

    /**
     * Created lazily. After a failed attempt, the connection thread and closeWrapper set the field
     * back to null, so the next attempt builds a fresh wrapper.
     */
    public final ConnectionSession getOrCreateWrapper() {
        if (this.wrapper == null) {
            this.wrapper = createWrapper();
        }
        return this.wrapper;
    }

    public abstract DispatcherThread createDispatcherThread(long connectionId, long threadSequence, AccountRelatedDataSubscription target, ConnectionInfo config);

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isDestroyedFlag() {
        return this.destroyed;
    }

    public abstract boolean isAuthFinished();

    /**
     * Повертає true, якщо потік підключення не зафіксував завершення автентифікації,
     * а конфігурація підключення фіксована.
     *
     * @return результат перевірки
     */
    public boolean isReadyToConnect() {
        synchronized (this.lock) {
            // finished is reset to false at the start of each connect attempt and set to true only
            // after auth completes. So this returns true for a fixed config until auth has
            // finished.
            boolean isAfterFinish = this.connectionThread != null && this.connectionThread.isFinished();
            boolean qnHaveWorkingDispatch = (this.config != null) && this.config.isFixed();
            return !isAfterFinish && qnHaveWorkingDispatch;
        }
    }

    public final void finishDisconnectTask(DebitCardEntry savedListener, ConnectionInfo wrapperInfo, AccountRelatedDataListener cancelMessage) {
        this.finishDisconnect(savedListener, wrapperInfo, cancelMessage);
    }

    /**
     * Передає слухачу текстове повідомлення, якщо підключення не знищене.
     *
     * @param text повідомлення, яке слід надіслати слухачу
     */
    public final void notifyListener(String text) {
        // The listener is read once into a local, so a concurrent disconnect that clears the field
        // cannot null it between the check and the call.
        DebitCardEntry listenerFinal = this.listener;
        if (!this.destroyed && listenerFinal != null) {
            listenerFinal.onStatus(text);
        }
    }

    public abstract boolean isFlushPending();

    public abstract void onConnecting(AuthorizationCallback session);

    public abstract void onReconnectDelay(int attempt, AuthorizationCallback session, long sleepMs);

    public abstract void writeMessage(Message msg);

    /**
     * Розриває підключення з причиною логауту.
     *
     * @param cancelText причина логауту
     */
    public void logout(String cancelText) {
        // With a flush pending, the disconnect gets its own "Logout sent in progress" message.
        // Otherwise it gets code 4 when ready to connect and 1 if not. If the listener is already
        // logging out and no flush is pending, nothing happens.
        if (isFlushPending()) {
            disconnect(new AccountRelatedDataListener(getConfig(), cancelText, "Logout sent in progress", 0, false, true));
        } else if (!isLoggingOut()) {
            disconnect(AccountRelatedDataListener.create(getConfig(), cancelText, isReadyToConnect() ? 4 : 1, getDescription()));
        }
    }

    /**
     * Розриває підключення з конкретним повідомленням, якщо слухач не виконує логаут.
     *
     * @param cancelText текстове повідомлення
     */
    public void disconnectWithMessage(String cancelText) {
        if (!this.isLoggingOut()) {
            disconnect(AccountRelatedDataListener.createWithName(getConfig(), cancelText, 1, this.getName()));
        }
    }

    public abstract void onConnected(ConnectionSession session);

    /**
     * Відправляє повідомлення через потік відправки. У захищеному режимі повідомлення
     * спочатку шифрується; без готового шифру підключення розривається.
     *
     * @param msg повідомлення
     */
    public void sendMessage(Message msg) {
        synchronized (sendOrder) {
            sendInOrder(msg);
        }
    }

    /**
     * Called only under sendOrder, so encryption order and queue order match.
     */
    private void sendInOrder(Message msg) {
        if (this.config.isSecure()) {
            // In secure mode, the cipher comes from the dispatcher's secure session. A message
            // that needs encryption while no cipher exists breaks the connection and is dropped.
            // Messages that need no encryption pass through unchanged.
            MessageCipher ca = this.dispatcher.getSecureSession().getCipher();
            boolean isSecureConnect = msg.isSecureConnect();
            boolean isWrappedRequest = msg.isWrappedRequest();
            if ((ca == null) && (isWrappedRequest || isSecureConnect)) {
                log.warn("sendMessage when Secure Connect isn't ready or in progress, breaking connect.");
                dispatcher.breakConnection();
                return;
            }
            if (isSecureConnect) {
                String payload = msg.getPayload();
                // The digest, when the message has one, is computed over the plaintext payload,
                // and the encrypted payload replaces the original message.
                msg = new SecureSessionRequest(ca.encrypt2(payload), msg.hasDigest() ? msg.digest(payload) : null);
            } else if (isWrappedRequest) {
                // The stopwatch brackets only the getPayload call. Encryption on the following
                // line is outside the timed span.
                if (ENCRYPT_LOG.enabled) {
                    ENCRYPT_LOG.start();
                }
                String payload = msg.getPayload();
                if (ENCRYPT_LOG.enabled) {
                    ENCRYPT_LOG.stop();
                }
                if (ENCRYPT_LOG.enabled) {
                    log.info(ENCRYPT_LOG.summary(), true);
                }
                msg = new EncryptedUserRequest(ca.encrypt2(payload), msg.hasDigest() ? msg.digest(payload) : null);
            }
        } else if (msg.isWrappedRequest() && this.config.isWrapEnabled()) {
            msg.setWrapped(true);
        }
        TradePageCounterAdapter currentSender = null;
        // The sender is created and started on the first message sent while connected, and then
        // reused. A message sent while destroyed or not connected is dropped, with a debug log
        // only.
        synchronized (this.lock) {
            if (!this.destroyed) {
                if (this.connected) {
                    currentSender = this.sender;
                    if (currentSender == null) {
                        currentSender = this.createSender();
                        this.sender = currentSender;
                        this.sender.start();
                    }
                    this.writeMessage(msg);
                } else {
                    if (this.log.isDebugEnabled()) {
                        this.log.debug("unable to send message: not connected; " + msg);
                    }
                    msg = null;
                    currentSender = null;
                }
            } else {
                if (this.log.isDebugEnabled()) {
                    this.log.debug("unable to send message: connection destroyed; " + msg);
                }
                msg = null;
                currentSender = null;
            }
        }
        // The hand-off to the sender happens after lock is released, so a blocking send does not
        // hold lock.
        if ((msg != null) && (currentSender != null)) {
            currentSender.send(msg);
        }
    }

    /**
     * Ідентифікатор сесії.
     *
     * @return id сесії або null
     */
    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sess) {
        this.sessionId = sess;
    }

    public void startDispatcher() {
        synchronized (this.lock) {
            this.log.info("Connection [" + connectionId + "] starting dispatcher", true);
            DispatcherThread curDispatcher = this.dispatcher;
            // A second start replaces a dispatcher that has died or stopped running with a new one
            // that inherits its state. On the first call, the dispatcher built in the constructor
            // is kept.
            if (this.dispatcherStarted && (curDispatcher != null) && (!curDispatcher.isAlive() || !curDispatcher.isRunning())) {
                curDispatcher = this.createDispatcher(this);
                this.dispatcher = curDispatcher;
            }
            this.dispatcherStarted = true;
            // Launch only when the dispatcher is neither alive nor running, so repeated calls do
            // not start it twice.
            if (!curDispatcher.isAlive() && !curDispatcher.isRunning()) {
                curDispatcher.launch();
            }
        }
    }

    public final void interruptConnectionThread(TimedTask finalTask) {
        ConnectionThread slavedThread = null;
        synchronized (this.lock) {
            slavedThread = this.connectionThread;
        }
        if (slavedThread != null) {
            // A real task is registered to get flag 1 from the connection thread when it ends.
            // EMPTY and null are not registered.
            if (TimedTask.isValid(finalTask)) {
                slavedThread.setListener(finalTask, 1);
            }
        } else {
            finalTask.addFlags(1);
        }
        if ((slavedThread != null) && slavedThread.isAlive()) {
            if (this.log.isDebugEnabled()) {
                this.log.debug("Interrupting connection thread");
            }
            slavedThread.interrupt();
        }
    }

    /**
     * When the dispatcher was never started there is nothing to wait for, so flag 8 is added at
     * once. This lets a task waiting on 8 still finish.
     */
    public final void interruptDispatcher(TimedTask finalTask) {
        DispatcherThread dispatcherCopy = this.dispatcher;
        if ((dispatcherCopy != null) && this.dispatcherStarted) {
            // Unlike the reader and connection thread paths, the task is passed here even when it
            // is EMPTY.
            dispatcherCopy.setListener(finalTask, 8);
            dispatcherCopy.shutdown();
            dispatcherCopy.interrupt();
        } else if (finalTask != null) {
            finalTask.addFlags(8);
        }
    }

    /**
     * The reader field is cleared under lock, so a reader is stopped by one caller only. With no
     * reader, flag 4 is added directly.
     */
    public final void interruptStreamReader(TimedTask finalTask) {
        StreamReader slavedStream = null;
        synchronized (this.lock) {
            slavedStream = this.streamReader;
            this.streamReader = null;
        }
        if (slavedStream != null) {
            if (TimedTask.isValid(finalTask)) {
                slavedStream.setListener(finalTask, 4);
            }
            if (slavedStream.isAlive()) {
                if (this.log.isDebugEnabled()) {
                    this.log.debug("Started to interrupt StreamReader.");
                }
                slavedStream.interrupt();
            }
        } else if (finalTask != null) {
            finalTask.addFlags(4);
        }
    }

    /** Префікс імені потоку, що читає вхідний потік. Перевизначується у підкласах. */
    public String getStreamReaderPrefix() {
        return "SR-";
    }

    public AuthTimeoutMonitor getAuthMonitor() {
        return this.authMonitor;
    }

    /**
     * Записує сирі байти напряму у вихідний потік і скидає його.
     *
     * @param bytes байти для відправки
     * @param messageForLog опис для лога
     * @param logMessage чи логувати як повідомлення
     * @return true, якщо відправка пройшла успішно
     */
    public boolean writeBytes(byte[] bytes, String messageForLog, boolean logMessage) {
        boolean currentlyConnected = false;
        OutputStream currentOutputStream = null;
        // connected and the stream are read together under lock, and writing and flushing happen
        // outside it.
        synchronized (this.lock) {
            currentlyConnected = this.connected;
            currentOutputStream = currentlyConnected ?
                    this.outputStream : null;
        }
        if (currentlyConnected) {
            if (currentOutputStream != null) {
                try {
                    currentOutputStream.write(bytes);
                    currentOutputStream.flush();
                    if (logMessage) {
                        this.log.info(CommonUtils2.verbose ? CommonUtils2.formatFixMessageForLog(messageForLog) : messageForLog, true);
                    }
                    return true;
                } catch (Exception err) {
                    String errText = LogBridge.describe(err);
                    this.log.error("unable to send bytes: " + errText, err);
                    logout(errText);
                    return false;
                }
            } else {
                this.log.warn("Unable send bytes - null outputStream (connected=" + connected + ", destroyed=" + destroyed + ")");
                this.disconnect(AccountRelatedDataListener.fromText(null, "Unable send bytes - null outputStream"));
                return false;
            }
        } else {
            this.log.warn("Unable send bytes - not connected (connected=" + connected + ", destroyed=" + destroyed + ")");
            this.disconnect(AccountRelatedDataListener.fromText(null, "Unable send bytes - not connected"));
            return false;
        }
    }

    public boolean isLoggingOut() {
        DebitCardEntry innerListener = this.listener;
        return innerListener != null && innerListener.isLoggingOut();
    }

    public final void closeWrapper() {
        ConnectionSession wrapperToClose = null;
        synchronized (this.lock) {
            wrapperToClose = this.wrapper;
            this.wrapper = null;
        }
        if (wrapperToClose != null) {
            try {
                wrapperToClose.close();
            } catch (Exception err) {
                this.log.error("Error closing connection wrapper - " + err, err);
            }
        }
    }

    /**
     * One per Connection, named from getThreadPrefix and the id, e.g. "CT-0" for connection 0.
     */
    public class ConnectionThread extends ResultThread {

        public volatile boolean finished;

        public ConnectionThread() {
            super(Connection.this.getThreadPrefix() + Long.toString(Connection.this.connectionId));
        }

        @Override
        public void execute() {
            if (Connection.this.log.isDebugEnabled()) {
                Connection.this.log.debug("Connection thread started");
            }
            // One session object serves every attempt of this thread and keeps the attempt count
            // that waitBeforeReconnect reads.
            AuthorizationCallback currentSession = createSession();
            int reconnectIteration = 0;
            while (isAlive() && isRunning()) {
                // When shouldReconnect is false, the thread still sleeps its 1 s or 5 s delay,
                // then stops attempts, disconnects with the coverage error (unless the listener is
                // logging out) and exits. An interrupt during that sleep still leads to this
                // give-up branch.
                boolean reconnect = shouldReconnect();
                if (reconnect) {
                    currentSession.nextAttempt();
                }
                try {
                    waitBeforeReconnect(currentSession, reconnect);
                } catch (InterruptedException ex) {
                    Connection.this.log.info("Interrupted while sleeping between reconnect attempt", true);
                    // An interrupt while waiting for a reconnect ends the loop without another
                    // attempt.
                    if (reconnect) {
                        break;
                    }
                }
                if (!reconnect) {
                    currentSession.stopAttempts();
                    AccountRelatedDataListener cancelData = Connection.this.newInsufficientCoverageError();
                    if (!Connection.this.isLoggingOut()) {
                        Connection.this.disconnect(cancelData);
                    }
                    break;
                }
                String via_host1_name = Connection.this.config.toString();
                AccountRelatedDataListener cancelMessage = null;
                boolean keepReconcil = false;
                try {
                    Connection.this.log.info("Start connect to " + via_host1_name, true);
                    ConnectionSession cfgWrapper = Connection.this.getOrCreateWrapper();
                    // destroyed is rechecked after each step that can block. The resources opened
                    // so far are closed before leaving, so a destroy in the meantime does not leak
                    // a socket.
                    if (Connection.this.destroyed) {
                        if (Connection.this.log.isDebugEnabled()) {
                            Connection.this.log.debug("Connection already destroyed (socket not opened)");
                        }
                        break;
                    }
                    // Reset for every attempt so isReadyToConnect reports true again until this
                    // attempt's auth finishes.
                    finished = false;
                    currentSession.beginConnect();
                    Connection.this.onConnecting(currentSession);
                    cfgWrapper.open();
                    if (Connection.this.destroyed) {
                        if (LogBridge.isDebugEnabled()) {
                            LogBridge.debug("Connection already destroyed (socket opened)");
                        }
                        Connection.this.closeWrapper();
                        break;
                    }
                    this.initConnection(cfgWrapper, via_host1_name);
                    if (Connection.this.destroyed) {
                        if (LogBridge.isDebugEnabled()) {
                            LogBridge.debug("Connection already destroyed (connection init)");
                        }
                        Connection.this.closeInputStream();
                        Connection.this.closeOutputStream();
                        Connection.this.closeWrapper();
                        break;
                    }
                    // The reader name adds the attempt index, e.g. "SR-0-2" on the third attempt
                    // of connection 0.
                    String readerName = Connection.this.getStreamReaderPrefix() + Connection.this.connectionId + "-" + reconnectIteration;
                    Connection.this.streamReader = new StreamReader(readerName, Connection.this, Connection.this.inputStream, Connection.NO_OP_CALLBACK, Connection.this.log);
                    Connection.this.streamReader.start();
                    if (Connection.this.log.isDebugEnabled()) {
                        Connection.this.log.debug("StreamReader STARTED: " + readerName);
                    }
                    Connection.this.onConnected(cfgWrapper);
                    DebitCardEntry tt = Connection.this.listener;
                    if (!Connection.this.destroyed && (tt != null)) {
                        tt.onConnect(Connection.this.connectionId, Connection.this.config.isSecure());
                    }
                    // Reason 2 schedules no fuse, because scheduleFuse acts only for reason 1. So
                    // expiry on this path is found by the one-second poll below. With a configured
                    // auth timeout of zero or less, this call arms nothing.
                    Connection.this.authMonitor.activateByConnectionThread();
                    try {
                        // Polling once a second means a 10000 ms timeout is detected between 10
                        // and 11 seconds after activation.
                        while (isAlive() && isRunning() && !Connection.this.authMonitor.isExpired() && !Connection.this.isAuthFinished()) {
                            Thread.sleep(1000);
                        }
                        // When auth finishes, the thread exits and leaves the connection open. A
                        // timeout instead deactivates the monitor and falls through to a non-final
                        // disconnect and a new attempt.
                        if (Connection.this.isAuthFinished()) {
                            finished = true;
                            break;
                        } else if (Connection.this.destroyed) {
                            if (Connection.this.log.isDebugEnabled()) {
                                Connection.this.log.debug("Auth not finished, connection already destroyed");
                            }
                            break;
                        } else {
                            cancelMessage = Connection.this.newAuthFinishTimeoutError();
                            Connection.this.authMonitor.deactivate();
                            if (Connection.this.log.isDebugEnabled()) {
                                Connection.this.log.debug(cancelMessage.toString());
                            }
                        }
                    } catch (InterruptedException ex2) {
                        cancelMessage = Connection.this.newError("ConnectionThread interrupted while waiting auth finish : " + ex2);
                        if (Connection.this.log.isDebugEnabled()) {
                            Connection.this.log.debug(cancelMessage.toString());
                        }
                    }
                } catch (InterruptedIOException ex3) {
                    cancelMessage = Connection.this.newError("Socket timeout: " + via_host1_name + ": " + ex3.getMessage());
                    String errText = cancelMessage.toString();
                    Connection.this.log.warn(errText);
                    Connection.this.notifyListener(errText);
                } catch (IOException ex4) {
                    // Only FinishConnectionException makes the disconnect below final. That final
                    // disconnect marks the connection destroyed and interrupts this thread.
                    keepReconcil = ex4 instanceof FinishConnectionException;
                    cancelMessage = Connection.this.newError("Error on connecting to (finishConnection=" + keepReconcil + ") " + via_host1_name + " - " + LogBridge.describe(ex4));
                    String errText = cancelMessage.toString();
                    Connection.this.log.warn(errText);
                    Connection.this.notifyListener(errText);
                }
                // A thread stopped during the attempt exits here, without disconnecting or picking
                // another config.
                if (!isAlive() || !isRunning()) {
                    Connection.this.log.info("connection thread is interrupted - dont try to reconnect anymore", true);
                    break;
                }
                // On a non-final disconnect the finalizer runs inline: it closes the streams and
                // wrapper and notifies the listener before the next attempt.
                if (cancelMessage != null) {
                    Connection.this.disconnectWithFlag(cancelMessage, keepReconcil);
                }
                if (isAlive() && isRunning()) {
                    // A config that is not fixed is rotated to the session's next one for the next
                    // attempt. Clearing the wrapper makes getOrCreateWrapper open a new one.
                    if (!Connection.this.config.isFixed()) {
                        Connection.this.config = currentSession.nextConfig();
                    }
                    Connection.this.wrapper = null;
                }
                reconnectIteration = reconnectIteration + 1;
            }
            if (Connection.this.log.isDebugEnabled()) {
                Connection.this.log.debug("Connection thread finished");
            }
        }

        public boolean isFinished() {
            return this.finished;
        }

        /**
         * connected is set only after both streams are obtained. If either getter throws, the
         * IOException reaches the loop's catch with connected still false.
         */
        public final void initConnection(ConnectionSession qnTherapyViaSession, String via_host1_name) throws IOException {
            Connection.this.notifyListener("ConnectionWrapper OK: " + qnTherapyViaSession);
            Connection.this.inputStream = qnTherapyViaSession.getInputStream();
            Connection.this.notifyListener("inputStream OK: " + Connection.this.inputStream);
            Connection.this.outputStream = qnTherapyViaSession.getOutputStream();
            Connection.this.notifyListener("outputStream OK: " + Connection.this.outputStream);
            Connection.this.connected = true;
            Connection.this.log.info("Connected to " + via_host1_name, true);
        }

        /**
         * The delay comes from the session when reconnecting is allowed. Otherwise it depends on
         * the attempt count: a count of 2 gives 1000 ms and 4 gives 5000 ms. A delay of 0 skips
         * both the callback and the sleep.
         */
        public final void waitBeforeReconnect(AuthorizationCallback secondarySession, boolean connectionAllowed) throws InterruptedException {
            long sleepInterval = 0;
            int noticeTimeout = secondarySession.getAttemptCount();
            if (connectionAllowed) {
                sleepInterval = secondarySession.getReconnectDelay();
            } else if (noticeTimeout <= 3) {
                sleepInterval = SHORT_RECONNECT_DELAY;
            } else {
                sleepInterval = LONG_RECONNECT_DELAY;
            }
            if (sleepInterval > 0) {
                Connection.this.onReconnectDelay(noticeTimeout, secondarySession, sleepInterval);
                Thread.sleep(sleepInterval);
            }
        }
    }

    /** Помилка підключення, після якої підключення розривається остаточно. */
    public static class FinishConnectionException extends IOException {

        /**
         * The wrapped exception's message and text are prefixed in getMessage and toString. No
         * message is passed to the IOException constructor.
         */
        public final Exception srcErr;

        public FinishConnectionException(Exception err) {
            this.srcErr = err;
        }

        @Override
        public String getMessage() {
            return "FinishConnectionException: " + srcErr.getMessage();
        }

        @Override
        public String toString() {
            return "FinishConnectionException: " + srcErr.toString();
        }
    }

    public interface Callback {
        void call();
    }

    /**
     * Collects stop bits from the parts being torn down: 1 connection thread, 2 destroy, 4 stream
     * reader, 8 dispatcher. timeoutMs is used as the mask that hasAll must see before the task
     * runs. The default of 15 requires all four bits.
     */
    public static class TimedTask extends FlagSet {

        /**
         * Has no task, so adding flags to it runs nothing. isValid excludes it so callers skip
         * registering it.
         */
        public static final TimedTask EMPTY = new TimedTask(null);

        public long timeoutMs = 15;

        public Runnable task;

        public TimedTask(Runnable onDestroy, long timeout) {
            this(onDestroy);
            this.timeoutMs = timeout;
        }

        public TimedTask(Runnable onDestroy) {
            super();
            this.task = onDestroy;
        }

        public static boolean isValid(TimedTask task) {
            return (task != null) && (task != EMPTY);
        }

        @Override
        public void addFlags(final long flags) {
            super.addFlags(flags);
            runTask();
        }

        /** Виконує завдання один раз, коли встановлені всі потрібні прапорці. */
        public final void runTask() {
            Runnable runCopy = null;
            synchronized (getLock()) {
                // The task is taken and nulled under the flag set's lock, so two threads
                // completing the mask at the same moment cannot both run it. It then runs outside
                // the lock.
                if (hasAll(timeoutMs) && (task != null)) {
                    runCopy = task;
                    task = null;
                }
            }
            if (runCopy != null) {
                runCopy.run();
            }
        }
    }
}
