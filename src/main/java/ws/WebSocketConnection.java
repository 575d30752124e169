/*
 * Manages one STOMP-over-WebSocket connection that is shared by named services. startConnecting
 * sets the state to CONNECTING and runs a chain of steps on a single-thread executor:
 * startConnection2 gets the SSO user id and token through AppFacade.applyConfig, startConnection3
 * resolves the REST_API link, and startConnection4 builds the wss endpoint and opens the socket
 * with OkHttp. ConnectionWebSocketListener receives the OkHttp callbacks and passes most of the
 * work back to the executor, where incoming frames are parsed and routed to the service named in
 * their x-target header. State changes are announced to StateListeners on the executor. After a
 * disconnect, a ReconnectionThread retries with a growing delay, provided Control is connected and
 * some service has active commands.
 */
package ws;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import com.connection.connect.DisconnectReason;

import control.Control;
import control.LinksCache;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.logging.StringUtils;

import app.stomp.StompMessage;

import ssoserver.SsoAction;
import ssoserver.SsoCallback;

import utils.AppFacade;
import utils.ListenerList;
import utils.QueuedLogger;

import ws.services.BaseWebSocketService;

/**
 * A new instance has no executor, because only startConnecting creates one. Until then, and after
 * cleanup, any work passed to scheduleTask is logged and dropped.
 */
public class WebSocketConnection
{
	/**
	 * toString adds a SOC_ prefix, so CONNECTED appears in logs as SOC_CONNECTED.
	 */
	static public enum State
	{
		CONNECTING, CONNECTED, DISCONNECTED, ERROR,
		;
		
		@Override
		public String toString()
		{
			return "SOC_" + super.toString(); 
		}
	}
	
	/**
	 * Records why the connection last entered ERROR. Only SERVICE_NOT_AVAILABLE has a payload
	 * text, so it is the only constant byPayloadMsg can match from an incoming frame; NONE, SSO
	 * and SOCKET are set only by this class.
	 */
	static public enum ErrorType
	{
		NONE,
		SSO,
		SOCKET,
		SERVICE_NOT_AVAILABLE("Service not available"),
		;
		
		ErrorType() { this(null); }
		
		ErrorType( String p_payLoadMsg )
		{
			// The payload is stored upper-cased so that byPayloadMsg can compare it with an
			// upper-cased frame, ignoring case.
			m_payLoadMsg = p_payLoadMsg != null ? p_payLoadMsg.toUpperCase() : null;
		}
		
		/**
		 * Matches the whole frame text, ignoring case: "service not available" returns
		 * SERVICE_NOT_AVAILABLE, while a frame with any extra text returns null. Constants with a
		 * null payload never match, because equals(null) is false.
		 */
		static public ErrorType byPayloadMsg( String p_payLoadMsg )
		{
			final String msg = p_payLoadMsg.toUpperCase();
			for ( ErrorType errorType : ErrorType.values() )
			{
				if ( msg.equals( errorType.m_payLoadMsg ) )
				{
					return errorType;
				}
			}
			return null;
		}
		
		private final String m_payLoadMsg;
	}
	
	public interface StateListener
	{
		void onStateChanged( State p_state );
	}
	
	
	/**
	 * The identity hash code in the tag tells several connection instances apart in the logs.
	 */
	private final QueuedLogger log = new QueuedLogger( "WS-Connection@" + hashCode() );
	
	private OkHttpClient httpClient;
	
	/**
	 * Assigned by startConnecting's chain in startConnection4 and cleared by dropConnection.
	 * Readers copy it to a local variable first, because another thread may clear it at any time.
	 */
	private WebSocket webSocket;
	
	/**
	 * A single thread runs state notifications, message writes, dispatch and the connection steps
	 * in submission order. It is created by ensureExecutor and discarded by cleanup; scheduleTask
	 * and cleanup use it under executorLock.
	 */
	private ExecutorService executor = null;
	private final Object executorLock = new Object();
	
	private final ListenerList stateListeners = new ListenerList();
	
