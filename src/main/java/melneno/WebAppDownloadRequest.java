/*
 * Holds a download request's version, file list and flags. toString serializes them as
 * {"T":"DL","V":...,"P":{"FG":"a,b","FL":[{"FN":...,"FV":...}]}}, leaving out parts that are null.
 * Every element of files must be a FilePayload.
 */
package melneno;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

@SuppressWarnings("ALL")
public class WebAppDownloadRequest {

    public final List files;
    public final List flags;
    public final String version;

    public WebAppDownloadRequest(String version, List files, List flags) {
        this.version = version;
        this.files = files;
        this.flags = flags;
    }

    public String toString() {
        JSONObject root = new JSONObject();
        try {
            root.put("T", "DL");

            final String V = this.version;
            // A null version leaves out the "V" key.
            if (V != null)
                root.put("V", V);

            JSONObject payload = new JSONObject();
            // The empty check keeps the substring below from running on an empty builder, where
            // length minus one would be -1; for example, ["W","NOCDS"] becomes "W,NOCDS,", which
            // is cut to "W,NOCDS".
            if (!CommonUtils2.isCollectionEmpty(this.flags)) {
                StringBuilder flagsString = new StringBuilder();
                Iterator fi = this.flags.iterator();
                while (fi.hasNext()) {
                    flagsString.append((String)fi.next());
                    flagsString.append(",");
                }
                payload.put("FG", flagsString.substring(0, flagsString.length() - 1));
            }

            // A null list leaves out "FL", while an empty list gives "FL":[].
            if (files != null) {
                // This local shadows the field; the loop reads this.files.
                JSONArray files = new JSONArray();
                for (Object f : this.files) {
                    // Any element that is not a FilePayload throws ClassCastException here.
                    FilePayload filePayload = (FilePayload) f;
                    JSONObject file = new JSONObject();
                    file.put("FN", filePayload.getFileName());
                    if (filePayload.getFileVersion() != null)
                        file.put("FV", filePayload.getFileVersion());
                    files.put(file);
                }
                payload.put("FL", files);
            }
            root.put("P", payload);
        } catch (JSONException e) {
            CommonUtils2.logWithFlag("Error creating download payload: " + e.getMessage(), true);
            // Returns null instead of text, so callers of toString must handle null.
            return null;
        }
        return root.toString();
    }
}
