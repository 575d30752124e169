/*
 * Stand-in for the trading back end (not the real service): combos (spreads). A contract key that
 * carries legs, as the client writes it ("key;symbol;currency;leg/ratio,leg/ratio", each leg a
 * conid with its exchange and a signed ratio), names a combo; the stand-in lists it in its market
 * at its first request as a contract of type BAG whose price is the legs' prices times their ratios
 * (kept so as the legs' prices walk) and whose legs text (one "side ratio leg" line a leg) the
 * client shows. Its quotes, details, order rules and orders are then those of any other contract.
 */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

final class Combos {

    /** The legs of a combo as the record shows them (one "Buy 1 name" a leg, lines joined by br). */
    static final int LEGS_TEXT = 9306;

    private Combos() {
    }

    /** The conid of the contract that the key names: a combo's own when it carries legs, a bond's when it names one of an issuer (Bonds). */
    static int conid(Market market, String spec) {
        Market.Contract combo = combo(market, spec);
        int bond = Bonds.conid(market, spec);
        return combo != null ? combo.conid : bond != 0 ? bond : StandInServer.conidOf(spec);
    }

    /** The combo that the key names, listed at its first request; null when the key has no legs. */
    static Market.Contract combo(Market market, String spec) {
        String[] parts = spec == null ? new String[0] : spec.split(";", -1);
        if (parts.length < 4 || parts[3].isEmpty()) {
            return null;
        }
        int conid = 0x20000000 | (parts[3].hashCode() & 0x1fffffff);
        synchronized (market) {
            Market.Contract c = market.contracts.get(conid);
            if (c != null) {
                return c;
            }
            Map<Market.Contract, Integer> legs = new LinkedHashMap<>();
            StringBuilder name = new StringBuilder();
            for (String leg : parts[3].split(",")) {
                String[] conidRatio = leg.split("/");
                Market.Contract legContract = market.contract(StandInServer.conidOf(conidRatio[0]));
                int ratio = conidRatio.length > 1 ? Integer.parseInt(conidRatio[1].replace("+", "")) : 1;
                if (legContract == null || ratio == 0) {
                    return null;
                }
                legs.put(legContract, ratio);
                name.append(name.length() == 0 ? "" : "<br>").append(ratio > 0 ? "Buy " : "Sell ").append(Math.abs(ratio)).append(' ')
                        .append(legContract.name.replaceFirst(" (\\w{3}) (\\d+) '(\\d+)( |$)", " $1$2'$3$4"));
            }
            Market.Contract first = legs.keySet().iterator().next();
            String symbol = parts[1].isEmpty() ? first.symbol : parts[1];
            c = new Market.Contract(conid, symbol, name.toString().replace("<br>", ", "), "BAG", "SMART", parts[2].isEmpty() ? first.currency : parts[2], value(legs));
            c.legs = legs;
            market.contracts.put(conid, c);
            StandInServer.log("combo " + conid + " listed: " + name + " at " + Market.fmt(c.last));
            return c;
        }
    }

    /** The legs text of a combo: its name, a line a leg. */
    static String legsText(Market.Contract combo) {
        return combo.name.replace(", ", "<br>");
    }

    /** The legs' last prices times their ratios. */
    static double value(Map<Market.Contract, Integer> legs) {
        double v = 0;
        for (Map.Entry<Market.Contract, Integer> leg : legs.entrySet()) {
            v += leg.getValue() * leg.getKey().last;
        }
        return v;
    }
}
