/*
 * Receives incoming time series messages, or a failure with its text, request id, server id and an
 * extra error tag.
 */
package history;

public interface TimeSeriesListener {

  public void onIncoming(TimeSeriesMessage message);
  
  public void onDataFailure(String msg, String reqId, String serverId, Integer errorAltTag);
  
}
