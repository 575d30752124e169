/*
 * Drives the scanners page of the library web app. It answers the handshake in scanners mode,
 * turns each scanner result the page reports into a list of ComboContracts, and opens their quotes
 * through a deferred launcher. It forwards scanner updates only while the connection is ready. It
 * also keeps the auto-open and pending flags that the fragment reads to decide whether navigation
 * is held back.
 */
package atws.activity.ccpcloud;

import app.contracts.ComboContract;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import control.Control;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import scanner.ScannerRequest;
import melneno.WebAppHandshake;
import melneno.WebDrivenCommand;

public class ScannersLibraryWebAppSubscription extends WatchlistLibraryWebAppSubscription {

  /**
   * Set from activity results in the fragment and cleared by resetState.
   */
  public boolean autoOpenEnabled;

  /**
   * Set while quotes are about to open by themselves; navigation waits for it.
   */
  public boolean autoOpenPending;

  public void setAutoOpenPending(boolean autoOpenPending) {
    this.autoOpenPending = autoOpenPending;
  }

  /**
   * Navigation away is held back while quotes are about to open by themselves.
   */
  public boolean isNavigationBlocked() {
    return autoOpenPending;
  }

  public ScannersLibraryWebAppSubscription(BaseSubscription.SubscriptionKey key) {
    super(key);
  }

  public void setAutoOpenEnabled(boolean autoOpenEnabled) {
    this.autoOpenEnabled = autoOpenEnabled;
  }

  public boolean isAutoOpenEnabled() {
    return autoOpenEnabled;
  }

  /**
   * Each call builds a new launcher bound to this subscription; nothing is cached.
   */
  @Override
  public StateBoundSubscription.DeferredState createQuotesLauncher(ScannerRequest scannerRequest) {
    return new ScannersQuotesLauncher(this, scannerRequest);
  }

  /** The app's own page of the scanners library. */
  @Override
  public String getPageUrl() {
    return "scanners.html";
  }

  @Override
  public WebDrivenCommand.Type getType() {
    return WebDrivenCommand.Type.WATCHLIST;
  }

  /**
   * The server ran the scanner the page picked ("scanner_result", data {id, name, contracts:
   * [{conid}]}): the quotes of its matches open.
   */
  @Override
  public void onBridgeMessage(JSONObject bridgeMsg, JSONObject payload) throws JSONException {
    // The base handling runs for every message before the scanner_result check.
    super.onBridgeMessage(bridgeMsg, payload);
    // Only an action equal to scanner_result is read. A missing data, contracts, conid, id or name
    // key throws JSONException. Example: contracts [{conid:1},{conid:2}] yields two ComboContracts
    // in that order; an empty array yields an empty list.
    JSONObject data = payload != null && "scanner_result".equals(payload.optString("action")) ? payload.getJSONObject("data") : null;
    if (data != null) {
      JSONArray found = data.getJSONArray("contracts");
      List<ComboContract> contracts = new ArrayList<>();
      for (int i = 0; i < found.length(); i++) {
        contracts.add(new ComboContract(found.getJSONObject(i).getInt("conid")));
      }
      createQuotesLauncher(new ScannerRequest(data.getString("id"), data.getString("name"), true, contracts)).start();
    }
  }

  /**
   * The update is dropped when the connection is not ready; requestID is not used here.
   */
  @Override
  public void confirmSending(String exchange, String requestID, boolean load, String maxNumberOfRows) {
    if (Control.instance().connectionState().isReady()) {
      sendScannerUpdate(exchange, load, maxNumberOfRows);
    }
  }

  /**
   * The handshake carries the current library tab together with the SCANNERS mode.
   */
  @Override
  public WebAppHandshake createHandshake() {
    return new WatchlistWebAppRequest(libraryTab, WatchlistLibraryWebAppSubscription.WebAppMode.SCANNERS);
  }

  /**
   * Without pending work the base back handling runs; otherwise the fragment's exit confirmation
   * is shown. Nothing happens when the fragment is not a scanners fragment.
   */
  @Override
  public void onBackPressed(BaseActivity baseActivity) {
    BaseFragmentHost fragment = getFragment();
    if (fragment instanceof ScannersLibraryWebAppFragment) {
      ScannersLibraryWebAppFragment scannerFragment = (ScannersLibraryWebAppFragment)fragment;
      if (!scannerFragment.hasPendingWork()) {
        super.onBackPressed(baseActivity);
      } else {
        scannerFragment.navigateBack();
      }
    }
  }

  /**
   * Marks a reload as pending and turns auto-open off before the base reset runs.
   */
  @Override
  public void resetState() {
    pendingReload = true;
    autoOpenEnabled = false;
    super.resetState();
  }

  @Override
  public String getSubscriptionName() {
    return "ScannersLibraryWebAppSubscription";
  }
}
