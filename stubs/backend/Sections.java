/*
 * Stand-in for the trading back end (not the real service): the sections of a contract search
 * result. A result names the company and holds one section a security type, which the client's
 * selector turns into the contract's key (type id "@" exchange); a stock found by a search that asks
 * for options holds its option chain too (a combo section whose type code is OPT).
 */
package backend;

final class Sections {

    static final int TYPE_KEY = 10667;
    static final int TYPE_ID = 10666;
    static final int TYPE_CODE = 10662;
    static final int RAW_VALUES = 10491;

    private Sections() {
    }

    /** The section of the contract (started by its security type): type, conid and exchange. */
    static void add(Wire.Msg r, Market.Contract c) {
        r.add(StandInServer.T.SEC_TYPE, c.secType);
        r.add(TYPE_KEY, c.secType);
        r.add(TYPE_CODE, c.secType);
        r.add(TYPE_ID, Integer.toString(c.conid));
        r.add(RAW_VALUES, c.exchange);
    }

    /** The option chain of a stock: a combo section (BAG) whose type code is OPT, on SMART. */
    static void chain(Wire.Msg r, Market.Contract c) {
        r.add(StandInServer.T.SEC_TYPE, "BAG");
        r.add(TYPE_KEY, "BAG");
        r.add(TYPE_CODE, "OPT");
        r.add(TYPE_ID, Integer.toString(c.conid));
        r.add(RAW_VALUES, "SMART");
    }
}
