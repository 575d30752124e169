/*
 * Requests web app descriptor files and handles the reply. The constructor fixes the request
 * version to "1", takes the file list from WebAppDescriptorsMetaData and sets three flags. For a
 * "DL" reply, each listed file with a known name and content is checked as JSON and saved with its
 * version. All descriptors are then reloaded; any other reply type is logged as an error.
 */
package melneno;

import java.util.Arrays;

import app.logging.Logger;
import app.logging.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.PrefixedLogger;

public class WebAppDescriptorsDownloadCommand extends WebAppDownloadRequest {

    public WebAppDescriptorsDownloadCommand() {
        // The base class's toString joins these as "W,NOCDS,COMBINE_NEWLINE".
        super("1", WebAppDescriptorsMetaData.Companion.listPayloads(), Arrays.asList("W", "NOCDS", "COMBINE_NEWLINE"));
    }

    @SuppressWarnings("WeakerAccess")
    public static void handleFileDescriptorResponse(JSONObject root, Logger logger) throws JSONException {
        Logger log = new PrefixedLogger(logger, "WebAppDescriptorsDownloadPayload");
        // A missing "T" throws a JSONException to the caller, as do a missing "P" or "FL" below;
        // in those cases no file is handled and nothing is reloaded.
        String type = root.getString("T");
        if (type.equals("DL")) {

            JSONArray files = root.getJSONObject("P").getJSONArray("FL");

            for (int i = 0; i < files.length(); i++) {
                JSONObject fileDict = files.getJSONObject(i);

                String fileName = fileDict.getString("FN");
                WebAppDescriptorsMetaData metaData = WebAppDescriptorsMetaData.Companion.findByFileName(fileName);
                // Read before the metadata check, so an entry without "FV" throws even when its
                // file name is unknown.
                String fileVersion = fileDict.getString("FV");
                // An unknown file name or an entry without "JD" counts as unchanged and is only
                // logged.
                if (metaData != null && fileDict.has("JD")) {
                    String jsonDefinitions = fileDict.getString("JD");
                    if (StringUtils.isEmpty(jsonDefinitions)) {
                        log.err(String.format(".handleFileDescriptorResponse: received file contents are null! file=%s( data= %s)", fileName, root));
                    } else {
                        try {
                            // Parsed only for validation; the raw string is what gets saved.
                            // Invalid JSON is logged, and the loop goes on to the next file.
                            new JSONObject(jsonDefinitions);
                            metaData.saveFile(fileVersion, jsonDefinitions);
                        } catch (JSONException e) {
                            log.err(String.format(".handleFileDescriptorResponse: failed to save \"%s\" with wrong json format:%s", fileDict, jsonDefinitions));
                            log.logException(e);
                        }
                    }
                } else {
                    // Checked first so the message is not formatted when logging is off.
                    if (log.isLogEnabled())
                        log.log(String.format(".handleFileDescriptorResponse: file=%s was not changed. Version:%s ", fileName, fileVersion));
                }
            }
            // Reloads the descriptors once after all files, even when none was saved, but not when a missing key
            // threw above.
            WebAppDescriptorsMetaData.Companion.loadAll();
        } else {
            log.err(String.format(".handleFileDescriptorResponse: unexpected type=%s( data= %s)", type, root));
        }
    }
}
