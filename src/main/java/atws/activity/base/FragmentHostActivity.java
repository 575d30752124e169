/*
 * Hosts one main fragment in a container view and forwards menu, dialog, activity-result,
 * bulletin, permission, readiness and config-menu calls to it. A lifecycle callback registered in
 * onPreCreate and removed in onBeforeDestroy makes any fragment that attaches or resumes in the
 * container the main fragment, and on resume refreshes the toolbars from it. The toolbar helpers
 * inflate one view per toolbar and record it in toolbarViews, which lets clearToolbar,
 * removeToolbarViews and onSearchChanged take those views off again. changeFragmentInternal swaps
 * the container's fragment after clearing tracked toolbar items and dialogs, and
 * saveFragmentAndChange with restorePendingFragment keeps one earlier fragment class and its
 * arguments to return to.
 */
package atws.activity.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.fragment.NavHostFragment;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.IBaseFragmentActivity;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.AdjustableTextView;

import app.logging.StringUtils;
import control.Control;
import resources.ResourceUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import tracking.PageViewTracker;
import utils.CommonUtils2;

/**
 * Base class to add supportFragment mechanism functionality to the Activity.
 * Also adds necessary support for single fragment (embedded)/multi fragment modes.
 * <p>
 * It delegates some methods to the registered 'main' fragment.
 */
public abstract class FragmentHostActivity extends BaseFragmentActivity implements ToolbarHelper, IBaseFragmentActivity, ConfigMenuSupport {
    /**
     * Set only through registerFragment, and null until a fragment has been created or has
     * attached in the container.
     */
    public BaseFragmentHost mainFragment;
    // Indicates whether toolbar main header title contains TextView or subclass (AdjustableTextView)
    public boolean titleIsTextView = false;
    /**
     * Holds the header layout last passed to setHeader(String, int); setHeader compares against it
     * so the same layout is not inflated twice. It stays 0 until that method runs.
     */
    public int toolbarTitleLayoutId;
    /**
     * A Pair of the previous fragment's Class and argument Bundle, written by
     * saveFragmentAndChange and read by restorePendingFragment.
     */
    public Pair lastFragmentArgs;
    /**
     * Every view this activity added to a toolbar, one entry per toolbar per item, so removing an
     * item means removing all of its copies.
     */
    public List toolbarViews = new ArrayList();
    /**
     * Ids of dialogs that the main fragment created, kept so removeDialogs can dismiss them when
     * the fragment changes.
     */
    public Queue dialogIds = new ArrayDeque();
    /** Reports the page views of this screen; created on first use. */
    public PageViewTracker pageViewTracker;

    public PageViewTracker getPageViewTracker() {
        if (pageViewTracker == null) {
            pageViewTracker = new PageViewTracker(this);
        }
        return pageViewTracker;
    }

    /**
     * Shall return a new instance of the 'main' fragment this FragmentActivity supports.
     */
    public abstract BaseFragmentHost createMainFragment();

    @Override
    public void onPreCreate(Bundle savedInstanceState) {
        super.onPreCreate(savedInstanceState);
        // Registered before the content is created so that a fragment restored or added during
        // onCreateContent is reported; passing false limits callbacks to this manager's own
        // fragments, not nested children.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, false);
    }

    public boolean configureMainFragment(Bundle extras) {
        if (Control.isDebugEnabled()) {
            CommonUtils2.logInfo("  m_fragment instanceof IBaseFragment and will be reconfigured");
        }
        // Needs a registered main fragment, because getMainFragment is dereferenced here without a
        // null check.
        return getMainFragment().canRestoreState(this, extras);
    }

    @Override
    public void onNewIntentHook(Intent intent) {
        // A new intent reuses this activity, so its extras reconfigure the existing main fragment;
        // the boolean result is ignored.
        configureMainFragment(intent.getExtras());
    }

