/*
 * Holds the chart-study catalogue and the user's chosen studies as process-wide static state.
 * Unless already loaded, requestConfigs fetches the STUDY_CONFIG and GROUP_CONFIG items, and
 * loadConfig parses them into a list of StudyGroup objects in studyConfigs. The lookups search
 * that list in group order. Every change to selectedStudies happens under that list's own lock,
 * and catalogue studies are copied before they are selected. serializeSelected writes the
 * selection in the 'enabled|id|name=value||' form that applyUserConfig reads, and
 * getSelectedLabels builds per-security-type labels for the enabled entries.
 */
package app.studies;

import text.StringHelper;

import config.ConfigCallback;
import config.ConfigItem;

import app.contracts.SecurityType;

import control.Control;

import history.StudyLineData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import utils.CommonUtils2;
import utils.StringUtils;

/**
 * StudyConfigManager takes the studies config from the server, parses it and keeps the studies selected by the user.
 */
public abstract class StudyConfigManager {

    /**
     * Set by the requestConfigs response handler and cleared by reset. While it is true,
     * requestConfigs runs its callback without asking the server.
     */
    public static boolean loaded;
    public static String groupText;
    public static String configText;
    public static final int separateChartPlacement = StudyLineData.StudyLinePlacement.SEPARATE_CHART.id();

    /**
     * List of StudyGroup, replaced as a whole by each successful loadConfig; reset leaves it as it
     * is.
     */
    public static List studyConfigs = new ArrayList();
    /**
     * Selected StudySettings; every read and write of it in this class synchronizes on this list.
     */
    public static final List selectedStudies = new ArrayList();


    public static void addSelectedStudy(StudySettings setting) {
        synchronized(selectedStudies) {
            selectedStudies.add(setting);
        }
    }

    /**
     * Parse a new configuration. On success sets {@link #groupText} and {@link #configText} to the current
     * {@code String} representations of the configuration.
     *
     * @param incomingGroupText configuration text
     * @param incomingConfigText configuration text
     */
    public static void loadConfig(String incomingGroupText, String incomingConfigText) {
        // Only the config text is checked; the group text may be null or empty and still goes to
        // the parser.
        if (StringHelper.isNotEmpty(incomingConfigText)) {
            StudyConfigParser parser = new StudyConfigParser();
            try {
                // studyConfigs is assigned only if parse returns, and the two texts only after
                // that. A parse failure therefore leaves all three as they were.
                studyConfigs = parser.parse(incomingGroupText, incomingConfigText);
                configText = incomingConfigText;
                groupText = incomingGroupText;
            } catch (Exception e) {
                CommonUtils2.logErrorWithCause("error parsing studies config: " + e + ".config: '" + incomingConfigText + "' :", e);
            }
        }
    }


    public static void applyUserConfig(String incomingUserConfigText) {
        CommonUtils2.logWithFlag("apply last user selected config: '" + incomingUserConfigText + "'", true);

        if (incomingUserConfigText != null) {
            // Entries are collected here and swapped in under the lock at the end, so readers
            // never see a half-built selection. A null text leaves the selection untouched.
            List newStudySelection = new ArrayList();

            // Example: 'true|MA|period=20||false|RSI' gives the tokens 'true|MA|period=20' and
            // 'false|RSI'. The first becomes an enabled copy of study MA with period set to 20.
            for (String token: Arrays.asList(StringUtils.splitToList(incomingUserConfigText, "||").toStringArray())) {
                List args = Arrays.asList(StringUtils.splitToList(token, "|").toStringArray());

                int l = args.size();
                // A token needs at least an enabled part and a study id; shorter ones are skipped
                // without logging.
                if (l < 2) continue;

                // Only a first part equal to 'true' enables the study.
                boolean enabled = StringHelper.isEqual("true", (String)args.get(0));
                String studyId = (String)args.get(1);

                StudySettings study = findStudyById(studyId);
                if (study != null) {
                    Map params = new HashMap();

                    for (int i = 2; i < l; i++) {
                        String kv = (String)args.get(i);
                        int delimiterPosition = kv.indexOf("=");
                        // A part without '=' is ignored. Only the first '=' splits, so 'a=b=c'
                        // gives key 'a' and value 'b=c'.
                        if (delimiterPosition != -1) {
                            String k = kv.substring(0, delimiterPosition);
                            String v = kv.substring(delimiterPosition + 1);
                            params.put(k, v);
                        }
                    }

                    // The catalogue entry is copied so the user's values never change the shared
                    // definition. Parameters missing from params fall back to their STK default in
                    // applyParameters.
                    study = study.copy();
                    study.setEnabled(enabled);
                    study.applyParameters(params);

                    newStudySelection.add(study);
                } else {
                    CommonUtils2.logError("user study config entry '" + token + "' ignored - no such study");
                }

            }

            synchronized(selectedStudies) {
                selectedStudies.clear();
                selectedStudies.addAll(newStudySelection);
            }

        }

    }


    public static boolean isLoaded() {
        return loaded;
    }


    public static void setLoaded(boolean loaded) {
        StudyConfigManager.loaded = loaded;
    }


