package atws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import atws.activity.image.WelcomeActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import backend.PushFarm;
import backend.StandInServer;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): Android's part played by Robolectric. Launches the activity of the
 * manifest's MAIN/LAUNCHER entry, runs the main looper, follows the activities that each screen
 * starts, prints each screen's visible text and saves a PNG of it under target/screens/. With the
 * back-end stand-in (stubs/backend) running on this machine and the app's settings pointed at it,
 * it types the stand-in's user name and password into the login screen, follows the login, and
 * records the main screen again once its quotes came and its portfolio tab (the account).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTour {

    static final int MAX_SCREENS = Integer.getInteger("start.screens", 10);

    /**
     * How long (real time) a screen may take to start the next one: the platform starts on its
     * own thread while the splash screen waits for it.
     */
    static final long WAIT_MS = Long.getLong("start.wait.ms", 30_000L);

    /**
     * How long (real time) a screen opened after the login may take to start the next one: the main
     * screen starts a ticket or a web app as the main looper runs its start, not after a reply.
     */
    public static final long OPEN_MS = 3_000L;

    /** Runs the tour from the launcher; returns the activities reached, in order. */
    public static List<Activity> tour() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), new ArrayList<>());
    }

    /**
     * Opens the screen of the intent, records it and follows the screens it starts, until one
     * starts nothing more (within WAIT_MS, or by the time its first data show) or waits for the
     * user; the reached activities are added to the list.
     */
    public static List<Activity> follow(Intent intent, List<Activity> reached) throws Exception {
        return follow(intent, reached, WAIT_MS);
    }

    /**
     * As follow, each screen given waitMs to start the next (OPEN_MS after the login); the caller
     * waits for the last screen's data and records it again.
     */
    public static List<Activity> follow(Intent intent, List<Activity> reached, long waitMs) throws Exception {
        while (intent != null && reached.size() < MAX_SCREENS) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            Intent next = waitsForUser(activity) ? null : waitForNextStart(activity, waitMs, true);
            reached.add(activity);
            record(activity, reached.size());
            intent = next;
        }
        return reached;
    }

    /** A screen that waits for the user: the welcome screen's trade button, the login form. */
    static boolean waitsForUser(Activity activity) {
        return activity.findViewById(R.id.tradeButton) != null || activity.findViewById(R.id.loginButton) != null;
    }

    /**
     * Runs the main looper (and gives the app's own threads real time) until the screen starts
     * another one, or WAIT_MS passes; returns that screen's intent, or null.
     */
    public static Intent waitForNextStart(Activity activity) throws InterruptedException {
        return waitForNextStart(activity, WAIT_MS);
    }

    static Intent waitForNextStart(Activity activity, long waitMs) throws InterruptedException {
        return waitForNextStart(activity, waitMs, false);
    }

    /**
     * As waitForNextStart; with untilPrices, also ends (null) once the screen shows its first data: its
     * watchlist rows' prices (each row's), its web app's page loaded, or (no WebView on the device) the
     * prompt to update the WebView, which waits for the user.
     */
    static Intent waitForNextStart(Activity activity, long waitMs, boolean untilPrices) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + waitMs;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next != null) {
                return next;
            }
            if (untilPrices && (showsPrices(activity.findViewById(R.id.quotes_list)) || loaded(activity.findViewById(R.id.tws_web_view))
                    || activity instanceof RootContainerActivity && activity.findViewById(R.id.portfolio_list) != null
                    || activity.findViewById(R.id.continue_button) != null)) {
                return null;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Whether the list has rows that show a symbol, each with a number (a quote) in its value columns (R.id.columns). */
    static boolean showsPrices(View list) {
        int rows = 0;
        for (int i = 0; list instanceof ViewGroup && list.getVisibility() == View.VISIBLE && i < ((ViewGroup) list).getChildCount(); i++) {
            View row = ((ViewGroup) list).getChildAt(i);
            TextView symbol = row.findViewById(R.id.symbol);
            if (symbol != null && symbol.getText().length() > 0 && row.findViewById(R.id.columns) != null) {
                if (!showsNumber(row.findViewById(R.id.columns))) {
                    return false;
                }
                rows++;
            }
        }
        return rows > 0;
    }

    static boolean showsNumber(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().matches("-?[0-9][0-9,]*(\\.[0-9]+)?");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsNumber(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    static boolean loaded(View web) {
        return web instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) web).getLastLoadedUrl() != null;
    }

    /** Runs the main looper until the condition holds, or a minute passes. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** Gives the device a WebView package (Android's part), which the web-app screens check for. */
    public static void useWebView() {
        android.content.pm.PackageInfo webViewPackage = new android.content.pm.PackageInfo();
        webViewPackage.versionName = "120.0.6099.230";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /** Runs the main looper until the web view has loaded a page, or a minute passes. */
    public static void waitForPage(android.webkit.WebView web) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; shadowOf(web).getLastLoadedUrl() == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /**
     * The page the web view loaded, fetched as the page's own requests go, with the SSO headers that
     * the app hands the page ($app.requestedOption) if it hands any: the stand-in's page says whom it
     * signed on.
     */
    public static String signedOnPage(android.webkit.WebView web) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("$app");
        org.json.JSONObject header = new org.json.JSONObject((String) bridge.getClass().getMethod("requestedOption").invoke(bridge)).optJSONObject("header");
        java.net.URLConnection page = new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        for (java.util.Iterator<String> names = header != null ? header.keys() : java.util.Collections.emptyIterator(); names.hasNext(); ) {
            String name = names.next();
            page.setRequestProperty(name, header.getString(name));
        }
        try (java.io.InputStream in = page.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * Follows the screen of an SSO action that the app opens (through the start screen, where the
     * intent names it) until its page is loaded: the screen signs on through the start screen again.
     */
    public static Activity followSsoPage(Intent open) throws Exception {
        if (RootContainerActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = waitForNextStart(Robolectric.buildActivity(RootContainerActivity.class, open).setup().get());
        }
        Activity page = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().visible().get();
        Robolectric.buildActivity(RootContainerActivity.class, waitForNextStart(page)).setup();
        waitForPage(page.findViewById(R.id.tws_web_view));
        return page;
    }

    /** Scrolls the first list (RecyclerView) under the view to its last row, as a user does to reach it. */
    public static boolean scrollToEnd(View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) view;
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (scrollToEnd(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Prints the screen's visible text and saves its picture as target/screens/NN-Name.png. */
    public static void record(Activity activity, int number) throws Exception {
        record(activity, activity.getClass().getSimpleName(), number);
    }

    /** As record, under a title of its own (the screen in another state, e.g. its menu drawer open). */
    public static void record(Activity activity, String title, int number) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = String.format("%02d-%s", number, title);
        View root = activity.getWindow().getDecorView();
        savePng(root, new File(dir, name + ".png")); // laid out as a phone screen: the lists fill
        System.out.println("== screen " + name);
        for (String text : visibleText(root, new ArrayList<>())) {
            System.out.println("   " + text);
        }
    }

    /** As record, for a window of its own (a dialog or a sheet over the activity). */
    public static void record(android.app.Dialog dialog, String title, int number) throws Exception {
        record(dialog.getWindow().getDecorView(), title, number);
    }

    /** As record, for the view of a window of its own (a popup over the activity). */
    public static void record(View root, String title, int number) throws Exception {
        savePng(root, new File("target/screens", String.format("%02d-%s.png", number, title)));
        System.out.println("== screen " + String.format("%02d-%s", number, title));
        for (String text : visibleText(root, new ArrayList<>())) {
            System.out.println("   " + text);
        }
    }

    static List<String> visibleText(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleText(group.getChildAt(i), out);
            }
        }
        return out;
    }

    /** As before a frame: a one-line text (a dialog's button) scrolls its text into view; a window not attached has an observer in each view. */
    static void preDraw(View view) {
        view.getViewTreeObserver().dispatchOnPreDraw();
        for (int i = 0; !view.isAttachedToWindow() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            preDraw(((ViewGroup) view).getChildAt(i));
        }
    }

    static void savePng(View root, File file) throws Exception {
        int w = 1080;
        int h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        preDraw(root);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Taps the item of the main screen's bottom navigation whose title is the string. */
    public static void openTab(Activity main, int title) {
        BottomNavigationView nav = main.findViewById(R.id.bottomNavigation);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if (main.getString(title).contentEquals(nav.getMenu().getItem(i).getTitle())) {
                ((ViewGroup) nav.getChildAt(0)).getChildAt(i).performClick();
            }
        }
    }

    /**
     * Points the app's connection settings (SharedPreferences atws.app.config) at the stand-in:
     * the trading session, the SSO service of the web pages and the misc-URL service.
     */
    public static void useStandIn(StandInServer server) {
        RuntimeEnvironment.getApplication().getSharedPreferences("atws.app.config", 0).edit()
                .putString("FARM", "standin@127.0.0.1:" + server.getPort()).putBoolean("USE_SSL", false)
                .putString("SIMULATE_SSO_BASE_URL", "http://127.0.0.1:" + server.getPort() + "/sso/Authenticator")
                .putString("MISC_URLS_BASE_URL", "http://127.0.0.1:" + server.getPort()).commit();
        // the device trusts the stand-in's certificate (its TLS: the web socket, wss://)
        System.setProperty("javax.net.ssl.trustStore", backend.Tls.keyStore());
        System.setProperty("javax.net.ssl.trustStorePassword", backend.Tls.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Points the app's push settings (ENABLE_IB_PUSH, IB_PUSH_SERVICE_FARM) at the stand-in's push farm. */
    public static void usePushFarm(PushFarm farm) {
        RuntimeEnvironment.getApplication().getSharedPreferences("atws.app.config", 0).edit()
                .putBoolean("ENABLE_IB_PUSH", true).putString("IB_PUSH_SERVICE_FARM", "127.0.0.1:" + farm.getPort()).commit();
    }

    /** Points the app's authenticator setting (LORVAVIA_SERVER_URL) at the stand-in's key service. */
    public static void useKeyService(StandInServer server) {
        RuntimeEnvironment.getApplication().getSharedPreferences("atws.app.config", 0).edit()
                .putString("LORVAVIA_SERVER_URL", "http://127.0.0.1:" + server.getPort() + "/lorvavia").commit();
    }

    /**
     * From the last screen reached (the welcome screen, whose trade button opens the login screen,
     * or the login screen), types the user name and password, presses log in and follows the
     * screens that the login starts.
     */
    public static List<Activity> logIn(List<Activity> reached, String user, String password) throws Exception {
        return logIn(reached, user, password, WAIT_MS);
    }

    /** As logIn, the screens that the login starts given waitMs (OPEN_MS) each to start the next. */
    public static List<Activity> logIn(List<Activity> reached, String user, String password, long waitMs) throws Exception {
        Activity last = reached.get(reached.size() - 1);
        if (last instanceof WelcomeActivity) {
            last.findViewById(R.id.tradeButton).performClick();
            follow(waitForNextStart(last), reached);
            last = reached.get(reached.size() - 1);
        }
        ((EditText) last.findViewById(R.id.edit_username)).setText(user);
        ((EditText) last.findViewById(R.id.edit_password)).setText(password);
        last.findViewById(R.id.loginButton).performClick();
        return toWatchlists(follow(waitForNextStart(last), reached, waitMs), waitMs);
    }

    /**
     * The login's router (NavMenuBlankActivity) opens the main screen on the portfolio; the tours go on
     * from its watchlists tab, tapped as a user does, once its rows' prices show.
     */
    static List<Activity> toWatchlists(List<Activity> reached, long waitMs) throws InterruptedException {
        Activity main = null;
        for (Activity a : reached) {
            main = a instanceof RootContainerActivity ? a : main;
        }
        if (main != null && main.findViewById(R.id.quotes_list) == null) {
            openTab(main, R.string.WATCHLISTS);
            openTab(main, R.string.WATCHLIST); // the second flavour's title
            for (long end = System.currentTimeMillis() + waitMs; !showsPrices(main.findViewById(R.id.quotes_list)) && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
        }
        return reached;
    }

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            useStandIn(server);
            List<Activity> reached = logIn(tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            // the login's router (NavMenuBlankActivity) opened the main screen on the page it picks for a
            // logged-in session, the portfolio (the first picture of the main screen)
            org.junit.Assert.assertTrue(reached.get(reached.size() - 2) instanceof atws.activity.navmenu.NavMenuBlankActivity);
            org.junit.Assert.assertEquals(atws.activity.portfolio.PortfolioContainerFragment.class,
                    reached.get(reached.size() - 1).getIntent().getSerializableExtra("atws.root.fragment"));
            // the main screen again, on its watchlists tab once their quotes came, its one-time tip
            // closed by a tap, as the user does
            waitForNextStart(reached.get(reached.size() - 1));
            reached.get(reached.size() - 1).getWindow().getDecorView().findViewById(R.id.tooltip_message).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            record(reached.get(reached.size() - 1), reached.size() + 1);
            // its portfolio tab: the account and its positions
            openTab(reached.get(reached.size() - 1), R.string.PORTFOLIO);
            waitForNextStart(reached.get(reached.size() - 1));
            record(reached.get(reached.size() - 1), reached.size() + 2);
        } finally {
            server.stop();
        }
    }
}
