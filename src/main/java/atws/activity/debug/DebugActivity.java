/*
 * Hosts a tabbed debug screen. onCreateContent builds a fixed list of fragment instances once and
 * gives it to a ViewPager2 through DebugPagerAdapter; each tab is labelled with its fragment's
 * toString. One page is an alert fragment whose positive button opens LorvaViaErrorsActivity.
 * Activity results reaching this activity are forwarded to every listed fragment that implements
 * BaseFragmentHost. That is how OpenSpreadsWebAppTestFragment receives results of activities it
 * started through the host activity. The same list is shared by the adapter, findPingFragment and
 * result dispatch.
 */
package atws.activity.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.base.GuardedActivity;
import atws.activity.debug.lorvavia.LorvaViaErrorsActivity;
import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaSimpleAlertFragment;
import atws.app.R;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import resources.StringResources;

public class DebugActivity extends BaseActivity implements GuardedActivity {

    public ViewPager2 viewPager;

    public DebugPagerAdapter pagerAdapter;

    public List<Fragment> fragments;

    /**
     * Activity entry point.
     */
    @Override
    public void onCreateContent(Bundle bundle) {
        setContentView(R.layout.debug_activity);
        getToolbar().setTitleText("Debug");

        // The order of additions is the tab order, and the pager serves these exact instances.
        fragments = new ArrayList<>();
        fragments.add(new SparkChartFragment());
        fragments.add(new DebugSliderFragment());
        fragments.add(new WebAppDebugFragment());
        fragments.add(new OpenSpreadsWebAppTestFragment());
        fragments.add(new WebSocketFragment());
        fragments.add(new DebugPingFragment());
        LorvaViaAlertFragment fragmentLorvaViaAlert = DebugLorvaViaAlertFragment.newInstance(0,
                StringResources.getString(R.string.IB_KEY_ERRORS_TITLE, "${keyApp}"),
                StringResources.getString(R.string.IB_KEY_ERRORS_SUMMARY, "${keyApp}"),
                LorvaViaAlertFragment.getWarningIcon(),
                R.string.OK, 0);

        // The listener is set on the instance itself, not in its arguments bundle, so it exists
        // only on this object.
        fragmentLorvaViaAlert.setAlertListener(new LorvaViaAlertFragment.AlertActionListener() {
            @Override
            public void onPositiveClick(int titleArg) {
                // The positive button opens the errors screen; the negative handler below
                // deliberately does nothing.
                Intent intent = new Intent(DebugActivity.this, LorvaViaErrorsActivity.class);
                startActivity(intent);
            }

            @Override
            public void onNegativeClick(int titleArg) {

            }
        });
        fragments.add(fragmentLorvaViaAlert);
        fragments.add(new TestFragment());
        fragments.add(new TestFragment2());
        fragments.add(new CQEFragment());
        fragments.add(new CqeMocksFragment());
        fragments.add(new CountersTestFragment());
        fragments.add(new ChainTestFragment());
        fragments.add(new GardeNorChartTestFragment());

        // Initialize ViewPager2 and its Adapter
        viewPager = findViewById(R.id.viewPager);
        // The adapter keeps this same list reference, so the activity and the adapter see one
        // list.
        pagerAdapter = new DebugPagerAdapter(this, fragments);
        viewPager.setAdapter(pagerAdapter);


        // Setup TabLayout with ViewPager2 using TabLayoutMediator
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // The mediator asks for a title for each tab position. setTabTitle reads pagerAdapter, so
        // the adapter has to be assigned before attach runs, as it is above.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            setTabTitle(tab, position);
        }).attach();
    }

    /**
     * An extension to ViewPager2's Adapter for Fragments.
     */
    public static class DebugPagerAdapter extends FragmentStateAdapter {

        public final List<Fragment> fragments;

        public DebugPagerAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments) {
            super(fragmentActivity);
            this.fragments = fragments;
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the prebuilt instance at this position instead of creating a new one.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }

        public CharSequence getPageTitle(int position) {
            // The page title is the fragment's toString, so each debug fragment overrides toString
            // to name its tab.
            return fragments.get(position).toString();
        }
    }

    public static class DebugLorvaViaAlertFragment extends LorvaViaSimpleAlertFragment {
        /**
         * Computed when the fragment is constructed and returned by toString, so the tab label is
         * the localized errors title.
         */
        public final String title = StringResources.getString(R.string.IB_KEY_ERRORS_TITLE, "${keyApp}");

        public static DebugLorvaViaAlertFragment newInstance(int titleArg, String title, String body, int imageRcsId, int positiveButtonRcsId, int negativeButtonRcsId) {
            DebugLorvaViaAlertFragment fragment = new DebugLorvaViaAlertFragment();

            // The alert's content is packed into the fragment arguments by the shared helper.
            fragment.setArguments(LorvaViaAlertFragment.createSimpleArgs(titleArg, title, body, imageRcsId, positiveButtonRcsId, negativeButtonRcsId));

            return fragment;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_default_back;
    }

    /**
     * Finds ping-fragment instance in the list of fragments.
     *
     * @return instance or null if has not been found.
     */
    public DebugPingFragment findPingFragment() {
        // Returns the first DebugPingFragment in list order, or null if the list has none.
        for (Fragment f : fragments) {
            if (f instanceof DebugPingFragment) {
                return (DebugPingFragment) f;
            }
        }
        return null;
    }

    public final void setTabTitle(@NonNull TabLayout.Tab tab, int position) {
        tab.setText(pagerAdapter.getPageTitle(position));
    }

    @Override
    public String getSubscriptionName() {
        return "DebugActivity";
    }

    @Override
    public boolean hasPendingWork() {
        return false;
    }

    /**
     * Goes back on nav bar click.
     */
    @Override
    public void onNavMenuClick(View view) {
        // The toolbar's back icon behaves like the system back button.
        onBackPressed();
    }

    /**
     * Passes the activity result on to the hosted fragments.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data) {
        super.onActivityResultGuarded2(requestCode, resultCode, data);

        // Every host fragment in the list gets the same request code, in list order, and each one
        // must check the code itself. OpenSpreadsWebAppTestFragment, for example, acts only on
        // 1000.
        this.fragments.stream().filter(DebugActivity::isBaseFragment).map(DebugActivity::asBaseFragment)
                .forEach(f -> dispatchActivityResult(requestCode, resultCode, data, f));
    }

    public static void dispatchActivityResult(int requestCode, int resultCode, Intent data, BaseFragmentHost f) {
        f.onActivityResult2(requestCode, resultCode, data);
    }

    public static BaseFragmentHost asBaseFragment(Fragment f) {
        return (BaseFragmentHost) f;
    }

    public static boolean isBaseFragment(Fragment f) {
        return f instanceof BaseFragmentHost;
    }
}