	/**
	 * Maps each service name to its BaseWebSocketService. The same name is the x-target header of
	 * incoming frames and the target of outgoing requests.
	 */
	private final Map services = new ConcurrentHashMap();
	
	private State state = State.DISCONNECTED;
	private ErrorType errorType = ErrorType.NONE;
	/**
	 * Delay in milliseconds that the next ReconnectionThread sleeps before reconnecting; see
	 * scheduleReconnect.
	 */
	private long reconnectTimeout = 0L;
	
	/**
	 * Set by a 401 handshake failure and passed to applyConfig, so that the next SSO request
	 * renews the token. It is cleared once a token arrives.
	 */
	private boolean renewToken = false;
	
	private ReconnectionThread reconnectThread;
	
	private static final AtomicInteger threadCounter = new AtomicInteger();
	
	/**
	 * When set, the next startConnection4 appends "?" to the token and clears the flag, so only
	 * one attempt uses the altered token.
	 */
	public static boolean debugInvalidToken;
	
	
	public WebSocketConnection()
	{
		log.logFlaggedMessage( ".created", true );
	}
	
	
	/**
	 * Runs on the executor. The event is reported only when a service is registered for the
	 * request target and that service allows the request type. The URL is reported only for
	 * CONNECT requests.
	 */
	private void writeMessage( final StompRequest request )
	{
		// Reading the field once means the check and the send use the same socket, even if
		// dropConnection clears the field in between.
		final WebSocket webSocketLoc = webSocket;
		if ( webSocketLoc != null )
		{
			final String str = request.serialize();
			log.trace( ".sendMessage str=" + str );
			webSocketLoc.send( str );
			final StompRequest.RequestType requestType = request.getType();
			String url = null;
			if ( requestType == StompRequest.RequestType.CONNECT )
			{
				url = webSocketLoc.request().url().toString();
			}
			final String service = request.getTarget();
			final BaseWebSocketService serviceHandler = (BaseWebSocketService)services.get( service );
			if ( serviceHandler != null && serviceHandler.isRequestTypeAllowed( requestType ) )
			{
				Control.getInstance().getParametersSink().reportWebSocketEvent( url, requestType.getName(), service );
			}
		}
		else
		{
			log.notice( ".sendMessage ignored, webSocket is null; state=" + state + "; isControlConnected=" + Control.getInstance().isConnectedFlag() + "; message=" + request );
		}
	}

	private void notifyStateListener( final StateListener p_listener )
	{
		p_listener.onStateChanged( state );
	}
	
	private void notifyStateListeners()
	{
		// The state is read when the task runs, not when the change happened. After two quick
		// changes, listeners may therefore see the latest state twice.
		stateListeners.forEach( (obj) -> notifyStateListener( (StateListener)obj ) );
	}
	
	public QueuedLogger getLogger()
	{
		return log;
	}
	
	/**
	 * Only cancels the socket. Whether a reconnect follows depends on Control's connected flag,
	 * which onSocketDisconnected checks.
	 */
	public void onControlDisconnected( final DisconnectReason p_reason )
	{
		log.logFlaggedMessage( ".onControlDisconnected error=" + p_reason, true );
		dropConnection();
	}

	/**
	 * Runs on the executor after onOpen. Resetting reconnectTimeout makes the next outage start
	 * again from a one-second delay.
	 */
	private void onSocketConnected()
	{
		log.logFlaggedMessage( ".onSocketConnected", true );
		setState( State.CONNECTED );
		reconnectTimeout = 0L;
		for ( Object obj : services.values() )
		{
			final BaseWebSocketService service = (BaseWebSocketService)obj;
			service.onSocketConnected();
		}
	}