    public static StudySettings findDefaultStudy() {
        // Returns the first study of the first group that has any, passing over empty groups.
        // Returns null when no group has a study.
        Iterator groupIterator = studyConfigs.iterator();
        while (groupIterator.hasNext()) {
            StudyGroup group = (StudyGroup) groupIterator.next();
            Iterator studyIterator = group.getStudies().iterator();
            if (studyIterator.hasNext()) {
                StudySettings study = (StudySettings) studyIterator.next();
                return study;
            }
        }
        return null;
    }


    public static StudySettings findStudyById(String studyId) {
        Iterator groupIterator = studyConfigs.iterator();
        while (groupIterator.hasNext()) {
            StudyGroup group = (StudyGroup) groupIterator.next();
            Iterator studyIterator = group.getStudies().iterator();
            while (studyIterator.hasNext()) {
                StudySettings study = (StudySettings) studyIterator.next();
                // Groups and studies are searched in list order and the first id match wins; a
                // null studyId matches nothing.
                if (study.getId().equals(studyId))
                    return study;
            }
        }
        return null;
    }


    public static StudySettings[] getSelectedStudies() {
        synchronized(selectedStudies) {
            // The array is a snapshot taken under the lock, so later changes to the selection do
            // not show in it.
            return (StudySettings[]) selectedStudies.toArray(new StudySettings[selectedStudies.size()]);
        }
    }

    public static String serializeSelected() {
        StringBuilder sb = new StringBuilder();

        synchronized(selectedStudies) {
            // Each entry is written as enabled, '|', the key, '||'. An enabled MA with period=20
            // gives 'true|MA|period=20||', which applyUserConfig reads back.
            for (StudySettings study: (List<StudySettings>) selectedStudies) {
                sb.append(study.isEnabled());
                sb.append("|");
                sb.append(study.getKey());
                sb.append("||");
            }
        }

        return sb.toString();
    }


    public static boolean ensureDefaultSelected() {
        synchronized(selectedStudies) {
            // A default is added only when nothing is selected and a catalogue is loaded; the
            // result tells whether one was added.
            if (selectedStudies.isEmpty() && studyConfigs.size() > 0) {
                StudySettings study = findDefaultStudy();
                if (study != null) {
                    study = study.copy();
                    // The copy's parameters take the stock security type's defaults.
                    study.resolveParameters(SecurityType.STOCK.getCode());
                    selectedStudies.add(study);
                    return true;
                }
            }
        }
        return false;
    }


    public static void requestConfigs(final Runnable callback) {
        if (loaded) {
            // Once loaded, the callback runs at once on the calling thread.
            callback.run();
        } else {

            /*
             * request STUDY_CONFIG and GROUP_CONFIG from the server
             */
            CommonUtils2.logWithFlag("requesting STUDY_CONFIG & GROUP_CONFIG from server...", true);
            List ConfigKeys = new ArrayList();
            ConfigKeys.add(new ConfigItem("STUDY_CONFIG"));
            ConfigKeys.add(new ConfigItem("GROUP_CONFIG"));
            Control.getInstance().requestItems(ConfigKeys, new ConfigCallback() {
                @Override
                public void onResponse(final List params) {
                    // loaded is set before the items are checked, so it is true after any
                    // response, even one whose items carry errors.
                    StudyConfigManager.setLoaded(true);

                    if (params != null) {
                        /*
                         * determine if the STUDY_CONFIG and GROUP_CONFIG request was successful
                         * or there was an error.
                         */
                        String configText = null;
                        String groupText = null;
                        for (Iterator iterator = params.iterator(); iterator.hasNext();) {
                            final ConfigItem item = (ConfigItem) iterator.next();
                            String error = item.getError();
                            // Items with error text are skipped, and their value stays null.
                            if (!StringHelper.hasContent(error)) {
                                String value = item.getValue();
                                String key = item.getKey();
                                if (key.equals("STUDY_CONFIG")) {
                                    configText = value;

                                } else if (key.equals("GROUP_CONFIG")) {
                                    groupText = value;
                                }
                            }
                        }

                        // The config is parsed only when both items came back with a value; the
                        // callback runs afterwards either way.
                        if (configText != null && groupText != null) {
                            loadConfig(groupText, configText);
                        }
                    }

                    callback.run();

                }
            });

        }
    }


    public static void removeSelectedStudy(StudySettings setting) {
        synchronized(selectedStudies) {
            // indexOf uses equals, which StudySettings does not override, so only the same
            // instance is removed, and only its first occurrence.
            int pos = selectedStudies.indexOf(setting);
            if (pos != -1) {
                selectedStudies.remove(pos);
            }
        }
    }


    /**
     * Reset loaded flag, clear config and group text.
     */
    public static void reset() {
        // Only the flag and the stored texts are cleared; studyConfigs and selectedStudies are
        // kept.
        loaded = false;
        configText = null;
        groupText = null;
    }


    public static List getSelectedLabels(String type) {
        List labels = new ArrayList();

        synchronized(selectedStudies) {
            int pos = 0;

            for (StudySettings study: (List<StudySettings>) selectedStudies) {
                if (study.isEnabled()) {
                    String name = study.getLabelFor(type);

                    // With a multi-account login each label is prefixed by its position among the
                    // enabled studies, e.g. '0/MA|period=20' for the first.
                    if (Control.getInstance().getAuthStore().isMultiAccount()) {
                        name = pos + "/" + name;
                    }

                    labels.add(name);
                    pos++;
                }
            }
        }

        // Returns null rather than an empty list when no study is enabled.
        return labels.isEmpty() ? null : labels;
    }

}
