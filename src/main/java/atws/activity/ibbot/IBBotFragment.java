/*
 * Shows the assistant web app in a fragment, builds its bot subscription from the fragment
 * arguments, and adds an FAQ menu action that resolves a help link before opening it in a browser.
 * The same arguments decide whether the screen counts as a generic entry, and that choice picks
 * the toolbar's navigation icon. A stopwatch started in onCreateGuarded2 and stopped in
 * onPauseGuarded times the first setup. A static flag shared by every instance stops further
 * timing once one measured setup has taken more than two seconds.
 */
package atws.activity.ibbot;

import app.bot.BotSubscription;
import app.logging.Stopwatch;
import app.logging.StringUtils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.StateFlags;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.ExtraInjectionsChromeClient;

import control.Control;
import control.LinksCache;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import resources.StringResources;

import utils.PrivacyModeSnackbar;

import melneno.WebAppType;

public class IBBotFragment extends WebDrivenFragment<BotSubscription> {

    public static boolean isSetupComplete() {
        return s_isSetupComplete;
    }

    /**
     * Process-wide flag that is set once a measured setup exceeds two seconds and is never reset
     * here, so later instances skip the timer.
     */
    public static boolean s_isSetupComplete;
    /**
     * Runs only between onCreateGuarded2 and onPauseGuarded, and only while setup is not yet
     * complete.
     */
    public final Stopwatch m_setupTimer = new Stopwatch();