	/**
	 * Order matters here. Services learn of DISCONNECTED first, then the HTTP client is shut down
	 * (which also drops any socket still held), and only then is a reconnect considered, which
	 * needs both Control connected and a service with active commands.
	 */
	private void onSocketDisconnected()
	{
		log.logFlaggedMessage( ".onSocketDisconnected", true );
		disconnectServices();
		shutdownHttpClient();
		if ( Control.getInstance().isConnectedFlag() )
		{
			if ( hasActiveServices() )
			{
				scheduleReconnect();
			}
			else
			{
				log.logFlaggedMessage( ".onSocketDisconnected skipped reconnecting since no active ws commands", true );
			}
		}
		else
		{
			log.notice( ".onSocketDisconnected skipped reconnecting since Control is not connected" );
		}
	}
	
	/**
	 * Runs on the executor. A frame that fails to parse is logged and dropped. The service
	 * receives the message before the event is reported, and the report happens only if the
	 * service allows that message.
	 */
	private void onSocketMessage( final String text )
	{
		if ( Control.isDebugEnabled() )
		{
			log.trace( ".onSocketMessage" );
		}
		final StompMessage message;
		try
		{
			message = new StompMessage( text );
		}
		catch ( ParseException e )
		{
			log.error( ".onSocketMessage StompMessage parse error: " + e.getMessage() + "; for text: " + text, e );
			return;
		}
				
		final String topic = message.getHeader( "x-target" );
		if ( Control.isDebugEnabled() )
		{
			log.trace( " topic=" + topic );
		}
		if ( StringUtils.isNotEmpty( topic ) )
		{
			final BaseWebSocketService service = (BaseWebSocketService)services.get( topic );
			if ( service != null )
			{
				service.onMessage( message );
				if ( service.isMessageAllowed( message ) )
				{
					Control.getInstance().getParametersSink().reportWebSocketEvent( null, message.getAction(), topic );
				}
			}
			else
			{
				log.warning( ".onSocketMessage StompMessage for unknown x-target: " + topic + "; for text: " + text );
			}
		}
		else
		{
			log.warning( ".onSocketMessage StompMessage has no x-target header: " + text );
		}
	}
	
	/**
	 * setErrorState returns true only on a real change to ERROR, so a repeated SSO error schedules
	 * no second disconnect cycle. An error text containing FileNotFoundException stops automatic
	 * retrying. Services are told of the SSO error in every case.
	 */
	private void onSsoError( final String p_error )
	{
		log.notice( ".onSsoError" );
		final ErrorType errorType = ErrorType.SSO;
		if ( setErrorState( errorType ) )
		{
			if ( p_error.contains( "FileNotFoundException" ) )
			{
				log.notice( "stopping auth auto-connect - got FileNotFoundException" );
			}
			else
			{
				scheduleTask( () -> {
					this.onSocketDisconnected();
				} );
			}
		}
		for ( Object obj : services.values() )
		{
			final BaseWebSocketService service = (BaseWebSocketService)obj;
			service.onSocketError( errorType );
		}
	}
	
	/**
	 * Connects only when at least one registered service has active commands.
	 */
	public void onUserLoggedIn()
	{
		if ( hasActiveServices() )
		{
			log.logFlaggedMessage( ".onUserLoggedIn hasClients, startConnecting...", true );
			startConnecting();
		}
		else
		{
			log.logFlaggedMessage( ".onUserLoggedIn no active commands - skipped connecting", true );
		}
	}

	public boolean removeStateListener( final StateListener p_listener )
	{
		return stateListeners.remove( p_listener );
	}
	
	/**
	 * Holding executorLock stops cleanup from clearing the executor between the null check and
	 * execute. A task submitted while there is no executor is lost, with only a warning logged.
	 */
	private void scheduleTask( final Runnable p_task )
	{
		synchronized ( executorLock )
		{ 
			if ( executor != null )
			{
				executor.execute( p_task );
			}
			else
			{
				log.warning( ".scheduleTaskExec can't execute task. Executor is null." );
			}
		}
	}
	
