package history;

import java.util.List;

import app.xml.tags.AlertFieldIds;

/**
 * Asks the server to convert the chart studies of the app into the indicators of the web chart
 * (REQUEST_TYPE convert, one STUDY_CONFIG per study); the reply carries them as JSON in STUDIES.
 */
public class ConvertStudiesRequest extends StudiesRequest {

    public static ConvertStudiesRequest create(List studyConfigs) {
        ConvertStudiesRequest result = new ConvertStudiesRequest();
        result.addNewId();
        result.addField(AlertFieldIds.REQUEST_TYPE.withValue("convert"));
        if (studyConfigs != null) {
            for (Object config : studyConfigs) {
                result.addField(AlertFieldIds.STUDY_CONFIG.withValue(String.valueOf(config)));
            }
        }
        return result;
    }
}
