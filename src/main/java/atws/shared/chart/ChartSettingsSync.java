/*
 * Loads the stored study settings into the study config manager and layers the user's study config
 * on top. It then asks for a default study to be selected, and records that in storage only when
 * the selection succeeds, so the attempt is repeated until it does.
 */
package atws.shared.chart;

import app.studies.StudyConfigManager;

import atws.shared.persistent.ConfigStorage;

public abstract class ChartSettingsSync {

    public static void syncPersistentSettings() {
        StudyConfigManager.loadConfig(ConfigStorage.instance.studiesOn(), ConfigStorage.instance.studyDefinitions());
        StudyConfigManager.applyUserConfig(ConfigStorage.instance.getChartUserStudiesConfig());
        applyDefaults();
    }

    public static void applyDefaults() {
        if (!ConfigStorage.instance.isDefaultStudySelected()) {
            if (StudyConfigManager.ensureDefaultSelected()) {
                ConfigStorage.instance.setDefaultStudySelected(true);
            }
        }
    }

    public interface Callback {
        void onComplete();
    }
}
