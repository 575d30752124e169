/*
 * Hosts a ViewPager2 whose pages are notification modes from an adapter made by the subclass,
 * after first checking that an account is selected and FYI is supported. The start page comes from
 * the notification_mode argument, defaulting to FYI, and each page change writes the selected mode
 * back into the arguments. On restore, a child fragment that is an FyiView becomes fyiListener,
 * which forwardArguments feeds new arguments. Toolbar navigation views found by the subclass route
 * clicks to onNavigationAction while the fragment is visible, and finishing can restart the app
 * with the intent when it came from a system notification.
 */
package atws.activity.fyi;

import resources.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentHost;
import atws.activity.base.ToolbarHelper;
import atws.activity.main.RootContainerActivity;
import atws.activity.quotes.simplified.WatchlistSelectorFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AppRestarter;
import atws.shared.fyi.BaseFyiListLogic;
import atws.shared.fyi.BaseNotificationPagerAdapter;
import atws.shared.fyi.FyiView;
import atws.shared.fyi.INotificationFragmentProvider;
import atws.shared.fyi.NotificationMode;
import atws.shared.fyi.ShowPointHost;

import control.Control;

import java.util.Iterator;
import java.util.List;

import navigation2.NavigationHandler;

/**
 * Base Fyi Fragment provides ViewPager with Notification Types<br>
 * (see {@link NotificationMode}).
 */
abstract public class BaseNotificationFragment extends BaseFragment implements ShowPointHost, RootContainerActivity.RootContainerFragment, INotificationFragmentProvider {

    /**
     * Set only through setFyiListener, so it stays null until that runs and forwardArguments does
     * nothing until then.
     */
    public FyiView fyiListener;
    public BaseNotificationPagerAdapter pagerAdapter;

    @Override
    public String getSubscriptionName() {
        return "BaseNotificationFragment";
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... extra) {
        // No data is subscribed at this level, so the shared empty subscription is returned.
        return BaseSubscription.EMPTY;
    }
    
    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    @Override
    public void onViewReady(View v, Bundle savedInstanceState) {
        // When access is denied the user has already been sent away or the activity finished, so
        // no pager is set up.
        if (ensureFyiAccess(requireActivity())) {
            return;
        }

        ViewPager2 pager = v.findViewById(R.id.viewpager);
        pagerAdapter = createPagerAdapter();
        pager.setAdapter(pagerAdapter);
        
        configurePager(pager);
        
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                persistNotificationMode(position);
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        
        Bundle args = getArguments();
        NotificationMode arg = NotificationMode.getByCodeName(args != null ? args.getString("atws.fyi.notification_mode") : null);
        NotificationMode defaultMode = NotificationMode.FYI;
        // When getByCodeName yields null, the FYI mode is used.
        NotificationMode initMode = (arg != null) ? arg : defaultMode;

        int positionIndex = pagerAdapter.getPageIndex(initMode);
        // -1 means the adapter has no page for this mode; the pager keeps its current item and a
        // warning is logged.
        if (positionIndex != -1) {
            pager.setCurrentItem(positionIndex, false);
        } else {
            getLog().warn(String.format("NotificationFragment: Failed to select %s", arg));
        }

        // On restore the child fragments already exist in the child fragment manager, so each is
        // passed to setFyiListener; if several are FyiViews the last one wins, and the rest log a
        // warning.
        if (savedInstanceState != null) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (Control.logAll()) {
                getLog().debug(" fragments: " + fragments);
            }

            for (Fragment childFragment : fragments) {
                setFyiListener(childFragment);
            }
        }
        
