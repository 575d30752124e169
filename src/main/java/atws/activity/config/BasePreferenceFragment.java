/*
 * Base for settings screens that also act as a fragment host with no subscription. On wide screens
 * it wraps the preference list in a max-width container and keeps that wrapper as rootView, which
 * findViewById searches. Between onResume and onPause it listens to shared preference changes and
 * forwards each key to onPreferenceChanged for subclasses. Helpers remove, retitle, show or
 * summarize preferences by key, walking nested groups recursively.
 */
package atws.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.base.BaseFragmentLogic;
import atws.activity.base.RequestCodeHost;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.log.Uploader;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.component.VisibilityTextView;
import atws.shared.util.BaseUIUtil;

import app.strings.LocalizedStrings;
import text.StringHelper;

import control.AppType;

import utils.CommonUtils2;
import utils.LogThreadManager;
import utils.TitleDescriptions;

public abstract class BasePreferenceFragment extends SharedPreferenceFragmentCompat implements BaseFragmentHost {
    /**
     * Set in onCreateView. findViewById throws NullPointerException if called before that.
     */
    public View rootView = null;
    /**
     * This field and sharedPreferences are registered in onResume and cleared in onPause, so they
     * are non-null only while the screen is resumed.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    public SharedPreferences sharedPreferences;

    /**
     * Returns false for an empty key, or when no preference anywhere in the screen has that key.
     */
    public boolean hidePreference(String aKey) {
        return StringHelper.isNotEmpty(aKey) && removePreferenceByKey(aKey, getPreferenceScreen());
    }

