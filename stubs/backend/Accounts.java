/*
 * Stand-in for the trading back end (not the real service): the accounts of a user. Each user has
 * the first (StandInServer.accountOf, the master) and, with -Dstandin.accounts=2, a second one
 * computed the same way from the name. The login lists them (with their flags: master, margin,
 * currency conversion, carbon offsets); a request that names one of them makes
 * it the session's account, whose positions, values, orders and executions the session then serves.
 */
package backend;

import static backend.StandInServer.T;

import java.util.List;

final class Accounts {

    private Accounts() {
    }

    /** The user's accounts, the master first. */
    static List<String> of(String user) {
        return Integer.getInteger("standin.accounts", 1) > 1
                ? List.of(StandInServer.accountOf(user), StandInServer.accountOf(user + "/2"))
                : List.of(StandInServer.accountOf(user));
    }

    /**
     * The account that a request names (none: the session's): true when it is the user's, and the
     * session then serves it; false when it isn't.
     */
    static boolean follow(Session s, String named) {
        if (named == null || named.isEmpty() || named.equals(s.account)) {
            return true;
        }
        if (!of(s.user).contains(named)) {
            return false;
        }
        StandInServer.log("session of " + s.user + " now serves account " + named);
        s.account = named;
        s.toldRows.clear();
        return true;
    }

    /** The field of a market-data request that names the account of its record (account-summary values). */
    static final int MARKET_DATA_ACCOUNT = 10014;

    /** A market-data request that names one of the user's accounts makes it the session's account. */
    static void followNamed(Session s, Wire.Msg m) {
        for (String named : m.all(MARKET_DATA_ACCOUNT)) {
            if (of(s.user).contains(named)) {
                follow(s, named);
            }
        }
    }

    /** The login's account list: one entry per account, each from its ACCOUNT field to the next. */
    static void appendTo(Wire.Msg login, Market market, String user) {
        boolean master = true;
        for (String id : of(user)) {
            Market.Account a = market.account(id);
            login.add(T.ACCOUNT, a.id);
            login.add(T.ALIAS, a.id);
            login.add(T.ACCOUNT_TYPE, "INDIVIDUAL");
            login.add(T.CURRENCY, a.currency);
            login.add(T.TYPE_CODE, "A");
            // master, margin, currency conversion, carbon offsets (account.Account's bits)
            login.add(T.FLAGS, Long.toString((master ? 1L | 4L : 4L) | 1L << 10 | (a.carbonOffsets ? 1L << 24 : 0L)));
            master = false;
        }
    }
}
