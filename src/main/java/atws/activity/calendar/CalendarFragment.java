/*
 * Calendar fragment that runs as an SSO REST web app and adds contract search, filter display and
 * contract-driven reloading. A contract picked in the local search returns through
 * onActivityResult2 and goes to changeConid. changeConid writes it into the subscription's params,
 * rewrites the relative URL through applyConidParam and reloads an active subscription. Resume,
 * navigation and the menu branch on two subscription flags, ready and inline search: ready shows
 * the filters, inline search opened at root clears the contract, and other cases defer to the base
 * class. The settings menu item appears only in portrait when neither flag is set.
 */
package atws.activity.calendar;

import calendar.CalendarSubscription;
import calendar.TelemetryBase;
import calendar.TelemetryHelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.contracts.ComboContract;
import resources.StringResources;
import app.logging.StringUtils;

import atws.activity.base.ToolbarHelper;
import atws.activity.selectcontract.LightweightSearcher;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.ScreenMetrics;
import atws.shared.util.SelectContractIntents;
import atws.shared.web.WebAppParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

import utils.PrivacyModeSnackbar;
import utils.UrlBuilder;

import melneno.WebAppType;

public class CalendarFragment extends RestWebAppFragment<CalendarSubscription> implements TelemetryBase {

    /**
     * Read from the "open_in_root" argument; Bundle.getBoolean gives false when it is absent.
     */
    public boolean openInRoot; 

    public static CalendarFragment newInstance(Bundle fragmentArgs) {
        CalendarFragment calendarFragment = new CalendarFragment();
        calendarFragment.setArguments(fragmentArgs);
        return calendarFragment;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded2(savedInstanceState);
        // requireArguments throws when the fragment has no arguments, so a fragment built without
        // a bundle fails here.
        setRetainInstance(true);
        openInRoot = requireArguments().getBoolean("open_in_root");
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public Gen2BaseWebAppProcessor createWebAppProcessor() {
        return new Gen2BaseWebAppProcessor(this, null, null) {
            @Override
            public boolean isEnabled() {
                return true;
            }
        };
    }

    @Override
    public boolean isSwipeRefreshAllowed() {
        // Pull-to-refresh is blocked while the subscription is ready.
        return super.isSwipeRefreshAllowed() && !isSubscriptionReady();
    }

    @Override
    public boolean isNavigationEnabled() {
        return !isInlineSearch();
    }

    @Override
    public TwsToolbar.NavDefaultDrawable getNavDrawable(TwsToolbar toolbar) {
        // The default drawable is shown only when the user may leave the fragment; otherwise the
        // toolbar shows a back arrow.
        return canNavigateAwayFromFragment() ? TwsToolbar.defaultNavDrawable() : TwsToolbar.NavDefaultDrawable.BACK;
    }

    @Override
    public void onViewReady(View view, Bundle icicle) throws JSONException {
        super.onViewReady(view, icicle);
        updateTitleAsync();
        new PrivacyModeSnackbar().showInFragment(this, getRootView());
    }

    public void updateTitleAsync() {
        Activity activity = getActivity();
        if (activity != null) {
            // The toolbar is updated on the UI thread, and nothing happens once the fragment is
            // detached.
            activity.runOnUiThread(this::updateToolbarTitle);
        }
    }

    public final void updateToolbarTitle() {
        ToolbarHelper toolbarHelper = getToolbarHelper();
        if (toolbarHelper != null) {
            toolbarHelper.setHeader(getTitle(), isBackVisible());
        }
    }

    @Override
    public String getTitle() {
        String title = getWebAppSubscription().getTitle();
        if (!StringUtils.isNotEmpty(title)) {
            // Falls back to the CALENDAR string when the subscription title is null or empty.
            title = StringResources.getString(R.string.CALENDAR);
        }
        return title;
    }

    @Override
    public CalendarSubscription createWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        // Null params give fresh WebAppParams, skipping the conid rewrite.
        return new CalendarSubscription(key, params != null ? applyConidParam(params) : new WebAppParams());
    }

    @Override
    public boolean shouldRefreshOnResume() {
        // Ready shows the filters, and inline search opened at root clears the contract; both
        // cases return true to request a refresh.
        if (isSubscriptionReady()) {
            showFilters();
            return true;
        } else if (openInRoot && isInlineSearch()) {
            changeConid(null);
            return true;
        } else {
            return super.shouldRefreshOnResume();    
        }
    }

    @Override
    public boolean startInlineSearch(Activity activity) {
        // The local search runs in CALENDAR mode; its result is handled in onActivityResult2 under
        // the SELECT_CONTRACT request code.
        Intent searchIntent = SelectContractIntents.createLocalSearchIntent(activity, StringResources.getString(R.string.SHOW_SYMBOL_CALENDAR_EVENTS), LightweightSearcher.SearchMode.CALENDAR);
        searchIntent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
        searchIntent.putExtra("atws.selectcontract.title", StringResources.getString(R.string.SEARCH_TITTLE_EVENT_CALENDAR));

        activity.startActivityForResult(searchIntent, ActivityRequestCodes.SELECT_CONTRACT);
        return true;
    }

    @Override
    public boolean canNavigateAwayFromFragment() {
        // For example, opened at root with the subscription neither ready nor in inline search
        // gives true.
        return openInRoot && !isSubscriptionReady() && !isInlineSearch();
    }