	/**
	 * The socket check here runs on the caller's thread. writeMessage checks again on the
	 * executor, because the socket may be dropped before the task runs.
	 */
	public void sendMessage( final StompRequest message )
	{
		final boolean controlConnected = Control.getInstance().isConnectedFlag();
		if ( webSocket != null )
		{
			if ( controlConnected )
			{
				log.trace( ".sendMessage message=" + message );
			}
			else
			{
				log.notice( ".sendMessage while Control is not connected; message=" + message );
			}
			scheduleTask( () -> {
				writeMessage( message );
			} );
		}
		else
		{
			log.warning( ".sendMessage: unable to sent message - null webSocket; state=" + state + "; isControlConnected=" + controlConnected );
		}
	}
	
	public BaseWebSocketService getService( final String p_name )
	{
		return (BaseWebSocketService)services.get( p_name );
	}
	
	private void disconnectServices()
	{
		setState( State.DISCONNECTED );
		for ( Object obj : services.values() )
		{
			final BaseWebSocketService service = (BaseWebSocketService)obj;
			service.onSocketDisconnected();
		}
	}
	
	/**
	 * The error type is set before the state, so listeners notified of ERROR can read the matching
	 * type. Returns true only on an actual transition.
	 */
	private boolean setErrorState( final ErrorType p_errorType )
	{
		setErrorType( p_errorType );
		return setState( State.ERROR );
	}
	
	private void setErrorType( final ErrorType p_errorType )
	{
		if ( p_errorType != errorType )
		{
			log.logFlaggedMessage( ".errorType: " + errorType + " -> " + p_errorType, true );
			errorType = p_errorType;
		}
	}
	
	/**
	 * Any state other than ERROR resets the error type to NONE, so getErrorType means something
	 * only during ERROR. A same-state call, such as DISCONNECTED to DISCONNECTED, returns false
	 * and notifies no one.
	 */
	private boolean setState( final State p_state )
	{
		if ( state != p_state )
		{
			log.logFlaggedMessage( ".setState: currentState=" + state + " -> state=" + p_state, true );
			if ( p_state != State.ERROR )
			{
				setErrorType( ErrorType.NONE );
			}
			state = p_state;
			// notify in another thread 
			scheduleTask( () -> {
				notifyStateListeners();
			} );
			return true;
		}
		return false;
	}
	
	/**
	 * The field is cleared first, so a second call finds null and only logs. A live socket is
	 * cancelled before the client's dispatcher executor is shut down.
	 */
	private void shutdownHttpClient()
	{
		final OkHttpClient httpClientLoc = httpClient;
		httpClient = null;
		if ( httpClientLoc != null )
		{
			log.logFlaggedMessage( ".shutdownHttpClient shutdown old OkHttpClient " + httpClientLoc, true );
			if ( webSocket != null )
			{
				dropConnection();
			}
			
			httpClientLoc.dispatcher().executorService().shutdown();
		}
		else
		{
			log.logFlaggedMessage( ".shutdownHttpClient do nothing. OkHttpClient is already null", true );
		}
	}
	
	/**
	 * Synchronized so that two callers, such as a reconnect thread and onUserLoggedIn, cannot both
	 * pass the state check. The first caller sets CONNECTING, and later calls are ignored until
	 * the attempt ends. ensureExecutor comes first because setState and scheduleTask need the
	 * executor.
	 */
	public synchronized void startConnecting()
	{
		log.logFlaggedMessage( ".startConnecting: state=" + state + "; isControlConnected=" + Control.getInstance().isConnectedFlag(), true );
		ensureExecutor(); 
		if ( state == State.DISCONNECTED || state == State.ERROR )
		{
			setState( State.CONNECTING );
			scheduleTask( () -> {
				startConnection2();
			} );
		}
		else
		{
			log.logFlaggedMessage( ".startConnecting ignored since state=" + state, true );
		}
	}
	
