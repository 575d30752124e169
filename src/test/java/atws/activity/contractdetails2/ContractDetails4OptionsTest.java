/*
 * Logs in against a local StandInServer, opens AAPL's newer details page, selects its Options tab
 * and checks that the section's web view loads the server's option chain page and receives the
 * chain data. It then plays the page's JavaScript bridge picking the middle strike's call and
 * checks that a details activity for that option's conid is launched. aaplDetails supplies the
 * details intent from the watchlist's first row. optionsSection finds the options fragment
 * anywhere in the nested fragment tree once it has a view.
 */
package atws.activity.contractdetails2;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.quotes2.QuotesTableRow;
import atws.StartTour;
import atws.activity.contractdetails4.ContractDetails4TabEditActivity;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.jaltavio.WorkingLimitOrderTest;
import atws.activity.melneno.restapiwebapp.priteno.PriteNoWebAppActivity;
import atws.activity.quotes.QuotesFragment;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import backend.StandInServer;
import control.Control;
import control.Record;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The newer details' Options tab (feature 264, the A/B feature COMBO_WEBAPP granted) loads AAPL's option chain web app
 * in its section, and a call picked on its page opens that option's newer details. A class of its own: the app starts
 * once a process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ContractDetails4OptionsTest {

    @Test
    public void optionsTabShowsTheChainAndOpensThePickedOption() throws Exception {
        StartTour.useWebView();
        System.setProperty("standin.features", "264"); // the newer details (CONTRACT_DETAILS_4)
        System.setProperty("standin.abFeatures", "COMBO_WEBAPP"); // the option chain web app
        // Port 0 lets the server take a free port; the URL check below reads it back with getPort.
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            // setup().visible() drives the activity to resumed with an attached window, so isShown
            // and measured heights mean something.
            ContractDetailsActivity4 details = Robolectric.buildActivity(ContractDetailsActivity4.class, aaplDetails(screens)).setup().visible().get();
            // The tabs arrive asynchronously; without this wait indexOf could return -1 and
            // getTabAt would give null.
            ContractDetailsTest.waitFor(() -> details.getActiveFragment() != null && ContractDetails4Test.tabs(details).contains("Options"));
            com.google.android.material.tabs.TabLayout tabs = details.getActiveFragment().getView().findViewById(R.id.cd4_tabs);
            tabs.getTabAt(ContractDetails4Test.tabs(details).indexOf("Options")).select();
            // Runs the work that selecting the tab queued, such as fragment transactions, before
            // the section is searched for.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // the options section's web view loads the chain of AAPL; the page finished, the stand-in's chain reaches it
            ContractDetailsTest.waitFor(() -> optionsSection(details.getActiveFragment().getChildFragmentManager().getFragments()) != null);
            // optionsSection only returns a fragment that has a view, so requireView cannot throw
            // here.
            android.webkit.WebView web = optionsSection(details.getActiveFragment().getChildFragmentManager().getFragments()).requireView().findViewById(R.id.tws_web_view);
            StartTour.waitForPage(web);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/webapp/option_chains?"));
            // Called by hand because the shadow web view runs no page; the app's client then
            // evaluates the script that carries the chain.
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            // String.valueOf turns "nothing evaluated yet" (null) into the text "null", so
            // contains never throws while polling.
            ContractDetailsTest.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("strikes"));
            StartTour.record(details, "OptionsTab", screens.size() + 1);
            assertTrue(web.isShown() && web.getMeasuredHeight() > details.findViewById(R.id.cd4_tabs_pager).getHeight() / 2); // the page fills the tab
            String script = shadowOf(web).getLastEvaluatedJavascript();
            // The evaluated script wraps the chain JSON; the slice from the first {"symbol" to the
            // last closing brace is that object alone.
            org.json.JSONObject page = new org.json.JSONObject(script.substring(script.indexOf("{\"symbol\""), script.lastIndexOf('}') + 1));
            assertEquals("AAPL", page.getString("symbol"));
            org.json.JSONArray strikes = page.getJSONObject("strikes").getJSONArray("contracts");
            // More than two strikes, with the first lower than the last, so the middle strike
            // picked next is a distinct one.
            assertTrue(strikes.toString(), strikes.length() > 2 && strikes.getJSONObject(0).getDouble("strike") < strikes.getJSONObject(strikes.length() - 1).getDouble("strike"));
            // the middle strike's call picked on the page opens that option's newer details
            String call = strikes.getJSONObject(strikes.length() / 2).getJSONObject("call").getString("conidEx");
            // The page reaches the app through the interface registered as $app; it is held as
            // Object, so sendJSON is called by reflection.
            Object bridge = shadowOf(web).getJavascriptInterface("$app");
            bridge.getClass().getMethod("sendJSON", String.class).invoke(bridge, new org.json.JSONObject().put("action", "select_contract")
                    .put("data", new org.json.JSONObject().put("conidEx", call).put("secType", "OPT")).toString());
            Intent next = StartTour.waitForNextStart(details);
            assertEquals(ContractDetailsActivity4.class.getName(), next.getComponent().getClassName());
            // The part of conidEx before '@' must equal the launched contract's conid, e.g.
            // "123@X" gives "123".
            assertEquals(call.substring(0, call.indexOf('@')), String.valueOf(app.contract.selection.ContractSelectedParcelable.fromIntent(next).getContract().conid()));
        } finally {
            // Stopping the server and clearing both properties in finally keeps a failure from
            // leaving features set in the process.
            server.stop();
            System.clearProperty("standin.features");
            System.clearProperty("standin.abFeatures");
        }
    }

    /** The details that AAPL's watchlist row opens, once its price came. */
    static Intent aaplDetails(List<Activity> screens) throws Exception {
        // After login the last screen in the list is the main activity that holds the watchlist.
        FragmentActivity main = (FragmentActivity) screens.get(screens.size() - 1);
        Record aapl = Control.instance().getRecord("265598@NASDAQ");
        ContractDetailsTest.waitFor(() -> aapl.lastPrice() != null);
        QuotesFragment quotes = ContractDetailsTest.find(main.getSupportFragmentManager().getFragments());
        // Row 0 is taken as AAPL's row, the record awaited above.
        quotes.onRowSelected((QuotesTableRow) quotes.getAdapter().getAllRows().get(0), quotes.getAdapter(), 0);
        // Returns the intent rather than an activity so each caller builds the activity itself.
        return StartTour.waitForNextStart(main);
    }

    /**
     * Depth-first over the fragments and their children; the first match wins.
     */
    static androidx.fragment.app.Fragment optionsSection(List<androidx.fragment.app.Fragment> fragments) {
        for (androidx.fragment.app.Fragment f : fragments) {
            // isAdded guards the descent, since a fragment that is not attached has no usable
            // child fragment manager.
            androidx.fragment.app.Fragment found = f instanceof atws.activity.contractdetails4.section.ContractDetails4OptionsSectionFragment && f.getView() != null ? f
                    : f.isAdded() ? optionsSection(f.getChildFragmentManager().getFragments()) : null;
            if (found != null) {
                return found;
            }
        }
        // Null when no match yet, which keeps the caller's waitFor polling.
        return null;
    }
}
