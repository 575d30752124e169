/*
 * Builds the handshake payload for the library web app: a WL object holding the library tab and,
 * unless the mode is DUAL, the mode's communication name.
 */
package atws.activity.ccpcloud;

import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.WebAppHandshake;

public class WatchlistWebAppRequest extends WebAppHandshake {
  public final WatchlistToCcpStorageMgr.LibraryTab tab;
  public final WatchlistLibraryWebAppSubscription.WebAppMode mode;

  public WatchlistWebAppRequest(WatchlistToCcpStorageMgr.LibraryTab tab, WatchlistLibraryWebAppSubscription.WebAppMode selectedTab) {
    super("1", null);
    this.tab = tab;
    mode = selectedTab;
  }

  @Override
  public void addPayload(JSONObject msg) throws JSONException {
    JSONObject payload = new JSONObject();
    msg.put("WL", payload);
    // Any tab other than SYSTEM, including null, is sent as USER.
    payload.put("TAB", tab == WatchlistToCcpStorageMgr.LibraryTab.SYSTEM ? "SYSTEM" : "USER");
    if (mode != WatchlistLibraryWebAppSubscription.WebAppMode.DUAL) {
      payload.put("SC", mode.communicationName());
    }
  }
}
