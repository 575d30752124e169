/*
 * Reads an optional title resource from the fragment arguments, then on resume sets the host
 * activity's title and ellipsis and shows or hides the soft keyboard according to
 * getSoftInputMode. When the keyboard should show but the window lacks focus, a one-shot focus
 * listener defers it until focus arrives, and onRefreshed removes any listener still waiting. The
 * layout inflater is themed with a light or dark overlay. Helpers render HTML text with an accent
 * color placeholder, show and clear TextInputLayout errors, build input filters, and save and
 * restore an optional PIN entry controller alongside the fragment state.
 */
package atws.activity.lorvavia;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.FragmentActivity;

import app.lorvavia2.AsciiUsernameFilter;
import app.lorvavia2.LorvaViaBaseActivity;
import app.locale.BaseLoginActLogic;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.AbstractTextWatcher;
import atws.shared.ui.LorvaViaPinEnterController;
import atws.shared.ui.LocalStore;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import com.google.android.material.textfield.TextInputLayout;

import control.AppType;

import keyapi.callback.RenderedValue;

import java.util.List;

import resources.StringResources;

import utils.CommonUtils2;

/**
 * Base class for LORVAVIA screens.
 */
public abstract class LorvaViaBaseFragment extends BaseFragment {
    /**
     * Argument key shared by createTitleArgs and onCreateGuarded2.
     */
    private static final String IB_KEY_BASE_FRAGMENT_TITLE = "LorvaViaBaseFragment.title";
    /**
     * A value of 0 means no title resource, and onResumeGuarded then leaves the activity title
     * unchanged unless getCustomTitle returns text.
     */
    public int titleRes = 0;
    /**
     * Non-null only while a keyboard request is waiting for window focus.
     */
    public ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    /**
     * Set by initPinEnter; while it is null, saveState and onViewStateRestored skip PIN state.
     */
    public LorvaViaPinEnterController pinEnterController;

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Subclasses may return text here, and it takes precedence over titleRes on resume.
     */
    public CharSequence getCustomTitle() {
        return null;
    }

    public static Bundle createTitleArgs(int aTitleRes) {
        Bundle result = new Bundle();
        // A zero resource is not stored, and onCreateGuarded2 then reads the Bundle.getInt default
        // of 0.
        if (aTitleRes != 0) {
            result.putInt(IB_KEY_BASE_FRAGMENT_TITLE, aTitleRes);
        }
        return result;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey aKey, Object... aParams) {
        return BaseSubscription.NONE;
    }

    public final String getAccentColorString(Context context) {
        return getAccentColorHex(context, getAccentColorAttr());
    }

    public final String getAccentColorHex(Context context, int accentColorAttr) {
        // Resolves the theme attribute to a color in the given context and formats it with
        // BaseUIUtil.toHexColorString.
        return BaseUIUtil.toHexColorString(BaseUIUtil.getThemeColor(context, accentColorAttr));
    }

    public int getAccentColorAttr() {
        return R.attr.colorAccent;
    }

    public static LorvaViaPinEnterController.PinType getPinType() {
        // The PIN type follows the stored numeric PIN setting and is alphabetic when that setting
        // is off.
        return ConfigStorage.INSTANCE.isNumericPinEnabled()
                ? LorvaViaPinEnterController.PinType.NUMERIC
                : LorvaViaPinEnterController.PinType.ALPHABETIC;
    }

    public boolean shouldShowNavIcon() {
        return false;
    }

    public String replaceAccentPlaceholder(String text, final Context context) {
        // Replaces every "{0}" with the accent color hex, so string resources can color their
        // markup with the theme accent; text without the placeholder is returned unchanged.
        return text.replace("{0}", getAccentColorString(context));
    }

    public void setTextFromRes(TextView view, int textRes) {
        String text = StringResources.getString(textRes);
        setHtmlText(view, text);
    }

    public void setHtmlText(TextView view, String text) {
        // The placeholder is replaced before parsing, so it can sit inside tag attributes.
        text = replaceAccentPlaceholder(text, view.getContext());
        view.setText(Html.fromHtml(text, null, LocalStore.createTagHandler(getActivity())));
    }

    public void showValidation(TextInputLayout layout, RenderedValue value) {
        String error = value.render();
        // A null rendering means the value is valid and clears any error shown; otherwise the
        // rendered text becomes the layout's error.
        if (error == null) {
            clearError(layout);
        } else {
            layout.setError(error);
        }
    }

    @Override
    public void onAttachGuarded2(Context aContext) {
        super.onAttachGuarded2(aContext);
        getAccentColorString(aContext);
    }

    @Override
    public void onCreateGuarded2(Bundle aSavedInstanceState) {
        // Does not call the superclass, and titleRes stays 0 when there are no arguments.
        if (getArguments() != null) {
            titleRes = getArguments().getInt(IB_KEY_BASE_FRAGMENT_TITLE);
        }
    }

