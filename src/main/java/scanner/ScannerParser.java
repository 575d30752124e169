package scanner;

import atws.contract.info.ScannerContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * Reads the scanners kept in the settings: a JSON object with each scanner's header under its
 * name.
 */
public final class ScannerParser {

    private ScannerParser() {
    }

    /** The scanners in the text; entries that are no scanner header are left out. */
    public static List<ScannerContent> parse(String text) {
        List<ScannerContent> result = new ArrayList<>();
        try {
            JSONObject scanners = new JSONObject(text);
            for (Iterator<String> names = scanners.keys(); names.hasNext(); ) {
                String name = names.next();
                ScannerContent content = ScannerContent.parseJSON(name, scanners.optJSONObject(name));
                if (content != null) {
                    result.add(content);
                }
            }
        } catch (JSONException e) {
            CommonUtils2.logError("ScannerParser: scanners are no JSON object: " + e.getMessage());
        }
        return result;
    }
}
