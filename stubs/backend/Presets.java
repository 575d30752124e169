/*
 * Stand-in for the trading back end (not the real service): the trading presets web app ("JP" to the
 * web app type PRESETS, the settings page). Its handshake (T "HS") is acknowledged and the page gets
 * the account's presets (T "BT"): the default order size of each security type, which the order rules
 * (Session.onRules) start a new ticket from (100 where nothing was set). The user's input (data:
 * secType, size) changes that type's size and the page gets the presets back; a size that is no
 * positive whole number is refused with a prompt (T "PR").
 */
package backend;

final class Presets {

    private Presets() {
    }

    static void answer(Session s, Wire.Msg m) {
        String json = m.get(StandInServer.T.DATA) != null ? m.get(StandInServer.T.DATA) : "{}";
        boolean handshake = "HS".equals(s.jsonValue(json, "T"));
        String secType = s.jsonValue(json, "secType");
        String size = s.jsonValue(json, "size");
        StringBuilder answer = new StringBuilder("{\"T\":\"BT\",\"P\":{\"action\":\"presets\",\"data\":{");
        synchronized (s.server.market) {
            Market.Account a = s.server.market.account(s.account);
            if (handshake) {
                s.send(Options.page(s, m, "{\"T\":\"HS\",\"P\":{}}"));
            } else if (secType != null && size != null && size.matches("0*[1-9][0-9]{0,8}")) {
                a.presetSizes.put(secType, size.replaceFirst("^0+", ""));
            } else {
                s.send(Options.page(s, m, "{\"T\":\"PR\",\"P\":{\"action\":\"prompt\",\"data\":{\"message\":\"Invalid size "
                        + size + " for " + secType + "\"}}}"));
                return;
            }
            a.presetSizes.forEach((type, n) -> answer.append(answer.charAt(answer.length() - 1) == '{' ? "" : ",")
                    .append('"').append(type).append("\":\"").append(n).append('"'));
        }
        answer.append("}}}");
        StandInServer.log("trading presets " + (handshake ? "handshake" : secType + " size " + size) + ": " + answer);
        s.send(Options.page(s, m, answer.toString()));
    }
}