    @Override
    public void prepareOptionsMenu() {
        super.prepareOptionsMenu();
        BaseFragmentHost mainFragment = getMainFragment();
        if (mainFragment != null) {
            mainFragment.prepareOptionsMenu();
        }
    }

    /**
     * The main fragment is told that its activity is finishing.
     */
    @Override
    public void onFinishHook() {
        super.onFinishHook();
        if (mainFragment instanceof SharedBaseFragment) {
            ((SharedBaseFragment) mainFragment).onFinishHook();
        }
    }

    public final BaseFragmentHost getMainFragment() {
        return mainFragment;
    }

    /**
     * The main fragment's own fragment, null while there is no main fragment.
     */
    public Fragment getContentFragment() {
        // This calls getFragment on the main fragment, while getCurrentFragment calls
        // getFragment4.
        return mainFragment != null ? mainFragment.getFragment() : null;
    }

    public void registerFragment(Fragment fragment) {
        try {
            // If the cast fails, mainFragment keeps its previous value; a null fragment casts
            // without error and clears mainFragment.
            mainFragment = (BaseFragmentHost) fragment;
        } catch (ClassCastException e) {
            getLogger().warning(".registerFragment - a fragment is attached that cannot be casted to the main type of this screen: " + fragment.getClass());
        }
    }

    /**
     * Has an empty body here, so overriding it is the only way it does anything.
     */
    public void onMainFragmentSet(BaseFragmentHost mainFragmentArg) {
    }

    @Override
    public Fragment getCurrentFragment() {
        BaseFragmentHost mainFragment = getMainFragment();
        if (mainFragment != null) {
            return mainFragment.getFragment4();
        }

        return null;
    }

    @Override
    public void clearToolbar() {
        // Each tracked view is passed to every toolbar's removeToolbarItem, so the toolbar that
        // holds the view removes it; the list is then emptied.
        for (View view : (List<View>) toolbarViews) {
            for (TwsToolbar toolbar : getToolbars()) {
                toolbar.removeToolbarItem(view);
            }
        }
        toolbarViews.clear();
    }

    @Override
    public void onSearchChanged(String query) {
        // Matches are gathered into a separate list first, because removeToolbarViews changes
        // toolbarViews and must not run while it is being iterated. Only views whose tag equals
        // the query are removed, which is the tag given by loadItems, createItems and
        // loadItemsByKey.
        List itemsToRemove = new ArrayList();
        for (View view : (List<View>) toolbarViews) {
            if (StringUtils.areEqual(view.getTag(), query)) {
                itemsToRemove.add(view);
            }
        }

        removeToolbarViews(itemsToRemove);
    }

    public void removeToolbarViews(List views) {
        for (Object o : views) {
            View view = (View) o;
            // Views not in toolbarViews are skipped, so passing views that were never added or
            // were already removed does nothing.
            if (!toolbarViews.contains(view)) {
                continue;
            }
            for (TwsToolbar toolbar : getToolbars()) {
                toolbar.removeToolbarItem(view);
            }
            toolbarViews.remove(view);
        }
    }

    /**
     * The search button is the secondary view of the toolbars.
     */
    @Override
    public void setSecondaryViewsVisibility(int visibility) {
        setSearchViewVisibility(visibility);
    }

    @Override
    public void setSearchViewVisibility(int visibility) {
        for (TwsToolbar toolbar : getToolbars()) {
            // getToolbars may yield null entries here, and a toolbar with no search view is left
            // alone.
            if (toolbar != null) {
                View searchView = toolbar.getSearchView();
                if (searchView != null) {
                    searchView.setVisibility(visibility);
                }
            }
        }
    }

    @Override
    public void onBeforeDestroy() {
        // Undoes the registration made in onPreCreate, before the base teardown runs.
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
        super.onBeforeDestroy();
    }

    /**
     * handleFragmentAttached and changeFragmentInternal look fragments up by
     * getFragmentContainerId, so any layout returned here must contain a view with that id.
     */
    public int getContentLayoutResId() {
        return R.layout.single_fragment;
    }

