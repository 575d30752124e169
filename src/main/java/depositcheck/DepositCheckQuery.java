/*
 * Fetches one deposited check by its id from the key service and turns the reply into a result.
 * send passes the PIN or session it is given straight to the client. parse builds the check from
 * the reply's "check" object and decodes its two images, or gives an invalid-response result when
 * that object is missing or the data cannot be read.
 */
package depositcheck;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;

import android.util.Base64;

import ddmodel.DirectDebitHostModel;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The details of one deposited check, with the images of its sides.
 */
public class DepositCheckQuery implements DirectDebitHostModel.Query {
    private final long id;

    public DepositCheckQuery(long id) {
        this.id = id;
    }

    @Override
    public void send(LorvaViaClient api, boolean busy, String pin, String session, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        api.requestDepositedCheck(busy, pin, session, id, onReply, onError);
    }

    public CheckByIdResult parse(JSONObject reply) {
        JSONObject check = reply.optJSONObject("check");
        if (check == null) {
            return new CheckByIdResult(KeyCallbackError.INVALID_RESPONSE);
        }
        try {
            return new CheckByIdResult(new DepositCheck(check), image(reply, "frontImage"), image(reply, "backImage"));
        } catch (IllegalArgumentException e) {
            return new CheckByIdResult(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    private static byte[] image(JSONObject reply, String name) {
        // An absent image field gives null, not an error, so a check may come back without one or
        // both sides.
        String data = reply.optString(name, null);
        return data == null ? null : Base64.decode(data, Base64.DEFAULT);
    }

    public static class CheckByIdResult extends DirectDebitHostModel.QueryResult {
        private final DepositCheck check;
        private final byte[] frontImage;
        private final byte[] backImage;

        public CheckByIdResult(DepositCheck check, byte[] frontImage, byte[] backImage) {
            this.check = check;
            this.frontImage = frontImage;
            this.backImage = backImage;
        }

        /**
         * An error result has no check and no images, so getCheck then returns null.
         */
        public CheckByIdResult(KeyCallbackError error) {
            super(error);
            this.check = null;
            this.frontImage = null;
            this.backImage = null;
        }

        public DepositCheck getCheck() {
            return check;
        }

        /**
         * The front of the check, JPEG, or null.
         */
        public byte[] getFrontImage() {
            return frontImage;
        }

        public byte[] getBackImage() {
            return backImage;
        }
    }
}
