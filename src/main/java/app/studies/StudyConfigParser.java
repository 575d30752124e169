package app.studies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import utils.StringUtils;
import utils.StringVector;

/**
 * Reads the GROUP_CONFIG and STUDY_CONFIG texts into study groups.
 * <p>
 * Group text: entries separated by "||", each "groupId|name". Groups keep this order.
 * <p>
 * Study text: entries separated by "||", each
 * "groupId|studyId|name|shortName|sector|extra|parameter|parameter|...". A parameter is
 * "type;id;label;defaults;spec" where defaults are "secType=value" pairs separated by "," ("*" for
 * any type) and the spec depends on the type: 2 (integer) "min,max", 3 (double)
 * "min,max,format,default", 4 (mapped) "secType=choice/choice,..." choices per security type.
 * A study of a group that the group text does not list gets a group of that id with the id as
 * name. A text that cannot be read throws, and the caller keeps its previous configuration.
 */
public class StudyConfigParser {

    public List parse(String groupText, String configText) {
        Map<String, StudyGroup> groups = new LinkedHashMap<>();
        if (groupText != null) {
            for (String entry : StringUtils.splitToList(groupText, "||").toStringArray()) {
                StringVector fields = StringUtils.splitToList(entry, "|");
                if (fields.size() < 1 || fields.getString(0).isEmpty()) {
                    continue;
                }
                String id = fields.getString(0);
                groups.put(id, new StudyGroup(id, fields.size() > 1 ? fields.getString(1) : id));
            }
        }

        Map<StudyGroup, Integer> counts = new HashMap<>();
        for (String entry : StringUtils.splitToList(configText, "||").toStringArray()) {
            StringVector fields = StringUtils.splitToList(entry, "|");
            if (fields.size() < 2) {
                continue;
            }
            String groupId = fields.getString(0);
            StudyGroup group = groups.get(groupId);
            if (group == null) {
                group = new StudyGroup(groupId, groupId);
                groups.put(groupId, group);
            }
            Integer order = counts.get(group);
            order = order == null ? 0 : order + 1;
            counts.put(group, order);

            StudySettings study = new StudySettings(fields.getString(1), field(fields, 2), field(fields, 3),
                    field(fields, 4), order, group, field(fields, 5));
            for (int i = 6; i < fields.size(); i++) {
                study.addParameter(parseParameter(fields.getString(i)));
            }
            group.addStudy(study);
        }
        return new ArrayList(groups.values());
    }

    private static String field(StringVector fields, int index) {
        return index < fields.size() ? fields.getString(index) : null;
    }

    private static StudyParameter parseParameter(String text) {
        String[] parts = text.split(";", -1);
        if (parts.length < 5) {
            throw new IllegalArgumentException("study parameter '" + text + "' has " + parts.length + " fields, 5 needed");
        }
        int type = Integer.parseInt(parts[0].trim());
        String id = parts[1];
        String label = parts[2];
        Map defaults = pairs(parts[3]);
        String[] spec = parts[4].split(",", -1);
        switch (type) {
            case 2:
                return new StudyParameter.IntegerStudyParameter(id, label, defaults,
                        Integer.parseInt(spec[0].trim()), Integer.parseInt(spec[1].trim()));
            case 3:
                return new StudyParameter.DoubleStudyParameter(id, label, defaults,
                        Double.parseDouble(spec[0].trim()), Double.parseDouble(spec[1].trim()), spec[2],
                        Double.parseDouble(spec[3].trim()));
            case 4: {
                Map choices = new HashMap();
                Map byType = pairs(parts[4]);
                for (Object secType : byType.keySet()) {
                    choices.put(secType, StringUtils.splitToList((String) byType.get(secType), "/"));
                }
                return new StudyParameter.MappedStudyParameter(id, label, defaults, null, choices);
            }
            default:
                throw new IllegalArgumentException("study parameter '" + id + "' has unknown type " + type);
        }
    }

    private static Map pairs(String text) {
        Map map = new HashMap();
        for (String pair : text.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return map;
    }
}
