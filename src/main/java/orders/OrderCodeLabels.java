/*
 * Maps the single-letter account codes of orders to localized labels. Each label is looked up
 * once, when the class is initialized, and labelForCode picks one by switching on the character.
 * flagChars lists the '?' placeholder followed by the eight known codes.
 */
package orders;

import app.strings.LocalizedStrings;

/**
 * Provide info on order codes, like 'b' means broker dealer.
 */
public abstract class OrderCodeLabels {
    /**
     * '?' comes first and has no case in labelForCode, so it maps to the "???" fallback like any
     * unknown character.
     */
    public static final char[] flagChars = new char[]{'?', 'b', 'c', 'f', 'm', 'n', 'y', 'v', 'p'};
    /**
     * The static finals are resolved when the class loads, so a later change of language is not
     * reflected in these labels.
     */
    public static final String bLabel = LocalizedStrings.get(LocalizedStrings.optionAccountBrokerDealer);
    public static final String cLabel = LocalizedStrings.get(LocalizedStrings.optionAccountCustomer);
    public static final String fLabel = LocalizedStrings.get(LocalizedStrings.optionAccountFirm);
    public static final String nLabel = LocalizedStrings.get(LocalizedStrings.optionAccountFarMm);
    public static final String mLabel = LocalizedStrings.get(LocalizedStrings.optionAccountMarketMaker);
    public static final String yLabel = LocalizedStrings.get(LocalizedStrings.optionAccountSpecialist);
    public static final String vLabel = LocalizedStrings.get(LocalizedStrings.optionAccountProfessional);
    public static final String pLabel = LocalizedStrings.get(LocalizedStrings.optionAccountPerAccount);

    public static String labelForCode(char c) {
        switch (c) {
            case 'b':
                return bLabel;
            case 'c':
                return cLabel;
            case 'f':
                return fLabel;
            case 'n':
                return nLabel;
            case 'm':
                return mLabel;
            case 'y':
                return yLabel;
            case 'v':
                return vLabel;
            case 'p':
                return pLabel;
            default:
                // Any character other than the eight codes, '?' included, gets this fixed
                // fallback, which is not localized.
                return "???";
        }
    }

}
