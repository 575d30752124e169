package column;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An option of a column in the columns descriptor, for instance that sorting by the column is
 * slow: {"type": "SLOW_SORTING"}. Options of a type the client does not know are left out.
 */
public class WebColumnOptionData {

    public enum Type {
        SLOW_SORTING
    }

    private final Type m_type;

    public WebColumnOptionData(Type type) {
        m_type = type;
    }

    public Type getType() {
        return m_type;
    }

    public static List<WebColumnOptionData> parse(JSONArray array) {
        List<WebColumnOptionData> options = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject option = array.optJSONObject(i);
                String name = option != null ? option.optString("type") : array.optString(i);
                for (Type type : Type.values()) {
                    if (type.name().equals(name)) {
                        options.add(new WebColumnOptionData(type));
                    }
                }
            }
        }
        return options;
    }

    @Override
    public String toString() {
        return "WebColumnOptionData[" + m_type + "]";
    }
}
