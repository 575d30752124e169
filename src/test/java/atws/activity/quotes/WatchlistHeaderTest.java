package atws.activity.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.app.R;
import backend.StandInServer;

/**
 * After login, the main screen's watchlist shows a header over its quote rows: each column's title
 * stands over the column's values (the symbol over the stand-in's symbols, the last price over
 * prices within the stand-in's price walk). Its menu's Manage columns opens the columns chooser, whose
 * page (the app's columns.html) lists the watchlist's columns once the stand-in took its handshake;
 * Volume left out and Change % moved up, saved: the watchlist page's layout holds those columns and
 * the chooser closes with its layout id, which the watchlist takes: back on the main screen its header
 * shows Last, Change percent, Change and no Volume.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchlistHeaderTest {

    @Test
    public void headerShowsTheColumnTitlesOverTheirValues() throws Exception {
        StartTour.useWebView(); // the columns chooser's page opens in the app's web view
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            View root = main.getWindow().getDecorView();
            StartTour.waitFor(() -> root.findViewById(R.id.tooltip_message) != null);
            // the account menu's one-time tip lies over the list's top; the user taps its Okay
            root.findViewById(R.id.tooltip_message).performClick();
            assertNull("the tip is gone", root.findViewById(R.id.tooltip_message));
            shadowOf(Looper.getMainLooper()).idle();
            StartTour.record(main, screens.size() + 1);
            TextView symbolTitle = shownText(root, main.getString(R.string.SYMBOL).toUpperCase());
            TextView lastTitle = shownText(root, main.getString(R.string.LAST).toUpperCase());
            assertNotNull("symbol header", symbolTitle);
            assertNotNull("last price header", lastTitle);
            int rows = 0;
            for (View row : rowsOf(root.findViewById(R.id.quotes_list))) {
                TextView symbol = row.findViewById(R.id.symbol);
                TextView last = (TextView) ((ViewGroup) row.findViewById(R.id.columns)).getChildAt(0);
                double[] range = server.priceRange(symbol.getText().toString());
                double price = Double.parseDouble(last.getText().toString());
                assertTrue(symbol.getText() + " at " + price, price >= range[0] - 1e-6 && price <= range[1] + 1e-6);
                assertEquals("title over " + symbol.getText(), symbolTitle, titleOver(root, symbol, symbolTitle, lastTitle));
                assertEquals("title over " + last.getText(), lastTitle, titleOver(root, last, symbolTitle, lastTitle));
                assertEquals("aligned as its title", lastTitle.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK, last.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
                rows++;
            }
            assertTrue("quote rows shown", rows > 0);
            // the watchlist's menu: Manage columns opens the columns chooser for the watchlist's layout
            QuotesFragment quotes = quotes(((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager().getFragments());
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            for (atws.shared.activity.configmenu.PageConfigContext item : quotes.getMenuItems()) {
                if (main.getString(R.string.MANAGE_COLUMNS).equals(item.getTitle())) {
                    item.getAction().run();
                }
            }
            android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
            system.callActivityOnPause(main);
            android.content.Intent chooserIntent = StartTour.waitForNextStart(main);
            Activity chooser = org.robolectric.Robolectric.buildActivity(atws.activity.sydalio.WebAppColumnsChooserActivity.class, chooserIntent).setup().visible().get();
            android.webkit.WebView page = chooser.findViewById(R.id.tws_web_view);
            StartTour.waitForPage(page);
            assertEquals("file:///android_asset/columns.html", shadowOf(page).getLastLoadedUrl());
            // the page loaded: once the handshake is answered it lists the columns; Volume left out, Change % moved up, saved
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            StartTour.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("\"columns\""));
            assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript().contains("{\"id\":\"q.volume\",\"title\":\"Volume\",\"shown\":true}"));
            StartTour.record(chooser, screens.size() + 2);
            Object bridge = shadowOf(page).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, "{\"action\":\"save\",\"data\":{\"columns\":[\"q.lst\",\"q.ch.pct\",\"q.ch\"]}}");
            StartTour.waitFor(chooser::isFinishing);
            assertTrue("the chooser closes", chooser.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
            assertEquals("Stand-in", shadowOf(chooser).getResultIntent().getStringExtra("atws.layout_id"));
            // the watchlist page's own layout now holds the chosen columns in their order, and the watchlist takes the result
            List<String> keys = new ArrayList<>();
            quotes.getAdapter().getQuotePage().getLayout().getColumns().forEach(c -> keys.add(c.getKey()));
            assertEquals(List.of("q.lst", "q.ch.pct", "q.ch"), keys);
            system.callActivityOnPause(chooser);
            shadowOf(main).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            assertNotNull("the watchlist keeps the result for its next resume", quotes.pendingResultAction);
            system.callActivityOnResume(main);
            java.lang.reflect.Method postResume = Activity.class.getDeclaredMethod("onPostResume"); // resumes the fragments
            postResume.setAccessible(true);
            postResume.invoke(main);
            // its header: Last, Change percent, Change from left to right, and no Volume
            String[] titles = {main.getString(R.string.LAST).toUpperCase(), main.getString(R.string.changePercent).toUpperCase(), main.getString(R.string.change).toUpperCase()};
            StartTour.waitFor(() -> inOrder(root, titles) && shownText(root, main.getString(R.string.volumeHeader).toUpperCase()) == null);
            StartTour.record(main, screens.size() + 3);
            assertNull("the watchlist took the result on its resume", quotes.pendingResultAction);
            assertTrue("the chosen columns' titles in their order", inOrder(root, titles));
            assertNull("no volume column", shownText(root, main.getString(R.string.volumeHeader).toUpperCase()));
        } finally {
            server.stop();
        }
    }

    /** Each title shown, each to the right of the one before. */
    static boolean inOrder(View root, String... titles) {
        int left = Integer.MIN_VALUE;
        for (String title : titles) {
            TextView shown = shownText(root, title);
            if (shown == null || bounds(root, shown).left <= left) {
                return false;
            }
            left = bounds(root, shown).left;
        }
        return true;
    }

    /** Of the titles, the one whose horizontal span holds the middle of the value and lies above it. */
    static TextView titleOver(View root, TextView value, TextView... titles) {
        Rect v = bounds(root, value);
        for (TextView title : titles) {
            Rect t = bounds(root, title);
            if (t.left <= v.centerX() && v.centerX() <= t.right && t.bottom <= v.top) {
                return title;
            }
        }
        return null;
    }

    static Rect bounds(View root, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    public static TextView shownText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shownText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static QuotesFragment quotes(List<androidx.fragment.app.Fragment> fragments) {
        for (androidx.fragment.app.Fragment f : fragments) {
            QuotesFragment q = f instanceof QuotesFragment ? (QuotesFragment) f : quotes(f.getChildFragmentManager().getFragments());
            if (q != null) {
                return q;
            }
        }
        return null;
    }

    static List<View> rowsOf(ViewGroup list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView symbol = list.getChildAt(i).findViewById(R.id.symbol);
            if (symbol != null && symbol.getText().length() > 0) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }
}
