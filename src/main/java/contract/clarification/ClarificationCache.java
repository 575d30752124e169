/*
 * Caches contract clarification results under string keys built from the conid, origin, action,
 * combo spec, order type and time in force, so each distinct request is sent only once. m_pending
 * maps a full key to REQUESTED while a request is in flight, to the result once it arrives, or to
 * null after a failure or invalidate. m_waiters maps the shorter base key to weak references to
 * waiters. requestClarificationWith does one of three things: it answers from the cache, joins a
 * request already in flight, or sends a new request through Control with the last invalidation
 * time. Replies are moved to the UI thread, stored in m_pending and passed to waiters whose key
 * matches.
 */
package contract.clarification;

import app.contracts.ComboContract;
import app.logging.StringUtils;

import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.TradeAction;

import crypto.ContractClarificationOrigin;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import orders.OrderTypeSpec;
import orders.TimeInForce;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CollectionUtils;
import utils.CommonUtils2;

/**
 * Contract clarification details cache
 */
public final class ClarificationCache
{
  /**
   * Created on first getInstance call; clearAll empties this instance but keeps it.
   */
  public static ClarificationCache s_instance;
  /**
   * Full key to ClarificationResult. A key that is present with a null value is the only case
   * where canRequestWith returns false.
   */
  public final Map m_pending = new HashMap();
  /**
   * Base key to a List of WeakReference to ClarificationWaiter. One list holds waiters for every
   * full key that shares the base key, and getKey tells them apart.
   */
  public final Map m_waiters = new HashMap();
  /**
   * Marks an in-flight request. ClarificationResult does not override equals, so the check in
   * requestClarificationWith compares by identity.
   */
  public static final ClarificationResult REQUESTED = new ClarificationResult( "CLARIFICATION_REQUESTED" );
  /**
   * Parsed persisted map of base key to invalidation time in milliseconds. loadTimestamps fills it
   * lazily and clearAll resets it.
   */
  public JSONObject m_timestamps;

  public static ClarificationCache getInstance()
  {
    if( s_instance == null )
    {
      s_instance = new ClarificationCache();
    }
    return s_instance;
  }

  /**
   * Appends the order type code when the spec is not none and the tif's string form when it is not
   * null, with no separators. For example, base key B with order code "L" and a tif printing "T"
   * gives "BLT".
   */
  public final String buildFullKey( final String conid, final ContractClarificationOrigin origin, final TradeAction action, final ComboContract contract, final OrderTypeSpec orderTypeSpec,
      final TimeInForce tif )
  {
    String res = buildBaseKey( conid, origin, action, contract );
    if( !OrderTypeSpec.isNoneType( orderTypeSpec ) )
    {
      res += orderTypeSpec.getOrderType().getCode();
    }
    return tif != null ? res + tif : res;
  }

  /**
   * Concatenates conid, origin.origin(), the combo spec when it is not none and the action code
   * when it is valid. origin must be non-null because it is dereferenced.
   */
  public final String buildBaseKey( final String conid, final ContractClarificationOrigin origin, final TradeAction action, final ComboContract contract )
  {
    String res = conid + origin.origin();
    if( !ComboContract.isNone( contract ) )
    {
      res += contract.getSpec();
    }
    return TradeAction.isValid( action ) ? res + action.getCode() : res;
  }

  /**
   * Uses the same defaults as requestClarification, so both build the same key.
   */
  public boolean canRequest( final String conid, final ContractClarificationOrigin origin )
  {
    return canRequestWith( conid, origin, TradeAction.UNKNOWN, null, null, null );
  }

  /**
   * true if no request was made yet for the key or the previous result was cleared
   */
  public boolean canRequestWith( final String conid, final ContractClarificationOrigin origin, final TradeAction action, final OrderTypeSpec orderTypeSpec, final ComboContract contract,
      final TimeInForce tif )
  {
    final String k = buildFullKey( conid, origin, action, contract, orderTypeSpec, tif );
    // True when no entry exists, while REQUESTED is pending, or when a result is stored. False
    // only after storeFailure or invalidate has put null for the key.
    return !m_pending.containsKey( k ) || m_pending.get( k ) != null;
  }

