/*
 * Holds one study's config string and the data lines computed for it, and reconciles those lines
 * with other StudyData lists by equal config. The config is the study name followed by
 * "|"-separated chart periods, each optionally prefixed "SECTYPE:". updateLines, applyPan and
 * applyDelta all pair lines by equal line id and leave the actual work to StudyLineData.
 */
package history;

import app.logging.StringUtils;
import app.studies.StudyConfigManager;
import utils.StringVector;
import utils.ValueProvider;

import java.util.ArrayList;
import java.util.List;

public class StudyData implements ValueProvider<StudyData>
{
	/**
	 * Kept in insertion order; getLine and getLineCount index this list.
	 */
	private final List<StudyLineData> m_lines = new ArrayList<StudyLineData>();
	private final String m_studyConfig;
	private String m_studyError;

	public StudyData(String config)
	{
		this.m_studyConfig = config;
	}

	public void addLine(StudyLineData line) {
		m_lines.add(line);
	}
	
	/**
	 * Uses the first previous study with the same config and updates each own line from the
	 * previous line with the same id. Every line left unmatched is updated with null, which covers
	 * all lines when no previous study matches.
	 */
	public void updateLines(List<StudyData> previousStudies, int period,
			boolean isInitializing) {

		List<StudyLineData> linesForRemoving = new ArrayList<StudyLineData>(this.m_lines);

		StudyData filterData = null;

		if (previousStudies != null) {
			for (StudyData data : previousStudies) {
				if (StringUtils.stringsEqual(this.m_studyConfig, data.m_studyConfig)) {
					filterData = data;
					break;
				}
			}
		}

		if (filterData != null) {
			// Walking the copy backward lets matched entries be removed from it without shifting
			// those still to visit; m_lines itself is not changed.
			for (int i = linesForRemoving.size() - 1; i >= 0; i--) {
				StudyLineData line = linesForRemoving.get(i);
				for (StudyLineData previous : filterData.m_lines) {
					if (StringUtils.stringsEqual(previous.getLineId(), line.getLineId())) {
						line.update(previous, period, isInitializing);

						linesForRemoving.remove(line);
					}
				}
			}
		}

		for (StudyLineData line : linesForRemoving) {
			line.update(null, period, isInitializing);
		}
	}

	/**
	 * Returns null when StudyConfigManager has no study under this name; any known study gets the
	 * fixed color black.
	 */
	public String getColor(){
		if(StudyConfigManager.findStudyById(getStudyName()) == null)
			return null;
		
		return "#000000";
	}
	
	@Override
	public StudyData getValue() {
		return new StudyData(this);
	}

	/**
	 * Each line is copied through its getValue into this object's own list.
	 */
	public StudyData(StudyData original) {
		this.m_studyConfig = original.m_studyConfig;
		this.m_studyError = original.m_studyError;
		for (StudyLineData lineData : original.m_lines) {
			this.addLine(lineData.getValue());
		}
	}

	public StudyData(StudyData original, int period, TimeSeriesPan timeSeriesPan) {
		this.m_studyConfig = original.m_studyConfig;
		this.m_studyError = original.m_studyError;
		for (StudyLineData lineData : original.m_lines) {
			this.addLine(new StudyLineData(lineData, period, timeSeriesPan));
		}
	}

	public StudyLineData getLine(int index) {
		return this.m_lines.get(index);
	}

	public String getStudyName() {
		// For example, "RSI|1d" gives "RSI"; a config without a bar is returned whole.
		int index = this.m_studyConfig.indexOf('|');
		return index != -1 ? this.m_studyConfig.substring(0, index)
				: this.m_studyConfig;
	}

	/**
	 * The chart periods the config lists after the study name ("NAME|1d|STK:1w"): those without a
	 * security type and those of secType.
	 */
	public StringVector getPeriods(String secType) {
		StringVector periods = new StringVector();
		String[] parts = this.m_studyConfig.split("\\|");
		// For example, "NAME|1d|STK:1w" with secType "STK" gives 1d and 1w, and with "OPT" gives
		// only 1d; part 0, the name, is skipped.
		for (int i = 1; i < parts.length; i++) {
			int colon = parts[i].indexOf(':');
			if (colon == -1) {
				periods.add(parts[i]);
			} else if (parts[i].substring(0, colon).equals(secType)) {
				periods.add(parts[i].substring(colon + 1));
			}
		}
		return periods;
	}

	/**
	 * How many chart periods the config lists after the study name.
	 */
	public int count() {
		// Unlike getPeriods, this ignores security types, and split drops trailing empty parts, so
		// "NAME|" counts 0.
		return this.m_studyConfig.split("\\|").length - 1;
	}

	public int getLineCount() {
		return this.m_lines.size();
	}

	public String getConfig() {
		return this.m_studyConfig;
	}

	public void setError(String error) {
		this.m_studyError = error;
	}

	/**
	 * Only the first delta study with the same config is used; each own line takes the pan from
	 * every delta line with the same id.
	 */
	public void applyPan(List<StudyData> delta, TimeSeriesPan timeSeriesPan) {

		for (StudyData data : delta) {
			if (StringUtils.stringsEqual(this.m_studyConfig, data.m_studyConfig)) {
				for (StudyLineData previous : this.m_lines) {
					for (StudyLineData line : data.m_lines) {
						if (StringUtils.stringsEqual(line.getLineId(), previous.getLineId())) {
							previous.applyPan(line, timeSeriesPan);
						}
					}
				}

				break;
			}
		}

	}
	
	public void applyDelta(List<StudyData> delta, int period) {

		for (StudyData data : delta) {
			if (StringUtils.stringsEqual(this.m_studyConfig, data.m_studyConfig)) {
				for (StudyLineData previous : this.m_lines) {
					for (StudyLineData line : data.m_lines) {
						if (StringUtils.stringsEqual(line.getLineId(), previous.getLineId())) {
							previous.applyDelta(line, period);
						}
					}
				}

				break;
			}
		}

	}
	 
	@Override
	public String toString() {
		return "StudyData [m_studyConfig=" + m_studyConfig + ", m_studyError="
				+ m_studyError + ", m_lines=" + m_lines + "]";
	}



}