    /**
     * Depth-first: a match in this group is removed from this group; otherwise nested groups are
     * searched in order. Only the first match is removed.
     */
    private static boolean removePreferenceByKey(String aKey, PreferenceGroup aGroup) {
        for (int i = 0; i < aGroup.getPreferenceCount(); i++) {
            Preference preference = aGroup.getPreference(i);
            // Null keys compare as empty, so keyless preferences never match the non-empty keys
            // hidePreference passes.
            if (StringHelper.nullToEmpty(preference.getKey()).equals(aKey)) {
                return aGroup.removePreference(preference);
            }
            if (preference instanceof PreferenceGroup) {
                if (removePreferenceByKey(aKey, (PreferenceGroup) preference)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onDialogAction(int aAction, Dialog aDialog, Bundle aExtras) {
        return false;
    }

    @Override
    public Activity getHostActivity() {
        return BaseFragmentLogic.safeActivityOf(this);
    }

    @Override
    public BaseSubscription getSubscription() {
        return BaseSubscription.NONE;
    }

    @Override
    public View findViewById(int resId) {
        return rootView.findViewById(resId);
    }

    @Override
    public RecyclerView.Adapter onCreateAdapter(final PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Preference preference = getItem(position);
                // Only leaf rows get dividers above and below and a description. Group headers
                // keep the default binding.
                if (!(preference instanceof PreferenceGroup)) {
                    holder.setDividerAllowedAbove(true);
                    holder.setDividerAllowedBelow(true);
                    // Descriptions show when the user enabled them, or always on the login options
                    // screen. They are looked up by the title text, so titled rows are required.
                    if (((ConfigStorage.instance.isShowDescriptions() || getActivity() instanceof LoginOptionsActivity) && StringHelper
                            .isNotEmpty(preference.getTitle()))) {
                        CharSequence desc = TitleDescriptions.byTitle.get(preference.getTitle().toString());
                        BaseUIUtil.setDescription(holder.itemView, desc);
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        FragmentActivity activity = getActivity();

        // Non-BaseActivity hosts always get the wrapper on wide screens. BaseActivity hosts can
        // opt out through supportsMaxWidth.
        if (BaseUIUtil.isWideScreen(getContext()) && (!(activity instanceof BaseActivity) || ((BaseActivity) activity).supportsMaxWidth())) {
            // wrap the preference list into the max-width container
            View content = inflater.inflate(R.layout.tws_root_max_width_content, container, false);
            ViewGroup contentView = content.findViewById(R.id.content);
            View tempViewStub = content.findViewById(R.id.contentViewStub);
            // The stub's layout params are reused, so the list takes the stub's place and size in
            // the container.
            ViewGroup.LayoutParams params = tempViewStub.getLayoutParams();
            contentView.removeView(tempViewStub);
            contentView.addView(view, params);
            rootView = content;
        } else {
            rootView = view;
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister before dropping the references so changes made while paused do not reach
        // onPreferenceChanged.
        if (sharedPreferences != null && preferenceChangeListener != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        }
        preferenceChangeListener = null;
        sharedPreferences = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        sharedPreferences = getPreferenceManager().getSharedPreferences();
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                // A change to the extended log setting flushes all log threads before
                // onPreferenceChanged runs.
                if ("EXTENDED_LOG".equals(key)) {
                    LogThreadManager.getInstance().flushAll();
                }

                onPreferenceChanged(key);
            }
        };
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        // Runs on every resume, so disabled text fields show the values current at that time.
        showEditTextSummaries(getPreferenceScreen());
        Preference uploadLog = findPreference("UPLOAD_LOG");
        Uploader.bindPreferenceClick(uploadLog, getActivity(), false);
        // The decor view's visibility targets are shown only when this screen offers a non-empty
        // menu.
        if (this instanceof ConfigMenuSupport) {
            VisibilityTextView.setTargetVisibility(getActivity().getWindow().getDecorView(),
                    !CommonUtils2.isCollectionEmpty(((ConfigMenuSupport) this).getMenuItems()));
        }

        updateImpactFeedbackIcon();

        if (getActivity() instanceof RootContainerActivity) {
            ((RootContainerActivity) getActivity()).onMainFragmentSet(this);
        }
    }

    public void onPreferenceChanged(String aKey) {
    }

    /**
     * A disabled text field shows its text as summary, is drawn as enabled and cannot be selected.
     * Enabled fields keep their summary. Nested groups are handled recursively.
     */
    public static void showEditTextSummaries(PreferenceGroup aGroup) {
        for (int i = 0; i < aGroup.getPreferenceCount(); i++) {
            Preference preference = aGroup.getPreference(i);
            if (preference instanceof EditTextPreference) {
                if (!preference.isEnabled()) {
                    preference.setSummary(((EditTextPreference) preference).getText());
                    preference.setShouldDisableView(false);
                    preference.setSelectable(false);
                }
            }
            if (preference instanceof PreferenceGroup) {
                showEditTextSummaries((PreferenceGroup) preference);
            }
        }
    }

    public void setPreferenceTitle(String aKey, String aSummary) {
        // A missing key is ignored.
        Preference preference = getPreferenceManager().findPreference(aKey);
        if (preference != null) {
            preference.setTitle(aSummary);
        }
    }

    /**
     * Replaces tokens in the current title, so a second call works on the already replaced text.
     * The preference must have a title.
     */
    public void t_setFormattedTitle(Preference aPreference, String... someValues) {
        String title = aPreference.getTitle().toString();
        aPreference.setTitle(LocalizedStrings.replaceTokens(title, someValues));
    }

    public void setFormattedTitleByKey(CharSequence aKey, String... someValues) {
        Preference pref = findPreference(aKey);
        if (pref != null) {
            t_setFormattedTitle(pref, someValues);
        }
    }

    @Override
    public Fragment getFragment4() {
        return this;
    }

    public void setPreferenceVisible(CharSequence aKey, boolean aVisible) {
        // Unlike setFormattedTitleByKey this has no null check, so the key must exist in the
        // hierarchy.
        findPreference(aKey).setVisible(aVisible);
    }

    /**
     * Does nothing in the impact app type. Elsewhere the feedback icon shows only when this screen
     * supports feedback and the activity is a RequestCodeHost with feedback enabled, and the host
     * is told when it is shown.
     */
    public void updateImpactFeedbackIcon() {
        if (AppType.impact()) {
            return;
        }
        FragmentActivity activity = getActivity();
        boolean isDiagnosticsMode = isFeedbackSupported() && activity instanceof RequestCodeHost && ((RequestCodeHost) activity).isFeedbackEnabled();
        BaseUIUtil.setVisible(getActivity().getWindow().getDecorView().findViewById(R.id.impact_feedback_icon), isDiagnosticsMode);
        if (isDiagnosticsMode) {
            ((RequestCodeHost) activity).onFeedbackIconShown();
        }
    }
}
