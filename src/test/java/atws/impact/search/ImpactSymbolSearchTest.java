package atws.impact.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.buildinfo.AppBuildConfig;
import atws.StartTour;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.impact.contractdetails3.ContractDetailsActivity3;
import backend.StandInServer;
import control.AppType;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The second flavour's symbol search, opened by the main screen's search action: "m" typed, the
 * stand-in's type-ahead matches by symbol (MSFT) and by a word of the name (EUR.USD, "EUROPEAN
 * MONETARY UNION EURO") are listed with their names; picking MSFT closes the search and opens
 * its contract details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactSymbolSearchTest {

    @Test
    public void typedTextListsMatchesAndPickOpensDetails() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            BaseActivity main = (BaseActivity) screens.get(screens.size() - 1);
            main.startDefaultActivity();
            Intent intent = StartTour.waitForNextStart(main);
            Activity search = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
            ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("m");
            RecyclerView list = search.findViewById(R.id.type_ahead_result_list);
            waitFor(() -> list.isShown() && list.getChildCount() > 2);
            StartTour.record(search, screens.size() + 1);
            List<String> symbols = new ArrayList<>();
            View msft = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView symbol = list.getChildAt(i).findViewById(R.id.SYMBOL);
                if (symbol != null) {
                    symbols.add(symbol.getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.DESCRIPTION)).getText());
                    msft = symbol.getText().toString().equals("MSFT") ? list.getChildAt(i) : msft;
                }
            }
            assertEquals(List.of("MSFT MICROSOFT CORP", "EUR.USD EUROPEAN MONETARY UNION EURO"), symbols);

            msft.performClick();
            waitFor(search::isFinishing);
            Intent details = StartTour.waitForNextStart(search);
            assertEquals(ContractDetailsActivity3.class.getName(), details.getComponent().getClassName());
            assertEquals("272093@NASDAQ", details.getStringExtra("atws.activity.conidExchange"));
        } finally {
            server.stop();
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
