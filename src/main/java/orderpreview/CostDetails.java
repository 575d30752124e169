package orderpreview;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The costs of an order as the preview lists them: a title, rows of label and value (each with an
 * optional tooltip), and a footnote in HTML. JSON: {"title", "footnoteHtml", "rows": [{"label",
 * "value", "tooltip"}]}.
 */
public class CostDetails {

    private final String title;
    private final String footnoteHtml;
    private final List<Row> rows = new ArrayList<>();

    public CostDetails(JSONObject json) {
        title = PreviewJson.text(json, "title");
        footnoteHtml = PreviewJson.text(json, "footnoteHtml");
        for (JSONObject row : PreviewJson.objects(json, "rows")) {
            rows.add(new Row(PreviewJson.text(row, "label"), PreviewJson.text(row, "value"), PreviewJson.text(row, "tooltip")));
        }
    }

    public String getTitle() {
        return title;
    }

    public String getFootnoteHtml() {
        return footnoteHtml;
    }

    public List<Row> getRows() {
        return rows;
    }

    public static class Row {
        private final String label;
        private final String value;
        private final String tooltip;

        public Row(String label, String value, String tooltip) {
            this.label = label;
            this.value = value;
            this.tooltip = tooltip;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public String getTooltip() {
            return tooltip;
        }
    }
}
