package atws.activity.ccpcloud;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.logging.StringUtils;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.contract.info.ScannerContent;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;

import melneno.WebAppHandshake;

import scanner.ScannerRequest;

import utils.CommonUtils2;

/**
 * The watchlist (and scanner) library web app: the user browses the predefined and his own lists,
 * confirms the import of one, or opens a scanner's quotes. The subscription keeps what the screen
 * shows (tabs, open mode) and sends the user's actions to the web app.
 */
public class WatchlistLibraryWebAppSubscription extends WebDrivenSubscription {

    /**
     * Why the library was opened: from the watchlist configuration (a picked scanner opens its
     * quotes), from the watchlist screen, from the tab editor, or for browsing.
     */
    public enum ScreenOpenMode {
        FROM_CONFIGURATION("configuration"),
        FROM_MONITOR("monitor"),
        FROM_MANAGE_TABS("manage_tabs"),
        BROWSE("browse");

        private final String codeName;

        ScreenOpenMode(String codeName) {
            this.codeName = codeName;
        }

        public String codeName() {
            return codeName;
        }

        public static ScreenOpenMode byCodeName(String codeName) {
            for (ScreenOpenMode mode : values()) {
                if (mode.codeName.equals(codeName)) {
                    return mode;
                }
            }
            return null;
        }
    }

    /**
     * Which lists the web app offers: watchlists, scanners, or both.
     */
    public enum WebAppMode {
        WATCHLISTS("WL"),
        SCANNERS("SC"),
        DUAL("DUAL");

        private final String communicationName;

        WebAppMode(String communicationName) {
            this.communicationName = communicationName;
        }

        public String communicationName() {
            return communicationName;
        }
    }

    /**
     * A tab of the library as the web app describes it.
     */
    public static class TabItem {
        private final String title;
        private final String tag;
        private final boolean selected;

        public TabItem(String title, String tag, boolean selected) {
            this.title = title;
            this.tag = tag;
            this.selected = selected;
        }

        public String getTitle() {
            return title;
        }

        public String getTag() {
            return tag;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    public WatchlistToCcpStorageMgr.LibraryTab libraryTab;
    public boolean pendingReload;
    public ScreenOpenMode screenOpenMode;
    public final List<TabItem> tabItems = new ArrayList<>();
    public String selectedTab;

    public WatchlistLibraryWebAppSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public static ScreenOpenMode getScreenOpenMode(WatchlistLibraryWebAppSubscription subscription) {
        return subscription.screenOpenMode;
    }

    public void setScreenOpenMode(ScreenOpenMode screenOpenMode) {
        this.screenOpenMode = screenOpenMode;
    }

    public void setTab(WatchlistToCcpStorageMgr.LibraryTab libraryTab) {
        this.libraryTab = libraryTab;
    }

    public WebAppHandshake createHandshake() {
        return new WatchlistWebAppRequest(libraryTab, WebAppMode.WATCHLISTS);
    }

    /**
     * What happens once a scanner's request is known: from the configuration its quotes open.
     */
    public StateBoundSubscription.DeferredState createQuotesLauncher(ScannerRequest scannerRequest) {
        return new ConfigScannerQuotesLauncher(this, scannerRequest);
    }

    /**
     * The web app asks whether a list may be sent to the user's watchlists.
     */
    public void confirmSending(String exchange, String requestID, boolean load, String maxNumberOfRows) {
        sendRequest(requestID);
    }

    public void sendScannerUpdate(String exchange, boolean load, String maxNumberOfRows) {
        JSONObject message = action("scanner_update");
        put(message, "exchange", exchange);
        put(message, "load", load);
        put(message, "max_rows", maxNumberOfRows);
        sendMessageToWebApp(message);
    }

    public void selectTab(String tag) {
        selectedTab = tag;
        JSONObject message = action("select_tab");
        put(message, "tab", tag);
        sendMessageToWebApp(message);
    }

    /**
     * The user confirmed the import that the web app asked about.
     */
    public void sendConfirmation(String confirmText, String toast, Boolean isIsin, String requestID) {
        JSONObject message = action("confirm");
        put(message, "request_id", requestID);
        put(message, "confirmed", true);
        put(message, "is_isin", isIsin != null && isIsin);
        sendMessageToWebApp(message);
        if (StringUtils.isNotEmpty(toast)) {
            showMessage(toast, false);
        }
    }

    /**
     * The user declined or left the question: the web app is told that nothing was imported.
     */
    public void sendRequest(String requestID) {
        JSONObject message = action("confirm");
        put(message, "request_id", requestID);
        put(message, "confirmed", false);
        sendMessageToWebApp(message);
    }

    public void resetSelection() {
        selectedTab = null;
    }

    public void applyScannerContent(ScannerContent content) {
        if (content == null) {
            return;
        }
        JSONObject message = action("scanner_filter");
        put(message, "filter", content.toString());
        sendMessageToWebApp(message);
    }

    public void refreshContent() {
        pendingReload = false;
        sendMessageToWebApp(action("refresh"));
    }

    public void resetState() {
        tabItems.clear();
        selectedTab = null;
    }

    public void onBackPressed(BaseActivity baseActivity) {
        baseActivity.finish();
    }

    /**
     * Shows a short message on the screen (long when asked).
     */
    public void showMessage(String text, boolean longDuration) {
        BaseFragmentHost host = getHost();
        Activity activity = host != null ? host.getActivity() : null;
        if (activity != null) {
            activity.runOnUiThread(() -> Toast.makeText(activity, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
        } else {
            CommonUtils2.logWithFlag("WatchlistLibrary: " + text, true);
        }
    }

    private static JSONObject action(String name) {
        JSONObject message = new JSONObject();
        put(message, "action", name);
        return message;
    }

    private static void put(JSONObject message, String key, Object value) {
        try {
            message.put(key, value);
        } catch (JSONException e) {
            CommonUtils2.logError("WatchlistLibrary: can't build message: " + e);
        }
    }

    @Override
    public String getSubscriptionName() {
        return "WatchlistLibraryWebAppSubscription";
    }
}
