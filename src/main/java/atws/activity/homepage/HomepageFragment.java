/*
 * Drives the home screen web app and the account chooser panel above it, with a configure-menu
 * mode that changes the title, nav icon and back handling. The subscription's
 * ConfigureMenuController is the shared state. While it is active, back and nav clicks close it,
 * the chooser is hidden and the title follows the menu state. While paused, the fragment listens
 * for auth-store feature changes and web-app readiness, and it opens the root activity if the user
 * is not a client user. The config menu offers customize, privacy-mode and refer-a-friend entries
 * depending on permissions, app type and build flavor.
 */
package atws.activity.homepage;

import app.attrs.Client;

import app.nav.AppFacade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.IAccountChooserProvider;
import atws.activity.base.StateFlags;
import atws.activity.base.ToolbarHelper;
import atws.activity.crypto.IHomePageNavigationActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.ConfigureMenuController;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebappConfigureMenuState;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.AccountChoicerPanel;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.util.UiUtil;

import app.launcher.StartupIntentHolder;

import app.logging.StringUtils;

import control.AllowedFeatures;
import control.AppType;
import control.ChangeListener;
import control.Control;

import navigation2.NavigationHandler;

import resources.StringResources;

import utils.AccessUtils;
import utils.BuildFlavor;

import melneno.RestWebAppDescriptor;
import melneno.WebAppType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class HomepageFragment<SubsT extends WebDrivenSubscription> extends WebDrivenFragment<SubsT> implements IAccountChooserProvider {

    /**
     * Null until initAccountChooser runs; a new panel replaces it on each refresh.
     */
    public AccountChoicerPanel accountChooser;
    public ViewGroup accountSelectorContainer;

    /**
     * Registered only between onPauseGuarded and onResumeGuarded; any feature change that becomes
     * allowed re-checks home support.
     */
    public final ChangeListener accountEventListener = (feature, enabled) -> onConfigChanged(feature, enabled);
    /**
     * Runs the same home-support check when RestWebAppDescriptor reports ready while the fragment
     * is paused.
     */
    public final Runnable rootFallbackRunnable = () -> openRootIfNotSupported();
    public final StateFlags accountChooserPolicy = new StateFlags() {
        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public boolean isHidden() {
            // Hidden whenever the configure menu is active, matching
            // setAccountChooserVisible(!menuState) in updateForSubscription.
            return HomepageFragment.this.getSubscription().getConfigureMenuController().isActive();
        }
    };

    /**
     * Key under which createWebAppConfig passes TRUE to the web app processor.
     */
    public static String supportsHomeShortcutsConfigKey = "supportsHomeShortcutsConfig";

    public static boolean isHomeSupported() {
        // Home counts as supported only for client users.
        return Client.getInstance2().isClientUser();
    }

    private void openRootIfNotSupported() {
        if (!isHomeSupported()) {
            openRootActivity();
        }
    }

    public final void destroyAccountChooser() {
        if (accountChooser != null) {
            accountChooser.deactivate();
        }
    }

    public void scrollToSection(IHomePageNavigationActivity.HomepageSection section) {
        // The cast relies on createSubscription always returning a HomepageSubscription.
        HomepageSubscription si = (HomepageSubscription) getSubscription();
        getLogger().log("HomepageFragment.scrollToSection: " + section);
        si.scrollToSection(section);
    }

    public void initAccountChooser(View homePageView) {
        // The layout must contain account_selector_container. The container is cleared first so
        // that repeated calls never stack panels.
        accountSelectorContainer = (ViewGroup) homePageView.findViewById(R.id.account_selector_container);
        accountSelectorContainer.removeAllViews();
        accountChooser = AccountChoicerPanel.createDefault(getContext());
        accountChooser.addTo(accountSelectorContainer);
    }

    public final void refreshAccountChooser(View homePageView) {
        // The panel is rebuilt only when the fragment has an account chooser and a web app
        // container; otherwise the current panel is left as it is.
        if (hasAccountChooser() && getWebAppContainer() != null) {
            if (accountChooser != null) {
                accountChooser.activate();
                accountChooser = null;
            }
            initAccountChooser(homePageView);
            destroyAccountChooser();
        }

    }

    @Override
    public Gen2BaseWebAppProcessor createWebAppConfig() {
        // Only the shortcut-support flag is passed as a parameter; the third argument is null.
        final Map<String, Object> params = new HashMap<>();
        params.put(supportsHomeShortcutsConfigKey, Boolean.TRUE);
        return Gen2BaseWebAppProcessor.createWithParams(this, params, null);
    }

    @Override
    public boolean supportsBackNavigation() {
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.web_driven_layout_with_acc_chooser;
    }

    @Override
    public AccountChoicerView getAccountChooserView() {
        return accountChooser != null ? accountChooser.getAccountChoicerView() : null;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // Retaining the instance keeps the chooser and listener fields across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.IServer_AccountSupport_SSO_JSI;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateViewGuarded(inflater, parent, savedInstanceState);
        // Builds the chooser into the freshly inflated view, then records in the user's settings,
        // when they are loaded, that the homepage has been shown.
        refreshAccountChooser(view);
        PersistentSettings s = UserPersistentStorage.getSettings();
        if (s != null) {
            s.setHomepageShown(true);
        }
        return view;
    }

    @Override
    public void onResumeGuarded() {
        // Removes the listeners added in onPauseGuarded before super resumes, so no redirect check
        // runs while the screen is visible.
        Control.getInstance().getAuthStore().removeListener(accountEventListener);
        RestWebAppDescriptor.removeOnReadyListener(rootFallbackRunnable);
        super.onResumeGuarded();

        if (accountChooser != null)  {
            accountChooser.activate();
        }
    }

    @Override
    public void updateForSubscription(ConfigureMenuController csi) {
        // The menu state drives the header, the nav icon (CLOSE while configuring) and the chooser
        // visibility; the search is reset on every update.
        boolean menuState = getSubscription().getConfigureMenuController().isActive();
        ToolbarHelper h = getToolbarHelper();
        if (h != null) {
            h.setHeader(getTitle(), getTitleLayoutId());
            h.setNavDrawable(menuState ? TwsToolbar.NavDefaultDrawable.CLOSE : TwsToolbar.defaultNavDrawable());
            h.onSearchReset();
        }
        setAccountChooserVisible(!menuState);
        super.updateForSubscription(csi);
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        destroyAccountChooser();
        // The listeners are added after super and after the chooser is deactivated, and they stay
        // registered until the next onResumeGuarded.
        Control.getInstance().getAuthStore().addListener(accountEventListener);
        RestWebAppDescriptor.addOnReadyListener(rootFallbackRunnable);
        // Investments are refreshed on every pause; requireContext throws if the fragment is
        // detached.
        RecurringInvestmentManager.getInstance().refreshInvestments(requireContext());
    }

    @Override
    public void refreshAccountChooserView() {
        super.refreshAccountChooserView();
        refreshAccountChooser(getContentView());
    }

    @Override
    public boolean supportsAccountChooser() {
        return true;
    }

    @Override
    public List getConfigMenuItems() {
        List<PageConfigContext> l = new ArrayList<>();
        boolean isImpact = AppType.impact();

        boolean isHomeConfigAllowed = Control.getInstance().getAuthStore().isHomepageConfigAllowed();
        boolean showFeerReferral = AccessUtils.isSpecialFeatureEnabled();
        boolean isSupportHomeShortcuts = supportsHomeShortcuts();

        // Customize is offered only when home configuration is allowed and the user is not already
        // customizing.
        if (isHomeConfigAllowed) {
            final WebDrivenSubscription csi = getSubscription();
            if (!csi.getConfigureMenuController().isActive()) {
                l.add(new PageConfigContext(
                        R.string.CUSTOMIZE_HOME,
                        PageConfigContext.PageConfigType.ACTION,
                        () -> enterCustomizeMode(csi),
                        null,
                        "HomepageSettings",
                        Integer.valueOf(R.drawable.ic_settings)
                ));
            }
        }

        if (!isImpact) {
            UiUtil.addPrivacyModeItem(this::onConfigMenuAction, l, getLogger());
        }

        // Refer-a-friend appears only in Mexem builds that hold a startup intent, and clicking it
        // later starts that intent.
        final StartupIntentHolder r = new StartupIntentHolder(getActivity());
        if (BuildFlavor.isMexem() && r.hasIntent()) {
            l.add(new PageConfigContext(
                    R.layout.home_page_refer_a_friend,
                    (view, configMenuSupport) -> bindReferAFriend(r, view, configMenuSupport),
                    "ReferAFriend"
            ));
        }

        // A trailing separator is added only when some item comes before it and referral or
        // shortcuts are enabled. For example, an impact app with configuration disallowed and no
        // Mexem intent returns an empty list with no separator.
        if ((showFeerReferral || isSupportHomeShortcuts) && !l.isEmpty()) {
            l.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        }

        return l;
    }

    @Override
    public int getTitleLayoutId() {
        HomepageSubscription si = (HomepageSubscription) getSubscription();
        // Paper mode or an active configure menu falls back to getTitleLayoutRes(); otherwise the
        // home title layout is used.
        return (!Control.isPaperMode() && !si.getConfigureMenuController().isActive()) ? R.layout.home_screen_title : getTitleLayoutRes();
    }

    @Override
    public String getTitle() {
        // Paper mode shows HOMEPAGE, HOME_GENERAL shows CUSTOMIZE_HOME, and HOME_SHORTCUTS shows
        // the current URL when it is non-empty; every other case returns the empty string.
        if (Control.isPaperMode()) {
            return StringResources.get(R.string.HOMEPAGE);
        } else {
            HomepageSubscription si = (HomepageSubscription) getSubscription();
            WebappConfigureMenuState menuState = si.getConfigureMenuController().getState();
            if (menuState == WebappConfigureMenuState.HOME_GENERAL) {
                return StringResources.get(R.string.CUSTOMIZE_HOME);
            } else if (menuState == WebappConfigureMenuState.HOME_SHORTCUTS) {
                String url = si.getCurrentUrl();
                if (StringUtils.isNotEmpty(url)) {
                    return url;
                } 
            } 
        } 
        return "";
    }

    @Override
    public String getLogTag() {
        return HomepageFragment.class.getSimpleName();
    }

    @Override
    public boolean handleBackPressed() {
        // While configuring, back only closes the menu and consumes the event.
        if (getSubscription().getConfigureMenuController().isActive()) {
            getSubscription().getConfigureMenuController().close();
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public boolean isHomeRoot() {
        return true;
    }

    @Override
    public Boolean onNavMenuClick(View v) {
        // A nav click in configure mode closes the menu instead of taking the default action.
        if (getSubscription().getConfigureMenuController().isActive()) {
            getSubscription().getConfigureMenuController().close();
            return Boolean.TRUE;
        } else {
            return super.onNavMenuClick(v);
        }
    }

    @Override
    public WebDrivenSubscription createSubscription(BaseSubscription.SubscriptionKey h, Object ... args) {
        return new HomepageSubscription(h);
    }

    public final void openRootActivity() {
        // Does nothing when there is no host activity.
        final Activity activity = getHostActivity();
        if (activity != null) {
            Class rootActivity = AppFacade.getInstance().getRootActivityClass();
            final Intent homeIntent = new Intent(activity, rootActivity);
            // A NavigationHandler host gets only the extras and opens the root screen itself; any
            // other host is finished and the root activity is started in its place.
            homeIntent.putExtra("open_in_root", true);
            if (activity instanceof NavigationHandler) {
                ((NavigationHandler) activity).openScreen(AppFacade.getInstance().getRootScreen(),
                        homeIntent.getExtras());
            } else {
                activity.finish();
                startActivity(homeIntent);
            }
        }
    }

    public final void enterCustomizeMode(WebDrivenSubscription csi) {
        // Ignored until the web app container exists and the web app has loaded.
        if (getWebAppContainer() != null && isWebAppLoaded()) {
            csi.getConfigureMenuController().setState(WebappConfigureMenuState.HOME_GENERAL);
        }
    }

    public final void onReferAFriendClick(ConfigMenuSupport c, StartupIntentHolder r, View view) {
        // The menu is dismissed before the stored startup intent is launched.
        c.dismissConfigMenu();
        BaseUIUtil.startIntent(getActivity(), r.getIntent());
    }

    /**
     * Asks the webapp to refresh when one of these requests returns.
     */
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Both request codes send the same refresh action, and super still receives every result.
        if (requestCode == ActivityRequestCodes.WEBAPP_REFRESH_REQUEST || requestCode == ActivityRequestCodes.WEBAPP_RELOAD_REQUEST) {
            sendToWebApp("{\"action\":\"refresh\"}");
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    public final void bindReferAFriend(StartupIntentHolder r, View lastSelViewV, ConfigMenuSupport c) {
        lastSelViewV.setOnClickListener((v) -> onReferAFriendClick(c, r, v));
    }

    public final void onConfigChanged(AllowedFeatures allowedFeatures, boolean isAllowed) {
        // Redirects only when a feature becomes allowed and the user is still not a client user.
        if (isAllowed && !isHomeSupported()) {
            openRootActivity();
        }
    }

    @Override
    public StateFlags getAccountChooserPolicy() {
        return accountChooserPolicy;
    }

    @Override
    public void setAccountChooserVisible(boolean visible) {
        // The visibility change is posted to the UI thread; with no live activity, only an error
        // is logged.
        final Activity a = getActivityIfAlive();
        if (a != null) {
            a.runOnUiThread(() -> setAccountChooserVisible2(visible));
        } else {
            getLogger().err("HomepageFragment.showAccountChooserInGUI can't hide/show account chooser. Activity destroyed");
        }
    }

    public final void setAccountChooserVisible2(boolean visible) {
        // The container is shown only when visibility is requested and hasAccountChooser() is
        // true.
        BaseUIUtil.setVisible(accountSelectorContainer, visible && hasAccountChooser());
    }

    public void refreshSubscription() {
        getSubscription().reload();
    }
}
