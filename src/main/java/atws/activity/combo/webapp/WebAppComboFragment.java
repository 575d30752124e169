/*
 * Hosts a web app for picking option-chain legs. It is driven by start parameters stored as a
 * Parcelable in the fragment arguments. getStartParams reads them back both when the subscription
 * is created and when the web app processor is built, so the arguments must hold them before
 * either runs. The processor gets start values (underlying conid and types, rollover data, parsed
 * local settings) plus a mapping entry chosen by startup mode. A new intent reconfigures and
 * reloads a subscribed subscription, and the refresh listener starts after the privacy snackbar is
 * dismissed, or at once if none is shown.
 */
package atws.activity.combo.webapp;

import app.dialog3.MessageDialog;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;

import app.combo.ComboWebAppSubscription;
import app.contracts.ComboContract;
import text.StringHelper;
import atws.activity.contractdetails4.OptionChainDisclaimerBottomSheet;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.options.OptionsUtils;
import atws.shared.web.JsInjector;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.FeaturesHelper;
import utils.JsEnvironment;
import utils.PrivacyModeSnackbar;

import melneno.WebAppType;

public class WebAppComboFragment<SubsT extends ComboWebAppSubscription> extends WebDrivenFragment<SubsT> implements ConfigMenuSupport {

    /**
     * Stores the parameters under the key getStartParams reads and returns the same bundle, so the
     * call can be chained when building arguments.
     */
    public static Bundle putStartParams(Bundle aBundle, OptionsUtils.WebAppStartParams aStartParams) {
        aBundle.putParcelable("WebAppComboFragment.startParams", aStartParams);
        return aBundle;
    }

    public static OptionsUtils.WebAppStartParams getStartParams(Bundle aBundle) {
        if (aBundle == null) {
            throw new IllegalArgumentException("Bundle with parameters is missed");
        }

        OptionsUtils.WebAppStartParams containerStartParam;

        // From API 33 the typed getParcelable overload is used. Older versions only have the
        // untyped one.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            containerStartParam = aBundle.getParcelable("WebAppComboFragment.startParams", OptionsUtils.WebAppStartParams.class);
        } else {
            containerStartParam = aBundle.getParcelable("WebAppComboFragment.startParams");
        }

        // A missing bundle and a missing value both throw IllegalArgumentException, so callers
        // never receive null.
        if (containerStartParam == null) {
            throw new IllegalArgumentException("Mandatory param missed in fragment arguments");
        }

