package history;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

import java.util.List;

public class StudiesRequest extends FixMessage
{
	public StudiesRequest()
	{
		super("tv");
	}

	/**
	 * Gets a new id and one STUDY_CONFIG field per config, in list order; a null list adds none.
	 */
	public static StudiesRequest withStudies(List<String> studyConfigs)
	{
		StudiesRequest result = new StudiesRequest();

		result.addNewId();
		result.addField(AlertFieldIds.REQUEST_TYPE.withValue("studies"));
		if (studyConfigs != null) {
			for (String config : studyConfigs) {
				result.addField(AlertFieldIds.STUDY_CONFIG.withValue(config));
			}
		}

		return result;
	}
}
