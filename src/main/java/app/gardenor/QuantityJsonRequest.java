/*
 * A JSON handshake request that carries an account id and a quantity.
 */
package app.gardenor;

import app.melneno.CexMelneNoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class QuantityJsonRequest extends CexMelneNoRequest {

    public final int quantity;

    public QuantityJsonRequest(String accId, int qty) {
        super("1", accId);
        quantity = qty;
    }

    @Override
    public void addPayload(JSONObject jRequest) throws JSONException {
        super.addPayload(jRequest);

        // A zero quantity leaves PRF out; quantity 5 adds "PRF":{"QTY":5} after the base payload.
        if (quantity != 0) {
            JSONObject prfObject = new JSONObject();
            prfObject.put("QTY", quantity);
            jRequest.put("PRF", prfObject);
        }
    }
}