	/**
	 * Runs on the executor. renewToken asks applyConfig for a fresh token. Because the callback
	 * may fire more than once, isActive_ lets only the first result through. When Control is not
	 * connected, services are set to DISCONNECTED and no reconnect is scheduled from here.
	 */
	private void startConnection2()
	{
		log.logFlaggedMessage( ".startConnection2: state=" + state + "; renewToken=" + renewToken, true );
		final boolean controlConnected = Control.getInstance().isConnectedFlag();
		if ( controlConnected )
		{
			AppFacade.applyConfig( new SsoCallback()
			{
				// only the first callback is handled
				boolean isActive_ = true;
			
				@Override
				public void onLink( final String p_error )
				{
					log.warning( ".startConnection2.onSsoError: error=" + p_error + "; active=" + isActive_ );
					if ( isActive_ )
					{
						isActive_ = false;
						onSsoError( p_error );
					}
					else
					{
						log.notice( ".startConnection2.onSsoError: inactive - ignore duplicate onSSOError call: error=" + p_error );
					}
				}
	
				@Override
				public void onParam( final String p_userId, final String p_token )
				{
					log.logFlaggedMessage( com.connection.auth2.AuthenticationHandler.isDebugLogging()
						? ".startConnection2 onSSOReceived: userId=" + p_userId + "; active=" + isActive_
						: ".startConnection2 onSSOReceived: active=" + isActive_, true );
							
					// The next step is queued on the executor rather than run on the callback's
					// thread.
					if ( isActive_ )
					{
						isActive_ = false;
						renewToken = false;
						scheduleTask( () -> {
							sendSso( p_userId, p_token );
						} );
					}
					else
					{
						log.notice( ".startConnection2.onSSOReceived: inactive - ignore duplicate onSSOReceived call" );
					}
				}
				
				public final void sendSso( final String p_userId, final String p_token )
				{
					startConnection3( p_userId, p_token );
				}
	
			}, renewToken );
		}
		else
		{
			log.notice( ".startConnection2 skipped connecting since Control is not connected" );
			disconnectServices();
		}
	}
	
	/**
	 * A missing or empty REST_API link and a lookup error both fall back to DEFAULT_URL, so the
	 * attempt always continues to startConnection4 while Control is connected.
	 */
	private void startConnection3( final String p_userId, final String p_token )
	{
		log.logFlaggedMessage( ".startConnection3 request REST_API...", true );
		final boolean controlConnected = Control.getInstance().isConnectedFlag();
		if ( controlConnected )
		{		
			LinksCache.getInstance().requestLinks( LinkType.REST_API, new LinkAvailabilityListener()
			{
				@Override
				public void onLinks(Map p_links)
				{
					final LinkInfo linkInfo = LinksCache.findFirstLink(LinkType.REST_API.getKey(), p_links);
					String url = null;
					if (linkInfo != null)
					{
						url = linkInfo.getUrl();
					}
					log.logFlaggedMessage(".startConnection3.requestLinks requestLinks=" + linkInfo + "; url=" + url, true);
					if (StringUtils.isNotEmpty(url))
					{
						startConnection4(p_userId, p_token, url);
					}
					else
					{
						fallback(".startConnection3 error: state=" + state + "; provided link does not contain REST_API link; fallback to def url: " + DEFAULT_URL);
					}
				}
				
				private static final String DEFAULT_URL = "https://api.service.example";
				
				@Override
				public void onError(String error)
				{
					fallback(".startConnection3 error: state=" + state + "; requesting REST_API links: " + error + "; fallback to def url: " + DEFAULT_URL);
				}
				
				private void fallback(final String errorMessage)
				{
					log.warning(errorMessage);
					startConnection4(p_userId, p_token, DEFAULT_URL);
				}
			} );
		}
		else
		{
			log.notice( ".startConnection3 skipped connecting since Control is not connected" );
			disconnectServices();
		}
	}
	
