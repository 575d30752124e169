/*
 * Hosts one MtaFragment, built from the launch intent's extras, and hands search clicks, back
 * presses and every UiPoster post2 call to that fragment's postWhenReady. NavMenuHandler uses
 * post2 to defer navigation in the same way. As a GuardedActivity, it reports pending work exactly
 * when isOpenInRoot is true. The nav button opens the menu at root and acts as back everywhere
 * else.
 */
package atws.activity.mta;

import android.view.View;

import atws.activity.base.FragmentHostActivity;
import atws.activity.base.GuardedActivity;
import atws.activity.main.UiPoster;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.SelectContractIntents;

public class MtaActivity extends FragmentHostActivity implements UiPoster, GuardedActivity {
    /**
     * Starting the contract-search screen is queued through post2 instead of running directly, so
     * it is ordered with the fragment's other postWhenReady work.
     */
    private void onSearchClick(View view) {
        post2(new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        });
    }

    @Override
    public MtaFragment createMainFragment() {
        MtaFragment fragment = new MtaFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    public final void startMainActivity() {
        startActivity(SelectContractIntents.createBaseIntent(this));
    }

    public final void callSuperBackPressed() {
        super.onBackPressed();
    }

    /**
     * The cast holds because createMainFragment only ever builds an MtaFragment.
     */
    public final MtaFragment getMtaFragment() {
        return (MtaFragment) getMainFragment();
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public BaseSubscription getSubscription4() {
        return ((MtaFragment) getMainFragment()).getSubscription();
    }

    @Override
    public void post2(Runnable r) {
        getMtaFragment().postWhenReady(r);
    }

    @Override
    public boolean hasPendingWork() {
        // NavMenuHandler.handlesBack offers the exit flow for this activity only when this returns
        // true.
        return isOpenInRoot();
    }

    @Override
    public boolean hasAdjustResizeMode() {
        return true;
    }

    /**
     * Back handling is deferred into the fragment's postWhenReady queue; callSuperBackPressed
     * exists so the anonymous Runnable can reach super.onBackPressed.
     */
    @Override
    public void onBackPressed() {
        ((MtaFragment) getMainFragment()).postWhenReady(new Runnable() {
            @Override
            public void run() {
                callSuperBackPressed();
            }
        });
    }

    @Override
    public void onNavMenuClick(View view) {
        // Outside the root, the nav button acts as back, which also takes the deferred path above.
        if (isOpenInRoot()) {
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }

    @Override
    public View.OnClickListener createSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClick(v);
            }
        };
    }

    @Override
    public String getSubscriptionName() {
        return "MtaActivity";
    }
}
