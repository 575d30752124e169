/*
 * Describes one chart study: its identity, group and ordering, an ordered list of StudyParameter
 * objects and a mutable enabled flag. The parameters are written out in three forms. getKey is
 * used for saved selections, getLabelFor checks values per security type, and getParameterSummary
 * joins the values. copy rebuilds the study with copied parameters, so callers can change values
 * without touching the catalogue entry.
 */
package app.studies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class StudySettings {

    public final StudyGroup group;
    public final String id;
    public final String name;
    public final String shortName;
    public final String sector;
    public final String extra;
    /**
     * Ordered, and this order fixes the sequence in every string built below.
     */
    public final List parameters = new ArrayList();
    public final int order;
    public boolean enabled;


    public StudySettings(String id, String name, String shortName, String sector, StudyParameter[] parameters, int order, StudyGroup group, String extra) {
        // The array is wrapped in a new list, whose elements the next constructor adds to
        // parameters.
        this(id, name, shortName, sector, new ArrayList(Arrays.asList(parameters)), order, group, extra);
    }


    public StudySettings(String id, String name, String shortName, String sector, List parameters, int order, StudyGroup group, String extra) {
        this(id, name, shortName, sector, order, group, extra);
        this.parameters.addAll(parameters);
    }


    public StudySettings(String id, String name, String shortName, String sector, int order, StudyGroup group, String extra) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.sector = sector;
        this.order = order;
        this.group = group;
        this.extra = extra;
    }


    public void addParameter(StudyParameter parameter) {
        parameters.add(parameter);
    }


    public void resolveParameters(String secType) {
        for (Iterator iterator = parameters.iterator(); iterator.hasNext();) {
            StudyParameter parameter = (StudyParameter) iterator.next();
            parameter.resolveValue(secType);
        }
    }


    public void applyParameters(Map params) {
        for (Iterator iterator = parameters.iterator(); iterator.hasNext();) {
            StudyParameter parameter = (StudyParameter) iterator.next();
            // Values are looked up by parameter id; keys that match no parameter are ignored.
            String value = (String) params.get(parameter.getId());
            if (value != null) {
                parameter.setValue(value);
            } else {
                // A parameter not named in params gets its STK default, overwriting any value it
                // had.
                parameter.resolveValue("STK");
            }
        }
    }


    public StudySettings copy() {
        int size = parameters.size();
        StudyParameter k[] = new StudyParameter[size];
        for (int i = 0; i < size; i++) {
            // Each parameter is copied, so its value starts unset. group and the other fields are
            // shared, and enabled is not carried over, so the copy starts disabled.
            k[i] = ((StudyParameter)parameters.get(i)).copy();
        }
        return new StudySettings(id, name, shortName, sector, k, order, group, extra);
    }

    public String getShortName() {
        return shortName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public boolean isEnabled() {
        return enabled;
    }


    public String toParameterString() {
        StringBuffer buffer = new StringBuffer();

        int l = parameters.size();
        for (int i = 0; i < l; i++) {
            if (i > 0) {
                buffer.append("|");
            }
            StudyParameter parameter = (StudyParameter) parameters.get(i);
            buffer.append(parameter.toKeyValue());
        }
        return buffer.toString();
    }


    public String formatParameters(String secType) {
        StringBuffer buffer = new StringBuffer();
        int l = parameters.size();
        for (int i = 0; i < l; i++) {
            if (i > 0) {
                buffer.append("|");
            }
            StudyParameter studyParameter = (StudyParameter) parameters.get(i);
            buffer.append(studyParameter.formatFor(secType));
        }
        return buffer.toString();
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        String paramString = "|" + toParameterString();

        // Length 1 means there are no parameters, leaving just the id: 'MA' alone, or
        // 'MA|period=20|len=5' with two parameters.
        if (paramString.length() == 1) {
            paramString = "";
        }

        return id + paramString;
    }

    public String getLabelFor(String secType) {
        // Unlike getKey, the separator is always present, so a study with no parameters gives
        // 'MA|'.
        return id + "|" + formatParameters(secType);
    }

    public String getName() {
        return name;
    }

    public String getParameterSummary() {
        StringBuilder sb = new StringBuilder();

        for (Iterator iterParam = parameters.iterator(); iterParam.hasNext();) {
            StudyParameter param = (StudyParameter) iterParam.next();
            if (sb.length() != 0) {
                sb.append("; ");
            }
            // Raw values are joined with '; ', and a null value appears as 'null'.
            sb.append(param.getValue());

        }

        return sb.toString();
    }

    public List<StudyParameter> getParameters() {
        return parameters;
    }

    public String getExtra() {
        return extra;
    }

    public int getOrder() {
        return order;
    }


    @Override
    public String toString() {
        return "StudySettings[id=" + id + ", name=" + name + ", enabled=" + enabled + "]";
    }
}
