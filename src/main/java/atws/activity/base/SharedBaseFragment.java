package atws.activity.base;

import app.logging.Logger;

import app.nav.AppFacade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.locale.LanguageManager;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.subscription.NamedSubscription;

import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.FragmentState;
import atws.shared.activity.base.ContractDetailsHost;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import java.text.ParseException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

import utils.CommonUtils2;
import utils.PrefixedLogger2;

/**
 * Base fragment for the app's screens. The final lifecycle callbacks catch and log every Throwable
 * instead of rethrowing it, and they run the subclass "Guarded" hooks only while isActivityAlive()
 * is true. Subclasses therefore must not rely on a hook having run.
 */
@SuppressWarnings("unchecked")
public abstract class SharedBaseFragment<T extends BaseSubscription> extends Fragment implements BaseFragmentHost,
    ContractDetailsHost,
    NamedSubscription {

  /**
   * This is built during construction, before any subclass field is assigned, so
   * getSubscriptionName() must not depend on subclass state.
   */
  public final Logger logger = new PrefixedLogger2(getSubscriptionName() + "@" + Integer.toHexString(System.identityHashCode(this)));
  public final FragmentState lifecycleHelper = new FragmentState(this, logger);
  public BaseSubscription.SubscriptionKey subscriptionKey;
  public Bundle savedState;
  public T subscription;
  public boolean destroyed;
  public boolean stopped;
  public ToolbarHelper m_parentListener;
  public BaseFragmentLogic fragmentHelper;
  public ViewGroup rootView;
  public RoRwSwitchLogic switchLogic;
  /**
   * Shared by every instance. nextId() is atomic, so ids start at 1 and are never handed out
   * twice, even across threads.
   */
  public static final AtomicInteger idCounter = new AtomicInteger(0);

  public static int nextId() {
    return idCounter.incrementAndGet();
  }


  /**
   * Throws between construction and onAttach, after onDetach, and when onAttach skipped setup
   * because the activity was not alive.
   */
  @Override public RoRwSwitchLogic getSwitchLogic() {
    if (switchLogic == null) {
      throw new IllegalStateException("RoRw switch logic was not initialized");
    }
    return switchLogic;
  }

  /**
   * The contract details screens (ContractDetailsHost of atws.activity.contractdetails) ask for the
   * switch logic under this name.
   */
  public RoRwSwitchLogic getTable() {
    return getSwitchLogic();
  }

  /** What starts the screens this one opens: the switch logic. */
  public RoRwSwitchLogic getActivityStarter() {
    return getSwitchLogic();
  }

  /** The switch logic, as the screens that this one opens are given it. */
  public RoRwSwitchLogic navigationOrigin() {
    return getSwitchLogic();
  }

  @Override public FragmentActivity getHostActivity() {
    return fragmentHelper.getHostActivity();
  }

  @Override public boolean handleBulletin(BulletinsMessageHandler handler) {
    return false;
  }

  public void onReleaseResources() {

  }

  /** The view this fragment put on screen, or null before it is created. */
  public ViewGroup getContainer() {
    return rootView;
  }

  public void clearRootView() {
    rootView = null;
  }

  /**
   * Looks for the dialog in the bottom sheet fragments of the parent fragment manager.
   */
  @Override public Dialog createDialog(int id, Bundle b, Activity activity) {
    if (isAdded()) {
      List<Fragment> fragments = getParentFragmentManager().getFragments();
      return findDialogInFragments(fragments, id, b, activity);
    }
    return null;
  }

  /**
   * Returns the first non-null dialog. Only fragments that are both bottom sheets and
   * BaseFragmentHost are asked, in list order. A null or empty list gives null.
   */
  public Dialog findDialogInFragments(List fragments, int id, Bundle b, Activity activity) {
    if (CommonUtils2.isCollectionEmpty(fragments)) {
      return null;
    }
    for (Object fragmentObject : fragments) {
      Fragment fragment = (Fragment) fragmentObject;
      if (fragment instanceof TwsBottomSheetDialogFragment && fragment instanceof BaseFragmentHost) {
        Dialog hostDialog = ((BaseFragmentHost) fragment).createDialog(id, b, activity);
        if (hostDialog != null) {
          return hostDialog;
        }
      }
    }
    return null;
  }

  /**
   * switchLogic is nulled afterwards, so a second call does not release it again.
   * fragmentHelper.onAttachHook() runs on every call, though.
   */
  public final void releaseSubscriptions() {
    if (fragmentHelper != null) {
      fragmentHelper.onAttachHook();
    }
    if (switchLogic != null) {
      switchLogic.release();
    }
    switchLogic = null;
  }

  /**
   * The destroyed flag makes this run once per onCreate. onCreate clears the flag again when it
   * builds a new helper.
   */
  private void releaseHelper() {
    if (destroyed) {
      return;
    }
    destroyed = true;
    // fragmentHelper exists only if onCreate saw a live activity. Otherwise neither
    // onReleaseResources() nor detach runs.
    if (fragmentHelper != null) {
      onReleaseResources();
      fragmentHelper.detachSubscription();
    }
  }

  public void onRefreshed() {

  }

  /**
   * Called when picture-in-picture mode ends while the fragment is stopped.
   */
  public void onEnteredPip() {
  }

  /**
   * Called when picture-in-picture mode ends while the fragment is not stopped.
   */
  public void onExitedPip() {

  }

  public void onStopGuarded() {

  }

  /** The stop step of the screens that take it under this name; it runs the onStopGuarded hook. */
  public void onStopGuarded2() {
    onStopGuarded();
  }

  public void onResumeGuarded() {

  }

  /**
   * Called by the fragment logic when the fragment is hidden (paused), after its state was saved.
   */
  public void onPauseGuarded() {

  }

  /**
   * Called by the fragment logic as the last step of showing the fragment, after the subscription
   * and the toolbar were updated.
   */
  public void onPostResumeGuarded() {

  }

  /**
   * Called from onResume() when the activity is alive and the fragment is visible.
   */
  public abstract void onFragmentVisible();

  /** Called after onFragmentVisible, each time the fragment is shown to the user. */
  public void onFragmentShown() {
  }

  /** Called from onPause, each time the fragment stops being shown. */
  public void onFragmentHidden() {
  }

  public void onAttachGuarded2(Context context) {
    onAttachGuarded(context);
  }

  /**
   * The attach hook under the name some screens override.
   */
  public void onAttachGuarded(Context context) {

  }

  public void onCreateGuarded2(Bundle savedInstanceState) throws JSONException {
    onCreateGuarded(savedInstanceState);
  }

  /**
   * The create hook under the name some screens override.
   */
  public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {

  }

  /**
   * Creates the content view that gets wrapped into the root view. Screens override this or
   * onCreateViewGuarded.
   */
  public View createContentView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) throws ParseException, JSONException {
    return onCreateViewGuarded(inflater, container, savedInstanceState);
  }

  /**
   * The content view under the name some screens override; a screen that overrides neither this nor
   * createContentView has no content to show.
   */
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws ParseException, JSONException {
    throw new IllegalStateException(getClass().getName() + " creates no content view");
  }

  /**
   * The order is: subclass state is written first, then the subscription is paused, then the state
   * is marked saved.
   */
  public void saveInstanceState(Bundle outState) {
    saveState(outState);
    if (fragmentHelper != null) {
      fragmentHelper.pauseSubscription();
    }
    lifecycleHelper.onSaveInstanceState();
  }

  /**
   * The activity passes the results of the activities it started to its main fragment here.
   */
  @Override public void onActivityResult2(int requestCode, int resultCode, Intent data) {
    onActivityResultGuarded2(requestCode, resultCode, data);
  }

  /**
   * The result hook under the names some screens override.
   */
  public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data) {
    onActivityResultGuarded(requestCode, resultCode, data);
  }

  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
  }

  public void saveState(Bundle outState) {
    onSaveInstanceStateGuarded(outState);
  }

  /**
   * The save hook under the name some screens override.
   */
  public void onSaveInstanceStateGuarded(Bundle outState) {
  }

  /**
   * The content view has just been created, before it is wrapped into the root view.
   */
  public void onContentCreated(Bundle savedInstanceState) {
  }

  /**
   * The host asks the screen to refresh: true when the screen did.
   */
  public boolean onRefreshRequested() {
    return false;
  }

  /**
   * The host activity is finishing.
   */
  public void onFinishHook() {
  }

  /**
   * Callback method called when the view for this fragment is created (onViewCreated() is executed).
   */
  public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
  }

  @Override public Bundle getSavedState() {
    return savedState;
  }

  public void restoreState(Bundle savedInstanceState) {
  }

  public void readInstanceState(Bundle savedInstanceState) {
  }

  public ViewGroup getRootView() {
    return rootView;
  }

  /**
   * Precedence: first the cached field, then a subscription already registered under this
   * fragment's key (unless shouldReuseSubscription() says no), then a new one. The result is
   * cached, so later calls ignore extraKeyOrdering.
   */
  public final T getOrCreateSubscription(Object... extraKeyOrdering) {
    if (subscription != null)
      return subscription;

    subscription = findSubscription();
    if (subscription != null && !shouldReuseSubscription()) {
      subscription = null;
    }
    if (subscription == null) {
      subscription = (T) createSubscription(getSubscriptionCallbacks(), extraKeyOrdering);
    }
    return subscription;
  }

  @Override public final T getSubscription() {
    return subscription;
  }

  /** The subscription, found or created with these key extras as getOrCreateSubscription does. */
  public final T getSubscription(Object... extraKeyOrdering) {
    return getOrCreateSubscription(extraKeyOrdering);
  }

  /**
   * The subscription, found or created as getOrCreateSubscription does; throws if there is none.
   */
  public final T requireSubscription() {
    if (getOrCreateSubscription() == null) {
      throw new IllegalStateException("No subscription for " + this);
    }
    return subscription;
  }

  /**
   * The subscription under the name some screens read it: the one the fragment holds, null before
   * it has one.
   */
  public final T typedSubscription() {
    return getSubscription();
  }

  /** The subscription, found or created as getOrCreateSubscription does (screens call it to create it early). */
  public T subscription() {
    return getOrCreateSubscription();
  }

  /** The subscription the fragment holds; null before it has one (none is made here). */
  public final T existingSubscription() {
    return getSubscription();
  }

  public T getSubscription4() {
    return getSubscription();
  }

  /**
   * The subscription, found or created as getOrCreateSubscription does, under the names some
   * screens use.
   */
  public final T obtainSubscription() {
    return getOrCreateSubscription();
  }

  public final T ensureSubscription() {
    return getOrCreateSubscription();
  }

  /**
   * Finds or creates the subscription as getOrCreateSubscription does; screens call it when they
   * are created.
   */
  public final T initSubscription() {
    return getOrCreateSubscription();
  }

  /**
   * The host activity while the fragment is resumed and added with a view, else null (see
   * BaseFragmentLogic.safeActivityOf).
   */
  public final FragmentActivity getSafeActivity() {
    return BaseFragmentLogic.safeActivityOf(this);
  }

  public final void setSubscription(BaseSubscription sub) {
    subscription = (T) sub;
  }

  public final T findSubscription() {
    return (T) AppFacade.instance().findSubscription(getSubscriptionCallbacks());
  }

  public boolean shouldReuseSubscription() {
    return true;
  }

  public final void setupView(View view) {
    if (!shouldUseCustomLayout()) {
      BaseUIUtil.setupDefaultView(view);
    }
  }

  /**
   * Creates the fragment's subscription. Screens override this or one of the older names below; a
   * screen that overrides none has no subscription to create.
   */
  public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... extraKeyOrdering) {
    return createModel(subscriptionKey, extraKeyOrdering);
  }

  public BaseSubscription createModel(BaseSubscription.SubscriptionKey subscriptionKey, Object... extraKeyOrdering) {
    return createPresenter(subscriptionKey, extraKeyOrdering);
  }

  public BaseSubscription createPresenter(BaseSubscription.SubscriptionKey subscriptionKey, Object... extraKeyOrdering) {
    throw new IllegalStateException(getClass().getName() + " creates no subscription");
  }

  @Override public boolean onDialogAction(int requestCode, Dialog d, Bundle b) {
    return false;
  }

  public void showDialogById(int id) {
    Activity activity = getActivity();
    if (activity != null) {
      activity.showDialog(id);
    }
  }

  public void showDialogWithBundle(int id, Bundle b) {
    Activity activity = getActivity();
    if (activity != null) {
      activity.showDialog(id, b);
    }
  }

  public void onViewVisibility(View view, boolean visible) {
    if (fragmentHelper != null) {
      fragmentHelper.attachView(view, visible);
    }
  }

  public void logLifecycle(String message) {
    BaseFragmentLogic.logState(this, message);
  }

  /**
   * Before onCreateView or after onDestroyView there is no root view. This logs with a stack trace
   * and returns null.
   */
  @Override public View findViewById(int id) {
    if (rootView != null) {
      return rootView.findViewById(id);
    }
    getLog().err(".findViewById Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
    return null;
  }

  @Override public BaseFragmentLogic getFooter() {
    return fragmentHelper;
  }

  /**
   * Returns false, and never runs the runnable, when there is no host activity.
   */
  public final boolean postToUi(Runnable runnable) {
    Activity activity = getHostActivity();
    if (activity != null) {
      activity.runOnUiThread(runnable);
      return true;
    }
    return false;
  }

  /**
   * Only fragments implementing ListenerList treat being hidden as invisible. All others always
   * count as visible.
   */
  public boolean isVisibleToUser() {
    return !(this instanceof ListenerList && isHidden());
  }

  /**
   * Also false when createAccountLogic() returns null.
   */
  public final boolean isActivityAlive() {
    ActivityStateMask logic = createAccountLogic();
    return logic != null && logic.isAlive();
  }

  public boolean isDestroyedFlag() {
    return destroyed;
  }

  /**
   * Returns whether custom layout is used for this fragment.
   */
  public boolean shouldUseCustomLayout() {
    return false;
  }

  /**
   * Returning false allows the two-pane layout on large tablets.
   */
  public boolean shouldWrapView() {
    return true;
  }

  public ToolbarHelper getParentListener() {
    return m_parentListener;
  }

  public ToolbarHelper getToolbarHelper() {
    return getParentListener();
  }

  public int getLayoutId() {
    return LayoutIds.account_chooser_item;
  }

  /**
   * Throws when there is no root view. Also throws (per View.requireViewById) when the id is not
   * found.
   */
  public View requireViewById(int id) {
    Objects.requireNonNull(rootView);
    return rootView.requireViewById(id);
  }

  @Override public Fragment getFragment4() {
    return this;
  }

  @Override public void onHostStateChanged(boolean start) {
    for (Fragment fragment : getChildFragmentManager().getFragments()) {
      if (fragment instanceof BaseFragmentHost) {
        ((BaseFragmentHost) fragment).onHostStateChanged(start);
      }
    }
  }

  /**
   * A screen that shows its own progress overrides this; by default the loading state is passed to
   * the direct child fragments that are BaseFragmentHost. A fragment that is not added has none.
   */
  @Override public void setLoading(boolean loading) {
    if (!isAdded()) {
      return;
    }
    for (Fragment fragment : getChildFragmentManager().getFragments()) {
      if (fragment instanceof BaseFragmentHost) {
        ((BaseFragmentHost) fragment).setLoading(loading);
      }
    }
  }

  public abstract boolean hasRightPane();

  /**
   * Returns subscription key, corresponding to our activity
   */
  public BaseSubscription.SubscriptionKey getSubscriptionKeyForActivity() {
    Activity activity = getActivity();
    return activity instanceof RequestCodeHost ? ((RequestCodeHost) activity).getSubscriptionCallbacks() : null;
  }

  public BaseSubscription.SubscriptionKey getSubscriptionKey(String clazzName, BaseSubscription.SubscriptionKey parentKey, int order) {
    // An order of -1 means "no counter" and sorts last. For example, -1 becomes Integer.MAX_VALUE,
    // while 3 stays 3.
    return order == -1 ? new BaseSubscription.SubscriptionKey(clazzName, parentKey, Integer.MAX_VALUE, getProcessPriority()) : new BaseSubscription.SubscriptionKey(clazzName, parentKey, order, getProcessPriority());
  }

  public BaseFragmentLogic createSharedLogic() {
    return createFragmentHelper();
  }

  /**
   * The fragment logic under the name some screens override.
   */
  public BaseFragmentLogic createFragmentHelper() {
    return new BaseFragmentLogic(this, lifecycleHelper);
  }

  public RoRwSwitchLogic createSwitchLogic() {
    return createRoRwSwitchLogic();
  }

  /**
   * The switch logic under the name some screens override.
   */
  public RoRwSwitchLogic createRoRwSwitchLogic() {
    return new RoRwSwitchLogic(this);
  }

  /**
   * The key is computed once and cached. The counter in the fragment arguments wins over the one
   * in the activity intent. Without an activity, an error is reported and the key gets a null
   * parent.
   */
  @Override public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
    if (subscriptionKey == null) {
      Bundle arguments = getArguments();
      int order = arguments != null ? arguments.getInt("atws.intent.counter", -1) : -1;
      Activity activity = getActivity();
      if (activity == null) {
        getLog().reportError(new IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation. Fragment: " + this));
      }
      // the fragment arguments take precedence over the activity intent
      if (order == -1 && activity != null) {
        order = activity.getIntent().getIntExtra("atws.intent.counter", -1);
      }
      subscriptionKey = getSubscriptionKey(getClass().getName(), getSubscriptionKeyForActivity(), order);
    }
    return subscriptionKey;
  }

  /** The key of this screen's subscription, for the subscriptions the screen creates. */
  public BaseSubscription.SubscriptionKey createSubscriptionKey() {
    return getSubscriptionCallbacks();
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    logLifecycle("onActivityCreated()");
    super.onActivityCreated(savedInstanceState);
    if (isActivityAlive()) {
      try {
        onActivityCreatedGuarded(savedInstanceState);
      } catch (Exception e) {
        getLog().err(".onActivityCreated Error in onActivityCreatedGuarded() on " + this + " : " + e, e);
      }
    }
  }

  /** The host activity finished its creation; the fragment's view exists. */
  public void onActivityCreatedGuarded(Bundle savedInstanceState) {
  }

  @Override public void onAttach(Context context) {
    logLifecycle("onAttach()");
    super.onAttach(context);
    // Attach bookkeeping, switch logic and the toolbar listener are set up only for a live
    // activity. A failure in them is logged and the attach goes on.
    if (isActivityAlive()) {
      try {
        lifecycleHelper.markAttached();
        switchLogic = createSwitchLogic();
        if (context instanceof ToolbarHelper) {
          m_parentListener = (ToolbarHelper) context;
        }
        onAttachGuarded2(context);
        logLifecycle("onAttachGuarded()");
      } catch (Throwable e) {
        getLog().err(".onAttach Error in onAttachGuarded() on " + this + " : " + e, e);
      }
    }
  }

  @Override public final void onCreate(Bundle savedInstanceState) {
    logLifecycle("onCreate()");
    LanguageManager.onFragmentCreated(this);
    try {
      // The saved state is exposed before super.onCreate, so subclasses can read it there and in
      // readInstanceState().
      savedState = savedInstanceState;
      readInstanceState(savedInstanceState);
      super.onCreate(savedInstanceState);
      if (isActivityAlive()) {
        // A new helper and a cleared destroyed flag let releaseHelper() run again for this
        // creation.
        fragmentHelper = createSharedLogic();
        destroyed = false;
        lifecycleHelper.onCreate();
        onCreateGuarded2(savedInstanceState);
        logLifecycle("onCreateGuarded()");
      }
    } catch (Throwable e) {
      // This goes to android.util.Log rather than getLog().
      Log.e("aTws", "Error in onCreate() on " + this + " : " + e, e);
    }
  }

  @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    logLifecycle("onCreateView()");
    try {
      View view;
      if (isActivityAlive()) {
        view = createContentView(inflater, container, savedInstanceState);
        onContentCreated(savedInstanceState);
        // The two-pane layout is used only on large tablets when the subclass opts out of wrapping
        // and has a right pane. The content then takes the placeholder's position and layout
        // params.
        if (BaseUIUtil.isLargeTablet(getContext()) && !shouldWrapView() && hasRightPane()) {
          ViewGroup v7Container = (ViewGroup) inflater.inflate(LayoutIds.two_pane_fragment, container, false);
          ViewGroup twoPaneLayout = v7Container.findViewById(ViewIds.two_pane_layout);
          View rightPanePlaceholder = v7Container.findViewById(ViewIds.content_placeholder);
          ViewGroup.LayoutParams lp = rightPanePlaceholder.getLayoutParams();
          twoPaneLayout.removeView(rightPanePlaceholder);
          twoPaneLayout.addView(view, lp);
          rootView = v7Container;
        } else {
          FrameLayout fl = new FrameLayout(getContext());
          fl.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          // addView rejects a child that already has a parent, so the content is detached first.
          ViewParent p = view.getParent();
          if (p != null) {
            ((ViewGroup) p).removeView(view);
          }
          rootView = fl;
          fl.addView(view);
        }
        return rootView;
      } else {
        // For a dead activity an empty View is returned, not null. A thrown error falls through to
        // return null.
        getLog().warning(".onCreateView activityDestroyed for " + this + "; Returning empty view!");
        return new View(requireActivity());
      }
    } catch (Throwable e) {
      getLog().err(".onCreateView Error in onCreateView() on " + this + " : " + e, e);
    }
    return null;
  }

  @Override public void onDestroy() {
    logLifecycle("onDestroy()");
    // Resources and the subscription are released before the framework's own teardown.
    releaseHelper();
    super.onDestroy();
    lifecycleHelper.onDestroy();
  }

  @Override public void onDestroyView() {
    logLifecycle("onDestroyView()");
    // The view is marked destroyed before super.onDestroyView() runs.
    lifecycleHelper.markViewDestroyed();
    super.onDestroyView();
    try {
      clearRootView();
    } catch (Throwable e) {
      getLog().err("Error in onDestroyView() on " + this + " : " + e, e);
    }
  }

  @Override
  public void onDetach() {
    logLifecycle("onDetach()");
    // Subscriptions and the toolbar listener are dropped before the fragment loses its activity.
    releaseSubscriptions();
    m_parentListener = null;
    super.onDetach();
    lifecycleHelper.markDetached();
  }

  @Override public final void onPause() {
    logLifecycle("onPause()");
    super.onPause();
    if (fragmentHelper != null) {
      fragmentHelper.hide();
    }
    onFragmentHidden();

  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    // Both hooks run only when leaving picture-in-picture. The stopped flag decides which of the
    // two runs.
    if (stopped && !isInPictureInPictureMode) {
      onEnteredPip();
    }
    if (!stopped && !isInPictureInPictureMode) {
      onExitedPip();
    }
  }

  @Override public final void onResume() {
    logLifecycle("onResume()");
    try {
      LanguageManager.onFragmentResumed(this);
      super.onResume();
      // stopped is cleared and onFragmentVisible() called only for a live activity and a fragment
      // visible to the user.
      if (isActivityAlive()) {
        if (isVisibleToUser()) {
          stopped = false;

          if (fragmentHelper != null) {
            fragmentHelper.show();
          }
          onFragmentVisible();
          onFragmentShown();
        }
      } else {
        FragmentActivity activity = getActivity();
        // The warning is logged only when the host cannot go back, or when it is not a
        // RequestCodeHost.
        boolean b = activity instanceof RequestCodeHost ? !((RequestCodeHost) activity).canGoBack() : true;
        if (b) {
          getLog().warning(".onResume: not allowed to show: " + this);
        }
      }
    } catch (Throwable e) {
      getLog().err(".onResume Error in onResume() on " + this + " : " + e, e);
    }
  }

  @Override public final void onSaveInstanceState(Bundle outState) {
    logLifecycle("onSaveInstanceState()");
    try {
      // The subclass state is written into outState before the framework adds its own.
      saveInstanceState(outState);
      super.onSaveInstanceState(outState);
    } catch (Throwable e) {
      getLog().err("Error in onSaveInstanceState() on " + this + " : " + e, e);
    }
  }

  @Override public void onStart() {
    logLifecycle("onStart()");
    super.onStart();
  }

  @Override public void onStop() {
    logLifecycle("onStop()");
    super.onStop();
    if (fragmentHelper != null) {
      fragmentHelper.onShowHook();
    }
    if (isActivityAlive()) {
      try {
        onStopGuarded2();
      } catch (Throwable e) {
        getLog().err(".onStop Error in onStopGuarded() on " + this + " : " + e, e);
      }
    }
    // Set after the helper hook, so the hook still sees the previous value.
    stopped = true;
  }

  @Override public final void onViewCreated(View view, Bundle savedInstanceState) {
    logLifecycle("onViewCreated()");

    // This is marked before the try block, so it is recorded even if view setup throws.
    lifecycleHelper.markViewCreated();
    try {
      super.onViewCreated(view, savedInstanceState);
      if (isActivityAlive()) {
        setupView(view);
        onViewReady(view, savedInstanceState);
      } else {
        getLog().warning(".onViewCreated: activityDestroyed for " + this);
      }
    } catch (Throwable e) {
      getLog().err(".onViewCreated Error in onViewCreated() on " + this + " : " + e, e);
    }
  }

  @Override
  public void onViewStateRestored(Bundle bundle) {
    logLifecycle("onViewStateRestored()");
    try {
      super.onViewStateRestored(bundle);
      // A null activity ends in the catch block and is logged there.
      if (!getActivity().isDestroyed())
        restoreState(bundle);
      else
        getLog().warning(".onViewStateRestored: activityDestroyed for " + this);
    } catch (Throwable e) {
      getLog().err(".onViewStateRestored Error in onViewStateRestored() on " + this + " : " + e, e);
    }
  }

  /**
   * The name of the fragment in its logs and its subscription key. Screens give it under this name
   * or under one of the older names below; the first one a screen overrides is used, and a screen
   * that overrides none is named after its class. It runs while the fragment is being constructed
   * (see logger), so an override must not read the screen's own fields.
   */
  @Override public String getSubscriptionName() {
    return loggerName();
  }

  public String loggerName() {
    return getLogTag();
  }

  public String getLogTag() {
    return getFragmentName();
  }

  public String getFragmentName() {
    return getLogName();
  }

  public String getLogName() {
    return getScreenName();
  }

  public String getScreenName() {
    return getName();
  }

  public String getName() {
    return logTag();
  }

  public String logTag() {
    return getClass().getSimpleName();
  }

  public BaseSubscription.ProcessPriority getProcessPriority() {
    return BaseSubscription.ProcessPriority.NORMAL;
  }

  public abstract ActivityStateMask createAccountLogic();

  public final Logger getLog() {
    return logger;
  }

  public final Logger getLogger() {
    return getLog();
  }

  public final Logger logger() {
    return getLog();
  }

  @Override public FragmentState getModel2() {
    return lifecycleHelper;
  }
}