	private void startConnection4( final String p_userId, final String p_token, final String p_baseUrl )
	{
		log.logFlaggedMessage( ".startConnection4. state=" + state + "; baseUrl: " + p_baseUrl, true );
		String host;
		int port;
		try
		{
			final URL url = new URL(p_baseUrl);
			host = url.getHost();
			port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		}
		catch (MalformedURLException e)
		{
			host = "api.service.example";
			port = 443;
			log.warning(".startConnection4. error parsing baseUrl=" + p_baseUrl + ", fallback to def parameters: host=https://" + host + "; port=" + port);
		}
		final String endPoint = "wss://" + host + ":" + port + "/tws.proxy/ws";
		log.trace( ".startConnection4. endpointUrl: " + endPoint );
		// { Build the WS URL and connect
		final OkHttpClient httpClientLoc = new OkHttpClient();
		String xyzabToken;
		if ( debugInvalidToken )
		{
			log.trace( " debug using invalid xyzabToken" );
			xyzabToken = p_token + "?";
			debugInvalidToken = false;
		}
		else
		{
			xyzabToken = p_token;
		}
		// Sends the service action, user id and SSO token as headers. User-Agent is added only
		// when the http.agent system property is non-empty.
		final Request.Builder builder = new Request.Builder().url( endPoint )
			.addHeader( "X-SERVICE", SsoAction.WEB_APP.getAction() )
			.addHeader( "X-USERID", p_userId ) 
			.addHeader( "X-XYZAB", xyzabToken );
		final String userAgent = System.getProperty("http.agent");
		if ( Control.isDebugEnabled() )
		{
			log.trace( " System[http.agent]=" + userAgent );
		}
		if ( StringUtils.isNotEmpty( userAgent ) )
		{
			builder.addHeader( "User-Agent", userAgent );
		}
		final Request request = builder.build();
		final ConnectionWebSocketListener listener = new ConnectionWebSocketListener();
		// newWebSocket returns at once while the handshake continues in the background. Its
		// outcome arrives through the listener as onOpen or onFailure.
		webSocket = httpClientLoc.newWebSocket( request, listener );
		log.trace( " created webSocket: " + webSocket );
		httpClient = httpClientLoc;
		// }
	}
	
	/**
	 * OkHttp calls these methods on its own threads. Most work is passed to the executor, but
	 * setErrorState in onFailure and onMessage runs directly on the OkHttp thread.
	 */
	class ConnectionWebSocketListener extends WebSocketListener
	{
		@Override
		public void onClosed( final WebSocket webSocket, final int code, final String string )
		{
			log.logFlaggedMessage( "IntOkHttpWebSocketListener.onClosed: code=" + code + "; reason=" + string + "; state=" + state, true );
		}
		
		/**
		 * Answers the peer's close with the normal-closure code 1000 to finish the close
		 * handshake. Neither this method nor onClosed changes the state.
		 */
		@Override
		public void onClosing( final WebSocket webSocket, final int code, final String reason )
		{
			log.logFlaggedMessage( "IntOkHttpWebSocketListener.onClosing: code=" + code + "; reason=" + reason + "; state=" + state, true );
			webSocket.close( 1000, null );
		}
		
		/**
		 * A ProtocolException with HTTP 401 marks the token for renewal. Every failure sets ERROR
		 * with SOCKET, schedules onSocketDisconnected when an executor exists, and reports the
		 * URL, the HTTP code (null without a response) and the response message, or the exception
		 * message when that is empty.
		 */
		@Override
		public void onFailure( final WebSocket webSocket, final Throwable t, final Response response )
		{
			if ( t instanceof SocketException )
			{
				log.logFlaggedMessage( "IntOkHttpWebSocketListener.onFailure: response=" + response + "; t=" + t, true );
			}
			else if ( t instanceof ProtocolException )
			{
				log.logFlaggedMessage( "IntOkHttpWebSocketListener.onFailure: response=" + response + "; t=" + t, true );
				if ( ( response != null ? response.code() : -1 ) == 401 )
				{
					log.logFlaggedMessage( "401 Unauthorized response; will renew sso Token on reconnect", true );
					renewToken = true;
				}
			}
			else
			{
				log.error( "IntOkHttpWebSocketListener.onFailure: response=" + response + "; t=" + t, t );	
			}
			
			setErrorState( ErrorType.SOCKET );
			if ( executor != null )
			{
				scheduleTask( () -> {
					onSocketDisconnected();
				} );
			}
			
			final String message = response != null ? response.message() : null;
			final String msg = StringUtils.isEmpty( message ) ? t.getMessage() : message;
			Control.getInstance().getParametersSink().reportWebSocketFailure( webSocket.request().url().toString(), 
				response != null ? Integer.toString(response.code()) : null, msg );
		}
		
