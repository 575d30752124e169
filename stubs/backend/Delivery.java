/*
 * Stand-in for the trading back end (not the real service): the future delivery intent web app
 * ("JP" to the web app type PHYSS). Its handshake (T "HS", the contract under CEX when it is opened
 * from a position) is acknowledged, and the page gets the account's intent (T "BT"): whether its
 * futures are to be delivered ("deliver") or closed before delivery ("close", where an account
 * starts). The user's input (data: intent) changes the account's intent, and the page gets it back
 * (T "BT"); any other intent is refused with a prompt (T "PR").
 */
package backend;

final class Delivery {

    private Delivery() {
    }

    static void answer(Session s, Wire.Msg m) {
        String json = m.get(StandInServer.T.DATA) != null ? m.get(StandInServer.T.DATA) : "{}";
        boolean handshake = "HS".equals(s.jsonValue(json, "T"));
        String intent = s.jsonValue(json, "intent");
        String cex = s.jsonValue(json, "CEX");
        String answer;
        synchronized (s.server.market) {
            Market.Account a = s.server.market.account(s.account);
            if (handshake) {
                s.send(Options.page(s, m, "{\"T\":\"HS\",\"P\":{}}"));
            } else if ("deliver".equals(intent) || "close".equals(intent)) {
                a.deliveryIntent = intent;
            } else {
                s.send(Options.page(s, m, "{\"T\":\"PR\",\"P\":{\"action\":\"prompt\",\"data\":{\"message\":\"Unknown delivery intent "
                        + intent + "\"}}}"));
                return;
            }
            answer = "{\"T\":\"BT\",\"P\":{\"account\":\"" + a.id + "\"" + (cex != null ? ",\"conidEx\":\"" + cex + "\"" : "")
                    + ",\"intent\":\"" + a.deliveryIntent + "\"}}";
        }
        StandInServer.log("delivery intent " + (handshake ? "handshake" : intent) + ": " + answer);
        s.send(Options.page(s, m, answer));
    }
}
