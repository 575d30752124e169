/*
 * Loads, edits and saves FYI notification settings for a StateBoundSubscription screen. subscribe
 * shows load progress, listens for GCM availability and requests all configurations; that reply is
 * filtered into activeList and triggers a request for the active configuration. The second reply
 * is merged with activeList and, on the UI thread, wrapped into FyiConfigurationData and handed to
 * the FyiHost. That data holds one section per type code, each with property ranges parsed from
 * "min|max|step" strings. saveFyiConfig sends changed sections on a worker thread and the push
 * status directly, ending save progress through callbacks; unsubscribe drops the listener and both
 * progress states.
 */
package atws.shared.fyi;

import app.fyi.config.FYIConfiguration;
import app.fyi.config.FYIConfigurationCallback;
import app.fyi.config.FYIConfigurationListener;
import app.fyi.config.FYIPropertyBounds;
import app.fyi.config.FYIPropertyType;
import app.gcm.GcmAvailabilityListener;
import app.gcm.GcmRegistrationService;
import app.intro.FeatureIntroDescriptor;

import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.app.BaseClient;
import atws.shared.app.WorkerSubsystem;
import atws.shared.gcm.GcmAvailability;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import control.AllowedFeatures;
import control.Control;

import feature.fyi.lib.model.FyiConfigType;
import feature.listeners.MessageListener;

import fyi.AFyiCounter;

import common.TextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.StringUtils;

public class TradePushSettingsLogic {
    /**
     * Maps the trade push type code to the feature key used for intro-feature checks and for
     * resetting the controller setting.
     */
    public static final Map<String, String> TP_TYPE_MAP = Map.ofEntries(
        Map.entry("TP", "TRADE_PUSH_SETTING"));

    /**
     * Hands the list to the FYI counter; with no counter nothing is sent and the callback is not
     * invoked.
     */
    public static void saveConfig(List<FYIConfiguration> configs, MessageListener callback) {
        AFyiCounter fyiCounterInstance = BaseClient.getInstance().getFyiCounterInstance();
        if (fyiCounterInstance != null) {
            fyiCounterInstance.saveConfigurations(configs, callback);
        }
    }

    /**
     * Editable model of all sections, keyed by type code in m_map, plus flags telling
     * saveFyiConfig what the user changed.
     */
    public static class FyiConfigurationData {
        public final Map m_map = new HashMap();
        /**
         * The active list given to init, kept as passed; saveFyiConfig scans it for the trade push
         * entry.
         */
        public List<FYIConfiguration> m_list;
        /**
         * Set by markChanged; saveFyiConfig sends the section configuration only when this is
         * true.
         */
        public boolean m_changed;
        /**
         * Set by markPushChanged; saveFyiConfig then sends the stored push status and registration
         * id.
         */
        public boolean pushChanged;

        public FyiConfigurationData(List<FYIConfiguration> activeConfList, List<FYIConfiguration> configList) {
            init(activeConfList, configList);
        }

        /**
         * Rebuilds one FYIConfiguration per section from its current state; the order follows the
         * HashMap, not the original list.
         */
        public List buildActiveList() {
            CommonUtils2.logDebug("FyiSettingsSubscriptionLogic.FYIConfigurationData.buildActiveList()");

            List sections = new ArrayList();
            for (Object o : m_map.values()) {
                FyiSectionData sectionData = (FyiSectionData) o;
                FYIConfiguration section = sectionData.buildActiveConfigurationSection();
                sections.add(section);
            }
            return sections;
        }

        public void markChanged() {
            m_changed = true;
        }

        public List<FYIConfiguration> getList() {
            return m_list;
        }

        public FyiSectionData getSection(String sectionCode) {
            FyiSectionData sectionData = (FyiSectionData)m_map.get(sectionCode);
            return sectionData;
        }