  /**
   * add timestamp to local storage and clear the result
   */
  public void invalidate( final String conid, final ContractClarificationOrigin origin, final TradeAction action, final ComboContract contract )
  {
    final String baseKey = buildBaseKey( conid, origin, action, contract );
    // An exact base-key entry exists only if the request had no order type and no tif; otherwise
    // every full key starting with the base key is nulled.
    if( m_pending.containsKey( baseKey ) )
    {
      m_pending.put( baseKey, null );
    }
    else
    {
      // Putting a new value for an existing key does not change the HashMap's structure, so this
      // loop does not throw while iterating.
      for( Object element : m_pending.entrySet() )
      {
        Map.Entry entry = (Map.Entry)element;
        if( ( (String)entry.getKey() ).startsWith( baseKey ) )
        {
          m_pending.put( (String)entry.getKey(), null );
        }
      }
    }
    // The current time is recorded even when no cache entry matched. This step is skipped entirely
    // when there is no storage.
    final PersistentSettings persistentSettings = UserPersistentStorage.instance();
    if( persistentSettings != null )
    {
      final JSONObject timestampsMap = loadTimestamps( persistentSettings );
      try
      {
        // Written into the cached m_timestamps object, so the next request for this base key sends
        // this time as its last timestamp.
        timestampsMap.put( baseKey, System.currentTimeMillis() );
      }
      catch( JSONException e )
      {
        CommonUtils2.logErrorWithCause( "Error during adding new timestamp.", e );
      }
      persistentSettings.saveTimestamps( timestampsMap.toString() );
    }
  }

  /**
   * Parses storage only once and keeps the object. An empty or unparsable string yields an empty
   * JSONObject, so callers always get a usable map.
   */
  public final JSONObject loadTimestamps( final PersistentSettings persistentSettings )
  {
    if( m_timestamps != null )
    {
      return m_timestamps;
    }
    final String unParsedTimestamp = persistentSettings.readTimestamps();
    try
    {
      m_timestamps = StringUtils.isNotEmpty( unParsedTimestamp ) ? new JSONObject( unParsedTimestamp ) : new JSONObject();
    }
    catch( JSONException e )
    {
      CommonUtils2.logErrorWithCause( "Error during parsing unParsedTimestamp", e );
      m_timestamps = new JSONObject();
    }
    return m_timestamps;
  }

  /**
   * add listener for new action.
   */
  public void requestClarification( final String conid, final ContractClarificationOrigin origin, final ClarificationWaiter waiter )
  {
    // Uses UNKNOWN action with no order type, combo or tif, giving the plain conid-plus-origin
    // key.
    requestClarificationWith( conid, origin, TradeAction.UNKNOWN, null, null, null, waiter );
  }

  /**
   * if already exists in the cache, return back by notify with cache Otherwise request clarification.
   */
  public void requestClarificationWith( final String conid, final ContractClarificationOrigin origin, final TradeAction action, final OrderTypeSpec orderTypeSpec, final ComboContract contract,
      final TimeInForce tif, final ClarificationWaiter w )
  {
    final String baseKey = buildBaseKey( conid, origin, action, contract );
    final String k = buildFullKey( conid, origin, action, contract, orderTypeSpec, tif );

    // A present key holds either REQUESTED, a stored result, or null after a failure or
    // invalidation.
    if( m_pending.containsKey( k ) )
    {
      final ClarificationResult res = (ClarificationResult)m_pending.get( k );
      if( !REQUESTED.equals( res ) )
      {
        // Stored results and nulls are both returned at once with duplication set to true. After a
        // failure, later callers receive a null result this way.
        w.onResult( conid, res, true );
      }
      else
      {
        // While in flight, the waiter joins only an existing non-empty list, once per instance,
        // and its key is set to the full key.
        if( CommonUtils2.isNotEmpty( (List)m_waiters.get( baseKey ) ) )
        {
          // The key is set even when the waiter turns out to be registered already.
          w.setKey( k );
          // Filters by identity against each reference's current target.
          List filteredList = CollectionUtils.filter( (List)m_waiters.get( baseKey ), it -> w == ( (WeakReference)it ).get() );
          if( filteredList.isEmpty() )
          {
            ( (List)m_waiters.get( baseKey ) ).add( new WeakReference( w ) );
          }
        }
      }
    }
    else
    {
      // Marked before the request is sent, so later calls for the same full key join instead of
      // sending again.
      m_pending.put( k, REQUESTED );

      final List list;
      // Several full keys share one base key, so an existing list is reused rather than replaced.
      if( m_waiters.containsKey( baseKey ) )
      {
        list = (List)m_waiters.get( baseKey );
      }
      else
      {
        list = new ArrayList();
      }

      w.setKey( k );
      list.add( new WeakReference( w ) );

      m_waiters.put( baseKey, list );

      final PersistentSettings persistentSettings = UserPersistentStorage.instance();
      // Sends 0 when there is no storage or no stored timestamp for the base key.
      final long lastTimeStamp = persistentSettings == null ? 0L : loadTimestamps( persistentSettings ).optLong( baseKey, 0L );

      final ClarificationCallback callback = new ClarificationCallback()
      {
        @Override
        public void onError( final String err )
        {
          // Callback methods hop to the UI thread before touching the maps.
          BaseUIUtil.runOnUiThread( () -> storeFailure( k, conid, baseKey, err ) );
        }

        @Override
        public void onResult( final ClarificationResult result )
        {
          BaseUIUtil.runOnUiThread( () -> storeResult( k, result, conid, baseKey ) );
        }

        public final void storeResult( final String k, final ClarificationResult result, final String conid, final String baseKey )
        {
          // A stored result is served from cache to later callers with duplication set to true.
          m_pending.put( k, result );
          forwardToWaiter( conid, baseKey, k, result );
        }

        public final void storeFailure( final String k, final String conid, final String baseKey, final String err )
        {
          // Null makes canRequestWith return false for this key, and waiters are told with a null
          // result.
          m_pending.put( k, null );
          forwardToWaiter( conid, baseKey, k, null );
          CommonUtils2.logError( "Contract clarification request failed: " + err );
        }
      };
      // send contract clarification request.
      Control.getInstance().requestContractClarification( conid, origin, lastTimeStamp, action, orderTypeSpec, contract, tif, callback );
    }
  }