		@Override
		public void onMessage( final WebSocket webSocket, final String text )
		{
			final boolean isEvent = text.startsWith( BaseWebSocketService.ResponseMessageType.MESSAGE.name() );
			// Every frame is logged except MESSAGE frames targeted at mdfarm or hmds, which are
			// logged only when debug is enabled.
			if ( !isEvent || 
					!(text.contains( "x-target:mdfarm" ) || text.contains( "x-target:hmds" ) ) ||
					Control.isDebugEnabled() )
			{
				log.trace( "IntOkHttpWebSocketListener.onMessage: text=" + text );
			}
			// A frame whose entire text matches an ErrorType payload sets ERROR and is not
			// dispatched to any service.
			final ErrorType errorType = ErrorType.byPayloadMsg( text );
			if ( errorType != null )
			{
				setErrorState( errorType );
			}
			else
			{
				scheduleTask( () -> {
					dispatchMessage( text );
				} );
			}
		}

		private void dispatchMessage( final String p_text )
		{
			onSocketMessage( p_text );
		}
		
		@Override
		public void onOpen( final WebSocket webSocket, final Response response )
		{
			if ( Control.isDebugEnabled() )
			{
				log.trace( "IntOkHttpWebSocketListener.onOpen: ");
				log.trace( " webSocket=" + webSocket );
				log.trace( " response=" + response );
			}
			// Runs connection success on the executor, so it is handled after any tasks already
			// queued.
			scheduleTask( () -> {
				onSocketConnected();
			} );
		}
	}
	
	private void scheduleReconnect()
	{
		// The delay grows by one second per scheduled reconnect and is capped at 30 s: 0 -> 1000
		// -> 2000 ... -> 30000. onSocketConnected resets it to 0.
		long timeout = reconnectTimeout + 1000;
		if ( timeout > 30000 )
		{
			timeout = 30000;
		}
		log.trace( " reconnectTimeout: " + reconnectTimeout + " -> " + timeout );
		reconnectTimeout = timeout;
		
		// Locks on the class object, which all connection instances share. A pending thread is
		// stopped before its replacement starts, so each instance keeps only its latest reconnect
		// thread.
		synchronized ( ReconnectionThread.class )
		{
			if ( reconnectThread != null )
			{
				reconnectThread.stopThread2();
			}
			
			reconnectThread = new ReconnectionThread();
			reconnectThread.start();
		}
	}
	
	/**
	 * Sleeps for reconnectTimeout as read when run starts, then calls startConnecting if the
	 * thread is still active and Control is connected. stopThread2 ends the sleep early through
	 * InterruptedException.
	 */
	class ReconnectionThread extends Thread
	{
		public ReconnectionThread()
		{
			super( "WsSocketReconnectionThread" + '-' + threadCounter.getAndIncrement() );
			if ( Control.isDebugEnabled() )
			{
				log.trace( " " + getName() + " created" );
			}
		}

		public void stopThread2()
		{
			log.trace( " " + getName() + " stopThread() active=" + active );
			if ( active )
			{
				active = false;
				interrupt();	
			}
		}
		
		@Override
		public void run()
		{
			try
			{
				log.logFlaggedMessage( " " + getName() + " run()  sleep " + reconnectTimeout + "ms...", true );
				Thread.sleep( reconnectTimeout );
				if ( active )
				{
					if ( Control.getInstance().isConnectedFlag() )
					{
						startConnecting();
					}
					else
					{
						log.logFlaggedMessage( " do nothing - Control is not connected", true );
					}
				}
				else
				{
					log.logFlaggedMessage( " do nothing - WsSocketReconnectionThread is inactive", true );
				}
				// Cleared after the run, so a later stopThread2 does not interrupt a thread that
				// has already finished.
				active = false;
			}
			catch ( InterruptedException e )
			{
				log.warning( " " + getName() + " interrupted" );
			}
		}
		