        /**
         * Resets both change flags and fills m_map from activeConfList, pairing each entry with
         * the configuration of the same type code in configurationList. m_map is not cleared, so
         * on a repeat call types already present keep their old section. Example: active [A, B, A]
         * with configurationList holding only A yields one section for A; B is logged and skipped,
         * and the second A is ignored.
         */
        public void init(List<FYIConfiguration> activeConfList, List<FYIConfiguration> configurationList) {
            CommonUtils2.logDebug("FYIConfigurationData.init()");

            m_changed = false;
            pushChanged = false;

            m_list = activeConfList;
            for (Object o : activeConfList) {
                FYIConfiguration activeCfg = (FYIConfiguration) o;
                String cfgType = activeCfg.getType().getCode();
                if (m_map.containsKey(cfgType)) {
                    continue;
                }
                FYIConfiguration cfg = AFyiCounter.getConfigByTypeCode(configurationList, cfgType);
                if (cfg == null) {
                    CommonUtils2.logWarning("FYIConfigurationData.init() FYIManager.getConfigByTypeCode() for " + cfgType + " is null!");
                    continue;
                }
                FyiSectionData fyiSectionData = new FyiSectionData(activeCfg, cfg);
                m_map.put(cfgType, fyiSectionData);
            }

        }

        public boolean isChangedByUser() {
            return m_changed;
        }

        public boolean isPushChangedByUser(){
            return pushChanged;
        }

        public void markPushChanged() {
            this.pushChanged = true;
        }
    }

    /**
     * Editable state of one configuration type: an on flag plus per-property ranges, built from
     * the active and the full configuration of the same type.
     */
    public static class FyiSectionData {
        public final FyiConfigType m_type;
        public final boolean m_defaultEnabled;
        public final boolean m_enabled;
        public final String m_title;
        public boolean m_on;
        public final Map m_properties = new HashMap();

        public FyiSectionData(FYIConfiguration activeCfg, FYIConfiguration fullCfg) {
            m_type = activeCfg.getType();
            m_defaultEnabled = fullCfg.isDefaultEnabled();
            m_title = fullCfg.getTitle();
            // A section counts as enabled when it has a non-empty title or is editable.
            m_enabled = !TextHelper.isEmpty(m_title) || fullCfg.isEditable();
            // A section that is not enabled is always on; otherwise it takes the full
            // configuration's enabled flag.
            m_on = !m_enabled || fullCfg.isEnabled();
            for (Object o : activeCfg.getProperties().entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                final FYIPropertyType key = (FYIPropertyType) entry.getKey();
                final FYIPropertyBounds bounds = (FYIPropertyBounds) entry.getValue();
                final String code = key.getCode();
                // The first entry per property code wins; later duplicates are skipped.
                if (!m_properties.containsKey(code)) {
                    // Bounds are expected as min|max|step, e.g. "0|100|0.5"; fewer than three
                    // parts or an unparsable number drops the property with an error log.
                    String encoded = bounds.getEncoded();
                    List list = StringUtils.split(encoded, "|");
                    if (list.size() < 3) {
                        CommonUtils2.logError("invalid format of FYIPropertyBounds.encode(), expected min|max|step: " + encoded);
                        continue;
                    }

                    String min = (String) list.get(0);
                    String max = (String) list.get(1);
                    String step = (String) list.get(2);
                    final float min_f;
                    final float max_f;
                    final float step_f;
                    try {
                        min_f = Float.parseFloat(min);
                        max_f = Float.parseFloat(max);
                        step_f = Float.parseFloat(step);
                    } catch (NumberFormatException e) {
                        CommonUtils2.logError("min|max|step parse error for input: " + encoded);
                        continue;
                    }

                    // Scale counts the digits after the step's decimal point: "0.25" gives 4 - 1 -
                    // 1 = 2, and "5" gives 0.
                    int idx = step.indexOf('.');
                    final int scale = (idx != -1) ? (step.length() - idx - 1) : 0;

                    // Current values come from the full configuration's bounds for the same code,
                    // reading only the first two parts. Absent or short bounds leave both at 0; a
                    // parse failure zeroes max and keeps a min that had already parsed.
                    FYIPropertyBounds valueBounds = findBoundsValue(fullCfg, code);
                    float minV = 0;
                    float maxV = 0;
                    if (valueBounds != null) {
                        encoded = valueBounds.getEncoded();
                        list = StringUtils.split(encoded, "|");
                        if (list.size() >= 2) {
                            min = (String) list.get(0);
                            max = (String) list.get(1);

                            try {
                                minV = Float.parseFloat(min);
                                maxV = Float.parseFloat(max);
                            } catch (NumberFormatException e) {
                                CommonUtils2.logError("min|max parse error for input: " + encoded);
                                maxV = 0;
                            }
                        }
                    }

                    FyiPropertyData propertyData = new FyiPropertyData(key, min_f, step_f, max_f, scale, minV, maxV);
                    m_properties.put(code, propertyData);
                }
            }
        }

