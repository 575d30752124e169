/*
 * Handles the reply to a capability configuration request and writes the resulting flags into
 * ConfigStorage. onResponse wraps the message in ConfigRequests, while onFailure logs and passes
 * null; both then go through applyOnActivity. With a host activity, applyOnActivity runs
 * applyConfig and then onConfigApplied on the UI thread. Without one, applyConfig runs on the
 * calling thread and onConfigApplied is not called. applyConfig applies the base, FX, IP and IPV
 * settings in that order, each gated by the capability, and a null config makes the FX and IP
 * steps invert their stored values.
 */
package atws.shared.activity.config;

import commands.BaseCommand;
import command.CommandHandler;

import config.ConfigRequests;
import messaging.MessageFields;

import resources.StringResources;

import app.fix.AlertMessage;
import app.logging.StringUtils;
import app.nav.AppFacade;
import app.resources.StringIds;

import android.app.Activity;

import atws.shared.persistent.ConfigStorage;

import utils.CommonUtils;

public abstract class CapabilityConfigBase extends BaseCommand implements CommandHandler {

    public final MessageFields capability;
    public final String requestName;
    public final boolean showErrorDialog;

    /**
     * Delegates with an empty request name and error display turned on.
     */
    public CapabilityConfigBase(MessageFields capability) {
        this(capability, "");
    }

    public CapabilityConfigBase(MessageFields capability, String requestName) {
        this(capability, requestName, true);
    }

    public CapabilityConfigBase(MessageFields capability, String requestName, boolean showErrorDialog) {
        this.capability = capability;
        this.requestName = requestName;
        this.showErrorDialog = showErrorDialog;
    }

    @Override
    public String getCommandKey() {
        return "changeable.capability.config";
    }

    @Override
    public void onFailure(String errMsg) {
        // An empty message is logged as " No details" so the log line always carries some reason
        // text.
        CommonUtils.logError("Failed to request '" + requestName + "': " + (StringUtils.isNotEmpty(errMsg) ? errMsg : " No details"));
        // When showErrorDialog is false the failure is only logged; in both cases the settings are
        // still applied below, with a null config.
        if (showErrorDialog) {
            AppFacade.setLocale(StringUtils.isNotEmpty(errMsg) ? errMsg : StringResources.getString(StringIds.request_failed));
        }
        // A null config drives the flip branches of applyFxSetting and applyIpSetting and leaves
        // the stored IPV flag unchanged.
        applyOnActivity(null);
    }

    @Override
    public void onResponse(AlertMessage message) {
        applyOnActivity(new ConfigRequests(message));
    }

    public abstract Activity getHostActivity();

    public final void applyConfig(ConfigRequests config) {
        applyBaseSetting(config);
        applyFxSetting(config);
        applyIpSetting(config);
        applyIpvSetting(config);
    }

    /**
     * The config may be null; the Runnable captures it, so the UI-thread pass sees the same value.
     */
    public final void applyOnActivity(final ConfigRequests config) {
        Activity hostActivity = getHostActivity();
        if (hostActivity == null) {
            applyConfig(config);
        } else {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyConfig(config);
                    onConfigApplied();
                }
            });
        }
    }

    public final void applyBaseSetting(ConfigRequests config) {
        capability.applyBase();
    }

    public final void applyIpSetting(ConfigRequests config) {
        // Skipped when the capability hides IP. When params are present and not IP-empty, the
        // "pfxo" value is stored; otherwise the stored flag is inverted, e.g. true becomes false.
        if (capability.isIpHidden()) {
            return;
        }
        if (config != null && !config.getParams().isIpEmpty()) {
            ConfigStorage.instance.setIpEnabled(config.getParams().getBoolean("pfxo"));
        } else {
            ConfigStorage.instance.setIpEnabled(!ConfigStorage.instance.isIpEnabled());
        }
    }

    public final void applyFxSetting(ConfigRequests config) {
        if (!capability.isFxAvailable()) {
            return;
        }
        if (config != null && config.getParams().hasFx()) {
            // Only a value that comes from the server restarts the FX subscriptions; the flip path
            // below does not.
            ConfigStorage.instance.setFxEnabled(config.getParams().getBoolean("fxp"));
            AppFacade.getSubscriptionHost().pauseSubscriptions();
        } else {
            // Null config or params without FX: the stored FX flag is inverted and subscriptions
            // are left running.
            ConfigStorage.instance.setFxEnabled(!ConfigStorage.instance.isFxEnabled());
        }
    }

    public final void applyIpvSetting(ConfigRequests config) {
        if (!capability.isIpvAvailable()) {
            return;
        }
        if (config != null && config.getParams().hasIpv()) {
            // Only the exact string "b" enables IPV; any other value stores false, and params
            // without IPV write nothing.
            boolean ipv = "b".equals(config.getParams().getString("ipv"));
            ConfigStorage.instance.setIpvEnabled(ipv);
        }
    }

    public abstract void onConfigApplied();
}