    /**
     * Does nothing when the fragment is detached. Otherwise it starts the asynchronous link
     * request and calls onSuppressTimeOver right away, without waiting for the link.
     */
    public final void onFaqClicked() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            openHelpLink(activity);
            onSuppressTimeOver();
        }
    }

    public final void openHelpLink(final Activity activity) {
        final LinkType linkType = LinkType.IBOT_HELP_LINK;
        // A request error and a response without a non-empty URL both fall back to the same fixed
        // help address, so a page is opened either way.
        LinksCache.getInstance().requestLinks(linkType, new LinkAvailabilityListener() {
            @Override
            public void onError(String message) {
                getLog().error("Failed to get " + linkType);
                openUrl(IBBotFragment.this, activity, "https://help.example/assistant");
            }

            @Override
            public void onLinksReceived(Map links) {
                LinkInfo info = LinksCache.findLinks(linkType, links);
                String url = (info != null) ? info.getUrl() : null;
                if (!StringUtils.isEmpty(url)) {
                    openUrl(IBBotFragment.this, activity, url);
                } else {
                    getLog().error("No IBot help link in ibot_help_link response.");
                    openUrl(IBBotFragment.this, activity, "https://help.example/assistant");
                }
            }
        });
    }

    /**
     * Posts to the activity's UI thread so the browser launch or toast runs there, whatever thread
     * the link callback arrives on; a null activity drops the request.
     */
    public final void openUrlOnUiThread(final Activity activity, final String url) {
        if (activity != null) {
            activity.runOnUiThread(() -> openBrowserOrToast(activity, url));
        }
    }

    public static void openUrl(IBBotFragment fragment, Activity activity, String ibotUrl) {
        fragment.openUrlOnUiThread(activity, ibotUrl);
    }

    public static void openBrowserOrToast(Activity activity, String url) {
        // A short toast replaces the browser when BaseUIUtil reports that no browser could open
        // the URL.
        if (!BaseUIUtil.openUrlInBrowser(activity, url)) {
            Toast.makeText(activity, R.string.UNABLE_TO_OPEN_BROWSER, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Gen2BaseWebAppProcessor createProcessor() {
        return new Gen2BaseWebAppProcessor(this) {
            @Override
            public String getProcessorName() {
                return "IBBotFragment.Gen2BaseWebAppProcessor";
            }

            @Override
            public WebChromeClient createWebChromeClient() {
                return new ExtraInjectionsChromeClient(this, getLogger());
            }
        };
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) throws JSONException {
        // Timing starts before the superclass call, so the measured span includes everything
        // super.onCreateGuarded2 does.
        if (!isSetupComplete()) {
            m_setupTimer.setEnabled(true);
            m_setupTimer.start();
        }
        super.onCreateGuarded2(savedInstanceState);
        // Keeps this fragment instance, with its stopwatch, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public boolean isNavIconEnabled() {
        return true;
    }

    @Override
    public StateFlags getStateFlags() {
        return StateFlags.COMPACT;
    }

    @Override
    public void onPauseGuarded() {
        // Because && short-circuits, stop() runs only while setup is incomplete, and its result is
        // compared against 2 seconds converted to 2,000,000,000 nanoseconds. A setup of 1.5 s
        // leaves the flag false, so the next create times again; a setup of 3 s sets the flag and
        // logs the summary.
        if (!isSetupComplete() && m_setupTimer.stop() > TimeUnit.SECONDS.toNanos(2L)) {
            s_isSetupComplete = true;
            getLog().info("Setup of IBot webapp took: " + m_setupTimer.summary());
        }
        // The stopwatch is disabled on every pause, whether or not setup finished; the next create
        // re-enables it only while the flag is still false.
        m_setupTimer.setEnabled(false);
        super.onPauseGuarded();
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.IServer;
    }

    @Override
    public String getName() {
        return IBBotFragment.class.getSimpleName();
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {
        if (getToolbarHelper() != null) {
            // A generic entry gets the default navigation drawable and any other entry gets the
            // back arrow. With null arguments the first check fails, so BACK is used even though
            // isGenericEntry(null) is true.
            final TwsToolbar.NavDefaultDrawable drawable = (getArguments() != null && hasPendingWork())
                    ? TwsToolbar.defaultNavDrawable()
                    : TwsToolbar.NavDefaultDrawable.BACK;
            getToolbarHelper().setNavDrawable(drawable);
        }

        new PrivacyModeSnackbar().showInFragment(this, getRootView2());
    }

    @Override
    public List getMenuItems() {
        List<PageConfigContext> configs = new ArrayList<PageConfigContext>();

        // In paper mode the list is returned empty, so no FAQ action appears.
        if (!Control.isPaperMode()) {
            configs.add(new PageConfigContext(R.string.FAQ, PageConfigContext.PageConfigType.ACTION, () -> onFaqClicked(), null, "FAQ", Integer.valueOf(R.drawable.ic_help)));
        }

        return configs;
    }

    @Override
    public String getTitle() {
        return StringResources.getString(R.string.IBOT);
    }

    @Override
    public boolean hasPendingWork() {
        return isGenericEntry(getArguments());
    }

    public static boolean isGenericEntry(Bundle args) {
        // A null bundle counts as generic, while a non-empty bot_origin or fyi_bot_start set to
        // true makes the entry specific. For example, bot_origin "x" gives false, and an empty
        // bot_origin with fyi_bot_start false gives true.
        return args == null || (!StringUtils.isNotEmpty(args.getString("bot_origin")) && !args.getBoolean("fyi_bot_start", false));
    }

    @Override
    public BotSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        BotSubscription bs = new BotSubscription(key);
        Bundle args = getArguments();
        // Without arguments, none of the setters below run.
        if (args != null) {
            // The order is read only when its key is present and is null otherwise; the other
            // setters receive null for any key the bundle lacks, as Bundle getters return.
            OrderDataParcelable order = (args.containsKey("atws.bot.order.data") ? (OrderDataParcelable) args.getParcelable("atws.bot.order.data") : null);
            bs.setOrder(order);
            bs.setOriginId(args.getString("bot_origin"));
            bs.setConid(args.getString("bot_conidex"));
            bs.setIntent(args.getString("atws.bot.intent.id"), args.getBundle("atws.bot.intent.parameters"));
        }
        return bs;
    }
}
