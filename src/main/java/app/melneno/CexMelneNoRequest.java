/*
 * A handshake request for a module that adds the cex value under the "CEX" key of its payload; the
 * second superclass argument is null.
 */
package app.melneno;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.WebAppHandshake;

public abstract class CexMelneNoRequest extends WebAppHandshake {

    public final String cex;

    public CexMelneNoRequest(final String module, final String cex) {
        super(module, null);
        this.cex = cex;
    }

    @Override
    public void addPayload(JSONObject paload) throws JSONException {
        paload.put("CEX", cex);
    }
}