    @Override
    public Boolean onNavMenuClick(View anchorView) {
        // Both special cases act here and return null instead of deferring to the base handler.
        if (isSubscriptionReady()) {
            showFilters();
            return null;
        } else if (openInRoot && isInlineSearch()) {
            changeConid(null);
            return null;
        }
        return super.onNavMenuClick(anchorView);
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequestCodes.SELECT_CONTRACT) {
            final String conidExchange = intent.getStringExtra("atws.activity.conidExchange");
            // A missing or empty conidExchange only logs a warning and leaves the calendar
            // unchanged.
            if (StringUtils.isNotEmpty(conidExchange)) {
                changeConid(conidExchange);
            } else {
                getLog().warn(".onActivityResultGuarded can't change conidex. Conidex was not found");
            }
        }
    }

    /**
     * Changes and returns the same params. With a relative URL, it rebuilds the URL from its path
     * alone and appends conid only if the old query already had a conid parameter, so other query
     * parameters are dropped. Without a URL, it builds "simplified" or "search" plus conid. With
     * no conidEx set, the params are left untouched.
     */
    public final WebAppParams applyConidParam(WebAppParams bundle) {
        String conid = bundle.getConidExStr();
        if (StringUtils.isNotEmpty(conid)) {
            String url = bundle.getRelUrl();
            if (StringUtils.isNotEmpty(url)) {
                Uri uri = Uri.parse(url);
                String path = uri.getPath();
                StringBuilder urlBuilder = new StringBuilder(path);
                Set<String> params = uri.getQueryParameterNames();
                for (String param : params) {
                    if ("conid".equals(param)) {
                        // ComboContract parses the conidEx string, and only its numeric conid goes
                        // into the URL.
                        ComboContract cc = new ComboContract(conid);
                        String conId = String.valueOf(cc.getConId());
                        UrlBuilder.appendParam(urlBuilder, param, conId);
                        break;
                    }
                }
                bundle.setRelUrl(urlBuilder.toString());
            } else {
                StringBuilder sb = new StringBuilder(bundle.isSimplifiedMode() ? "simplified" : "search");
                ComboContract cc = new ComboContract(conid);
                String conId = String.valueOf(cc.getConId());
                UrlBuilder.appendParam(sb, "conid", conId);
                bundle.setRelUrl(sb.toString());
            }
        }
        return bundle;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        Activity activity = getActivity();
        // In landscape a ready subscription shows its filters again on every resume.
        if (activity != null
                && isSubscriptionReady()
                && !ScreenMetrics.isPortraitMetrics(activity)) {
            showFilters(); 
        }
    }

    public final void reloadWithConfig(WebAppParams bundle) {
        applyConidParam(bundle);
        CalendarSubscription subs = getSubscription();
        // Reload happens only for an existing, active subscription; otherwise only the params
        // change.
        if (subs != null
                && subs.isActive()) {
            subs.reload();
        }
    }

    public void showFilters() {
        // JSON command handed to the web app through sendAction.
        sendAction("{ \"action\": \"showFilters\" }");
    }
    
    @Override
    public List<PageConfigContext> getMenuItems() {
        List<PageConfigContext> contexts = new ArrayList<>();
        if (isSettingsAvailable()) {
            // Tapping the item shows the filters and then refreshes the page.
            contexts.add(new PageConfigContext(R.string.CALENDAR_SETTINGS, PageConfigContext.PageConfigType.ACTION, this::showFiltersAndRefresh,
                    null, "CalendarSettings", R.drawable.ic_setting));
        }
        return contexts;
    }

    @Override
    public boolean shouldShowMenu() {
        return super.shouldShowMenu() || isSettingsAvailable();
    }

    private void showFiltersAndRefresh() {
        showFilters();
        refresh();
    }

    public final void changeConid(String newCon) {
        // With no subscription the change is dropped with a warning. A null or empty newCon clears
        // both the contract and the relative URL, so the reload uses bare params.
        CalendarSubscription subscription = getSubscription();
        if (subscription == null) {
            getLog().warn(".changeConidEx: can't change contract during inline search. Subscription is null");
            return;
        }
        WebAppParams config = subscription.getParams();
        config.setConidExStr(newCon);
        if (StringUtils.isEmpty(newCon)) {
            config.setRelUrl(null); 
        }
        reloadWithConfig(config.setConidExStr(newCon));
    }

    public final boolean isSettingsAvailable() {
        // Settings are offered only in portrait, and only when the subscription is neither ready
        // nor in inline search.
        FragmentActivity activity = getActivity();
        return !isInlineSearch() && !isSubscriptionReady()
                && activity != null
                && ScreenMetrics.isPortraitMetrics(activity);
    }

    @Override
    public boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean isPullToRefreshEnabled() {
        return true;
    }

    @Override
    public void logTelemetry(String tId, String tName, long startTime) {
        // Telemetry is sent only while the fragment is attached, since TelemetryHelper needs the
        // activity.
        if (getActivity() != null) {
            TelemetryHelper.send(tId, tName, startTime, getActivity());
        }
    }

    @Override
    public String getSubscriptionName() {
        return "CalendarFragment";
    }

    private boolean isSubscriptionReady() {
        CalendarSubscription subs = getSubscription();
        return subs != null && subs.isReady();
    }

    public final boolean isInlineSearch() {
        CalendarSubscription subs = getSubscription();
        return subs != null && subs.isInlineSearch();
    }
}
