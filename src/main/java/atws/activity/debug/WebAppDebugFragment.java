/*
 * Provides a debug screen for the REST web app. When the view is ready it wires an SSO checkbox, a
 * URL field with a load button and a clear button, and collapses the bottom sheet. It also
 * attaches two ColoredLoggers that write into a TextView through logColored: a red one to the
 * web-app bridge log and a blue one to the subscription log. The nested WebAppDebugSubscription
 * keeps the SSO flag and base URL in its init data. Its DebugUrlLogic returns false from each
 * add-parameter hook it overrides and falls back to a default base URL when none is set.
 */
package atws.activity.debug;

import app.logging.Logger;
import app.logging.StringUtils;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONException;

import ssoserver.RestWebAppSsoParamsMgr;

import melneno.WebAppType;

public class WebAppDebugFragment extends RestWebAppFragment<WebAppDebugFragment.WebAppDebugSubscription> implements DebugLogSink {

    /**
     * Both loggers use this fragment as their sink and differ only in color; onViewReady attaches
     * the red one to the bridge log and the blue one to the subscription log.
     */
    public final Logger redLogger = new ColoredLogger(this, Color.RED);
    public final Logger blueLogger = new ColoredLogger(this, Color.BLUE);
    /**
     * Null until onViewReady assigns it; logColored and clearLog check for null, so messages that
     * arrive earlier are dropped.
     */
    public TextView logView;

    @Override
    public int getLayoutId() {
        return R.layout.web_driven_layout_debug;
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_JSI;
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        // Fetched once and captured by the checkbox and load-button listeners, so both act on the
        // same subscription.
        WebAppDebugSubscription subscription = getSubscription();
        final CheckBox checkBoxSso = view.requireViewById(R.id.SSOCheckBox);
        checkBoxSso.setOnClickListener(v -> onSsoCheckClicked(subscription, checkBoxSso, v));
        View loadUrl = view.requireViewById(R.id.loadURLButton);
        loadUrl.setOnClickListener(v -> onLoadUrlClicked(view, subscription, v));
        BottomSheetBehavior.from((LinearLayout) requireViewById(R.id.bottom_sheet)).setState(BottomSheetBehavior.STATE_COLLAPSED);
        TextView debugOutput = view.requireViewById(R.id.log);
        logView = debugOutput;
        getWebAppBridge().getBridgeLog().addListener(redLogger);
        getSubscription().getSubscriptionLog().addListener(blueLogger);
        View clear = requireViewById(R.id.clearLog);
        clear.setOnClickListener(this::onClearLogClicked);
    }

    /**
     * Writes the inverse of the checkbox into the skip-SSO flag: a ticked box stores skip=false,
     * so isSsoEnabled then reports true.
     */
    public static void onSsoCheckClicked(
            WebAppDebugSubscription subscription, CheckBox checkbox, View ignored) {
        subscription.setSsoEnabled(checkbox.isChecked());
    }

    /**
     * Does nothing when the field's Editable is null or its text is empty. Whitespace-only text is
     * not empty and is passed on. The base URL is stored first and the web app is reloaded
     * afterwards.
     */
    public static void onLoadUrlClicked(View view, WebAppDebugSubscription subscription, View ignored) {
        TextInputEditText textInputEditText = view.requireViewById(R.id.urlText);
        Editable editableText = textInputEditText.getText();
        if (editableText != null) {
            String urlText = editableText.toString();
            if (!urlText.isEmpty()) {
                subscription.loadUrl(urlText);
                subscription.reloadWebApp();
            }
        }
    }

    @Override
    public boolean isSsoEnabled() {
        return getSubscription().isSsoFlagSet();
    }

    /**
     * Copies the field into a local, so the null check and the append use the same reference even
     * if the field is reassigned in between.
     */
    @Override
    public void logColored(final String aStr, final int color) {
        TextView logView = this.logView;
        if (logView != null) {
            DebugLogSink.appendLineOnUi(logView, aStr, true, color);
        }
    }

    public void clearLog() {
        TextView logView = this.logView;
        if (logView != null) {
            logView.setText("");
        }
    }

    @Override
    public String toString() {
        return "WebApp Debug";
    }

    public final void onClearLogClicked(View ignored) {
        clearLog();
    }

    /**
     * A null data argument is replaced with fresh params. In every case skip-SSO is forced to
     * true, so each subscription created here starts with SSO off, whatever the caller passed.
     */
    @Override
    public WebAppDebugSubscription createWebAppSubscription(BaseSubscription.SubscriptionKey aSubKey, WebAppParams data) {
        if (data == null) {
            data = new WebAppParams();
        }
        data.setSkipSsoAuthentication(true);
        return new WebAppDebugSubscription(aSubKey, data);
    }

