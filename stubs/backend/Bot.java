/*
 * Stand-in for the trading back end (not the real service): the chat assistant's web app ("JP" to the
 * web app type BOT). Its handshake (T "HS") is acknowledged; the user's input (T "IN", P {text}) is
 * answered (T "BT", P {MID, CT {text}}) from the market: for each symbol of the market that the text
 * names, its last, bid and ask price and the session account's position in it; a text that names
 * none is told so. The user's feedback (T "FB", P as the page sent it) is kept with the session's last answer, which it
 * rates (StandInServer.botFeedback: account, answer, the feedback message); feedback before any answer is refused.
 */
package backend;

import java.util.concurrent.atomic.AtomicLong;

final class Bot {

    private static final AtomicLong MESSAGE_IDS = new AtomicLong();

    private Bot() {
    }

    static void answer(Session s, Wire.Msg m) {
        String json = m.get(StandInServer.T.DATA) != null ? m.get(StandInServer.T.DATA) : "{}";
        String type = s.jsonValue(json, "T");
        if ("HS".equals(type)) {
            s.send(Options.page(s, m, "{\"T\":\"HS\",\"P\":{}}"));
            return;
        }
        if ("FB".equals(type)) {
            String answered = s.botAnswer;
            if (answered == null) {
                s.refuse(m, "no answer of the assistant to rate");
                return;
            }
            s.server.botFeedback.add(new String[]{s.account, answered, json});
            StandInServer.log("assistant feedback on \"" + answered + "\": " + json);
            return;
        }
        String text = s.jsonValue(json, "text");
        if (!"IN".equals(type) || text == null) {
            s.refuse(m, "the stand-in's assistant takes only the user's text");
            return;
        }
        StringBuilder answer = new StringBuilder();
        synchronized (s.server.market) {
            Market.Account a = s.server.market.account(s.account);
            for (String word : text.split("[^A-Za-z0-9.]+")) {
                for (Market.Contract c : s.server.market.contracts.values()) {
                    if (!word.isEmpty() && c.symbol.equalsIgnoreCase(word) && c.legs == null && !"OPT".equals(c.secType)) {
                        double[] held = a.positions.get(c.conid);
                        answer.append(answer.length() == 0 ? "" : " ").append(c.symbol).append(" (").append(c.name).append(", ")
                                .append(c.exchange).append("): last ").append(Market.price(c, c.last)).append(", bid ")
                                .append(Market.price(c, c.bid())).append(", ask ").append(Market.price(c, c.ask())).append(' ')
                                .append(c.currency).append("; you hold ").append(held != null ? Market.fmt(held[0]).replaceAll("\\.0+$", "") : "0").append('.');
                    }
                }
            }
        }
        if (answer.length() == 0) {
            answer.append("No symbol of the market in \"").append(text).append("\".");
        }
        String mid = Long.toString(MESSAGE_IDS.incrementAndGet());
        s.botAnswer = answer.toString();
        StandInServer.log("assistant: " + text + " -> " + answer);
        s.send(Options.page(s, m, "{\"T\":\"BT\",\"P\":{\"MID\":\"" + mid + "\",\"CT\":{\"text\":\""
                + answer.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}}"));
    }
}