        /**
         * Linear scan matching by property type code; returns null when cfg has no such property.
         */
        public static FYIPropertyBounds findBoundsValue(FYIConfiguration cfg, String code) {
            for (Object o : cfg.getProperties().entrySet()) {
                Map.Entry<FYIPropertyType, FYIPropertyBounds> entry = (Map.Entry<FYIPropertyType, FYIPropertyBounds>) o;
                FYIPropertyType type = entry.getKey();
                FYIPropertyBounds boundObj = entry.getValue();
                if (type.getCode().equals(code)) {
                    return boundObj;
                }
            }
            return null;
        }

        /**
         * Produces a new configuration with the section's type, default flag and current on state,
         * and one bounds entry per property built from its current min and max only.
         */
        public FYIConfiguration buildActiveConfigurationSection() {
            CommonUtils2.logDebug(" FyiSettingsSubscriptionLogic.FYISectionData.buildActiveConfiguration(type.code=" + m_type.getCode() + ") m_isOn=" + m_on);

            FYIConfiguration cfg = new FYIConfiguration(m_type, m_defaultEnabled);
            cfg.setEnabled(m_on);
            Map map = cfg.getProperties();
            for (Object o : m_properties.values()) {
                FyiPropertyData propertyData = (FyiPropertyData) o;
                map.put(propertyData.getType(), propertyData.buildActiveConfiguration());
            }
            return cfg;
        }

        public boolean isEnabled() {
            return m_enabled;
        }

        public FyiPropertyData getProperty(String code) {
            FyiPropertyData propertyData = (FyiPropertyData) m_properties.get(code);
            return propertyData;
        }

        public boolean isOn() {
            return m_on;
        }

        public void setOn(boolean on) {
            m_on = on;
        }

        /**
         * Only the "TP" type qualifies, and only while trade push is enabled and the intro feature
         * named in TP_TYPE_MAP is on; any other code gives false.
         */
        public boolean isTradePushSection(){
            return switch (m_type.getCode()) {
                case "TP" ->
                    FeaturesHelper.instance().isTradePushEnabled()
                            && FeatureIntroDescriptor.isFeatureEnabled(TP_TYPE_MAP.get(m_type.getCode()).toString());
                default -> false;
            };
        }

        public String getTitle() {
            return m_title;
        }
    }


    /**
     * One numeric property: lower bound, upper bound, step and decimal scale fixed from the active
     * configuration, plus the mutable current min and max that get saved.
     */
    public static class FyiPropertyData {
        public final FYIPropertyType m_type;
        public final float m_lowerBound;
        public final float m_step;
        public final float m_upperBound;
        public final int m_scale;
        public float m_min;
        public float m_max;

        public FyiPropertyData(FYIPropertyType type, float lowerBound, float step, float upperBound, int scale, float min, float max) {
            m_type = type;
            m_lowerBound = lowerBound;
            m_step = step;
            m_upperBound = upperBound;
            m_scale = scale;
            m_min = min;
            m_max = max;
        }

        public float getMax() {
            return m_max;
        }