        attachPageClickListeners();
    }

    public void persistNotificationMode(int selection) {
        BaseBundle args = getArguments();
        // Without arguments or before the adapter exists nothing is stored; a position with no
        // mode stores null.
        if (args != null && pagerAdapter != null) {
            NotificationMode mode = pagerAdapter.getModeAt(selection);
            String modeCode = (mode != null) ? mode.codeName() : null;
            args.putString("atws.fyi.notification_mode", modeCode);
        }
    }

    /**
     * Show points are presented on this fragment.
     */
    @Override
    public BaseFragmentHost getFragmentHost() {
        return this;
    }

    public BaseNotificationPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    @Override
    public void readInstanceState(Bundle savedInstanceState) {
        // The log id is pushed to Control only on first creation or when the saved state lacks the
        // consumed mark.
        boolean clearInputIntent = savedInstanceState == null ||
                !savedInstanceState.getBoolean("clear_input_intent", false);
        FragmentActivity activity = getActivity();
        if (clearInputIntent && activity != null) {
            Control.getInstance().setLogId(BaseFyiListLogic.getLogId(activity));
        }
    }

    /**
     * Keeps the child fragment as the FYI view.
     */
    public void setFyiListener(Fragment fragment) {
        if (fragment instanceof FyiView) {
            fyiListener = (FyiView)fragment;
        } else {
            getLog().warn("NotificationFragment: unknown fragment type" + fragment);
        }
    }

    /**
     * Forwards new arguments to the FYI view.
     */
    public void forwardArguments(Bundle args) {
        if (fyiListener != null) {
            fyiListener.onArgumentsChanged(args);
        }
    }

    /**
     * Passes the FYI intent on before finishing.
     */
    @Override
    public void onFinishHook() {
        redirectFyiIntent(getActivity());
    }

    /**
     * Restarts the app with the intent data when the activity was opened from a system notification.
     */
    public static void redirectFyiIntent(FragmentActivity activity) {
        if (activity == null)
            return;
        Intent currentIntent = activity.getIntent();
        // Only intents marked as coming from a system notification lead to a restart carrying the
        // intent's data.
        if (BaseFyiListLogic.isFromSystemNotify(currentIntent.getExtras())) {
            AppRestarter.restartWithData(true, currentIntent.getData());
            Log.i("aTws", "FyiActivity finished to start LauncherActivity with FYI intent" + currentIntent.getExtras());
        }
    }

    @Override
    public boolean isDrawerAllowed() {
        return false;
    }

    @Override
    public boolean isFeedbackHidden() {
        return false;
    }

    @Override
    public String getTitle() {
        return StringResources.getString(R.string.NOTIFICATIONS);
    }

    public abstract BaseNotificationPagerAdapter createPagerAdapter();
    public abstract List findNavigationViews(ToolbarHelper baseActivityHelper);
    public abstract void onNavigationAction();
    
    /**
     * Ensures that Account is selected on navigation to FYI fragment
     */
    public final boolean ensureFyiAccess(Activity iActivity) {
        boolean isSupported = Control.getInstance().getAuthStore().isSupported();
        // With no current account the login message is shown; when the auth store reports FYI
        // unsupported, the unsupported message is chosen even if an account exists. Then a
        // NavigationHandler activity opens the watchlist selector and any other activity is
        // finished; true tells the caller to stop.
        if (Control.getInstance().getCurrentAccount() == null || !isSupported) {
            int messageRes = !isSupported ? R.string.FYI_NOTIFICATIONS_IS_NOT_SUPPORTED : R.string.PLEASE_LOGIN_FOR_ACCESS_FYI_NOTIFICATIONS;
            Toast.makeText(iActivity, StringResources.getString(messageRes), Toast.LENGTH_LONG).show();
            if (iActivity instanceof NavigationHandler) {
                ((NavigationHandler) iActivity).openScreen(WatchlistSelectorFragment.class, null);
            } else {
                iActivity.finish();
            }
            return true;
        }
        return false;
    }

    private void attachPageClickListeners() {
        // Without a toolbar helper there are no navigation views to wire.
        if (getToolbarHelper() == null) {
            return;
        }
        List navigationViews = findNavigationViews(getToolbarHelper());
        Iterator iterator = navigationViews.iterator();
        while (iterator.hasNext()) {
            View itemView = (View) iterator.next();
            itemView.setOnClickListener(
                    view -> BaseNotificationFragment.this.onNavigationClick(view)
            );
        }
    }

    public final void onNavigationClick(View view) {
        // Clicks arriving while this fragment is not visible are ignored.
        if (isVisible()) {
            onNavigationAction();
        }
    }

    /**
     * Subclass hook run after the adapter is set and before the start page is selected; it does
     * nothing by default.
     */
    public void configurePager(ViewPager2 pager) {
    }
}