  /**
   * Forward result to waiters.
   */
  public final void forwardToWaiter( final String conid, final String baseKey, final String k, final ClarificationResult res )
  {
    // Every live waiter whose key equals k is removed from the list and notified. The base-key
    // list is dropped once empty.
    final List list = (List)m_waiters.get( baseKey );
    if( CommonUtils2.isNotEmpty( list ) )
    {
      // Matches are notified only after the list is edited, so a waiter that re-registers or
      // removes itself inside onResult does not change the list mid-iteration.
      final List matched = new ArrayList();
      for( final Iterator i = list.iterator(); i.hasNext(); )
      {
        // Cleared references are skipped but stay in the list, so it may never become empty.
        final ClarificationWaiter wn = (ClarificationWaiter)( (WeakReference)i.next() ).get();
        if( wn != null && StringUtils.isEqual( k, wn.getKey() ) )
        {
          matched.add( wn );
          i.remove();
        }
      }
      if( list.isEmpty() )
      {
        m_waiters.remove( baseKey );
      }
      for( Object o : matched )
      {
        ( (ClarificationWaiter)o ).onResult( conid, res, false );
      }
    }
  }

  /**
   * Remove waiter.
   */
  public void removeWaiter( final String conid, final ContractClarificationOrigin origin, final TradeAction action, final ComboContract contract, final ClarificationWaiter waiter )
  {
    // Removes every reference whose target is this waiter. The list stays in the map even when
    // emptied, and an empty list makes the in-flight branch of requestClarificationWith skip
    // joining.
    final String baseKey = buildBaseKey( conid, origin, action, contract );
    final List list = (List)m_waiters.get( baseKey );
    if( CommonUtils2.isNotEmpty( list ) )
    {
      final List filteredList = CollectionUtils.filter( (List)m_waiters.get( baseKey ), it -> waiter == ( (WeakReference)it ).get() );
      if( CommonUtils2.isNotEmpty( filteredList ) )
      {
        list.removeAll( filteredList );
      }
    }
  }

  /**
   * Clear cache
   */
  public void clearAll()
  {
    // Persisted timestamps are not touched; dropping m_timestamps forces a reread from storage.
    // Callbacks still in flight will store into the emptied m_pending when they arrive.
    m_waiters.clear();
    m_pending.clear();
    m_timestamps = null;
  }

  /**
   * Subclasses override onResult. The cache sets key to the full key, and forwardToWaiter matches
   * on it. The result may be null after a failure, and duplication is true when the answer came
   * from the cache.
   */
  public static abstract class ClarificationWaiter
  {
    public String key = "";

    public final void setKey( final String key )
    {
      this.key = key;
    }

    public final String getKey()
    {
      return key;
    }

    public void onResult( final String conid, final ClarificationResult result, final boolean duplication )
    {
    }
  }
}
