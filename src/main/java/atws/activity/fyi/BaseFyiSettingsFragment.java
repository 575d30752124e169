/*
 * Base fragment for FYI settings screens that hands most work to a FyiSettingsController made by
 * the subclass. The subscription is created in onCreateGuarded2 and the controller in onViewReady.
 * Later callbacks (resume, back, GCM availability, config arrival, disclaimer accept or decline,
 * state saving) forward to that controller, so they rely on onViewReady having run. A setting code
 * in the arguments names the setting to scroll to and is removed once a scroll request is handled.
 */
package atws.activity.fyi;

import android.app.Activity;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import app.fyi.FyiSettingsSubscription;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.fyi.TradePushSettingsLogic;
import atws.shared.fyi.FyiDataHolder;
import atws.shared.fyi.FyiDisclaimerFragment;
import atws.shared.fyi.FyiHost;
import atws.shared.fyi.FyiSettingsController;
import atws.shared.gcm.GcmAvailability;
import atws.shared.util.BaseUIUtil;

import org.json.JSONException;

abstract public class BaseFyiSettingsFragment extends BaseFragment<FyiSettingsSubscription> implements FyiHost {

    public FyiSettingsController m_settingsLogic;

    public abstract FyiSettingsController createSettingsLogic(Bundle savedInstanceState);

    @Override
    public FyiSettingsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... extra) {
        return new FyiSettingsSubscription(key);
    }

    @Override
    public FyiDataHolder getDataHolder() {
        return (FyiDataHolder) getSubscription();
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        // The settings come through the subscription, which the fragment makes when it is created.
        getOrCreateSubscription();
        // The controller handles back first, then the callback disables itself so the repeated
        // onBackPressed reaches the next handler instead of looping back here.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                m_settingsLogic.handleBack();
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        };
        // Registered with this fragment as lifecycle owner, so the dispatcher drops it when the
        // fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(BaseFyiSettingsFragment.this, callback);
    }

    @Override
    public void onGcmAvailability(GcmAvailability availability) {
        m_settingsLogic.setAvailability(availability);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fyi_settings, container, false);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_settingsLogic.onResume();
    }

    @Override public void onAccepted(String settingCode) {
        // Disclaimer answers are moved onto the UI thread; accepting passes true and declining
        // passes false to the controller's applySetting.
        BaseUIUtil.runOnUiThread(() -> applySettingDirect(settingCode));
    }
    
    @Override public void onDeclined(String settingCode) {
        BaseUIUtil.runOnUiThread(() -> applySettingDeferred(settingCode));
    }
    
    @Override
    public void saveState(Bundle outState) {
        m_settingsLogic.saveState(outState);
        super.saveState(outState);
    }
    
    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        m_settingsLogic = createSettingsLogic(savedInstanceState);
        // Registers this fragment to receive onAccepted and onDeclined from the disclaimer
        // fragment.
        FyiDisclaimerFragment.setListener(requireActivity(), BaseFyiSettingsFragment.this);
    }

    /**
     * Scrolls to specified position. The request goes to the parent fragment
     * if it supports it, otherwise this fragment scrolls by itself.
     */
    @Override
    public void runForRequest(int position, Runnable callback) {
        Fragment parentFragment = getParentFragment();
        // A parent implementing ScrollRequester owns the scrolling and gets the callback;
        // otherwise this fragment smooth-scrolls its own scroll_view and runs the callback at
        // once, before the animated scroll finishes.
        if (parentFragment instanceof ScrollRequester) {
            ((ScrollRequester) parentFragment).scrollTo(position, callback);
        } else {
            ScrollView scrollView = requireView().requireViewById(R.id.scroll_view);
            scrollView.smoothScrollTo(0, position);
            if (callback != null) {
                callback.run();
            }
        }
        // clear the setting code once the scroll is handled
        Bundle bundle = getArguments();
        // After the first handled request, getHostName returns null because the code is gone from
        // the arguments.
        if (bundle != null) {
            bundle.remove("FYI_SETTING_CODE");
        }
    }

    @Override
    public ActivityResultLauncher registerResultLauncher(ActivityResultCallback callback) {
        return registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                callback
        );
    }

    @Override
    public Activity getActivity7() {
        return getActivity();
    }

    @Override
    public void setConfigurationData(TradePushSettingsLogic.FyiConfigurationData config) {
        getLog().log(".onFyiSettings FYI config received in FyiSettingsActivity: " + config, true);
        // The config is only logged here; applyConfig is called without it.
        m_settingsLogic.applyConfig();
    }
    
    @Override
    public String getHostName() {
        BaseBundle args = getArguments();
        // Yields the setting code, or null when there are no arguments or runForRequest has
        // already removed it.
        return args != null ? args.getString("FYI_SETTING_CODE") : null;
    }

    public final void applySettingDirect(String settingCode) {
        m_settingsLogic.applySetting(settingCode, true);
    }
    
    public final void applySettingDeferred(String settingCode) {
        m_settingsLogic.applySetting(settingCode, false);
    }

    /**
     * Defines request to scroll to specified position.
     * Parent can implement this interface to redirect request to scroll view the parent relies.
     */
    public interface ScrollRequester {
        void scrollTo(int position, Runnable callback);
    }
}
