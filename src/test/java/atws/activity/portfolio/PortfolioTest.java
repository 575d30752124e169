package atws.activity.portfolio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.app.R;
import backend.StandInServer;

/**
 * After login, the portfolio tab of the main screen's bottom navigation opens the portfolio: its
 * account chooser shows the stand-in's account, and its table (laid out tall enough for all rows) shows a row for each position of the stand-in's book
 * of the account, with its symbol, quantity, last price, market value and unrealized P&L; swiped sideways, the table
 * brings its last column (UNRLZ) into view beside the pinned instrument column.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // the table takes its column widths from the screen: the picture's 1080x1920
public class PortfolioTest {

    @Test
    public void portfolioTabShowsThePositions() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            StartTour.openTab(main, R.string.PORTFOLIO);
            StartTour.waitFor(() -> server.positionsOf(StandInServer.defaultUser()).stream().allMatch(p -> {
                List<String> s = texts(main.findViewById(R.id.portfolio_list), new ArrayList<>());
                return s.indexOf(p[0]) >= 3 && s.get(s.indexOf(p[0]) - 3).matches("[0-9.]+");
            }));
            View tip = main.getWindow().getDecorView().findViewById(R.id.tooltip_message);
            if (tip != null) {
                tip.performClick(); // the one-time tip over the account chooser: the user taps it away
            }
            shadowOf(Looper.getMainLooper()).idle();
            StartTour.record(main, screens.size() + 1);
            View root = main.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 6000);
            String account = StandInServer.accountOf(StandInServer.defaultUser());
            List<String> chooser = texts(main.findViewById(R.id.account_selector_container), new ArrayList<>());
            assertTrue("account " + account + " shown in " + chooser, chooser.stream().anyMatch(t -> t.contains(account)));
            List<String> shown = texts(main.findViewById(R.id.portfolio_list), new ArrayList<>());
            System.out.println("portfolio rows: " + shown);
            List<String[]> book = server.positionsOf(StandInServer.defaultUser());
            assertTrue("the stand-in's book has positions", !book.isEmpty());
            // a row's cells: last price, market value, quantity, unrealized P&L, symbol; the market value is the quantity at the
            // last price, the unrealized P&L the quantity times the last price less the average price (an option's contract is 100 shares)
            for (String[] position : book) {
                int multiplier = "OPT".equals(position[2]) ? 100 : 1;
                boolean found = false;
                for (int i = 0; i + 4 < shown.size() && !found; i++) {
                    found = shown.get(i + 2).equals(position[1]) && shown.get(i + 4).equals(position[0]) && shown.get(i).matches("[0-9.]+")
                            && String.format(Locale.ROOT, "%.2f", Double.parseDouble(position[1]) * Double.parseDouble(shown.get(i)) * multiplier).equals(shown.get(i + 1))
                            && String.format(Locale.ROOT, "%.2f", Double.parseDouble(position[1]) * (Double.parseDouble(shown.get(i)) - Double.parseDouble(position[4])) * multiplier).equals(shown.get(i + 3));
                }
                assertTrue(position[0] + " " + position[1] + " with its last price, market value and unrealized P&L in " + shown, found);
            }
            // UNRLZ lies past the screen's edge (the columns take 135% of its width): the user swipes the table sideways, and
            // each row's UNRLZ cell is wholly on screen beside the pinned instrument column, under the header's UNRLZ title
            RecyclerView list = main.findViewById(R.id.portfolio_list);
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 150, 0));
            for (int i = 1; i <= 10; i++) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 900 - 50 * i, 150, 0));
                shadowOf(Looper.getMainLooper()).idle();
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 400, 150, 0)); // held still: no fling
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 400, 150, 0));
            shadowOf(Looper.getMainLooper()).idle();
            StartTour.record(main, "RootContainerActivity-swiped", screens.size() + 1);
            View headerRow = list.findViewHolderForAdapterPosition(0).itemView;
            List<TextView> header = cells(headerRow, new ArrayList<>());
            for (String[] position : book) {
                int multiplier = "OPT".equals(position[2]) ? 100 : 1;
                List<TextView> row = null;
                for (int i = 0; i < list.getChildCount() && row == null; i++) {
                    List<TextView> c = cells(list.getChildAt(i), new ArrayList<>());
                    row = list.getChildAt(i) != headerRow && c.size() > 4 && c.get(2).getText().toString().equals(position[1]) && c.get(4).getText().toString().equals(position[0])
                            && c.get(3).getText().toString().equals(String.format(Locale.ROOT, "%.2f", Double.parseDouble(position[1])
                            * (Double.parseDouble(c.get(0).getText().toString()) - Double.parseDouble(position[4])) * multiplier)) ? c : null;
                }
                assertTrue(position[0] + " " + position[1] + " row", row != null);
                Rect unrlz = whole(row.get(3)), instrument = whole(row.get(4)), title = whole(header.get(3));
                assertTrue(position[0] + " UNRLZ " + unrlz + " beside the instrument " + instrument + " under its title " + title,
                        instrument.left == 0 && !Rect.intersects(unrlz, instrument) && unrlz.left == title.left && unrlz.right <= 1080);
            }
            assertTrue("the header's INSTRUMENT title stays", whole(header.get(4)).left == 0);
        } finally {
            server.stop();
        }
    }

    static List<String> texts(View v, List<String> out) {
        cells(v, new ArrayList<>()).forEach(cell -> out.add(cell.getText().toString()));
        return out;
    }

    /** The text views that show a text, in their drawing order. */
    static List<TextView> cells(View v, List<TextView> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                cells(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The view's place on screen, asserted to be wholly in view. */
    static Rect whole(View v) {
        Rect r = new Rect();
        assertTrue(((TextView) v).getText() + " in view", v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight());
        return r;
    }
}
