/*
 * Holds the built-in English text for LocalizedStrings keys in one shared AvailabilityRecord. The
 * static block fills it once, when the class is first used. getStrings hands out that same record,
 * so a later put by any caller changes the text everywhere it is read. Some entries carry %s
 * argument slots or ${...} tokens that are keys of PlaceholderValues, and these need formatting or
 * substitution before display. Several concepts exist as separate long and short, or lower-case
 * and title-case, entries.
 */
package app.strings;

import storage.AvailabilityRecord;

public abstract class Strings {

    /**
     * One instance is shared by every caller, and its entries last for the life of the class.
     */
    public static final AvailabilityRecord strings = new AvailabilityRecord();

    /**
     * Returns the live record itself, not a copy.
     */
    public static AvailabilityRecord getStrings() {
        return strings;
    }

    static {
        // General labels. loading and loadingDotted differ only by the trailing three dots, so the
        // key is chosen by whether the dots should show.
        strings.put(LocalizedStrings.balances, "Balances");
        strings.put(LocalizedStrings.funds, "Funds");
        strings.put(LocalizedStrings.loading, "Loading");
        strings.put(LocalizedStrings.loadingDotted, "Loading...");
        strings.put(LocalizedStrings.margins, "Margins");
        strings.put(LocalizedStrings.mktValue, "Mkt. Value");
        strings.put(LocalizedStrings.unknown, "Unknown");
        strings.put(LocalizedStrings.noData, "No data");
        // anyWatermark holds <Any> with its angle brackets as literal text, unlike the plain
        // upper-case any entry further down.
        strings.put(LocalizedStrings.anyWatermark, "<Any>");

        // Alert strings
        strings.put(LocalizedStrings.thePriceOf, "The Price of\u2026");
        strings.put(LocalizedStrings.priceAlert, "Price Alert");
        strings.put(LocalizedStrings.anInstrumentIsTraded, "An Instrument is Traded");
        strings.put(LocalizedStrings.instrumentTraded, "Instrument Traded");
        strings.put(LocalizedStrings.myMarginCushionIs, "My Margin Cushion is\u2026");
        strings.put(LocalizedStrings.marginCushionMta, "Margin Cushion");
        strings.put(LocalizedStrings.margin, "Margin");
        strings.put(LocalizedStrings.unknownCondition, "Unknown Condition");
        strings.put(LocalizedStrings.atDateTime, "At Date/Time");
        strings.put(LocalizedStrings.dateAndTime, "Date & Time");
        strings.put(LocalizedStrings.volumeCondition, "Volume Condition");

        // PlaceholderValues chooses between these two keys by test mode when it builds its account
        // placeholder.
        strings.put(LocalizedStrings.tradingAccount, "trading account");
        strings.put(LocalizedStrings.twsAccount, "TWS account");
        strings.put(LocalizedStrings.instrument, "Instrument");
        strings.put(LocalizedStrings.pnl, "P&L");
        strings.put(LocalizedStrings.assetClass, "Asset Class");
        strings.put(LocalizedStrings.dataProcessingError, "Failed to process data");
        strings.put(LocalizedStrings.sortBy, "Sort by");
        strings.put(LocalizedStrings.searchForSymbol, "Search for Symbol");
        strings.put(LocalizedStrings.halted, "halted");

        // Short column forms. mv and unrlPnl abbreviate labels whose long forms, mktValue and
        // unrlealizedPL, are separate entries.
        strings.put(LocalizedStrings.cost, "Cost");
        strings.put(LocalizedStrings.mv, "MV");
        strings.put(LocalizedStrings.unrlPnl, "unrl P&L");

        // Each %s is one argument slot. Under String.format rules, this text with the argument
        // server reads "Connecting to server...", while the server entry itself has no slot.
        strings.put(LocalizedStrings.connecting, "Connecting to %s...");
        strings.put(LocalizedStrings.server, "server");
        // One slot, so the argument 3 gives "Attempt 3:".
        strings.put(LocalizedStrings.attempt, "Attempt %s:");
        strings.put(LocalizedStrings.connectingSeconds, "(%s\u00a0seconds)");
        // Takes one argument, the seconds count, and uses the same non-breaking space before
        // seconds.
        strings.put(LocalizedStrings.nextReconnectIn, "Connection error, will retry in %s\u00a0seconds...");
        // Unlike connecting, this entry has no slot and ends in the ellipsis character rather than
        // three dots.
        strings.put(LocalizedStrings.initialReconnect, "Connecting\u2026");

        // Combo and trade side labels. bought and sold have the abbreviated twins bot and sld, and
        // buy and sell have lower-case twins further down.
        strings.put(LocalizedStrings.combo, "Combo");
        strings.put(LocalizedStrings.optionChainComboBuilder, "Option Chain & Combo Builder");
        strings.put(LocalizedStrings.structuredProduct, "Structured Product");
        strings.put(LocalizedStrings.comboLegs, "Combo Legs");
        strings.put(LocalizedStrings.stk, "Stk");
        strings.put(LocalizedStrings.buy, "Buy");
        strings.put(LocalizedStrings.sell, "Sell");
        strings.put(LocalizedStrings.bought, "Bought");
        strings.put(LocalizedStrings.bot, "Bot");
        strings.put(LocalizedStrings.sold, "Sold");
        strings.put(LocalizedStrings.sld, "Sld");
        strings.put(LocalizedStrings.tooManyContracts, "Too many contracts. Select another watchlist.");

        strings.put(LocalizedStrings.maximumNumberOfPagesExceeded, "Maximum number of pages has been exceeded.");

        strings.put(LocalizedStrings.bar, "Bar");
        strings.put(LocalizedStrings.line, "Line");
        strings.put(LocalizedStrings.candle, "Candle");
        
        // Titles and bodies for the read-only access prompt, in active and not-active variants
        // chosen by key.
        strings.put(LocalizedStrings.expressLoginTitleActive, "Activate \"Read-Only Access\"");
        strings.put(LocalizedStrings.expressLoginTitleNotActive, "Account Authorization Required");
        // ${mobileTws} is a key that PlaceholderValues maps to the app version name. The literal
        // pieces are joined at compile time, and the text ends with a newline.
        strings.put(LocalizedStrings.expressLoginBodyActive, "With Read-Only Access, ${mobileTws} will not" +
                " require username/password to view real-time market and position data.\n\n"
                + "Prior to any trading activity, you will be prompted to complete the full login.\n");
        // Each \n\n pair leaves a blank line between paragraphs. This body and the active one end
        // with a newline, while the advertisement variant below does not.
        strings.put(LocalizedStrings.expressLoginBodyNotActive,
                "Before activating Read-Only Access on this device, your account must be authorized for the feature.\n\n"
                + "Please log in to the Account Management website Trade Configuration page to authorize this account" +
                " for Read-Only Access.\n");
        // Uses the same ${mobileTws} token in its opening question.
        strings.put(LocalizedStrings.expressLoginBodyNotActiveAd,
                "Want ${mobileTws} Read-Only Access?\n\n" +
                "With Read-Only Access, you skip the username/password step for viewing quotes & positions. " +
                "Prior to trading, you are prompted for full authentication.\n\n" +
                "Authorize your account for Read-Only Access on the Account Management website.");
        strings.put(LocalizedStrings.noThanks, "No Thanks");
        strings.put(LocalizedStrings.launchAccountManagement, "Launch Account Management");
        strings.put(LocalizedStrings.activate, "Activate");
        strings.put(LocalizedStrings.tradingLogin, "Trading Login");
        strings.put(LocalizedStrings.expressLoginActive, "Read-Only Access active");
        strings.put(LocalizedStrings.activatingExpressLogin, "Activating Read-Only Access");
        strings.put(LocalizedStrings.expressLoginFailed, "Read-Only Access failed");
        // Session loss messages are whole sentences ending in periods, with no slots.
        strings.put(LocalizedStrings.connectionLost, "Connection lost. Please relogin.");
        strings.put(LocalizedStrings.disconnectedByConcurrent, "Another session with the same user name has disconnected your session.");

        strings.put(LocalizedStrings.invalidQuantity, "Invalid Quantity.");

        // Upper-case connectives. any here is separate from anyWatermark, which holds <Any>.
        strings.put(LocalizedStrings.or, "OR");
        strings.put(LocalizedStrings.and, "AND");
        strings.put(LocalizedStrings.any, "ANY");
        strings.put(LocalizedStrings.defaultValue, "Default");
        strings.put(LocalizedStrings.doubleBidAsk, "Double Bid/Ask");
        strings.put(LocalizedStrings.lastPrice, "Last price");
        strings.put(LocalizedStrings.doubleLastPrice, "Double Last price");
        strings.put(LocalizedStrings.bidAsk, "Bid/Ask");
        strings.put(LocalizedStrings.lastPriceOrBidask, "Last price or Bid/Ask");
        strings.put(LocalizedStrings.midPoint, "Mid-point");

        // Login and network errors. connectionErrorMsg and noCoverageMsg share their first
        // sentence and differ only in the second.
        strings.put(LocalizedStrings.incorrectSecurityCode, "Incorrect security code");
        strings.put(LocalizedStrings.incorrectMobileAuthAppCode, "Incorrect code");
        strings.put(LocalizedStrings.secureCodeCardHasExpired, "secure code card has expired");
        strings.put(LocalizedStrings.connectionErrorMsg, "Unable to communicate with server. Please verify that you have internet access and try again.");
        strings.put(LocalizedStrings.noCoverageMsg, "Unable to communicate with server. Out of coverage.");

        strings.put(LocalizedStrings.call, "Call");
        strings.put(LocalizedStrings.put, "Put");

        strings.put(LocalizedStrings.realtime, "REALTIME");
        strings.put(LocalizedStrings.delayed, "DELAYED");
        strings.put(LocalizedStrings.fauxData, "FAUX DATA");
        strings.put(LocalizedStrings.frozen, "FROZEN");
        strings.put(LocalizedStrings.failedByTimeout, "Failed by timeout");
        // buyUnderscore and sellUnderscore hold lower-case buy and sell, while the title-case
        // forms are the separate buy and sell keys above.
        strings.put(LocalizedStrings.buyUnderscore, "buy");
        strings.put(LocalizedStrings.sellUnderscore, "sell");

        // One slot for the order count, so the argument 2 gives "Cancel 2 order(s) at price".
        strings.put(LocalizedStrings.cancelOrderAtPrice, "Cancel %s order(s) at price");

        // Each \n starts a new line, giving three lines. The escaped quotes keep the key name
        // quoted inside the Java literal.
        strings.put(LocalizedStrings.invalidUsrOrPwd, "Invalid username or password.\nPlease check the \"Caps Lock\" key; usernames must be lower case, and passwords are case sensitive.\nPlease note that login is possible beginning the day after account approval.");
        strings.put(LocalizedStrings.authError, "Authentication error");
        strings.put(LocalizedStrings.nseUserRequiresSsl, "NSE user requires SSL connection. Please check 'Use SSL' in customer login");
        strings.put(LocalizedStrings.unrlealizedPL, "Unrealized P&L");

        // Asset class names come in singular and plural pairs where both exist, such as stock and
        // stocks or warrant and warrants. crypto, futures, options, futuresOptions and cfds have
        // one form.
        strings.put(LocalizedStrings.stock, "Stock");
        strings.put(LocalizedStrings.stocks, "Stocks");
        strings.put(LocalizedStrings.crypto, "Crypto");
        strings.put(LocalizedStrings.futures, "Futures");
        strings.put(LocalizedStrings.options, "Options");
        strings.put(LocalizedStrings.index, "Index");
        strings.put(LocalizedStrings.indexes, "Indexes");
        strings.put(LocalizedStrings.futuresOptions, "Futures Options");
        strings.put(LocalizedStrings.warrant, "Warrant");
        strings.put(LocalizedStrings.warrants, "Warrants");
        strings.put(LocalizedStrings.forex, "Forex");
        strings.put(LocalizedStrings.forexContracts, "Forex Contracts");
        strings.put(LocalizedStrings.commodity, "Commodity");
        strings.put(LocalizedStrings.commodities, "Commodities");
        strings.put(LocalizedStrings.cfds, "CFDs");
        strings.put(LocalizedStrings.eventAndForecastContracts, "Event and Forecast Contracts");
        strings.put(LocalizedStrings.eventContracts, "Event Contracts");

        // Option greek names, one word each, with no slots.
        strings.put(LocalizedStrings.delta, "Delta");
        strings.put(LocalizedStrings.gamma, "Gamma");
        strings.put(LocalizedStrings.vega, "Vega");
        strings.put(LocalizedStrings.theta, "Theta");
        strings.put(LocalizedStrings.rho, "Rho");

        // Order type names. The short key forms orderTypeMit and orderTypeLit, and their trailing
        // variants, map to fully spelled-out names.
        strings.put(LocalizedStrings.orderTypeLimit, "Limit");
        strings.put(LocalizedStrings.orderTypeMarket, "Market");
        strings.put(LocalizedStrings.orderTypeRelative, "Relative");
        strings.put(LocalizedStrings.orderTypeStop, "Stop");
        strings.put(LocalizedStrings.orderTypeStopLimit, "Stop Limit");
        strings.put(LocalizedStrings.orderTypeTrailingStop, "Trailing Stop");
        strings.put(LocalizedStrings.orderTypeTrailingStopLimit, "Trailing Stop Limit");
        strings.put(LocalizedStrings.orderTypeMidprice, "Midprice");
        strings.put(LocalizedStrings.orderTypeMarketToLimit, "Market to Limit");
        strings.put(LocalizedStrings.orderTypeMarketOnClose, "Market on Close");
        strings.put(LocalizedStrings.orderTypeLimitOnClose, "Limit on Close");
        strings.put(LocalizedStrings.orderTypeMit, "Market if Touched");
        strings.put(LocalizedStrings.orderTypeLit, "Limit if Touched");
        strings.put(LocalizedStrings.orderTypeTrailingMit, "Trailing Market if Touched");
        strings.put(LocalizedStrings.orderTypeTrailingLit, "Trailing Limit if Touched");
        strings.put(LocalizedStrings.orderTypeStopProtect, "Stop Protect");
        strings.put(LocalizedStrings.orderTypeMarketProtect, "Market Protect");

        strings.put(LocalizedStrings.demoSystem, "Demo System");
        strings.put(LocalizedStrings.simulatedTrading, "Simulated Trading");
        strings.put(LocalizedStrings.failedToSaveScreener, "Failed to save Screener.");
        strings.put(LocalizedStrings.swap, "Swap");

        // Security device names by protocol version. The dotted version in the text, such as 4.1,
        // appears with its digits run together in the key, such as ibTokenProtocolName41.
        strings.put(LocalizedStrings.ibTokenProtocolName3, "Security device (protocol 3)");
        strings.put(LocalizedStrings.ibTokenProtocolName4, "Security device (protocol 4)");
        strings.put(LocalizedStrings.ibTokenProtocolName41, "Security device (protocol 4.1)");
        strings.put(LocalizedStrings.ibTokenProtocolName42, "Security device (protocol 4.2)");
        strings.put(LocalizedStrings.ibTokenProtocolName5, "Security device (protocol 5)");
        strings.put(LocalizedStrings.ibTokenProtocolName51, "Security device (protocol 5.1)");
        strings.put(LocalizedStrings.ibTokenProtocolName52a, "Security device (protocol 5.2a)");
        // Each WhiteLabel key holds the same text as its plain twin, but the two are separate
        // entries, so changing one does not change the other.
        strings.put(LocalizedStrings.ibTokenProtocolName52aWhiteLabel, "Security device (protocol 5.2a)");
        strings.put(LocalizedStrings.ibTokenProtocolName52i, "Security device (protocol 5.2i)");
        strings.put(LocalizedStrings.ibTokenProtocolName52iWhiteLabel, "Security device (protocol 5.2i)");
        strings.put(LocalizedStrings.ibTokenProtocolName54, "Security device (protocol 5.4)");
        strings.put(LocalizedStrings.ibTokenProtocolName6, "Security device (protocol 6)");

        // The question before the login messages open (CqeManager)
        strings.put(LocalizedStrings.cqeSwitchToRwDlgTitle, "Messages to confirm");
        // Title, message and both buttons form one dialog, and the message's question is answered
        // by Switch or Later.
        strings.put(LocalizedStrings.cqeSwitchToRwDlgMessage, "Messages about your account wait for your confirmation. Switch to them now?");
        strings.put(LocalizedStrings.cqeSwitchToRwPositiveBtn, "Switch");
        strings.put(LocalizedStrings.cqeSwitchToRwNegativeBtn, "Later");
    }

}
