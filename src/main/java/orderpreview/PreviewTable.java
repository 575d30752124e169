package orderpreview;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The table that replaces the margin table of a preview: sections, each a title and a row of
 * values; a section of type "header" only titles the sections after it. JSON: {"sections":
 * [{"title", "type", "values": [...]}]}.
 */
public class PreviewTable {

    private final List<Section> sections = new ArrayList<>();

    public PreviewTable(JSONObject json) {
        for (JSONObject section : PreviewJson.objects(json, "sections")) {
            sections.add(new Section(PreviewJson.text(section, "title"), PreviewJson.text(section, "type"), PreviewJson.texts(section, "values")));
        }
    }

    public List<Section> getSections() {
        return sections;
    }

    public static class Section {
        private final String title;
        private final String type;
        private final List<String> values;

        public Section(String title, String type, List<String> values) {
            this.title = title;
            this.type = type;
            this.values = values;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public List<String> getValues() {
            return values;
        }
    }
}