        public void setMax(float max) {
            m_max = max;
        }

        public float getMin() {
            return m_min;
        }

        public void setMin(float min) {
            m_min = min;
        }

        public FYIPropertyBounds buildActiveConfiguration() {
            CommonUtils2.logDebug("  FyiSettingsSubscriptionLogic.FYIPropertyData.buildActiveConfiguration(type.code=" + m_type.getCode() + ") min=" + m_min + "; max=" + m_max);
            return new FYIPropertyBounds(m_min, m_max);
        }

        public int getScale() {
            return m_scale;
        }

        public float getStep() {
            return m_step;
        }

        public float getLowerBound() {
            return m_lowerBound;
        }

        public float getUpperBound() {
            return m_upperBound;
        }

        public FYIPropertyType getType() {
            return m_type;
        }
    }

    /**
     * Forwards GCM availability to the host on the UI thread, but only when a FyiHost is attached
     * and the subscription is active at the time of the event.
     */
    public final GcmAvailabilityListener gcmCallback = new GcmAvailabilityListener() {
        @Override
        public void onAvailability(final GcmAvailability availability) {
            final FyiHost host = getFyiActivity();
            if (host != null && activity.isActive()) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        host.onGcmAvailability(availability);
                    }
                });
            }
        }
    };

    /**
     * Reply to requestActiveConfiguration. Calls AFyiCounter.mergeConfigs with activeList and
     * configs in both argument orders before passing configs on; activeList must already be set by
     * allConfigCallback.
     */
    public final FYIConfigurationListener configCallback = new FYIConfigurationListener() {
        @Override
        public void onMessage(String str) {
            CommonUtils2.logError(str);
        }

        // Codes are ignored here; load progress ends in onActiveConfiguration.
        @Override
        public void onCode(int code) {
        }

        @Override
        public void onConfigurations(int code, List configs) {
            CommonUtils2.logDebug("FyiSettingsSubscriptionLogic.gotActiveConfiguration()");

            AFyiCounter.mergeConfigs(activeList, configs);
            AFyiCounter.mergeConfigs(configs, activeList);

            onActiveConfiguration(configs);
        }
    };

    public final FYIConfigurationCallback allConfigCallback = new FYIConfigurationCallback() {
        @Override
        public void onMessage(String str) {
            CommonUtils2.logError(str);
        }

        @Override
        public void onCode(int code) {}

        // First step of the load: stores the filtered full list as activeList before asking for
        // the active configuration, so activeList is set when configCallback runs.
        @Override
        public void onConfigurations(int code, List configs) {
            CommonUtils2.logDebug("FyiSettingsSubscriptionLogic.gotAllConfiguration()");

            activeList = filterListImpl(configs);

            AFyiCounter fyiCounterInstance = BaseClient.getInstance().getFyiCounterInstance();
            if (fyiCounterInstance != null) {
                fyiCounterInstance.requestActiveConfiguration(configCallback);
            }
        }
    };

    /**
     * Filtered result of requestAllConfiguration; used as the active list when building
     * FyiConfigurationData.
     */
    public List activeList;
    /**
     * Filtered active-configuration reply; once it is set, later replies only end the load
     * progress.
     */
    public List subscribedList;
    public final StateBoundSubscription activity;
    /**
     * Progress states bound to the screen: activeSection spans loading and saveSection spans
     * saving.
     */
    public final StateBoundSubscription.DefaultProgressState activeSection;
    public final StateBoundSubscription.DefaultProgressState saveSection;
    public FyiConfigurationData configData;

    public TradePushSettingsLogic(StateBoundSubscription atwsActivity) {
        activity = atwsActivity;
        activeSection = atwsActivity.new DefaultProgressState();
        saveSection = atwsActivity.new DefaultProgressState();
    }

    /**
     * While subscribedList is null, work moves to the UI thread: the list is filtered, configData
     * is created or re-initialised with activeList, and it is handed to the host if one is
     * attached and active. The finally block ends load progress even after an exception.
     */
    public void onActiveConfiguration(final List existingSubscription) {
        if (subscribedList == null) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    try {
                        subscribedList = filterListImpl(existingSubscription);

                        FyiHost host = getFyiActivity();
                        if (host != null && activity.isActive()) {
                            if (configData == null) {
                                configData = new FyiConfigurationData(activeList, subscribedList);
                            } else {
                                configData.init(activeList, subscribedList);
                            }
                            host.setConfigurationData(configData);
                        }
                    } catch (Exception e) {
                        CommonUtils2.logException(e);
                    } finally {
                        unregisterSection(activeSection);
                    }
                }
            });
        } else {
            unregisterSection(activeSection);
        }
    }

    /**
     * Returns null when the host is missing or does not implement FyiHost, so callers check for
     * null.
     */
    public FyiHost getFyiActivity() {
        BaseFragmentHost activityWithDialogs = activity.getHost();
        return (activityWithDialogs instanceof FyiHost) ? (FyiHost) activityWithDialogs : null;
    }

    /**
     * The trade push controller setting is reset first whenever trade push is enabled, even with
     * no user changes. Then the section save is posted to the worker if m_changed is set, and the
     * push status is sent if pushChanged is set. Both activate the same saveSection, and each
     * reply unregisters it.
     */
    public void saveFyiConfig() {
        CommonUtils2.logDebug("FYIConfigurationData.saveFyiConfig()");

        FyiConfigurationData data = configData;
        if(data == null){
            return;
        }
        // resetTradePushSetting is applied only to the first "TP" entry in the active list.
        if (FeaturesHelper.instance().isTradePushEnabled()) {
            data.m_list.stream()
                    .filter(TradePushSettingsLogic::isTradePush)
                    .findFirst()
                    .ifPresent(TradePushSettingsLogic::resetTradePushSetting);
        }

        if (!data.isChangedByUser() && !data.isPushChangedByUser()) {
            return;
        }

        if(data.isChangedByUser()){
            CommonUtils2.logDebug(" data was changed by user. start save...");
            saveSection.activate();
            WorkerSubsystem worker = WorkerSubsystem.getInstance();
            if (worker != null) {
                // The save runs later on the worker; saveFyiConfigRun reads configData at that
                // time, not the local snapshot taken above.
                worker.post(this::saveFyiConfigRun);
            } else {
                CommonUtils2.logWarning("FYIConfigurationData.saveFyiConfig() AWorker.instance() is null!");
            }
        }

        if (data.isPushChangedByUser()){
            CommonUtils2.logDebug(" push notifications status was changed by user. start save...");
            PersistentSettings ps = UserPersistentStorage.instance();
            if(ps != null){
                saveSection.activate();

                // The status and registration id already stored are what get sent; this method
                // does not change them.
                boolean status = ps.pushNotificationsEnabled();
                String ip = ps.pushRegistrationId();

                AFyiCounter fyiCounterInstance = BaseClient.getInstance().getFyiCounterInstance();
                if (fyiCounterInstance != null) {
                    fyiCounterInstance.savePushSettings(ip, status, new MessageListener() {
                        @Override
                        public void onMessage(String error) {
                            CommonUtils2.logError(error);
                        }

                        @Override
                        public void onCode(int code) {
                            unregisterSection(saveSection);
                        }
                    });
                }
            } else {
                CommonUtils2.logError("Push notifications settings were not changed. UserPersistentStorage.instance()=null");
            }
        }
    }


    /**
     * Rebuilds the sections from configData and saves them; DisclaimerCallback ends saveSection
     * when the reply arrives.
     */
    public final void saveFyiConfigRun()
    {
        CommonUtils2.logDebug("FYIConfigurationData.saveFyiConfig().run()");
        List sections = configData.buildActiveList();
        saveConfig(sections, new DisclaimerCallback(this));
    }

    /**
     * Starts the load chain of allConfigCallback, then configCallback. activeSection stays active
     * until onActiveConfiguration or unsubscribe unregisters it.
     */
    public void subscribe() {
        CommonUtils2.logDebug("FyiSettingsSubscriptionLogic.subscribe()");
        activeSection.activate();
        GcmRegistrationService.addListener(gcmCallback);

        AFyiCounter fyiCounterInstance = BaseClient.getInstance().getFyiCounterInstance();
        if (fyiCounterInstance != null) {
            fyiCounterInstance.requestAllConfiguration(allConfigCallback);
        }
    }

    public void runOnUi(Runnable run) {
        activity.runOnUiThread(run);
    }

    /**
     * Removes the GCM listener and ends both progress states.
     */
    public void unsubscribe() {
        CommonUtils2.logDebug("FyiSettingsSubscriptionLogic.unsubscribe()");
        GcmRegistrationService.removeListener(gcmCallback);

        unregisterSection(activeSection);
        unregisterSection(saveSection);
    }

    public void unregisterSection(StateBoundSubscription.ActivityState activeSection) {
        activity.unregisterState(activeSection);
    }

    /**
     * Compares with TextHelper.isEqual, while isTradePush uses equals; both key on the "TP" type
     * code.
     */
    public static boolean isNotTradePush(FYIConfiguration cfg) {
        return !TextHelper.isEqual(cfg.getType().getCode(), "TP");
    }

    public static boolean isTradePush(FYIConfiguration cfg) {
        return "TP".equals(cfg.getType().getCode());
    }

    /**
     * Drops "TP" entries unless inAppTradePushPaper is allowed, passing the negated observer flag
     * to that check. When the TP intro feature is on, its entries sort ahead of the others. The
     * stream sort is stable on this ordered stream, so the rest keep their order: [A, TP, B]
     * becomes [TP, A, B].
     */
    public final List filterListImpl(List<FYIConfiguration> configs) {
        boolean observerFlag = Control.getInstance().getObserverRegistry().isSet();
        Stream<FYIConfiguration> configurationStream;
        boolean inAppTradePush = AllowedFeatures.inAppTradePushPaper.isAllowed(!observerFlag);
        if (inAppTradePush) {
            configurationStream = configs.stream();
        } else {
            configurationStream = configs.stream()
                    .filter(TradePushSettingsLogic::isNotTradePush);
        }
        List<String> knownConfigTypes = TP_TYPE_MAP.entrySet().stream()
                .filter(TradePushSettingsLogic::isTradePushSetting)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        // With no feature enabled, the list keeps its original order.
        if (knownConfigTypes.isEmpty()) {
            return configurationStream.collect(Collectors.toList());
        }

        // configuration types with an enabled feature come first
        return configurationStream
                .sorted(
                        (item1, item2) -> compareByTradePush(knownConfigTypes, item1, item2)
                )
                .collect(Collectors.toList());
    }

    public static boolean isTradePushSetting(Map.Entry<String, String> entry) {
        return FeatureIntroDescriptor.isFeatureEnabled(entry.getValue());
    }

    /**
     * Returns -1 when only item1's code is known, 1 when only item2's is, and 0 otherwise, so
     * known types sort first.
     */
    public static int compareByTradePush(List knownTypes, FYIConfiguration item1, FYIConfiguration item2) {
        boolean item1Contains = knownTypes.contains(item1.getType().getCode());
        boolean item2Contains = knownTypes.contains(item2.getType().getCode());

        if (item1Contains && item2Contains || !item1Contains && !item2Contains) {
            return 0;
        }

        if (item1Contains) {
            return -1;
        }
        return 1;
    }

    /**
     * Expects a code present in TP_TYPE_MAP; saveFyiConfig passes only "TP" entries here.
     */
    public static void resetTradePushSetting(FYIConfiguration config) {
        BaseClient.getInstance().getControllerSettings().reset(TP_TYPE_MAP.get(config.getType().getCode()).toString());
    }

    public FyiConfigurationData getConfigDataPublic(){
        return configData;
    }
}
