/*
 * Base for bottom sheet dialog fragments. Each lifecycle callback logs itself and updates a
 * FragmentState, which is also the sheet's state model. onAttach creates a RoRwSwitchLogic that
 * onDetach releases, and onResume and onPause register and unregister the sheet with the control's
 * parameters sink. Subclasses supply content through a chain of overridable creation methods.
 * onCreateView themes that content and, for cancelable sheets, wraps it. On show the dialog is
 * fully expanded and its system bars restyled. Dismiss listeners run once per dismiss and are then
 * cleared.
 */
package atws.shared.ui;

import app.logging.Logger;

import app.resources.LayoutIds;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;

import atws.activity.base.BaseFragmentHost;
import atws.activity.base.BaseFragmentLogic;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContractDetailsHost;
import atws.shared.activity.base.FragmentState;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;
import atws.shared.util.ThemeUtils;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import control.Control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.PrefixedLogger2;

import app.subscription.NamedSubscription;

public abstract class TwsBottomSheetDialogFragment extends BottomSheetDialogFragment implements ContractDetailsHost, NamedSubscription {
    /**
     * Raw list of OnDismissListener. Being copy-on-write, iteration in onDismiss sees a snapshot,
     * so a listener may add listeners while it runs; those are cleared with the rest without being
     * called.
     */
    public final List dismissListeners = new CopyOnWriteArrayList<>();
    /**
     * Non-null only between onAttach and onDetach, unless createRorwSwitch returns null.
     */
    public RoRwSwitchLogic rorwSwitch;
    public final Logger logger = new PrefixedLogger2(getSubscriptionName() + "@" + hashCode());
    /**
     * Declared after logger because field initializers run in order and this one takes the logger.
     */
    public final FragmentState lifecycleHelper = new FragmentState(this, logger);
    /**
     * True when onCreate got a saved bundle, meaning the sheet is being recreated rather than
     * opened fresh.
     */
    public boolean hasSavedState;

    @Override
    public ActivityStateMask getModel2() {
        return lifecycleHelper;
    }

    /** The lifecycle state of this sheet (as getModel2). */
    public FragmentState fragmentState() {
        return lifecycleHelper;
    }

    public final Logger getLogger() {
        return logger;
    }

    /**
     * getLog and logger are final aliases of getLogger, so all three return the same instance.
     */
    public final Logger getLog() {
        return getLogger();
    }

    public final Logger logger() {
        return getLogger();
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
        // Each call builds a new key from the class name only, so the key says nothing about which
        // instance asked.
        return createSubscriptionId();
    }

    public BaseSubscription.SubscriptionKey createSubscriptionId() {
        return new BaseSubscription.SubscriptionKey(getClass().getName());
    }

    /**
     * The fragment behind the sheets that are a BaseFragmentHost.
     */
    public Fragment getFragment4() {
        // By default the sheet is its own fragment.
        return this;
    }

    /**
     * The name of the sheet in its logs. Sheets give it under this name or under one of the older
     * names below; the first one a sheet overrides is used, and a sheet that overrides none is
     * named after its class. It runs while the sheet is being constructed (see logger), so an
     * override must not read the sheet's own fields.
     */
    @Override
    public String getSubscriptionName() {
        // Each name below delegates to the next in the order written, ending at logTag.
        return loggerName();
    }

    public String loggerName() {
        return getLogTag();
    }

    public String getLogTag() {
        return getFragmentName();
    }

    public String getFragmentName() {
        return fragmentName();
    }

    public String fragmentName() {
        return getLogName();
    }

    public String getLogName() {
        return getScreenName();
    }

    public String getScreenName() {
        return subscriptionName();
    }

    public String subscriptionName() {
        return logTag();
    }

    public String logTag() {
        // End of the chain. Example: a sheet class FooSheet that overrides none of the names logs
        // as "FooSheet".
        return getClass().getSimpleName();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logLifecycle("onCreateView()");

        // Re-clones the inflater on a context carrying the theme overlays, so subclass content
        // inflates with them.
        inflater = inflater.cloneInContext(ThemeUtils.applyThemeOverlays(requireContext()));

        View content = createContentView(inflater, container, savedInstanceState);

        // Wrap the content into a container layout when the sheet is cancelable
        if (isCancelable()) {
            // Inflated unattached and added by hand, so the wrapper, not container, becomes
            // content's parent. Non-cancelable sheets return content unwrapped.
            final ViewGroup contentWrapper = (ViewGroup) inflater.inflate(LayoutIds.bottom_sheet_content_wrapper, container, false);
            contentWrapper.addView(content);
            content = contentWrapper;
        }

        return content;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);

        Dialog dialog = getDialog();
        // Only when ThemeUtils.applyDialogTheme returns true is the inflater switched to the
        // dialog's context; otherwise the default inflater is kept.
        if (dialog != null && ThemeUtils.applyDialogTheme(dialog))
            return inflater.cloneInContext(dialog.getContext());