		/**
		 * Stays true until stopThread2 runs or the run ends. It is checked once, after the sleep.
		 */
		public boolean active = true;
	}

	public State getState()
	{
		return state;
	}
	
	public boolean addStateListener( final StateListener p_listener )
	{
		return stateListeners.addIfAbsent( p_listener );
	}
	
	public void addService( final BaseWebSocketService p_service )
	{
		final String name = p_service.getServiceName();
		if ( Control.isDebugEnabled() )
		{
			log.trace( ".addServiceIfNeeded name=" + name + "; service=" + p_service );
		}
		// putIfAbsent keeps the first service registered under a name. A later service with the
		// same name is ignored, and this is logged only with debug enabled.
		final BaseWebSocketService service = (BaseWebSocketService)services.putIfAbsent( name, p_service );
		if ( Control.isDebugEnabled() )
		{
			if ( service == null )
			{
				log.trace( ".addServiceIfNeeded service with name=" + name + " added" );
			}
			else
			{
				log.trace( ".addServiceIfNeeded service with name=" + name + " already exist" );
			}
		}
	}

	/**
	 * The executor is shut down first, so the state change below queues no listener notification
	 * (scheduleTask only warns). Then the client and socket are closed, the reconnect thread is
	 * stopped, and each service is cleaned up and removed. A later startConnecting creates a new
	 * executor.
	 */
	public void cleanup()
	{
		log.logFlaggedMessage( ".cleanup state=" + state, true );
		// { shutdown executor
		if ( executor != null )
		{
			synchronized ( executorLock )
			{
				executor.shutdownNow();
				executor = null;
			}
		}
		// }
		stateListeners.clear();
		shutdownHttpClient();
		setState( State.DISCONNECTED );
		// { stop reconnectThread
		if ( reconnectThread != null )
		{
			synchronized ( ReconnectionThread.class )
			{
				if ( reconnectThread != null )
				{
					reconnectThread.stopThread2();
					reconnectThread = null;
				}
			}
		}
		// }
		// { services
		for ( Object obj : services.values() )
		{
			final BaseWebSocketService service = (BaseWebSocketService)obj;
			service.cleanup();
		}
		services.clear();
		// }
	}
	
	/**
	 * Clears the field before cancelling, so code that reads it afterwards sees no socket. Returns
	 * true only if a socket was cancelled.
	 */
	public boolean dropConnection()
	{		
		final WebSocket webSocketLoc = webSocket;
		webSocket = null;
		if ( webSocketLoc != null )
		{
			log.logFlaggedMessage( ".dropConnection() cancelling webSocket; state=" + state + "...", true );
			webSocketLoc.cancel();
			return true;
		}
		log.logFlaggedMessage( ".dropConnection() do nothing: state=" + state + "; webSocket already null", true );
		return false;
	}

	public ErrorType getErrorType()
	{
		return errorType;
	}
	
	/**
	 * Returns false when no services are registered, and in that case neither onUserLoggedIn nor
	 * onSocketDisconnected starts a connection.
	 */
	private boolean hasActiveServices()
	{
		for ( Object obj : services.values() )
		{
			BaseWebSocketService baseWebSocketService = (BaseWebSocketService)obj;
			if ( baseWebSocketService.hasActiveCommands() )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the executor with a double check under executorLock. startConnecting is the only
	 * caller, so it is the only place an executor is created.
	 */
	private void ensureExecutor()
	{
		if ( executor == null )
		{
			synchronized ( executorLock )
			{
				if ( executor == null )
				{
					executor = Executors.newSingleThreadExecutor();
				}
			}
		}
	}
	
	
}
