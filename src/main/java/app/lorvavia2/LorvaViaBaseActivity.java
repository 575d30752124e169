package app.lorvavia2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.action.ModelProvider;

import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import utils.PrefixedLogger2;

/**
 * A screen of the authenticator flows (and the welcome screens built like them): it shows one host
 * fragment, whose controller runs the flow, in the screen's fragment holder. The screen's name,
 * for its log, comes from loggerName, getScreenName or getLogTag, whichever the screen overrides.
 */
public abstract class LorvaViaBaseActivity extends BaseActivity implements atws.shared.activity.configmenu.ConfigMenuSupport {

    /** The models of the authenticator screens are made once the screen shows, not before. */
    private static final long PRESENTATION_MODELS_DELAY_MS = 300;

    public final PrefixedLogger2 log = new PrefixedLogger2(loggerName());

    private final DestroyHelper m_destroyHelper = new DestroyHelper();

    /**
     * Finishes the activity and starts it again with the intent it was started with, so the flow
     * begins anew.
     */
    public static void restartActivity(Activity activity) {
        Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
    }

    /** The host fragment of this screen; a new one each time it is asked for. */
    public abstract LorvaViaHostFragment createHostFragment();

    /**
     * The host fragment to show. Screens that can open with their account selection showing make
     * it here; the others give their host fragment.
     */
    public LorvaViaHostFragment obtainHostFragment(boolean showAccountSelection) {
        return createHostFragment();
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        lockPortraitOrientation();
        if (handlesWindowInsets()) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        setContentView(R.layout.single_fragment);
        setupNavigation();
        // A restored screen finds its host fragment again in the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, obtainHostFragment(false)).commitNow();
        }
        createPresentationModelsAfterDelay();
    }

    /** Puts a new host fragment in place of the shown one. */
    public void showHostFragment(FragmentManager fragmentManager, boolean showAccountSelection) {
        fragmentManager.beginTransaction().replace(R.id.fragment_holder, obtainHostFragment(showAccountSelection)).commitNow();
    }

    /** A back press goes to the host fragment first (a PIN entry on top closes); else the screen goes back. */
    @Override
    public void onBackPressed() {
        LorvaViaHostFragment host = getHostFragment();
        if (host == null || !host.canHandleBack()) {
            super.onBackPressed();
        }
    }

    /** The shown host fragment, or null before it is added. */
    public LorvaViaHostFragment getHostFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        return fragment instanceof LorvaViaHostFragment ? (LorvaViaHostFragment) fragment : null;
    }

    /**
     * The models of the authenticator are made a moment after the screen is created, so the
     * screen shows first. Screens without such models do nothing here.
     */
    public void createPresentationModelsAfterDelay() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isFinishing()) {
                ModelProvider.getInstance(getResources());
            }
        }, PRESENTATION_MODELS_DELAY_MS);
    }

    /** The screen places the window insets itself: its content draws behind the system bars. */
    public boolean handlesWindowInsets() {
        return false;
    }

    /** Phones show these screens in portrait only. */
    public void lockPortraitOrientation() {
        BaseUIUtil.lockPortraitIfPossible(this);
    }

    /** The navigation icon of the screen's toolbars goes back. */
    public void setupNavigation() {
        for (TwsToolbar toolbar : getToolbars()) {
            View navigation = toolbar != null ? toolbar.getNavigationView() : null;
            if (navigation != null) {
                navigation.setOnClickListener(v -> onBackPressed());
            }
        }
    }

    /** The screen opts in to the app's navigation menu. */
    public boolean supportsNavMenu() {
        return false;
    }

    @Override
    public boolean hasNavMenuSupport() {
        return supportsNavMenu() && super.hasNavMenuSupport();
    }

    /** Shows or hides the menu button (the ellipsis) of the screen's toolbars. */
    public void setEllipsisVisible(boolean visible) {
        for (TwsToolbar toolbar : getToolbars()) {
            View menu = toolbar != null ? toolbar.getOptionsMenuView() : null;
            if (menu != null) {
                menu.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The screen runs a flow of its own that was opened from outside the app's screens (a link or
     * a push message): what follows it opens in a task of its own.
     */
    public boolean isLorvaViaEnabled() {
        return false;
    }

    public DestroyHelper getDestroyHelper() {
        return m_destroyHelper;
    }

    public String getLogTag() {
        return getClass().getSimpleName();
    }

    public String getScreenName() {
        return getLogTag();
    }

    public String loggerName() {
        return getScreenName();
    }

    /** Tears the screen down when the user leaves it for good. */
    public class DestroyHelper {

        /**
         * Destroys the screen's subscription (given back to the subscription manager when asked)
         * and finishes the screen.
         */
        public void destroy(boolean removeFromManager) {
            BaseSubscription subscription = getCurrentSubscription();
            if (subscription != null) {
                subscription.destroy(removeFromManager);
            }
            if (!isFinishing()) {
                finish();
            }
        }
    }
}
