/*
 * Hosts a REST web-app child fragment and attaches one account section per toolbar of the hosting
 * activity, kept in the shared choicers list. rebuildChoicers empties and refills that list when
 * the view is ready and again on each visibility callback of the fragment helper, which also
 * registers the account listener with Control. onDestroy removes that listener and unregisters
 * every section. A subscription flag drives setAccountChooserVisible for all sections at once.
 */
package atws.impact.lens;

import account.AccountFilter;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Observer;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.base.BaseFragmentLogic;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import atws.shared.account.oe2.Oe2AccountController;
import atws.shared.account.oe2.Oe2AccountSection;
import atws.shared.activity.base.FragmentState;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.web.WebViewFlag;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import tracking.EventTracker;

public abstract class ImpactContainerForWebAppWithAccountSelector<ChildFragmentType extends RestWebAppFragment<?>> extends BaseContainerForWebAppWithAccountSelector<ChildFragmentType> {
    /**
     * Raw list holding Oe2AccountController objects that are read back as Oe2AccountSection; only
     * rebuildChoicers adds to it, and rebuildChoicers and onDestroy empty it.
     */
    public final List choicers = new ArrayList();

    public static AccountFilter getAccount(ImpactContainerForWebAppWithAccountSelector impactContainerForWebAppWithAccountSelector) {
        return impactContainerForWebAppWithAccountSelector.getAccountListener();
    }

    public static void rebuildChoicersFor(ImpactContainerForWebAppWithAccountSelector impactContainerForWebAppWithAccountSelector) {
        impactContainerForWebAppWithAccountSelector.rebuildChoicers();
    }

    // One account controller per toolbar of the hosting activity
    public final void rebuildChoicers() {
        // Old sections are unregistered before the list is cleared, so no dropped section keeps
        // listening.
        for (Oe2AccountSection oe2AccountSection : (List<Oe2AccountSection>) this.choicers) {
            oe2AccountSection.unregisterListener();
        }
        this.choicers.clear();
        BaseActivity baseActivity = getBaseActivity();
        // The toolbars come from the activity, so without one the rebuild fails with
        // IllegalStateException instead of leaving an empty list.
        if (baseActivity == null) {
            throw new IllegalStateException("Activity is null in onResumeGuarded!");
        }
        for (TwsToolbar twsToolbar : baseActivity.getToolbars()) {
            List list = this.choicers;
            // The last argument is true only when back navigation is disabled; for example,
            // isBackEnabled() returning false gives true.
            Oe2AccountController oe2AccountController = new Oe2AccountController(baseActivity, twsToolbar, getLinkedItems(), isBackEnabled() ? false : true);
            list.add(oe2AccountController);
        }
        // Section visibility follows the subscription flag for as long as the view lifecycle owner
        // lives.
        getSubscription().observeFlag(getViewLifecycleOwner(), (Observer<Boolean>) this::setAccountChooserVisible);
    }

    @Override
    public AccountChoicerView getAccountChooserView() {
        return null;
    }

    @Override
    public final void onRefreshed() {
        super.onRefreshed();
    }

    @Override
    public final void onResumeGuarded() {
        super.onResumeGuarded();
    }

    @Override
    public void onViewReady(View view, Bundle bundle) throws JSONException {
        super.onViewReady(view, bundle);
        rebuildChoicers();
    }

    @Override
    public BaseFragmentActivity.ToolbarBehavior getToolbarBehavior() {
        // Uses ALPHA when the linked items ask to ignore the safe area, and otherwise keeps the
        // base behavior.
        return WebViewFlag.shouldIgnoreSafeArea(getLinkedItems()) ? BaseFragmentActivity.ToolbarBehavior.ALPHA : super.getToolbarBehavior();
    }

    @Override
    public final boolean isAccountChangeEnabled() {
        return true;
    }

    @Override
    public void onDestroy() {
        // isAccountChangeEnabled is always true here, so the listener added in
        // AccountChoicerCallback.onVisible is removed before the base teardown.
        if (isAccountChangeEnabled()) {
            Control.getInstance().removeObserverAndCallback(getAccountListener());
        }
        super.onDestroy();
        for (Oe2AccountSection oe2AccountSection : (List<Oe2AccountSection>) this.choicers) {
            oe2AccountSection.unregisterListener();
        }
        this.choicers.clear();
    }

    @Override
    public BaseFragmentLogic createFragmentHelper() {
        return new AccountChoicerCallback(this, getModel2());
    }

    @Override
    public boolean isAccountSelectorRequired() {
        // Returns true as soon as any section can select; an empty list, as before the first
        // rebuild, gives false.
        for (Oe2AccountSection oe2AccountSection : (List<Oe2AccountSection>) this.choicers) {
            if (oe2AccountSection.canSelect()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setAccountChooserVisible(boolean z) {
        for (Oe2AccountSection oe2AccountSection : (List<Oe2AccountSection>) this.choicers) {
            // Suppression is the inverse of visibility, and refreshClickable runs afterwards so
            // clickability matches it; for example, false suppresses every section.
            oe2AccountSection.setSuppressed(!z);
            oe2AccountSection.refreshClickable();
        }
    }

    public class AccountChoicerCallback extends BaseFragmentLogic {
        public AccountChoicerCallback(BaseFragmentHost parent, FragmentState model2) {
            super(parent, model2);
        }

        @Override
        public void onVisible(boolean z) {
            super.onVisible(z);
            // Sections are rebuilt on every visibility callback, so the list matches the current
            // toolbars before the account listener is registered.
            ImpactContainerForWebAppWithAccountSelector.rebuildChoicersFor(ImpactContainerForWebAppWithAccountSelector.this);
            if (ImpactContainerForWebAppWithAccountSelector.this.isAccountChangeEnabled()) {
                Control.getInstance().addObserverAndCallback(ImpactContainerForWebAppWithAccountSelector.getAccount(ImpactContainerForWebAppWithAccountSelector.this));
            }
        }
    }

    public class ImmediateAccountChoicerCallback extends AccountChoicerCallback {
        public ImmediateAccountChoicerCallback(BaseFragmentHost parent, FragmentState model2) {
            super(parent, model2);
        }

        @Override
        public void onVisible(boolean z) {
            // Tracks the event before the inherited rebuild and listener registration run.
            EventTracker.track(getParentListener());
            super.onVisible(z);
        }
    }
}
