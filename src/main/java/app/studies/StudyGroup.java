/*
 * A named group of study settings identified by id alone. equals and hashCode use only id, so id
 * must not be null. getStudies returns the live list that addStudy grows.
 */
package app.studies;

import java.util.ArrayList;
import java.util.List;

public class StudyGroup {

	public final String id;
	public final String name;
    public final List studies = new ArrayList();

	public StudyGroup(String id, String name) {
		this.id = id;
		this.name = name;
	}

    public void addStudy(StudySettings setting) {
        studies.add(setting);
    }

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

    public List getStudies() {
        return studies;
    }

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StudyGroup && ((StudyGroup)obj).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	@Override
	public String toString() {
		return name + "(" + id + ")";
	}
}
