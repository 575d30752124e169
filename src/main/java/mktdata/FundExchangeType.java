/*
 * Two fund kinds, each bound to a one-letter code that code() returns.
 */
package mktdata;

public enum FundExchangeType {

    NATIVE_US_FUND("n"),

    SIMULATED_NON_US_FUND("s");


    private final String m_code;

    FundExchangeType(String code) {
        m_code = code;
    }

    public String code() {
        return m_code;
    }
}