    public int getFragmentContainerId() {
        return R.id.fragment_holder;
    }

    /**
     * A call back that changes content fragment on a change.
     */
    public FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {

        @Override
        public void onFragmentAttached(FragmentManager fm, Fragment fragment, Context context) {
            // Registering on attach means the main fragment is known before it resumes and before
            // onCreateContent adds it.
            handleFragmentAttached(fragment);
        }

        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
            // Registration comes first so that the onFragmentsChanged hook and the toolbar refresh
            // in onSearchReset both see the fragment that has just resumed.
            handleFragmentAttached(fragment);
            onFragmentsChanged();
            onSearchReset();

        }
    };

    /**
     * Implemented by specific Activities who supports more that mainFragment when they are notified about fragments changes.
     */
    public void onFragmentsChanged() {
    }

    // Applies the default action bar height and title text size to the toolbar
    public void applyToolbarStyle() {
        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            if (layoutParams != null) {
                int height = ResourceUtils.getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
                // The height is changed on the existing layout params only when it differs from
                // the default action bar height.
                if (layoutParams.height != height) {
                    layoutParams.height = height;
                }
            }
            View titleView = toolbar.getTitleView();
            if (titleView instanceof AdjustableTextView) {
                ((AdjustableTextView) titleView).setMaxTextSize(ResourceUtils.getDimensionPixelSize(R.dimen.window_title_text_size_toolbar));
            }
        }
    }

    public void handleFragmentAttached(Fragment fragment) {
        // Only fragments in this activity's container that are not already the main fragment are
        // registered; fragments in other containers are ignored.
        if (fragment.getId() == getFragmentContainerId() && fragment != getMainFragment()) {
            registerFragment(fragment);
        }
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        // On first creation the main fragment is built and registered before the layout exists.
        // After recreation the fragment manager restores it, and the attach callback registers it
        // instead.
        if (savedInstanceState == null) {
            Fragment fragment = (Fragment) createMainFragment();
            if (fragment != null) {
                registerFragment(fragment);
            }
        }

        setContentView(getContentLayoutResId());

        contentView2 = findViewById(getFragmentContainerId());
        appBarLayout = findViewById(R.id.appBarLayout);

        // In multi fragment mode this activity starts MultiFragmentActivity and finishes, so the
        // main fragment created above is never added.
        if (FragmentMode.isMultiFragmentMode()) {
            getLogger().log(".onCreateGuarded() cfg change -> switch to multi fragment mode", true);
            Intent intent = new Intent();
            intent.setClass(this, MultiFragmentActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        if (getLogger().extLogEnabled()) getLogger().debug(".onCreateGuarded() savedInstanceState: " + savedInstanceState);
        // The fragment is added only on first creation, because restored state already contains
        // it; the two int extras are copied from the intent into its arguments before the commit.
        if (savedInstanceState == null) {
            BaseFragmentHost fragment = getMainFragment();
            if (fragment != null) {
                putFragmentExtra(fragment, "atws.intent.counter");
                putFragmentExtra(fragment, "atws.intent.counter.delegate");
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(getFragmentContainerId(), fragment.getFragment4())
                        .commit();
            }
        }
    }

    public final void putFragmentExtra(BaseFragmentHost fragment, String atwsIntentCounter) {
        // Despite the parameter name, any int extra key can be copied this way, and it goes into
        // the arguments of the fragment returned by getFragment4.
        copyIntExtraToArguments(atwsIntentCounter, fragment.getFragment4());
    }

    public void changeFragment(Class aClass, Bundle args) {
        changeFragmentInternal(aClass, args, false);
    }

    public void changeFragmentInternal(Class<?> fragmentClass, Bundle args, boolean addToBackStack) {
        boolean verboseLoggingEnabled = getLogger().extLogEnabled();
        if (verboseLoggingEnabled)
            getLogger().debug(".changeFragment() fragmentClass=" + fragmentClass);
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            List fragments = fragmentManager.getFragments();
            int fragmentsSize = fragments.size();
            if (verboseLoggingEnabled)
                getLogger().debug(".changeFragment() fragments[size=" + fragmentsSize + "]=" + fragments);

            Fragment rootFragment = fragmentManager.findFragmentById(getFragmentContainerId());
            if (verboseLoggingEnabled)
                getLogger().debug(".changeFragment() fragment=" + rootFragment);

            // This is a three-way value: null means the container already holds the same class,
            // false means the container is empty so the fragment is added, and true means a
            // different class is replaced. For example, with A shown, a request for A gives null
            // and a request for B gives true.
            Boolean replace = null;

            if (rootFragment == null) {
                replace = false;
            } else {
                boolean sameClass = rootFragment.getClass().equals(fragmentClass);
                if (verboseLoggingEnabled)
                    getLogger().debug(".changeFragment() sameClass=" + sameClass);

                if (!sameClass) {
                    replace = true;
                }
            }

            if (verboseLoggingEnabled)
                getLogger().debug(".changeFragment() replace=" + replace);

            if (replace != null) {
                // Toolbar items and dialogs that belong to the outgoing fragment are removed
                // before the new fragment is built.
                clearToolbar();
                removeDialogs();

                // newInstance needs an accessible no-argument constructor. If creation fails, the
                // exception is caught by the catch below and only logged, and the container stays
                // unchanged.
                Fragment fragment = (Fragment) fragmentClass.newInstance();
                if (verboseLoggingEnabled)
                    getLogger().debug(".changeFragment() new fragment created: " + fragment);
                fragment.setArguments(args);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (replace) {
                    if (verboseLoggingEnabled)
                        getLogger().debug(".changeFragment() replace fragment in transaction: " + fragment);
                    // updateSubscriptionState(true) is called only when replacing, not when adding
                    // to an empty container.
                    updateSubscriptionState(true);
                    transaction.replace(getFragmentContainerId(), fragment);
                } else {
                    if (verboseLoggingEnabled)
                        getLogger().debug(".changeFragment() add fragment to transaction: " + fragment);
                    transaction.add(getFragmentContainerId(), fragment);
                }

                if (addToBackStack) {
                    transaction.addToBackStack(null);
                }

                transaction.commit();

                // Running the commit at once means the attach and resume callbacks have already
                // registered the new fragment when onFragmentChanged runs.
                fragmentManager.executePendingTransactions();
                onFragmentChanged(replace);
            } else {
                if (verboseLoggingEnabled) getLogger().debug(".changeFragment() no rootFragment change needed");
                // For the same class no new instance is made; the arguments go to the existing
                // fragment through canRestoreState, and only if it is a BaseFragmentHost.
                if (rootFragment instanceof BaseFragmentHost) {
                    if (verboseLoggingEnabled)
                        getLogger().debug(".changeFragment() rootFragment instanceof IBaseFragment and will be reconfigured");
                    ((BaseFragmentHost) rootFragment).canRestoreState(this, args);
                }
            }
        } catch (Exception e) {
            getLogger().err("changeFragment(). Error creating new Fragment " + fragmentClass + ": " + e, e);
        }
    }

    public void onFragmentChanged(Boolean wasChanged) {
        BaseActivity.updateIconsVisibilityOnUi(this);
    }

    @Override
    public void setMessageHandler(BulletinsMessageHandler messageHandlerArg) {
        super.setMessageHandler(messageHandlerArg);
        if (getMainFragment() != null) {
            getMainFragment().handleBulletin(messageHandlerArg);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        BaseFragmentHost mainFragment = getCurrentMainFragment();
        // If the main fragment supplies no dialog, the base class creates one and its id is not
        // tracked. Ids of fragment dialogs are queued so removeDialogs can dismiss them on the
        // next fragment change.
        Dialog dialog = mainFragment == null ? null : mainFragment.createDialog(id, args, this);
        if (dialog == null) {
            dialog = super.onCreateDialog(id, args);
        } else {
            dialogIds.add(id);
        }
        return dialog;
    }

    /**
     * Dialog creation and preparation go through this method, so an override can send them to a
     * fragment other than the main one.
     */
    public BaseFragmentHost getCurrentMainFragment() {
        return getMainFragment();
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        BaseFragmentHost mainFragment = getCurrentMainFragment();
        if (mainFragment != null) {
            // The fragment acts on the dialog before the base class prepares it.
            mainFragment.onDialogAction(id, dialog, args);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data) {
        super.onActivityResultGuarded2(requestCode, resultCode, data);
        BaseFragmentHost mainFragment = getMainFragment();
        if (mainFragment != null) {
            mainFragment.onActivityResult2(requestCode, resultCode, data);
        } else {
            getLogger().warning(".onActivityResultGuarded fragment is null");
        }
    }

    @Override
    public void setNavDrawable(final TwsToolbar.NavDefaultDrawable navDefaultDrawableResourceId) {
        for (TwsToolbar toolbar : getToolbars()) {
            if (toolbar != null) {
                toolbar.setNavigationType(navDefaultDrawableResourceId);
            }
        }
    }

    /** The header shows the title with the subtitle under it (none when the subtitle is null). */
    public void setHeader(String title, String subtitle) {
        for (TwsToolbar toolbar : getToolbars()) {
            toolbar.setTitleText(title);
            toolbar.setSubtitle(subtitle);
        }
    }

    @Override
    public void setHeader(String titleArg, int layoutId) {
        for (TwsToolbar toolbar : getToolbars()) {
            // A header view is inflated for each toolbar only when layoutId is non-zero and
            // differs from the stored one. toolbarTitleLayoutId is updated after the loop, so
            // every toolbar in the same call passes the check; titleIsTextView reflects the last
            // inflated view.
            if (layoutId != 0 && toolbarTitleLayoutId != layoutId) {
                View headerView = getLayoutInflater().inflate(layoutId, null);
                titleIsTextView = headerView instanceof TextView;
                toolbar.setHeaderView(headerView);
            }

            if (titleIsTextView) {
                toolbar.setTitleText(titleArg);
            }
        }
        // With no toolbars the stored layout id is left unchanged. A layoutId of 0 is stored, so a
        // later call with a real layout inflates it again.
        if (getToolbars().isEmpty()) {
            return;
        }
        toolbarTitleLayoutId = layoutId;
    }

    @Override
    public int getHeaderLayoutRes() {
        return getWindowTitleLayout();
    }

    /**
     * The header layout under the name some screens override.
     */
    public int getWindowTitleLayout() {
        return R.layout.window_title_base_single_fragment;
    }

    @Override
    public List findToolbarItems(String layoutTagArg) {
        List res = new ArrayList();

        for (TwsToolbar toolbar : getToolbars()) {
            if (toolbar != null) {
                View view = toolbar.findViewWithTag(layoutTagArg);

                if (view != null) {
                    res.add(view);
                }
            }
        }

        return res;
    }

    public void removeDialogs() {
        for (Integer dialogId : (Queue<Integer>) this.dialogIds) {
            // Each queued id is removed, and the queue is then cleared even if some ids were
            // already gone.
            removeDialog(dialogId);
        }
        dialogIds.clear();
    }

    @Override
    public List loadItems(int resourceToLoad, int visibleResourceId, int goneResourceId, int invisibleResourceId, int placeToPut, int imageResourceIdentifier, String layoutTag) {
        List res = new ArrayList();
        for (TwsToolbar toolbar : getToolbars()) {
            // Inflating with the toolbar as parent but without attaching gives the view the
            // toolbar's layout params; loadItem then places it. One view per toolbar is returned
            // and tracked.
            View view = getLayoutInflater().inflate(resourceToLoad, toolbar, false);
            view.setTag(layoutTag);
            toolbar.loadItem(view, visibleResourceId, goneResourceId, invisibleResourceId, placeToPut, imageResourceIdentifier);
            toolbarViews.add(view);
            res.add(view);
        }
        return res;
    }

    /**
     * The toolbars show the state of the main fragment again (the refresh of onSearchReset).
     */
    public void invalidateToolbar() {
        onSearchReset();
    }

    @Override
    public void onSearchReset() {
        BaseFragmentHost mainFragment = getMainFragment();
        if (mainFragment != null) {
            // ToolbarHelper.applyToolbarState takes the toolbar state from the main fragment;
            // without one, only a warning is logged.
            ToolbarHelper.applyToolbarState(getToolbars(), this, mainFragment);
        } else {
            getLogger().warning(".refreshToolbar failed, fragment was null inside " + FragmentHostActivity.class.getName());
        }
    }

    @Override
    public List createItems(int resourceToLoad, int visibleResourceId, int goneResourceId, int invisibleResourceId, int placeToPut, int imageResourceIdentifier, String title) {
        List res = new ArrayList();
        for (TwsToolbar toolbar : getToolbars()) {
            View view = getLayoutInflater().inflate(resourceToLoad, toolbar, false);
            // The title becomes the view's tag, which onSearchChanged and findToolbarItems match
            // against.
            view.setTag(title);
            toolbar.createItem(view, visibleResourceId, goneResourceId, invisibleResourceId, placeToPut, imageResourceIdentifier);
            toolbarViews.add(view);
            res.add(view);
        }
        return res;
    }

    @Override
    public List getItemsForPage(int resourceId) {
        ArrayList res = new ArrayList();
        for (TwsToolbar toolbar : getToolbars()) {
            if (toolbar != null) {
                View view = toolbar.findViewById(resourceId);

                if (view != null) {
                    res.add(view);
                }
            }
        }

        return res;
    }

    @Override
    public void onPermissionsResult(boolean isGrantedPermission) {
        FragmentManager manager = this.getSupportFragmentManager();
        for (Fragment fragment : manager.getFragments()) {
            // unwrap NavHostFragment to its primary navigation fragment
            if (fragment instanceof NavHostFragment) {
                // A NavHostFragment is replaced by its primary navigation fragment. If that is
                // null, the instanceof check fails and the entry is skipped. Only this manager's
                // top-level fragments are visited.
                fragment = fragment.getChildFragmentManager().getPrimaryNavigationFragment();
            }

            if (fragment instanceof BaseFragmentHost) {
                BaseFragmentHost baseFragment = (BaseFragmentHost) fragment;
                baseFragment.handlePermissionsResult(isGrantedPermission);
            }
        }
    }

    public void popBackStackAll() {
        FragmentManager mng = getSupportFragmentManager();
        if (mng.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = mng.getBackStackEntryAt(0);
            // Popping inclusively down to the first entry empties the whole back stack; with an
            // empty stack nothing happens.
            mng.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void saveFragmentAndChange(Class fragmentClass, Bundle args) {
        // Needs a main fragment. Its class and arguments are recorded before changeFragment
        // replaces it.
        Fragment fragment = getMainFragment().getFragment4();
        lastFragmentArgs = new Pair(fragment.getClass(), fragment.getArguments());
        changeFragment(fragmentClass, args);
    }

    public void restorePendingFragment() {
        if (lastFragmentArgs != null) {
            // lastFragmentArgs is not cleared, so each call returns to the same saved fragment. If
            // that class is already shown, changeFragment only reconfigures it with the saved
            // arguments.
            changeFragment((Class) lastFragmentArgs.first, (Bundle) lastFragmentArgs.second);
        }
    }

    @Override
    public boolean isReady() {
        BaseFragmentHost mainFragment = getMainFragment();
        // Readiness comes from the main fragment when there is one, and from the base class
        // otherwise.
        return mainFragment != null ? mainFragment.isFragmentReady() : super.isReady();
    }

    @Override
    public boolean shouldShowMenu() {
        if (mainFragment instanceof ConfigMenuSupport) {
            return ((ConfigMenuSupport) mainFragment).shouldShowMenu();
        }
        return ConfigMenuSupport.super.shouldShowMenu();
    }

    @Override
    public boolean supportsConfigMenu() {
        if (mainFragment instanceof ConfigMenuSupport) {
            return ((ConfigMenuSupport) mainFragment).supportsConfigMenu();
        }
        return ConfigMenuSupport.super.supportsConfigMenu();
    }

    @Override
    public BaseSubscription getSubscription4() {
        BaseSubscription subscription = getCurrentSubscription();
        // While getCurrentSubscription returns null, every call creates a new
        // SingleFragmentActivitySubscription.
        return subscription == null ? new SingleFragmentActivitySubscription(getSubscriptionCallbacks()) : subscription;
    }

    @Override
    public List getMenuItems() {
        if (mainFragment instanceof ConfigMenuSupport) {
            return ((ConfigMenuSupport) mainFragment).getMenuItems();
        }
        return ConfigMenuSupport.super.getMenuItems();
    }

    @Override
    public List getFragmentList() {
        // Lists fragments depth-first with children before their parent: if F has child C and C
        // has child G, the result is [G, C, F].
        List fragments = super.getFragmentList();
        // Order them like [children of frag][frag][children of frag2][frag2]
        List<Fragment> res = new ArrayList<>();
        if (CommonUtils2.isNotEmpty(fragments)) {
            for (Fragment fragment : (List<Fragment>) fragments) {
                res.addAll(collectChildFragments(fragment));
                res.add(fragment);
            }
        }
        return res;
    }

    public final List collectChildFragments(Fragment parentFragment) {
        List res = new ArrayList<>();
        // A fragment that is not added contributes no children, because its child manager is not
        // read.
        FragmentManager cfm = parentFragment.isAdded() ? parentFragment.getChildFragmentManager() : null;
        List<Fragment> childFragments = cfm == null ? null : cfm.getFragments();
        if (CommonUtils2.isNotEmpty(childFragments)) {
            for (Fragment fragment : childFragments) {
                res.addAll(collectChildFragments(fragment));
                res.add(fragment);
            }
        }
        return res;
    }

    @Override
    public boolean isImpactApp() {
        // Returns true only when the base class says so and the main fragment implements
        // IImpactAppProvider and also returns true.
        if (super.isImpactApp()) {
            BaseFragmentHost f = getMainFragment();
            if (f instanceof RootContainerActivity.IImpactAppProvider)
                return ((RootContainerActivity.IImpactAppProvider) f).isImpactApp();
        }
        return false;
    }

    @Override
    public boolean isDeviceAllowed() {
        DefaultFlags i = getMainFragment();
        // With no main fragment, the base class alone decides; otherwise both must allow the
        // device.
        return super.isDeviceAllowed() && (i == null || i.isDeviceAllowed());
    }

    @Override
    public ArrayList loadItemsByKey(int resourceId, int idRes, String tag) {
        ArrayList res = new ArrayList();
        for (TwsToolbar toolbar : getToolbars()) {
            ImageView img = (ImageView) getLayoutInflater().inflate(R.layout.window_title_tool, toolbar, false);
            // An idRes of -1 keeps whatever id the inflated layout already has.
            if (idRes != -1) {
                img.setId(idRes);
            }
            img.setImageResource(resourceId);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int padding = toolbar.getItemPadding();
            img.setPadding(padding, padding, padding, padding);
            img.setTag(tag);
            // Each image is a square of the toolbar's item size, placed at the end with the
            // toolbar's item padding, and tracked for removal.
            toolbar.addToolbarItem(img, toolbar.getItemSize(), toolbar.getItemSize(), Gravity.END);
            toolbarViews.add(img);
            res.add(img);
        }
        return res;
    }

}