    @Override
    public void onRefreshed() {
        super.onRefreshed();
        // Turns the ellipsis off, then drops any pending focus listener so a stale deferred
        // request cannot open the keyboard later.
        LorvaViaBaseActivity activity = getLorvaViaActivity();
        if (activity != null) {
            activity.setEllipsisVisible(false);
        }
        if (focusListener != null) {
            getView().getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
            focusListener = null;
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        LorvaViaBaseActivity activity = getLorvaViaActivity();
        if (activity != null) {
            CharSequence title = getCustomTitle();
            // A custom title wins over the resource, and with neither the current title stays.
            if (title != null) {
                activity.setTitle(title);
            } else {
                int titleResId = getTitleRes();
                if (titleResId != 0) {
                    activity.setTitle(titleResId);
                }
            }
            // The ellipsis follows shouldShowNavIcon, which is false here and true in alert
            // screens.
            activity.setEllipsisVisible(shouldShowNavIcon());
            switch (getSoftInputMode()) {
                case WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN:
                    BaseUIUtil.hideKeyboard(activity);
                    break;
                case WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE:
                    // The keyboard shows at once when the window already has focus. Otherwise a
                    // WindowFocusListener is registered to show it when focus arrives.
                    if (getView().hasWindowFocus()) {
                        BaseUIUtil.showSoftKeyboard(activity.getCurrentFocus());
                    } else {
                        focusListener = new WindowFocusListener();
                        getView().getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
                    }
                    break;
                // Any other mode is logged and handled like the hidden case.
                default:
                    CommonUtils2.logWarning("Unknown softInputMode in IB Key base Fragment: " + getSoftInputMode());
                    BaseUIUtil.hideKeyboard(activity);
            }
        }
    }

    /**
     * Subclasses return SOFT_INPUT_STATE_VISIBLE to have the keyboard shown on resume; only that
     * value and HIDDEN are handled without a warning.
     */
    public int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
    }

    public LorvaViaBaseActivity getLorvaViaActivity() {
        FragmentActivity activity = getActivity();
        // Null when hosted outside an LorvaViaBaseActivity, and callers then skip title and keyboard
        // handling.
        return (activity instanceof LorvaViaBaseActivity) ? (LorvaViaBaseActivity) activity : null;
    }

    @Override
    public void saveState(Bundle state) {
        super.saveState(state);
        // PIN state goes into the same bundle as the fragment state and is read back in
        // onViewStateRestored.
        if (pinEnterController != null) {
            pinEnterController.saveState(state);
        }
    }

    public void addErrorClearer(final TextInputLayout view) {
        // Any edit clears the layout's error, so an error stays visible only until the user types
        // again.
        view.getEditText().addTextChangedListener(new AbstractTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                clearError(view);
            }
        });
    }

    public void resetPinLayout(TextInputLayout layout) {
        clearError(layout);
    }

    public void clearError(TextInputLayout view) {
        view.setError(null);
        // Clearing the text alone would leave error mode on; disabling it turns error display off
        // until setError is called again.
        view.setErrorEnabled(false);
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater baseInflater = super.onGetLayoutInflater(savedInstanceState);
        // Impact apps keep the base inflater. Other apps wrap its context in the light or dark
        // overlay, unless getThemeOverlay returns 0.
        if (!AppType.impact()) {
            int inflaterTheme = getThemeOverlay(baseInflater.getContext());
            if (inflaterTheme != 0) {
                baseInflater = baseInflater.cloneInContext(new ContextThemeWrapper(baseInflater.getContext(), inflaterTheme));
            }
        }
        return baseInflater;
    }

    /**
     * Override to `R.tyle.ThemeOvery_*` for custom `LayoutInflater` and
     * resource resolution.
     */
    public int getThemeOverlay(Context context) {
        // The overlay follows the dark theme state of the given context.
        return ThemeUtils.isDarkTheme(context)
                ? R.style.ThemeOverlay_TWS_LorvaVia_Dark
                : R.style.ThemeOverlay_TWS_LorvaVia_Light;
    }

    @Override
    public void onViewStateRestored(Bundle saved) {
        super.onViewStateRestored(saved);
        if (pinEnterController != null) {
            // Runs only if initPinEnter created the controller before the view state was restored.
            pinEnterController.restoreState(saved);
        }
    }

    public InputFilter[] getPinFilters() {
        // Only the ASCII filter, without the length cap that getPinInputFilters adds.
        return new InputFilter[]{new AsciiUsernameFilter()};
    }

    public void initPinEnter(View view, List pinFields) {
        pinEnterController = new LorvaViaPinEnterController(view, pinFields);
    }

    public InputFilter[] getPinInputFilters() {
        // Filters run in array order, so the length cap from the integer resource applies to text
        // that has already passed AsciiUsernameFilter.
        int maxLength = getResources().getInteger(R.integer.lorvavia_pin_maxLength);
        return new InputFilter[]{
                new AsciiUsernameFilter(),
                new InputFilter.LengthFilter(maxLength)};
    }

    public InputFilter[] getUserNameFilters() {
        int maxLength = getResources().getInteger(R.integer.lorvavia_userName_maxLength);
        // User names pass through the lower-case filter, then AsciiUsernameFilter, then the length
        // cap from the integer resource.
        return new InputFilter[]{
                new BaseLoginActLogic.LowerCaseInputFilter(),
                new AsciiUsernameFilter(),
                new InputFilter.LengthFilter(maxLength)
        };
    }

    /**
     * One-shot listener: on the first focus change it shows the keyboard only if focus was gained,
     * then unregisters itself and clears focusListener in both cases.
     */
    public class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                BaseUIUtil.showSoftKeyboard(getActivity().getCurrentFocus());
            }
            getView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            focusListener = null;
        }
    }
}