    @Override
    public String getName() {
        return "WebAppDebugFragment";
    }

    public static class WebAppDebugSubscription extends RestWebAppSubscription {
        public WebAppDebugSubscription(BaseSubscription.SubscriptionKey aSubKey, WebAppParams initData) {
            super(aSubKey, initData);
        }

        /**
         * For example, setSsoEnabled(true) stores skip=false, after which isSsoFlagSet returns
         * true.
         */
        public void setSsoEnabled(boolean isChecked) {
            getInitDataOrEmpty().setSkipSsoAuthentication(!isChecked);
        }

        public boolean isSsoFlagSet() {
            return ! getInitDataOrEmpty().isSkipSsoAuthentication();
        }

        public void loadUrl(String url) {
            Uri uri = Uri.parse(url);
            if (StringUtils.isEmpty(uri.getScheme())) {
                uri = Uri.parse("https://" + url);
            }
            getInitDataOrEmpty().setBaseUrl(uri.toString());
        }

        @Override
        public String getName() {
            return "WebAppDebugSubscription";
        }

        /**
         * Each call creates a new inner DebugUrlLogic bound to this subscription.
         */
        @Override
        public RestWebAppUrlLogic createUrlLogic() {
            return new DebugUrlLogic();
        }

        /**
         * Declared as an inner class so its constructor can pass the enclosing subscription to the
         * base logic.
         */
        public class DebugUrlLogic extends RestWebAppUrlLogic {
            public DebugUrlLogic() {
                // Built from the subscription's init data at creation time, so m_initData can be
                // null.
                super(getInitData(), WebAppDebugSubscription.this);
            }

            /**
             * True only when init data exists and its skip-SSO flag is clear, so the URL is
             * enabled only while SSO is requested.
             */
            @Override
            public boolean isUrlEnabled() {
                return m_initData != null && ! m_initData.isSkipSsoAuthentication();
            }

            /**
             * This and each add-parameter override below return false, so this logic declines
             * every parameter it overrides.
             */
            @Override
            public boolean addAccountParam() {
                return false;
            }

            @Override
            public boolean addAccountTypeParam() {
                return false;
            }

            @Override
            public boolean addLocaleParam() {
                return false;
            }

            @Override
            public boolean addThemeParam() {
                return false;
            }

            @Override
            public boolean addSessionParam() {
                return false;
            }

            @Override
            public UrlParamInjectMethod getUrlParamInjectMethod() {
                return null;
            }

            @Override
            public boolean addUserParam() {
                return false;
            }

            @Override
            public boolean addDeviceParam() {
                return false;
            }

            @Override
            public boolean addAppVersionParam() {
                return false;
            }

            @Override
            public boolean addPlatformParam() {
                return false;
            }

            @Override
            public boolean addTimeZoneParam() {
                return false;
            }

            @Override
            public boolean addFontScaleParam() {
                return false;
            }

            @Override
            public boolean addPaperTradingParam() {
                return false;
            }

            @Override
            public boolean addBaseCurrencyParam() {
                return false;
            }

            @Override
            public boolean addMarketDataParam() {
                return false;
            }

            @Override
            public boolean addCapabilitiesParam() {
                return false;
            }

            @Override
            public boolean addDisplayModeParam() {
                return false;
            }

            @Override
            public boolean addRegionParam() {
                return false;
            }

            @Override
            public boolean addBuildParam() {
                return false;
            }

            @Override
            public boolean addEntitlementsParam() {
                return false;
            }

            @Override
            public boolean addFeaturesParam() {
                return false;
            }

            @Override
            public boolean addBrandingParam() {
                return false;
            }

            @Override
            public boolean addOrientationParam() {
                return false;
            }

            @Override
            public boolean addScreenSizeParam() {
                return false;
            }

            @Override
            public boolean addTokenParam() {
                return false;
            }

            @Override
            public boolean addClientIdParam() {
                return false;
            }

            @Override
            public boolean addDebugParam() {
                return false;
            }

            @Override
            public boolean addExperimentParam() {
                return false;
            }

            @Override
            public boolean addNotificationParam() {
                return false;
            }

            @Override
            public boolean addSourceParam() {
                return false;
            }

            @Override
            public boolean addStartPageParam() {
                return false;
            }

            @Override
            public boolean addReturnUrlParam() {
                return false;
            }

            @Override
            public StringBuilder composeUrl(RestWebAppSsoParamsMgr.ParamsHolder aParamsHolder) throws URLComposeException {
                if (m_initData != null) {
                    m_initData.setBaseUrl(m_initData.getBaseUrl() != null ? m_initData.getBaseUrl() : "https://example.com");
                }
                return super.composeUrl(aParamsHolder);
            }
        }
    }
}