        return inflater;
    }

    /**
     * Creates view displayed inside the bottom sheet. Sheets override this or one of the older
     * names below.
     *
     * @param inflater layout inflater bound to the themed context of this fragment
     */
    public View createContentView(LayoutInflater inflater,
                                  ViewGroup container,
                                  Bundle savedInstanceState) {
        // Chain: createContentView, createSheetContentView, createDialogContentView, then
        // onCreateContentView, and the earliest one overridden wins.
        return createSheetContentView(inflater, container, savedInstanceState);
    }

    public View createSheetContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createDialogContentView(inflater, container, savedInstanceState);
    }

    public View createDialogContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateContentView(inflater, container, savedInstanceState);
    }

    /**
     * A sheet that overrides none of these names has no content to show.
     */
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The exception propagates out of onCreateView, so a sheet without content fails when its
        // view is built.
        throw new IllegalStateException(getClass().getName() + " creates no content view");
    }

    @Override
    public void onAttach(Context context) {
        logLifecycle("onAttach()");
        super.onAttach(context);
        // The state is marked attached only after super.onAttach has attached the fragment.
        lifecycleHelper.markAttached();

        // Created on every attach and released in onDetach. getSwitchLogic throws outside that
        // window.
        rorwSwitch = createRorwSwitch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logLifecycle("onCreate()");
        super.onCreate(savedInstanceState);
        lifecycleHelper.onCreate();

        hasSavedState = savedInstanceState != null;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Styling waits for the show event, when the dialog's design_bottom_sheet frame is in
        // place.
        dialog.setOnShowListener(this::applyBottomSheetStyle);
        return dialog;
    }

    public final void applyBottomSheetStyle(DialogInterface dialog) {
        Context context = getContext();
        // The show listener can fire after the fragment has left its host, and the theme check
        // below needs a context, so it returns early.
        if (isDetached() || !isAdded() || context == null)
            return;

        if (dialog instanceof BottomSheetDialog) {
            BottomSheetDialog bsd = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bsd.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // Skipping the collapsed state and setting expanded opens the sheet fully, and
                // dragging it down hides it instead of stopping half-way.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            if (ScreenMetrics.isAndroid11Plus) {
                Window window = bsd.getWindow();
                if (window != null) {
                    // Adjust system bars appearance
                    WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());

                    // false means status bar icons stay light whatever the theme.
                    insetsController.setAppearanceLightStatusBars(false);

                    // Navigation bar icons follow the theme: dark icons on a light theme, light
                    // icons on a dark one.
                    insetsController.setAppearanceLightNavigationBars(!ThemeUtils.isDarkTheme(context));
                }
            }
        }
    }

    @Override
    public void onStart() {
        logLifecycle("onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        logLifecycle("onResume()");
        super.onResume();
        lifecycleHelper.onResume();

        // Registered only while resumed; onPause unregisters, which keeps repeated resume and
        // pause balanced.
        Control.getInstance().getParametersSink().register(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        logLifecycle("onViewCreated()");
        // The view flag is set before super.onViewCreated, and onDestroyView likewise clears it
        // before super.onDestroyView.
        lifecycleHelper.markViewCreated();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        logLifecycle("onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        logLifecycle("onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        logLifecycle("onPause()");
        super.onPause();
        lifecycleHelper.onPause();

        Control.getInstance().getParametersSink().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logLifecycle("onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        lifecycleHelper.onSaveInstanceState();
    }

    @Override
    public void onStop() {
        logLifecycle("onStop()");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        logLifecycle("onDestroyView()");
        lifecycleHelper.markViewDestroyed();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        logLifecycle("onDestroy()");
        super.onDestroy();
        lifecycleHelper.onDestroy();
    }

    @Override
    public void onDetach() {
        logLifecycle("onDetach()");
        super.onDetach();
        lifecycleHelper.markDetached();

        // The null check covers a createRorwSwitch override that returned null.
        if (rorwSwitch != null) rorwSwitch.release();
        rorwSwitch = null;
    }

    public void logLifecycle(String m) {
        BaseFragmentLogic.logState(this, m);
    }

    public View getContentRoot() {
        Activity activity = requireActivity();
        // requireActivity throws when the sheet has no activity, so this and isKeyboardShown need
        // an attached sheet.
        return activity.findViewById(android.R.id.content);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Listeners run after super.onDismiss, in the order added. They are then all dropped, so
        // each registration fires for at most one dismiss.
        for (DialogInterface.OnDismissListener listener : (List<DialogInterface.OnDismissListener>) dismissListeners)
            listener.onDismiss(dialog);
        dismissListeners.clear();
    }

    public void addDismissListener(DialogInterface.OnDismissListener listener) {
        // An equal listener already in the list is not added again, so it is called once per
        // dismiss.
        if (!dismissListeners.contains(listener))
            dismissListeners.add(listener);
    }
    
    public void showDialogById(int dialogType) {
        Activity fa = getActivity();
        // Does nothing when the sheet has no activity.
        if (fa != null)
            fa.showDialog(dialogType);
    }

    @Override
    public RoRwSwitchLogic getSwitchLogic() {
        if (rorwSwitch == null)
            throw new IllegalStateException("RoRw switch logic was not initialized");
        return rorwSwitch;
    }

    public RoRwSwitchLogic createRorwSwitch() {
        // Override point for another switch implementation; onAttach calls it once on each attach.
        return new RoRwSwitchLogic(this);
    }

    public void setLoading(boolean isLoading) {
        // Only direct child fragments that are BaseFragmentHost are told. getChildFragmentManager
        // throws if the fragment is not attached.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof BaseFragmentHost) ((BaseFragmentHost) f).setLoading(isLoading);
        }
    }

    public boolean isKeyboardShown() {
        View r = getContentRoot();
        // A gap of more than 200dp between the window's root view and the content frame counts as
        // a keyboard. Example: at density 2, root 2000px and content 1500px leave 500px, above
        // 400px, so the result is true.
        return (r.getRootView().getHeight() - r.getHeight()) > BaseUIUtil.dpToPx(200);
    }
}
