package selection;

import android.content.Context;

import app.contracts.ComboContract;

import atws.shared.web.ImpactRemoteAPI;

import org.json.JSONObject;

import utils.StringCallback;

/**
 * Finds the contract that represents an event contract's underlying, which is what the search
 * opens when the user picks an event contract.
 */
public final class EventContractLookup {

    private EventContractLookup() {
    }

    /**
     * The callback gets a Result, or through onError2 the reason when the service fails or names
     * no contract.
     */
    public static void lookup(Context context, int underlyingConid, final StringCallback callback) {
        ImpactRemoteAPI.requestRepresentative(context, underlyingConid, new ImpactRemoteAPI.JsonObjectCallback(new StringCallback() {
            @Override
            public void onResult(Object result) {
                JSONObject json = (JSONObject) result;
                int conid = json.optInt("conid", 0);
                if (conid == 0) {
                    callback.onError2("No representative contract for underlying " + underlyingConid + ": " + json);
                } else {
                    callback.onResult(new Result(new ComboContract(conid, json.optString("exchange", null))));
                }
            }

            @Override
            public void onError2(String error) {
                callback.onError2(error);
            }
        }));
    }

    public static final class Result {
        private final ComboContract m_contract;

        public Result(ComboContract contract) {
            m_contract = contract;
        }

        public ComboContract contract() {
            return m_contract;
        }
    }
}