        return containerStartParam;
    }

    @Override
    public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
        // mappingParams carries the facade choice and startParams the values sent to the web app.
        // Both go to the processor built below.
        Map<String, String> mappingParams = new HashMap<>();

        Map<String, Object> startParams = new HashMap<>();
        OptionsUtils.WebAppStartParams params = WebAppComboFragment.getStartParams(requireArguments());

        startParams.put("underlyingConid", params.getUnderlyingContract().getConId());
        startParams.put("underlyingType", params.getUnderlyingSecType().getCode());
        startParams.put("optionType", params.getSecType().getCode());

        // Raw Pair: first is cast to ComboContract for its conid and second is sent unchanged, so
        // a rollover pair must hold a ComboContract first.
        Pair rolloverPair = params.getRolloverParams();
        switch (params.getStartupMode()) {
            case MULTIPLE_SELECTION:
                mappingParams.put("option_chain_facade", "multi_selection");
                break;
            case SINGLE_SELECTION:
                mappingParams.put("option_chain_facade", "single_selection");
                break;
            case ROLLOVER:
                // ROLLOVER without a pair sends no rollover keys at all. ROLLOVER and the default
                // case add no facade mapping entry.
                if (rolloverPair != null) {
                    startParams.put("rolloverMode", true);
                    startParams.put("rolloverPosition", rolloverPair.second);
                    startParams.put("rolloverConid", ((ComboContract) rolloverPair.first).getConId());
                }
                break;
            default:
                break;
        }

        // Non-empty settings that parse as JSON are sent as a JSONObject. Anything else is logged
        // and sent as the raw string under the same "settings" key, so the web app must accept
        // both shapes.
        String localSettings = ((ComboWebAppSubscription) typedSubscription()).getLocalSettings();

        if (StringHelper.isNotEmpty(localSettings)) {
            try {
                JSONObject localSettingsJson = new JSONObject(localSettings);
                startParams.put("settings", localSettingsJson);
            } catch (JSONException e) {
                logger().err("WebAppComboFragment.createWebDrivenWebAppProcessor can't parse local settings as JSON. Local settings: " + localSettings);
                startParams.put("settings", localSettings);
            }
        }

        return new Gen2BaseWebAppProcessor(this, mappingParams, startParams) {
            @Override
            public void prepareJsInjections(WebView aWebView) {
                // Base injections run first, then the shared scripts for the current JS
                // environment are added on top.
                super.prepareJsInjections(aWebView);
                JsInjector.injectScripts(aWebView, owner(), JsEnvironment.current(), getLogger());
            }
        };
    }

    @Override
    public boolean isSearchVisible() {
        // Search shows only when the base class allows it and the startup mode enables inline
        // search.
        if (super.isSearchVisible()) {
            OptionsUtils.WebAppStartParams params = WebAppComboFragment.getStartParams(requireArguments());
            return params.getStartupMode().inlineSearchVisible();
        }
        return false;
    }

    @Override
    public boolean usesDefaultToolbar() {
        return true;
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.IServer_SSO_JSI;
    }

    @Override
    public boolean isWebAppEnabled() {
        return FeaturesHelper.instance().comboWebAppEnabled();
    }

    @Override
    public void onNewIntent(Intent aIntent) {
        super.onNewIntent(aIntent);

        // Only a subscribed screen is reconfigured. Otherwise the new intent changes nothing here
        // beyond the base handling.
        ComboWebAppSubscription subscription = (ComboWebAppSubscription) getSubscription();
        if (subscription != null && subscription.isSubscribed()) {
            Bundle bundle = aIntent.getExtras();
            if (bundle == null) {
                logger().err(".onNewIntent extras is null. Screen will not be reconfigured");
                return;
            }
            OptionsUtils.WebAppStartParams containerStartParam = WebAppComboFragment.getStartParams(bundle);
            // Reconfigure runs before reload so that the reload uses the new parameters.
            subscription.reConfigure(containerStartParam);
            subscription.reload();
        }
    }

    @Override
    public ComboWebAppSubscription createSubscription(BaseSubscription.SubscriptionKey aKey, Object... someParams) {
        // someParams is ignored; the subscription is always built from the fragment arguments,
        // which must already hold start params.
        return createSubscriptionFor(aKey, requireArguments());
    }

    public ComboWebAppSubscription createSubscriptionFor(BaseSubscription.SubscriptionKey aKey, Bundle someParams) {
        return new ComboWebAppSubscription(aKey, WebAppComboFragment.getStartParams(someParams));
    }

    @Override
    public String getScreenName() {
        return "WebAppComboFragment";
    }

    @Override
    public void onViewCreatedGuarded(View aView, Bundle aSavedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(aView, aSavedInstanceState);

        PrivacyModeSnackbar snackbarHelper = new PrivacyModeSnackbar();
        View webView = findViewById(R.id.tws_web_view);

        // showInFragmentWithCallback returns false when no snackbar is shown, and then the refresh
        // listener starts right away. Otherwise it starts from onDismissed, so refreshing waits
        // for the snackbar to go away.
        if (!snackbarHelper.showInFragmentWithCallback(this, webView, new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                ((ComboWebAppSubscription) WebAppComboFragment.this.typedSubscription()).getRefreshListener().start();
            }
        })) {
            ((ComboWebAppSubscription) typedSubscription()).getRefreshListener().start();
        }
    }

    /**
     * Tied to the subscription's configured flag, which showOptionChainDisclaimer sets after
     * showing the sheet.
     */
    public boolean shouldShowOptionChainDisclaimer() {
        return !((ComboWebAppSubscription) typedSubscription()).isConfigured();
    }

    public void showOptionChainDisclaimer() {
        if (shouldShowOptionChainDisclaimer()) {
            FragmentManager fm = getChildFragmentManager();
            // Returns early if a sheet is already attached under the tag, so two are never
            // stacked.
            if (fm.findFragmentByTag(OptionChainDisclaimerBottomSheet.getTAG()) != null) {
                return;
            }
            OptionChainDisclaimerBottomSheet bottomSheet = OptionChainDisclaimerBottomSheet.newInstance();

            // If the accept target was already acknowledged, nothing is shown and the configured
            // flag stays false, so this check runs again on later calls.
            if (!MessageDialog.isAcknowledgedId(bottomSheet.getAcceptTarget())) {
                bottomSheet.show(fm, OptionChainDisclaimerBottomSheet.getTAG());
                ((ComboWebAppSubscription) typedSubscription()).setConfigured(true);
            }
        }
    }
}
