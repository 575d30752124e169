/*
 * Stand-in for the trading back end (not the real service): one trading session, i.e. one client
 * connection. It reads the client's frames (Wire), runs the login against the stand-in's user
 * table, and answers each request from the stand-in's state (Market, the stored alerts and
 * watchlist pages); subscriptions (quotes, orders, trades, portfolio) are pushed as they change.
 */
package backend;

import static backend.StandInServer.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One trading session (one client connection). */
final class Session {

    final StandInServer server;
    final Socket socket;
    final DataInputStream in;
    final OutputStream out;
    final Map<String, Sub> subs = new ConcurrentHashMap<>();
    final Map<String, String> toldQuotes = new ConcurrentHashMap<>();
    volatile String user;
    volatile String account;
    volatile String sessionToken;
    /** The login waits for the second factor the user chooses (Logins); the session went on read-only without it. */
    volatile boolean awaitsSecondFactor;
    volatile boolean readOnly;
    /** The challenge of the built-in authenticator this login waits to have answered (Logins). */
    volatile String loginChallenge;
    /** The code of the second factor this login waits for (Logins: drawn for it, sent or shown to the user). */
    volatile String loginCode;
    /** The user whose login with a trusted-device token (TST) waits for the token (Logins.startTokenLogin). */
    volatile String tokenUser;
    /** The assistant's last answer in this session (Bot), which the user's feedback rates. */
    volatile String botAnswer;
    /** The secure-connect layer, once the key exchange is done. */
    volatile Secure secure;
    volatile String pendingHeartbeat;
    volatile long pendingSince;
    int failures;
    long heartbeatIds;
    /** The session's orders lists by the list's key (ORDER_IDS: the client's storage key, which its unsubscribe repeats; "" for none). */
    final Map<String, OrdersList> ordersLists = new ConcurrentHashMap<>();
    /** The book trader's open depth request and the answer it was last told (Depth). */
    volatile Wire.Msg depthRequest;
    volatile String toldDepth;
    /** The request id of the session's trades subscription. */
    volatile String tradesRequest;
    /** Orders that an order rule's warning holds until the user answers it, by the id the warning carries (OrderDesk.warns). */
    final Map<String, Wire.Msg> held = new ConcurrentHashMap<>();
    int toldExecutions;
    /** The portfolio stream: its message type and request id, and the rows last sent. */
    volatile String portfolioType;
    volatile String portfolioRequest;
    // the open stream asked for the partition tree and the server grants the partitioned portfolio
    volatile boolean partitionTree;
    final Map<String, String> toldRows = new ConcurrentHashMap<>();
    /** The totals stream: its request id, the codes it asks for and the values last sent. */
    volatile String totalsRequest;
    volatile String totalsFilter;
    volatile String toldTotals;
    /** The chart the session asked for last, streamed until it asks for none (History). */
    volatile History.Live chart;

    Session(StandInServer server, Socket socket, InputStream in) throws IOException {
        this.server = server;
        this.socket = socket;
        this.in = new DataInputStream(in);
        this.out = socket.getOutputStream();
    }

    void run() throws IOException {
        log("session from " + socket.getRemoteSocketAddress());
        try {
            byte[] body;
            while ((body = Wire.readBody(in)) != null) {
                String text = new String(body, StandardCharsets.UTF_8);
                String fix = Wire.isNs(text) ? onNs(text) : open(text);
                if (fix == null) {
                    continue;
                }
                Wire.Msg m = Wire.Msg.parse(fix);
                try {
                    handle(m);
                } catch (RuntimeException e) {
                    // a request the stand-in cannot read ends in an error reply, not in a dropped session
                    log("request " + m + " failed: " + e);
                    refuse(m, "the stand-in could not serve this request: " + e.getMessage());
                }
            }
        } catch (SocketException e) {
            // the client went away
        }
        log("session of " + (user != null ? user : "nobody") + " ended");
    }

    /** Sends a message; once the secure layer is up, encrypted in an NS 534 frame (in order). */
    void send(Wire.Msg m) {
        try {
            synchronized (out) {
                Secure sec = secure;
                Wire.write(out, sec != null ? "38;534;" + sec.encrypt(m.encode()) + ";" : m.encode());
            }
        } catch (IOException e) {
            close();
        }
    }

    /**
     * The FIX body of a received body: the inner body of a 90/91 envelope (decrypted once
     * the secure layer is up), else the body itself.
     */
    String open(String text) throws IOException {
        if (!text.startsWith("90=")) {
            return text;
        }
        String inner = Wire.unwrap(text);
        Secure sec = secure;
        if (sec != null) {
            String plain = sec.decrypt(inner);
            if (plain == null) {
                throw new IOException("a wrapped message does not decrypt");
            }
            return plain;
        }
        return inner;
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignore) {
            // closing anyway
        }
    }

    Wire.Msg reply(Wire.Msg request, String type) {
        Wire.Msg r = new Wire.Msg(type);
        String id = request.get(T.MSG_ID);
        r.add(T.REQUEST_ID, id);
        return r;
    }

    /**
     * NS frames of the secure-connect layer: the key exchange (532) is answered with the
     * stand-in's value (533), after which both directions are encrypted (Secure); a secure
     * message (534) holds an encrypted FIX body, which is returned. Anything else gets a secure
     * error that does not allow going on.
     */
    String onNs(String body) throws IOException {
        String[] parts = body.split(";");
        String type = parts.length > 1 ? parts[1] : "?";
        if ("532".equals(type) && secure == null) {
            Secure sec = Secure.accept(body, server.random);
            if (sec != null) {
                synchronized (out) {
                    Wire.write(out, parts[0] + ";533;" + sec.serverValueHex + ";");
                    secure = sec;
                }
                log("secure layer up");
                return null;
            }
        } else if ("534".equals(type) && secure != null && parts.length > 2) {
            String plain = secure.decrypt(parts[2]);
            if (plain == null) {
                throw new IOException("a secure message does not decrypt");
            }
            return plain;
        }
        log("NS frame " + type + " refused");
        Wire.write(out, parts[0] + ";535;the stand-in cannot take NS " + type + " here;0;");
        return null;
    }

    void handle(Wire.Msg m) {
        String type = m.type();
        if (type == null) {
            return;
        }
        if (!"A".equals(type) && !"H".equals(type) && user == null) {
            refuse(m, "not logged in");
            return;
        }
        switch (type) {
            case "A":
                onLogin(m);
                break;
            case "AU":
                refuseTokenAuth("AU");
                break;
            case "H":
                server.logins.onHeartbeat(this, m);
                break;
            case "i":
            case "I":
                onMarketData(m);
                break;
            case "AP":
                onPosition(m);
                break;
            case "B":
                onLinks(m);
                break;
            case "f":
                onSearch(m);
                break;
            case "g":
                onDetails(m);
                break;
            case "BF":
                send(Bonds.filters(this, m));
                break;
            case "h":
                send(Bonds.contracts(this, m));
                break;
            case "q":
            case "OP":
                onPreview(m);
                break;
            case "d":
                if (!Currencies.submit(this, m)) onSubmit(m);
                break;
            case "s":
                onCancel(m);
                break;
            case "c":
                onRules(m);
                break;
            case "l":
            case "ll":
                onOrders(m);
                break;
            case "m":
                onStatus(m);
                break;
            case "j":
                onTrades(m);
                break;
            case "k":
                Trades.onDetails(this, m);
                break;
            case "WS":
                onWatchlists(m);
                break;
            case "w":
                send(server.history.answer(this, m));
                break;
            case "FY":
                send(server.fyi.answer(this, m));
                break;
            case "OD":
                send(Options.answer(this, m));
                break;
            case "t":
                onAlerts(m);
                break;
            case "CP":
                if (!Currencies.cashPositions(this, m)) onClosePositions(m);
                break;
            case "FX":
                send(Currencies.answer(this, m));
                break;
            case "DA":
                onDefaultAccount(m);
                break;
            case "SH":
                onSwapHoldings(m);
                break;
            case "P":
            case "PF":
            case "PT":
            case "PX":
                onPortfolio(m);
                break;
            case "RC":
                PortfolioStream.onCounters(this, m);
                break;
            case "SM":
            case "SQ":
            case "EM":
            case "EQ":
                send(Scanners.answer(this, m));
                break;
            case "O":
                server.logins.onLogout(this);
                break;
            case "JP":
                onJsonRequest(m);
                break;
            case "FS":
                send(Futures.spreads(this, m));
                break;
            case "DV":
                send(Dividends.answer(this, m));
                break;
            case "y":
                send(Depth.open(this, m));
                break;
            case "BE":
                send(Exchanges.answer(this, m));
                break;
            default:
                refuse(m, "the stand-in does not serve message type " + type);
        }
    }

    /**
     * A request that is not served gets an error reply under its id, so the client's command
     * ends; a message without id (nothing waits for a reply) is only logged.
     */
    void refuse(Wire.Msg m, String why) {
        if (m.get(T.MSG_ID) == null) {
            log("ignored " + m.type() + ": " + why);
            return;
        }
        Wire.Msg r = reply(m, m.type());
        r.add(T.ERROR_TEXT, why);
        send(r);
    }

    // ---- login -------------------------------------------------------------------------

    void onLogin(Wire.Msg m) {
        if (awaitsSecondFactor && m.get(T.TOKEN_DATA) != null) {
            server.logins.onSecondFactor(this, m);
            return;
        }
        if (tokenUser != null && m.get(T.TOKEN_DATA) != null) {
            server.logins.onTokenLogin(this, m);
            return;
        }
        if (m.get(T.TOKEN_DATA) != null) {
            refuseTokenAuth("A/" + m.get(T.AUTH_SUB_TYPE));
            return;
        }
        if (server.logins.startTokenLogin(this, m)) {
            return;
        }
        String name = m.get(T.USERNAME);
        String password = m.get(T.PASSWORD);
        String expected = name != null ? server.users.get(name) : null;
        if (name == null || name.isEmpty() || expected == null || !expected.equals(password)) {
            failures++;
            log("login refused for '" + name + "'");
            Wire.Msg r = new Wire.Msg("A");
            r.add(T.SUB_TYPE, "D");
            r.add(T.MESSAGE_TEXT, password == null || password.isEmpty()
                    ? "A password is required." : "Invalid user name or password.");
            r.add(T.DISCONNECT_REASON, "invalid credentials");
            send(r);
            if (failures >= 3) {
                close();
            }
            return;
        }
        loggedIn(name, m);

        // 1. the session's token through the token exchange; then (once a second factor asked for is settled) the rest
        if (!server.logins.exchangeToken(this, m)) {
            completeLogin();
        }
    }

    /** The user is logged in on this session: the account and a session token drawn for the login. */
    void loggedIn(String name, Wire.Msg m) {
        user = name;
        account = accountOf(name);
        sessionToken = server.token();
        Market.Account a = server.market.account(account);
        synchronized (server.market) {
            toldExecutions = server.market.executions.size();
        }
        log("login of " + name + " (account " + a.id + ", client " + m.get(T.VERSION) + ")");
    }

    /** The session is authenticated: its id, what it may use, the login data and the user's A/B features. */
    void completeLogin() {
        String name = user;
        Market.Account a = server.market.account(account);
        String sessionId = server.token();
        Wire.Msg auth = new Wire.Msg("A");
        auth.add(T.PROCESSING_FLAG, "1");
        auth.add(T.MESSAGE_TEXT, sessionId);
        send(auth);

        // 2. what the session may use
        Wire.Msg af = new Wire.Msg("AF");
        af.add(T.ALLOWED_FEATURES, server.features(name));
        af.add(MTA_DEFAULTS, mtaDefaults(a));
        af.add(MTA_TIMEZONES, mtaTimezones());
        send(af);

        // 3. the login data with the account list (the accounts last: each entry runs to the next ACCOUNT)
        Wire.Msg login = new Wire.Msg("A");
        login.add(T.SUB_TYPE, "F");
        login.add(T.USERNAME, name);
        login.add(T.ACCOUNT_NAME_TAG, name);
        login.add(T.ACCOUNT_ALIAS_TAG, a.id);
        login.add(T.ACCOUNT_TYPE_TAG, "INDIVIDUAL");
        login.add(T.REGION_TAG, "US");
        login.add(T.USER_ROLE_TAG, "TRADER");
        login.add(T.VERSION, "standin-1");
        login.add(T.TIMEOUT_TAG, Integer.toString(server.pingIntervalSec * 2));
        login.add(T.PING_INTERVAL_TAG, Integer.toString(server.pingIntervalSec));
        login.add(T.RETRY_DELAY_TAG, "5");
        login.add(T.LOGIN_KEY_TAG, server.token().substring(0, 8));
        login.add(T.SESSION_TOKEN, sessionId);
        login.add(T.SERVER_TAG, "standin");
        if (readOnly) {
            login.add(T.READ_ONLY, "1");
        }
        login.add(T.TIMESTAMP_TAG, Long.toString(System.currentTimeMillis()));
        Accounts.appendTo(login, server.market, name);
        send(login);

        // 4. the user's A/B features, to the web-driven command AB_FEATURES that the login data's user storage registers
        Wire.Msg ab = new Wire.Msg("JP");
        ab.add(T.SUB_TYPE, "AB_FEATURES");
        ab.add(T.REQUEST_KEY, "ab_features");
        ab.add(T.REQUEST_ID, "-1");
        ab.add(T.JSON_PAYLOAD, server.abFeatures(name));
        send(ab);
    }

    /** A token (XYZ) authentication that the stand-in does not take is refused, never waved through. */
    void refuseTokenAuth(String what) {
        log("token authentication (" + what + ") refused");
        Wire.Msg r = new Wire.Msg("A");
        r.add(T.SUB_TYPE, "D");
        r.add(T.MESSAGE_TEXT, "The stand-in does not accept this token.");
        r.add(T.DISCONNECT_REASON, "token authentication refused");
        send(r);
    }

    // ---- heartbeats ---------------------------------------------------------------------

    void onHeartbeat(Wire.Msg m) {
        String sub = m.get(T.SUB_TYPE);
        if ("R".equals(sub)) {
            // the client's ping: answered with its id and the server time
            Wire.Msg r = new Wire.Msg("H");
            r.add(T.SUB_TYPE, "A");
            r.add(T.REQUEST_ID, m.get(T.MSG_ID));
            r.add(T.TIMESTAMP_TAG, Long.toString(System.currentTimeMillis()));
            send(r);
        } else if ("A".equals(sub) && pendingHeartbeat != null && pendingHeartbeat.equals(m.get(T.REQUEST_ID))) {
            pendingHeartbeat = null;
        }
    }

    /** The server's own heartbeat request; a session that left the last one unanswered is dropped. */
    void heartbeat() {
        if (user == null) {
            return;
        }
        if (pendingHeartbeat != null && System.currentTimeMillis() - pendingSince > 2000L * server.pingIntervalSec) {
            log("heartbeat " + pendingHeartbeat + " not answered, closing session of " + user);
            close();
            return;
        }
        if (pendingHeartbeat == null) {
            pendingHeartbeat = "hb" + (++heartbeatIds);
            pendingSince = System.currentTimeMillis();
            Wire.Msg r = new Wire.Msg("H");
            r.add(T.SUB_TYPE, "R");
            r.add(T.REQUEST_ID, pendingHeartbeat);
            r.add(T.TIMESTAMP_TAG, Long.toString(pendingSince));
            send(r);
        }
    }

    // ---- market data and account values ----------------------------------------------------

    /** "i"/"I": action S, U or R, then one 10616 (server id) per record. */
    void onMarketData(Wire.Msg m) {
        String action = m.get(T.ACTION);
        List<String> ids = m.all(T.SERVER_ID_REQ);
        boolean snapshot = "I".equals(m.type());
        Accounts.followNamed(this, m);
        List<Sub> fresh = new ArrayList<>();
        for (String id : ids) {
            int conid = Combos.conid(server.market, id);
            boolean acct = id.toUpperCase(Locale.ROOT).contains("ACCTSUM") || (conid <= -1001 && conid >= -1012);
            if ("R".equals(action)) {
                subs.remove(id);
                toldQuotes.remove(id);
            } else {
                Sub s = new Sub(id, conid, acct);
                if (!snapshot) {
                    subs.put(id, s);
                }
                fresh.add(s);
            }
        }
        if (!fresh.isEmpty()) {
            Wire.Msg r = new Wire.Msg(snapshot ? "I" : "i");
            if (snapshot) {
                r.add(T.REQUEST_ID, m.get(T.MSG_ID));
            }
            for (Sub s : fresh) {
                appendQuote(r, s, true);
                if (!snapshot) {
                    Wire.Msg q = new Wire.Msg();
                    appendQuote(q, s, false);
                    toldQuotes.put(s.serverId, q.encode());
                }
            }
            send(r);
        }
    }

    void pushUpdates() {
        if (user == null) {
            return;
        }
        pushOrderChanges();
        Depth.push(this);
        pushPortfolio(false);
        checkAlerts();
        Wire.Msg bar = server.history.update(this);
        if (bar != null) {
            send(bar);
        }
        if (subs.isEmpty()) {
            return;
        }
        // only the quotes whose values changed since they were last sent
        Wire.Msg r = new Wire.Msg("i");
        boolean any = false;
        for (Sub s : subs.values()) {
            Wire.Msg q = new Wire.Msg();
            appendQuote(q, s, false);
            String text = q.encode();
            if (!text.equals(toldQuotes.put(s.serverId, text))) {
                r.tags.addAll(q.tags);
                r.values.addAll(q.values);
                any = true;
            }
        }
        if (any) {
            send(r);
        }
    }

    /** One quote group: the record's server id and its current values. */
    void appendQuote(Wire.Msg r, Sub s, boolean full) {
        r.add(T.QUOTE_GROUP, "Q");
        r.add(T.SERVER_ID, s.serverId);
        r.add(T.STATUS_TAG, "Q");
        if (s.accountValue) {
            appendAccountValue(r, s.conid);
            return;
        }
        Market.Contract c = server.market.contract(s.conid);
        if (c == null) {
            r.add(T.ERROR_TEXT, "no such contract: " + s.serverId);
            return;
        }
        synchronized (c) {
            if (full) {
                r.add(T.SEC_TYPE_CODE, c.secType); // a record's security type (control.SecurityState's category)
                r.add(T.UNDERLYING, c.symbol); // the record's symbol, the names a watchlist row keeps (its display name)
                r.add(T.CONTRACT_DESCRIPTION_1, c.symbol);
                r.add(T.COMPANY_NAME, c.name);
                r.add(T.DESCRIPTION, c.name);
                r.add(T.SEC_TYPE, c.secType);
                r.add(T.LISTING_EXCHANGE, c.exchange);
                r.add(T.CURRENCY, c.currency);
                r.add(T.TRADING_PERMISSIONS, c.secType);
                r.add(T.PRICE_TRIGGER_METHODS, "LAST");
                r.add(T.FRACTIONAL, "STK".equals(c.secType) ? "1" : "0");
                if ("STK".equals(c.secType)) {
                    r.add(T.UNDERLYING_CONIDEX, c.conid + "@" + c.exchange); // a stock is its own underlying (a swap's quotes)
                }
                r.add(T.MARKET_OPEN, "1");
                r.add(T.CLOSE, Market.price(c, c.close));
                r.add(History.CHART_CONFIG, History.chartConfig(c));
                Options.describe(r, c);
                Dividends.describe(r, c);
                Futures.describe(r, c);
                if (c.legs != null) {
                    r.add(Combos.LEGS_TEXT, Combos.legsText(c));
                }
                if (WebApps.hotSections(c) != null) {
                    r.add(WebApps.HOT_SECTIONS, WebApps.hotSections(c));
                }
                if (WebApps.sectionsByTab(c) != null) {
                    r.add(WebApps.SECTIONS_BY_TAB, WebApps.sectionsByTab(c));
                }
            }
            r.add(T.LAST, Market.price(c, c.last));
            r.add(T.BID, Market.price(c, c.bid()));
            r.add(T.ASK, Market.price(c, c.ask()));
            r.add(T.MID_PRICE, Market.price(c, (c.bid() + c.ask()) / 2));
            r.add(T.MARK_PRICE, Market.price(c, c.last));
            r.add(T.BID_SIZE, Integer.toString(100 + (int) (c.volume % 700)));
            r.add(T.ASK_SIZE, Integer.toString(100 + (int) ((c.volume / 7) % 700)));
            r.add(T.LAST_SIZE, "100");
            r.add(T.CHANGE, Market.price(c, c.last - c.close));
            r.add(T.CHANGE_PCT, Market.fmt(100 * (c.last - c.close) / c.close) + "%");
            r.add(T.HIGH, Market.price(c, c.high));
            r.add(T.LOW, Market.price(c, c.low));
            r.add(T.VOLUME, Long.toString(c.volume));
        }
        Market.Account a = server.market.account(account);
        synchronized (server.market) {
            Exchanges.describe(r, server.market, c, full);
            double[] pos = a.positions.get(c.conid);
            if (pos != null) {
                r.add(T.POSITION_FIELD, Market.fmt(pos[0]));
                r.add(T.INDEPENDENT_POSITION, Market.fmt(pos[0])); // what a swap may sell: all of it (no part is held elsewhere)
                r.add(T.POSITION_MARKET_VALUE, Market.fmt(pos[0] * c.last * Market.multiplier(c)));
                r.add(T.POSITION_AVG_PRICE, Market.price(c, pos[1]));
            }
            if (full || pos != null) {
                // the position's unrealized P&L (none held: 0), which the newer details' position row formats
                r.add(T.POSITION_UNREALIZED_PNL, Market.fmt(pos != null ? pos[0] * (c.last - pos[1]) * Market.multiplier(c) : 0));
                // the second flavour trades stocks (I); the stand-in's book takes orders on each contract (o); a held
                // position: orders on it close it (c), and exit orders can be attached (h, the exit strategy tool); its
                // accounts hold positions in any contract (e: a chart's page may follow the position)
                r.add(T.RECORD_FLAGS, ("STK".equals(c.secType) ? "I" : "") + "oe" + (pos != null && pos[0] != 0 ? "ch" : ""));
            }
        }
    }

    /** An account-summary pseudo contract: the account, the value as shown (last) and its currency. */
    void appendAccountValue(Wire.Msg r, int kind) {
        Market.Account a = server.market.account(account);
        String value;
        synchronized (server.market) {
            double netLiq = server.market.netLiquidation(a);
            switch (kind) {
                case NET_LIQ:
                case DISPLAY_VALUE:
                    value = Market.fmt(netLiq);
                    a.sentNetLiq.add(value);
                    break;
                case ACCOUNT_ID:
                case ALTERNATE_ID:
                case ACCOUNT_UPDATES:
                    value = a.id;
                    break;
                case AVAILABLE_FUNDS:
                    value = Market.fmt(Math.max(0, a.cash));
                    break;
                case CURRENCY_CODE:
                    value = a.currency;
                    break;
                case UNREALIZED_PNL:
                    value = Market.fmt(server.market.unrealizedPnl(a));
                    break;
                case MARGIN_REQ:
                    value = Market.fmt(Math.max(0, netLiq - a.cash) * 0.25);
                    break;
                case LAST_UPDATED:
                    value = Long.toString(System.currentTimeMillis());
                    break;
                case ANNOTATION:
                case ADDITIONAL_FIELD:
                    value = "";
                    break;
                default:
                    value = null;
            }
        }
        r.add(T.ACCOUNT, a.id);
        r.add(T.CURRENCY, a.currency);
        if (value != null) {
            r.add(T.LAST, value);
        } else {
            r.add(T.ERROR_TEXT, "no account value " + kind);
        }
    }

    // ---- accounts and positions ------------------------------------------------------------

    /** "AP": the position of the account in a contract. */
    void onPosition(Wire.Msg m) {
        int conid = conidOf(m.get(T.CONID));
        String acct = m.get(T.ACCOUNT) != null ? m.get(T.ACCOUNT) : account;
        Wire.Msg r = reply(m, "AP");
        if (!Accounts.follow(this, acct)) {
            r.add(T.ERROR_TEXT, "no such account: " + acct);
            send(r);
            return;
        }
        Market.Account a = server.market.account(acct);
        Market.Contract c = server.market.contract(conid);
        synchronized (server.market) {
            double[] pos = a.positions.get(conid);
            double qty = pos != null ? pos[0] : 0;
            r.add(T.ACCOUNT, a.id);
            r.add(T.CONID, Integer.toString(conid));
            r.add(T.POSITION, Market.fmt(qty));
            r.add(T.AVERAGE_PRICE, pos != null ? Market.fmt(pos[1]) : null);
            r.add(T.MARKET_VALUE, c != null ? Market.fmt(qty * c.last * Market.multiplier(c)) : null);
            r.add(T.SIDE, qty > 0 ? "B" : qty < 0 ? "S" : null);
        }
        send(r);
    }

    /** "B": one link per kind asked for, to the stand-in's own page of that kind (Http) or its SSO link. */
    void onLinks(Wire.Msg m) {
        Wire.Msg r = reply(m, "B");
        List<String> kinds = m.all(T.TYPE);
        if (kinds.isEmpty()) {
            r.add(T.ERROR, "no link kind asked for");
        }
        for (String kind : kinds) {
            addLink(r, kind, kind);
            // the kind's named pages (links.LinksDescriptor's ids), after the kind's own page
            for (String id : KIND_PAGES.getOrDefault(kind, List.of())) {
                addLink(r, kind, id);
            }
        }
        send(r);
    }

    /**
     * The SSO action of a link whose page the app opens through single sign-on, null for a page that
     * needs none: deposits and withdrawals (SsoAuthenticator.requestUrlViaLinks) the transfer of funds
     * of their type; the statements and tax pages (SsoAction.isShownInApp names their link keys) their own.
     */
    static String ssoAction(String id) {
        return List.of("deposit", "withdraw", "withdrawal").contains(id) ? "TransferFunds&type=" + id
                : List.of("statements_and_tax", "tax_forms", "trade_reports").contains(id) ? id : null;
    }

    /** The named pages the stand-in offers within a link kind. */
    static final Map<String, List<String>> KIND_PAGES = Map.of(
            "transfers", List.of("transfer_funds_deposit", "transfer_funds_withdrawal", "internal_transfer", "transfer_positions"),
            "deposit", List.of("fund_deposit"),
            "withdraw", List.of("fund_withdraw"),
            "statements_and_tax", List.of("tax_forms", "trade_reports"),
            "help", List.of("getting_started_faq"));

    private void addLink(Wire.Msg r, String kind, String id) {
        r.add(T.TYPE, kind);
        r.add(T.ID, id);
        r.add(T.NAME, id);
        String sso = ssoAction(id);
        // the "cqe" link names the list of the CQE services (Cqe)
        r.add(T.URL, sso != null ? "sso://action=" + sso : "http://127.0.0.1:" + server.getPort() + ("cqe".equals(id) ? "/cqe/services" : "rest_api".equals(id) ? "/" : "/webapp/" + id));
        r.add(T.KIND, "url");
        r.add(T.TITLE, id);
        // the line that a menu of links shows for it: the page's words
        String words = id.replace('_', ' ');
        r.add(T.HEADER, words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1));
        // links.LinkInfo.NO_SSO: a page that signs on nobody needs no SSO step
        r.add(T.FLAGS, sso != null ? "0" : "8");
    }

    // ---- contracts --------------------------------------------------------------------------

    /** "f": the contracts whose symbol or name matches the text. */
    void onSearch(Wire.Msg m) {
        String text = m.get(T.QUERY_TEXT);
        Futures.onSearch(server.market, text);
        List<Market.Contract> found = server.market.search(text);
        // a bond is found through its issuer (Bonds)
        found.removeIf(c -> "BOND".equals(c.secType));
        Wire.Msg r = reply(m, "f");
        if (found.isEmpty() && !Bonds.matches(text)) {
            r.add(T.TEXT, "No contract matches '" + (text == null ? "" : text) + "'.");
        }
        for (Market.Contract c : found) {
            // one entry per contract, started by COMPANY_NAME, then its section
            r.add(T.COMPANY_NAME, c.name);
            r.add(T.SYMBOL, c.symbol);
            // the type-ahead row's fields: ticker, name, conid, listing exchange
            r.add(T.TICKER, c.symbol);
            r.add(T.SUBTITLE, c.name);
            r.add(T.COUNT, Integer.toString(c.conid));
            r.add(T.DISPLAY_NAME, c.exchange);
            r.add(T.CONIDEX, c.conid + "@" + c.exchange);
            r.add(T.CONID, Integer.toString(c.conid)); // the company's conid: a local search's row opens it
            r.add(T.SEC_TYPES, c.secType);
            r.add(T.EXCHANGE, c.exchange);
            r.add(T.CURRENCY, c.currency);
            Sections.add(r, c);
            if ("STK".equals(c.secType) && String.valueOf(m.get(T.TICKER)).contains("OPT")) {
                // a search for options (the security types it asks for, under the ticker's tag) also offers the stock's option chain
                Sections.chain(r, c);
            }
        }
        Bonds.onSearch(this, r, text);
        send(r);
    }

    /** "g": the details of one contract. */
    void onDetails(Wire.Msg m) {
        int conid = Combos.conid(server.market, m.get(T.CONIDEX));
        Market.Contract c = server.market.contract(conid);
        Wire.Msg r = reply(m, "g");
        if (c == null) {
            r.add(T.ERROR_TEXT, "No contract " + m.get(T.CONIDEX) + ".");
            send(r);
            return;
        }
        r.add(T.HAS_DETAILS, "1");
        r.add(T.CONID, Integer.toString(c.conid));
        r.add(T.CONIDEX, c.conid + "@" + c.exchange);
        r.add(T.SYMBOL, c.symbol);
        r.add(T.COMPANY_NAME, c.name);
        r.add(T.SEC_TYPE, c.secType);
        r.add(T.LISTING_EXCHANGE, c.exchange);
        r.add(T.CURRENCY, c.currency);
        r.add(T.TEXT, c.symbol + " " + c.secType + " " + c.exchange);
        r.add(T.MIN_TICK, Market.price(c, c.tick()));
        r.add(T.VALID_ORDER_TYPES, "LMT;MKT");
        r.add(T.ACTIVE, "1");
        r.add(T.PRIMARY_LISTING, "1");
        send(r);
    }

    // ---- orders -----------------------------------------------------------------------------

    Market.Contract orderContract(Wire.Msg m, Wire.Msg r) {
        Market.Contract c = server.market.contract(Combos.conid(server.market, m.get(T.CONIDEX)));
        if (c == null) {
            r.add(T.ERROR_TEXT, "no contract in the order");
        }
        return c;
    }


    String sideOf(Wire.Msg m) {
        String s = m.get(T.SIDE);
        return s != null && s.toUpperCase(Locale.ROOT).startsWith("S") ? "SELL" : "BUY";
    }

    Double number(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "q" / "OP": what the order would cost, from the current price and the account's cash. */
    void onPreview(Wire.Msg m) {
        Wire.Msg r = reply(m, m.type());
        Market.Contract c = orderContract(m, r);
        Double qty = number(m.get(T.SIZE));
        if (c == null || qty == null || qty <= 0) {
            if (c != null) {
                r.add(T.ERROR_TEXT, "the order has no quantity");
            }
            r.add(OrderDesk.SUCCESS, "0");
            send(r);
            return;
        }
        String side = sideOf(m);
        Double limit = "LMT".equalsIgnoreCase(OrderDesk.orderType(m.get(T.ORDER_TYPE))) ? number(m.get(T.LIMIT_PRICE)) : null;
        double[] p = server.market.preview(account, c, side, qty, limit);
        r.add(T.PRIMARY_TEXT, side + " " + Market.fmt(qty) + " " + c.symbol + " @ " + Market.price(c, p[0]));
        r.add(T.SECONDARY_TEXT, "Amount " + Market.fmt(p[1]) + " " + c.currency + ", commission " + Market.fmt(p[2])
                + ", cash after " + Market.fmt(p[3]));
        r.add(T.ORDER_JSON_PAYLOAD, "{\"amount\":" + Market.fmt(p[1]) + ",\"commission\":" + Market.fmt(p[2])
                + ",\"cashAfter\":" + Market.fmt(p[3]) + ",\"price\":" + Market.price(c, p[0]) + "}");
        r.add(OrderDesk.AMOUNTS, Market.fmt(p[1]) + ";" + Market.fmt(p[2]) + ";" + Market.fmt(p[1] + ("BUY".equals(side) ? p[2] : -p[2])));
        r.add(OrderDesk.COMMISSION, Market.fmt(p[2]));
        r.add(OrderDesk.SUCCESS, "1");
        send(r);
    }

    /** "d": places the order in the book; its status follows. */
    void onSubmit(Wire.Msg m) {
        Wire.Msg r = reply(m, "d");
        // the answer to an order rule's warning (OrderDesk.warns): going on places the order it held, under this request
        Wire.Msg asked = m.get(T.CONIDEX) == null && m.get(T.QUANTITY) != null ? held.remove(m.get(T.QUANTITY)) : null;
        if (asked != null && !OrderDesk.GO_ON.equals(m.get(OrderDesk.MESSAGE_KEY))) {
            send(r.add(T.ERROR_TEXT, "the order was not placed"));
            return;
        }
        m = asked != null ? asked : m;
        Market.Contract c = orderContract(m, r);
        Double qty = number(m.get(T.SIZE));
        String acct = m.get(T.ACCOUNT) != null ? m.get(T.ACCOUNT) : account;
        boolean own = Accounts.follow(this, acct);
        if (c == null || qty == null || qty <= 0 || !own) {
            if (c != null) {
                r.add(T.ERROR_TEXT, !own ? "no such account: " + acct : "the order has no quantity");
            }
            send(r);
            return;
        }
        String linked = m.get(T.OCA_LINKED);
        if ("1".equals(linked) || "true".equalsIgnoreCase(linked) || "Y".equalsIgnoreCase(linked)) {
            placeLinked(m, r, c);
            return;
        }
        if (m.get(T.HAS_ATTACHMENTS) != null) {
            placeGroup(m, r);
            return;
        }
        String type = m.get(T.ORDER_TYPE) != null ? OrderDesk.orderType(m.get(T.ORDER_TYPE)).toUpperCase(Locale.ROOT) : "MKT";
        if (!"LMT".equals(type) && !"MKT".equals(type)) {
            r.add(T.ERROR_TEXT, "the stand-in takes LMT and MKT orders only, not " + type);
            send(r);
            return;
        }
        Double limit = "LMT".equals(type) ? number(m.get(T.LIMIT_PRICE)) : null;
        if ("LMT".equals(type) && limit == null) {
            r.add(T.ERROR_TEXT, "a limit order needs a limit price");
            send(r);
            return;
        }
        Double id = number(m.get(T.ORDER_ID));
        if (id != null) {
            // an order id names an order of the book: it is modified (its quantity and limit price)
            Market.Order o = server.market.order(id.longValue());
            if (o == null || !o.account.equals(account)) {
                r.add(T.ERROR_TEXT, "no such order");
            } else if (!server.market.modify(o.id, qty, limit)) {
                r.add(T.ERROR_TEXT, "order " + o.id + " is " + o.status + " and cannot be modified");
            }
            if (o != null && o.account.equals(account)) {
                appendOrder(r, o);
                echoLocalId(m, r);
            }
            send(r);
            return;
        }
        if (asked == null && OrderDesk.warns(this, m, r, c, qty, limit)) {
            return;
        }
        Market.Order o = server.market.place(account, c, sideOf(m), qty, type, limit, m.get(T.TIF), conditionsOf(m.get(T.JSON_PAYLOAD)));
        appendOrder(r, o);
        echoLocalId(m, r);
        send(r);
    }

    /** The condition list of an order's JSON payload ({"condition_list":{...,"list":[...]}}), or null. */
    static String conditionsOf(String payload) {
        int at = payload == null ? -1 : payload.indexOf("\"list\":[");
        return at < 0 || payload.startsWith("[]", at + 7) ? null : payload.substring(at + 7);
    }

    /** The order's row carries the local id the client sent the order with, as it came. */
    static void echoLocalId(Wire.Msg m, Wire.Msg r) {
        if (m.get(T.LOCAL_ORDER_ID) != null) {
            r.add(T.LOCAL_ORDER_ID, m.get(T.LOCAL_ORDER_ID));
        }
    }

    /**
     * The orders attached to the first one of the request (each starts at its contract), e.g. the
     * exit orders of a position: placed as one group, as limit (LMT) or stop (STP) orders.
     */
    void placeLinked(Wire.Msg m, Wire.Msg r, Market.Contract c) {
        List<Wire.Msg> orders = new ArrayList<>();
        for (int i = 0; i < m.tags.size(); i++) {
            if (m.tags.get(i) == T.CONIDEX) {
                orders.add(new Wire.Msg());
            }
            if (!orders.isEmpty()) {
                orders.get(orders.size() - 1).add(m.tags.get(i), m.values.get(i));
            }
        }
        String oca = "oca" + m.get(T.MSG_ID);
        for (Wire.Msg o : orders.subList(Math.min(1, orders.size()), orders.size())) {
            String type = OrderDesk.orderType(String.valueOf(o.get(T.ORDER_TYPE))).toUpperCase(Locale.ROOT);
            Double qty = number(o.get(T.SIZE));
            Double limit = "LMT".equals(type) ? number(o.get(T.LIMIT_PRICE)) : null;
            Double stop = "STP".equals(type) ? number(o.get(T.STOP_PRICE)) : null;
            if (qty == null || qty <= 0 || limit == null && stop == null) {
                r.add(T.ERROR_TEXT, "the stand-in takes attached LMT and STP orders with a price only");
                continue;
            }
            appendOrder(r, server.market.place(account, c, sideOf(o), qty, type, limit, stop, oca));
        }
        send(r);
    }

    /**
     * An order with the orders of its one-cancels-another group attached (HAS_ATTACHMENTS; each starts
     * at its contract): all are placed as one group of the type the request names (GROUP_KEY), as limit
     * or market orders; once all are in the book, a fill of one cancels the others (or reduces them).
     */
    void placeGroup(Wire.Msg m, Wire.Msg r) {
        List<Market.Order> group = new ArrayList<>();
        List<Wire.Msg> sent = new ArrayList<>();
        for (int i = 0; i < m.tags.size(); i++) {
            if (m.tags.get(i) == T.CONIDEX) {
                sent.add(new Wire.Msg());
            }
            if (!sent.isEmpty()) {
                sent.get(sent.size() - 1).add(m.tags.get(i), m.values.get(i));
            }
        }
        for (Wire.Msg o : sent) {
            Market.Contract c = orderContract(o, r);
            String type = o.get(T.ORDER_TYPE) != null ? OrderDesk.orderType(o.get(T.ORDER_TYPE)).toUpperCase(Locale.ROOT) : "MKT";
            Double qty = number(o.get(T.SIZE));
            Double limit = "LMT".equals(type) ? number(o.get(T.LIMIT_PRICE)) : null;
            if (c == null || qty == null || qty <= 0 || !"MKT".equals(type) && limit == null) {
                r.add(T.ERROR_TEXT, "the stand-in groups LMT and MKT orders with a quantity only");
                send(r);
                return;
            }
            group.add(new Market.Order(server.market.nextId(), account, c, sideOf(o), qty, type, limit, o.get(T.TIF)));
        }
        server.market.placeGroup(group, m.get(T.GROUP_KEY));
        for (int i = 0; i < group.size(); i++) {
            appendOrder(r, group.get(i));
            echoLocalId(sent.get(i), r);
        }
        send(r);
    }

    /** "s": cancels an order of the book. */
    void onCancel(Wire.Msg m) {
        Wire.Msg r = reply(m, "s");
        Double id = number(m.get(T.QUANTITY) != null ? m.get(T.QUANTITY) : m.get(T.ORDER_ID));
        Market.Order o = id != null ? server.market.order(id.longValue()) : null;
        if (o == null || !o.account.equals(account)) {
            r.add(T.ERROR_TEXT, "no such order");
        } else if (!server.market.cancel(o.id)) {
            r.add(T.ERROR_TEXT, "order " + o.id + " is " + o.status + " and cannot be cancelled");
            appendOrder(r, o);
        } else {
            appendOrder(r, o);
        }
        send(r);
    }

    /** "c": the order rules of a contract for the account, from the price model and the book. */
    void onRules(Wire.Msg m) {
        Wire.Msg r = reply(m, "c");
        Market.Contract c = orderContract(m, r);
        if (c == null) {
            send(r);
            return;
        }
        Market.Account a = server.market.account(account);
        boolean buy = "BUY".equals(sideOf(m));
        // the market's lock covers the account and the price (the walk steps under it too)
        synchronized (server.market) {
            double px = buy ? c.ask() : c.bid();
            double max = buy ? Math.floor(Math.max(0, a.cash) / px) : Math.max(0, a.positions.getOrDefault(c.conid, new double[] {0, 0})[0]);
            // the rules of an existing order (its id in the request) preset its own size, type and limit price
            Double id = number(m.get(T.ORDER_ID));
            Market.Order o = id != null ? server.market.orders.get(id.longValue()) : null;
            boolean own = o != null && o.account.equals(account) && o.contract == c;
            String size = own ? Market.fmt(o.quantity).replaceAll("\\.0+$", "") : a.presetSizes.getOrDefault(c.secType, "100");
            px = own && o.limit != null ? o.limit : px;
            r.add(T.ACCOUNT, a.id);
            r.add(T.LIMIT_PRICE, Market.price(c, px));
            r.add(T.PRICE_DECIMALS, c.last < 10 ? "4" : "2");
            r.add(T.SIZE_INCREMENT, "1");
            r.add(T.ORDER_SIZE, size);
            r.add(T.MAX_ORDER_SIZE, Long.toString((long) max));
            OrderDesk.addPriceRules(r, c);
            // the stand-in quotes every market open (MARKET_OPEN 1): a market order, unless the order is a limit order
            OrderDesk.addPresets(r, c, px, size, !own || o.limit == null);
            // the order types' codes (OrderTypeToken); a stock's market order may be a swap's leg (OrderTypeSpec flag "swap")
            // both may carry submit conditions (flag "conds")
            r.add(T.ORDER_TYPES, "STK".equals(c.secType) ? "LIMIT/conds;MARKET/swap,conds" : "LIMIT/conds;MARKET/conds");
            r.add(T.TIFS, "DAY;GTC");
        }
        send(r);
    }

    /** "l"/"ll": the orders of the account (one ORDER_ID filters); later changes follow under the request id. */
    void onOrders(Wire.Msg m) {
        Wire.Msg r = reply(m, m.type());
        String acct = m.get(T.ACCOUNT);
        if (!Accounts.follow(this, acct)) {
            r.add(T.ERROR_TEXT, "no such account: " + acct);
            send(r);
            return;
        }
        Double only = number(m.get(T.ORDER_ID));
        String key = m.get(T.ORDER_IDS) != null ? m.get(T.ORDER_IDS) : "";
        if (only == null && m.get(T.ORDER_STATUS) == null && (acct == null || acct.isEmpty())) {
            // the empty-filter request ends the subscription of its list
            ordersLists.remove(key);
            send(r);
            return;
        }
        // a list: the orders of the contract that its COMBO names, or all; one ORDER_ID asks once
        OrdersList list = new OrdersList(m.get(T.MSG_ID), m.get(T.COMBO) != null ? Combos.conid(server.market, m.get(T.COMBO)) : 0);
        if (only == null) {
            ordersLists.put(key, list);
        }
        // the answer to the request is the list's whole book of the account (the client's snapshot)
        r.add(OrderDesk.MATCHED, "1");
        synchronized (server.market) {
            for (Market.Order o : server.market.orders.values()) {
                if (list.shows(o) && (only == null || o.id == only.longValue())) {
                    appendOrder(r, o);
                    list.told.put(o.id, told(o));
                }
            }
        }
        send(r);
    }

    /** An orders list of the session: its request id, the contract its COMBO names (0: every contract) and what it was told. */
    final class OrdersList {
        final String requestId;
        final int conid;
        final Map<Long, String> told = new ConcurrentHashMap<>();

        OrdersList(String requestId, int conid) {
            this.requestId = requestId;
            this.conid = conid;
        }

        boolean shows(Market.Order o) {
            return o.account.equals(account) && (conid == 0 || o.contract.conid == conid);
        }
    }

    /** What the orders subscription was told of an order: a change of any of these is pushed. */
    static String told(Market.Order o) {
        return o.status + o.filled + " " + o.quantity + " " + o.limit;
    }

    /** "m": the status of one order (named by its order id or order reference). */
    void onStatus(Wire.Msg m) {
        Wire.Msg r = reply(m, "m");
        Double id = number(m.get(T.ORDER_ID) != null ? m.get(T.ORDER_ID) : m.get(T.ORDER_REF));
        Market.Order o = id != null ? server.market.order(id.longValue()) : null;
        if (o == null || !o.account.equals(account)) {
            r.add(T.ERROR_TEXT, "no such order");
        } else {
            synchronized (server.market) {
                appendOrder(r, o);
            }
        }
        send(r);
    }

    /** "j": the executions of the account; later ones follow under the request id. */
    void onTrades(Wire.Msg m) {
        Wire.Msg r = reply(m, "j");
        String acct = m.get(T.ACCOUNT_ID_FIELD);
        if (!Accounts.follow(this, acct)) {
            r.add(T.ERROR_TEXT, "no such account: " + acct);
            send(r);
            return;
        }
        tradesRequest = m.get(T.MSG_ID);
        synchronized (server.market) {
            List<Market.Execution> mine = new ArrayList<>();
            for (Market.Execution e : server.market.executions) {
                if (e.order.account.equals(account)) {
                    mine.add(e);
                }
            }
            for (Market.Execution e : mine) {
                appendExecution(r, e);
            }
            toldExecutions = server.market.executions.size();
        }
        send(r);
    }

    /** Order and execution changes since the session was last told (orders filled by the walk, cancels). */
    void pushOrderChanges() {
        String tradesId = tradesRequest;
        List<Wire.Msg> orders = new ArrayList<>();
        Wire.Msg trades = new Wire.Msg("j");
        boolean anyTrade = false;
        synchronized (server.market) {
            // each list is told the changes of its own orders, under its own request id
            for (OrdersList list : ordersLists.values()) {
                Wire.Msg changes = new Wire.Msg("l");
                boolean anyOrder = false;
                for (Market.Order o : server.market.orders.values()) {
                    String state = told(o);
                    if (list.shows(o) && !state.equals(list.told.get(o.id))) {
                        list.told.put(o.id, state);
                        appendOrder(changes, o);
                        anyOrder = true;
                    }
                }
                if (anyOrder) {
                    changes.add(T.REQUEST_ID, list.requestId);
                    orders.add(changes);
                }
            }
            for (int i = toldExecutions; i < server.market.executions.size(); i++) {
                Market.Execution e = server.market.executions.get(i);
                if (e.order.account.equals(account)) {
                    appendExecution(trades, e);
                    anyTrade = true;
                    notice("fill-" + e.id, "Order filled", e.order.side + " " + Market.fmt(e.quantity) + " "
                            + e.order.contract.symbol + " @ " + Market.price(e.order.contract, e.price));
                }
            }
            toldExecutions = server.market.executions.size();
        }
        for (Wire.Msg changes : orders) {
            send(changes);
        }
        if (anyTrade && tradesId != null) {
            trades.add(T.REQUEST_ID, tradesId);
            send(trades);
        }
    }

    /** One execution; every execution carries the same tags, so the client can split them by index. */
    void appendExecution(Wire.Msg r, Market.Execution e) {
        Market.Contract c = e.order.contract;
        Trades.append(r, e);
        r.add(T.ORDER_ID, Long.toString(e.order.id));
        r.add(T.ACCOUNT, e.order.account);
        r.add(T.CONIDEX, c.conid + "@" + c.exchange);
        r.add(T.SYMBOL, c.symbol);
        r.add(T.SIDE, e.order.side.substring(0, 1));
        r.add(T.SIZE, Market.fmt(e.quantity));
        r.add(T.PRICE, Market.price(c, e.price));
        r.add(T.TIMESTAMP_TAG, Long.toString(e.time));
    }

    // ---- default account -------------------------------------------------------------------

    /**
     * "DA" (account.AccountRequests): REQUEST_TYPE G reads the user's default account, S sets it
     * to the ALLOCATION_ID given (none clears it; only one of the user's own accounts can be chosen). The
     * reply carries ALLOCATION_ID and PRIMARY, or ERROR.
     */
    void onDefaultAccount(Wire.Msg m) {
        Wire.Msg r = reply(m, "DA");
        if ("S".equals(m.get(T.REQUEST_TYPE))) {
            String chosen = m.get(T.ALLOCATION_ID);
            if (chosen == null || chosen.isEmpty()) {
                server.defaultAccounts.remove(user);
            } else if (Accounts.of(user).contains(chosen)) {
                server.defaultAccounts.put(user, chosen);
            } else {
                r.add(T.ERROR, "no such account: " + chosen);
                send(r);
                return;
            }
        }
        String current = server.defaultAccounts.get(user);
        r.add(T.ALLOCATION_ID, current);
        r.add(T.PRIMARY, current != null && current.equals(accountOf(user)) ? "1" : "0");
        send(r);
    }

    // ---- JSON requests ------------------------------------------------------------------------

    /**
     * "JP" with a JSON_PAYLOAD request; served: the option chain and exercise web apps' (Options), the web apps' descriptor files (T "DL") and the home web app's data (WebApps), T "account_summary", the sections of the named (else
     * the session's) account's values, in the reply's JSON_PAYLOAD. Any other request is refused.
     */
    void onJsonRequest(Wire.Msg m) {
        if ("COMBO".equals(m.get(T.URL))) {
            Options.combo(this, m); // the option chain web app
            return;
        }
        if ("EXERCISE".equals(m.get(T.URL))) {
            Options.exercise(this, m); // the option exercise web app
            return;
        }
        if ("PHYSS".equals(m.get(T.URL))) {
            Delivery.answer(this, m); // the future delivery intent web app
            return;
        }
        if ("PRESETS".equals(m.get(T.URL))) {
            Presets.answer(this, m); // the trading presets web app
            return;
        }
        if ("COLUMN".equals(m.get(T.URL)) && "HS".equals(jsonValue(String.valueOf(m.get(T.DATA)), "T"))) {
            send(Options.page(this, m, "{\"T\":\"HS\",\"P\":{}}")); // the columns chooser web app's handshake
            return;
        }
        if ("WATCHLIST".equals(m.get(T.URL)) && "scanners.html".equals(m.get(Options.WEB_APP_NAME))) {
            Scanners.library(this, m); // the scanners library web app
            return;
        }
        if ("BOT".equals(m.get(T.URL))) {
            Bot.answer(this, m); // the chat assistant web app
            return;
        }
        if ("TWSWIDGETS".equals(m.get(T.URL))) {
            WebApps.markets(this, m); // the markets web app's data
            return;
        }
        if ("HOME".equals(m.get(T.URL))) {
            WebApps.home(this, m); // the home web app's data
            return;
        }
        if (m.get(T.DATA) != null && "DL".equals(jsonValue(m.get(T.DATA), "T"))) {
            WebApps.download(this, m, m.get(T.DATA)); // the web apps' descriptor files
            return;
        }
        String json = m.get(T.JSON_PAYLOAD) != null ? m.get(T.JSON_PAYLOAD) : "{}";
        if (!"account_summary".equals(jsonValue(json, "T"))) {
            refuse(m, "the stand-in serves no JSON request " + jsonValue(json, "T"));
            return;
        }
        String id = jsonValue(json, "acctId");
        Market.Account a = server.market.account(id != null ? id : account);
        StringBuilder body = new StringBuilder("{\"baseCurrency\":\"").append(a.currency).append("\",\"sections\":[");
        synchronized (server.market) {
            double netLiq = server.market.netLiquidation(a);
            a.sentNetLiq.add(Market.fmt(netLiq));
            body.append("{\"name\":\"Balances\",\"entries\":[")
                    .append(entry("Net liquidation", netLiq)).append(',')
                    .append(entry("Cash", a.cash)).append(',')
                    .append(entry("Unrealized P&L", server.market.unrealizedPnl(a)))
                    .append("],\"hiddenEntries\":[")
                    .append(entry("Margin requirement", Math.max(0, netLiq - a.cash) * 0.25))
                    .append("]}");
        }
        Wire.Msg r = reply(m, "JP");
        r.add(T.JSON_PAYLOAD, body.append("]}").toString());
        send(r);
    }

    private static String entry(String name, double value) {
        return "{\"name\":\"" + name + "\",\"value\":\"" + Market.fmt(value) + "\"}";
    }

    // ---- swap holdings ------------------------------------------------------------------------

    /** "SH": the account's long positions that a swap can sell, as JSON contracts (conidEx, symbol, description, secType). */
    void onSwapHoldings(Wire.Msg m) {
        StringBuilder contracts = new StringBuilder();
        Market.Account a = server.market.account(account);
        synchronized (server.market) {
            for (Map.Entry<Integer, double[]> e : a.positions.entrySet()) {
                Market.Contract c = server.market.contract(e.getKey());
                if (e.getValue()[0] > 0) {
                    contracts.append(contracts.length() == 0 ? "" : ",").append("{\"conidEx\":\"").append(c.conid).append('@').append(c.exchange)
                            .append("\",\"symbol\":\"").append(c.symbol).append("\",\"description\":\"").append(c.name)
                            .append("\",\"secType\":\"").append(c.secType).append("\"}");
                }
            }
        }
        Wire.Msg r = reply(m, "SH");
        r.add(T.JSON_PAYLOAD, "{\"contracts\":[" + contracts + "]}");
        send(r);
    }

    // ---- close all positions ------------------------------------------------------------------

    /**
     * "CP" (orders.AlertEvent): action P previews the orders that close the account's
     * positions (amountPercent and secType of the JSON params), C adds their cost, S places
     * them. The reply's JSON_PAYLOAD holds "message", "error" or "data".
     */
    void onClosePositions(Wire.Msg m) {
        String action = m.get(T.CP_ACTION);
        String json = m.get(T.JSON_PAYLOAD) != null ? m.get(T.JSON_PAYLOAD) : "{}";
        Double pct = number(jsonValue(json, "amountPercent"));
        String secType = jsonValue(json, "secType");
        double share = pct != null && pct > 0 && pct <= 100 ? pct / 100 : 1;
        Market.Account a = server.market.account(account);
        List<Object[]> closing = new ArrayList<>();
        synchronized (server.market) {
            for (Map.Entry<Integer, double[]> e : a.positions.entrySet()) {
                Market.Contract c = server.market.contract(e.getKey());
                double qty = Math.floor(Math.abs(e.getValue()[0]) * share);
                if (qty > 0 && OrderDesk.closes(c, e.getValue()[0], secType, jsonValue(json, "positionsFilter"))) {
                    closing.add(new Object[] {c, e.getValue()[0] > 0 ? "SELL" : "BUY", qty});
                }
            }
        }
        Wire.Msg r = reply(m, "CP");
        if (closing.isEmpty()) {
            r.add(T.JSON_PAYLOAD, "{\"error\":\"There are no positions to close.\"}");
            send(r);
            return;
        }
        StringBuilder text = new StringBuilder();
        double value = 0;
        double commission = 0;
        for (Object[] o : closing) {
            Market.Contract c = (Market.Contract) o[0];
            double qty = (Double) o[2];
            if ("S".equals(action)) {
                server.market.place(account, c, (String) o[1], qty, "MKT", null, "DAY", null);
            }
            value += qty * c.last;
            commission += Market.commission(qty);
            text.append(text.length() == 0 ? "" : ", ").append(o[1]).append(' ').append(Market.fmt(qty)).append(' ').append(c.symbol);
        }
        String message = ("S".equals(action) ? "Submitted: " : "Close positions: ") + text;
        StringBuilder data = new StringBuilder("{\"orders\":\"").append(closing.size())
                .append("\",\"value\":\"").append(Market.fmt(value)).append('"');
        if ("C".equals(action)) {
            data.append(",\"commission\":\"").append(Market.fmt(commission)).append("\",\"costImpact\":\"")
                    .append(Market.fmt(commission)).append('"');
        }
        data.append('}');
        r.add(T.JSON_PAYLOAD, "{\"message\":\"" + message.replace("\"", "'") + "\",\"data\":" + data + "}");
        send(r);
    }

    /** The text of a top-level string or number value of a flat JSON object, null when absent. */
    String jsonValue(String json, String key) {
        java.util.regex.Matcher mm = java.util.regex.Pattern
                .compile("\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*(\"([^\"]*)\"|[-0-9.eE+]+)").matcher(json);
        if (!mm.find()) {
            return null;
        }
        return mm.group(2) != null ? mm.group(2) : mm.group(1);
    }

    // ---- alerts -------------------------------------------------------------------------------

    Map<Long, Wire.Msg> myAlerts() {
        return server.alerts.computeIfAbsent(user, u -> new LinkedHashMap<>());
    }

    /** MATCHED: a list reply that is the whole list (the client takes it as a snapshot). */
    static final int MATCHED = 10334;
    static final int SUCCESS = 10604;
    static final int STATUS = 10587;
    /** The client's alert rows read these as: active (OUTSIDE_RTH), triggered (EXPIRED), repeatable (ACTIVE). */
    static final int OUTSIDE_RTH = 10421;
    static final int EXPIRED = 10196;
    /** The text of the alert's conditions, which the client's rows show under the name. */
    static final int SECURITY_KEY = 10543;
    /** An alert of a tool (the trading assistant's): the tool, its name and priority, the alert's status. */
    static final int TOOL_ID = 10637;
    static final int TOOL_NAME = 10638;
    static final int PRIORITY = 10477;
    static final int ALERT_STATUS = 10021;
    /** The trading assistant's session settings: its defaults per condition type, the time zones its alerts may use. */
    static final int MTA_DEFAULTS = 10353;
    static final int MTA_TIMEZONES = 10354;

    /**
     * The assistant's defaults ("type:KEY=value,...|..."), from the account: margin (4) at 10%,
     * trades (5) on, percent change (7) and position change (8) on for the contracts it holds (each
     * as CONID_EX and DESCR), daily P&amp;L (9) at 1% of the net liquidation either way, in steps of 500.
     */
    String mtaDefaults(Market.Account a) {
        StringBuilder held = new StringBuilder();
        synchronized (server.market) {
            for (Integer conid : a.positions.keySet()) {
                Market.Contract c = server.market.contract(conid);
                held.append(",CONID_EX=").append(conid).append(",DESCR=").append(describe(c, conid));
            }
        }
        String on = held.length() > 0 ? "1" : "0";
        long pnl = Math.max(500, Math.round(server.market.netLiquidation(a) / 100 / 500) * 500);
        return "4:STATE=1,DEF_VAL=10|5:STATE=1|7:STATE=" + on + held + "|8:STATE=" + on
                + "|9:STATE=1,DEF_MIN=" + -pnl + ",DEF_MAX=" + pnl;
    }

    static final int CONTRACT_DESCRIPTION = 10106;

    /** A contract as a condition names it: its symbol (an option's full name), its exchange in brackets. */
    static String describe(Market.Contract c, int conid) {
        return c == null ? Integer.toString(conid) : ("OPT".equals(c.secType) ? c.name : c.symbol) + " (" + c.exchange + ")";
    }

    /** The time zones alerts may use, as the client matches them: "offset-seconds (zone id)", " DST" where it has one. */
    static String mtaTimezones() {
        StringBuilder zones = new StringBuilder();
        for (String id : new String[] {"America/New_York", "America/Chicago", "Europe/London", "Europe/Zurich", "Asia/Hong_Kong", "GMT"}) {
            java.util.TimeZone z = java.util.TimeZone.getTimeZone(id);
            zones.append(zones.length() > 0 ? ";" : "").append(z.getRawOffset() / 1000).append(" (").append(id).append(')')
                    .append(z.useDaylightTime() ? " DST" : "");
        }
        return zones.toString();
    }

    /**
     * "t" by REQUEST_TYPE: s saves the alert sent (a new id when it has none; the stored alert
     * also carries its id as ORDER_ID and its first condition's contract as CONID, the fields the
     * client's list rows read), l lists the alerts (the whole list, MATCHED), d gives those of a
     * contract (ID) or one alert, or a tool's alert (TOOL_ID, toolAlert), c deletes those listed (alert ids or contract ids) and tells
     * the subscribed list of each removal (its id alone), a activates or pauses those listed
     * (activateAlerts). The list
     * replies are "t" with sub-type l, details sub-type d.
     */
    void onAlerts(Wire.Msg m) {
        String kind = m.get(T.REQUEST_TYPE);
        Map<Long, Wire.Msg> mine = myAlerts();
        Wire.Msg r = reply(m, "t");
        synchronized (mine) {
            if ("s".equals(kind)) {
                Double given = number(m.get(T.ID));
                long id;
                synchronized (server.alerts) {
                    id = given != null ? given.longValue() : server.nextAlertId++;
                }
                Wire.Msg alert = new Wire.Msg();
                alert.add(T.ID, Long.toString(id));
                alert.add(T.ORDER_ID, Long.toString(id));
                Wire.Msg before = mine.get(id);
                if (before != null && before.get(TOOL_ID) != null) {
                    // a tool's alert keeps the tool's name and priority, which the client doesn't send
                    alert.add(TOOL_NAME, before.get(TOOL_NAME));
                    alert.add(PRIORITY, before.get(PRIORITY));
                }
                if (m.get(T.CONID_EX) != null) {
                    alert.add(T.CONID, Long.toString(conidOf(m.get(T.CONID_EX))));
                }
                int start = m.tags.indexOf(T.REQUEST_TYPE) + 1;
                for (int i = start; i < m.tags.size(); i++) {
                    if (m.tags.get(i) != T.ID) {
                        alert.add(m.tags.get(i), m.values.get(i));
                    }
                    if (m.tags.get(i) == T.CONID_EX) {
                        // the client doesn't write a condition's contract description: the server adds it
                        int conid = conidOf(m.values.get(i));
                        alert.add(CONTRACT_DESCRIPTION, describe(server.market.contract(conid), conid));
                    }
                }
                alert.add(SECURITY_KEY, conditionsText(alert));
                mine.put(id, alert);
                r.add(T.SUB_TYPE, "d");
                r.add(SUCCESS, "1");
                r.add(T.TEXT, "alert " + id + " saved");
                r.add(STATUS, flag(alert.get(OUTSIDE_RTH)) ? "active" : "inactive");
                appendAll(r, alert);
            } else if ("a".equals(kind)) {
                activateAlerts(m, mine, r);
            } else if ("d".equals(kind) && m.get(TOOL_ID) != null) {
                r.add(T.SUB_TYPE, "d");
                appendAll(r, toolAlert(mine, m.get(TOOL_ID)));
            } else {
                r.add(T.SUB_TYPE, "d".equals(kind) || "c".equals(kind) ? "d" : "l");
                if ("l".equals(kind)) {
                    r.add(MATCHED, "1");
                }
                List<String> ids = m.all(T.ID);
                for (java.util.Iterator<Wire.Msg> it = mine.values().iterator(); it.hasNext();) {
                    Wire.Msg alert = it.next();
                    boolean match;
                    if ("d".equals(kind) || "c".equals(kind)) {
                        match = (ids.isEmpty() && "d".equals(kind)) || ids.contains(alert.get(T.ID))
                                || ids.stream().anyMatch(c -> alert.all(T.CONID_EX).stream().anyMatch(x -> conidOf(x) == conidOf(c)));
                    } else {
                        match = true;
                    }
                    if (match && "c".equals(kind)) {
                        it.remove();
                        r.add(T.ID, alert.get(T.ID));
                        r.add(SUCCESS, "1");
                        r.add(T.TEXT, "alert " + alert.get(T.ID) + " deleted");
                        Wire.Msg gone = new Wire.Msg("t");
                        gone.add(T.SUB_TYPE, "l");
                        gone.add(T.ID, alert.get(T.ID));
                        send(gone);
                        log("alert " + alert.get(T.ID) + " of " + user + " deleted");
                    } else if (match) {
                        appendAll(r, alert);
                    }
                }
                if ("c".equals(kind) && !r.tags.contains(T.ID)) {
                    for (String id : ids) {
                        r.add(T.ID, id);
                        r.add(SUCCESS, "0");
                        r.add(T.TEXT, "no alert " + id);
                    }
                }
            }
        }
        send(r);
    }

    /**
     * The user's alert of a tool (d with TOOL_ID): one per tool, made inactive, without conditions,
     * on the first ask.
     */
    Wire.Msg toolAlert(Map<Long, Wire.Msg> mine, String tool) {
        for (Wire.Msg alert : mine.values()) {
            if (tool.equals(alert.get(TOOL_ID))) {
                return alert;
            }
        }
        long id;
        synchronized (server.alerts) {
            id = server.nextAlertId++;
        }
        Wire.Msg alert = new Wire.Msg();
        alert.add(T.ID, Long.toString(id));
        alert.add(T.ORDER_ID, Long.toString(id));
        alert.add(T.NAME, "Trading assistant");
        alert.add(TOOL_ID, tool);
        alert.add(TOOL_NAME, "Trading assistant");
        alert.add(PRIORITY, "0");
        alert.add(ALERT_STATUS, "Inactive");
        mine.put(id, alert);
        log("tool " + tool + " alert " + id + " of " + user + " made");
        return alert;
    }

    /**
     * "t" a: the alerts listed (ID) are activated or paused as the request's flag (OUTSIDE_RTH)
     * says; the reply names each (ORDER_ID, SUCCESS, TEXT) and the subscribed list gets each
     * changed alert.
     */
    void activateAlerts(Wire.Msg m, Map<Long, Wire.Msg> mine, Wire.Msg r) {
        boolean on = flag(m.get(OUTSIDE_RTH));
        r.add(T.SUB_TYPE, "d");
        for (String id : m.all(T.ID)) {
            Double n = number(id);
            Wire.Msg alert = n != null ? mine.get(n.longValue()) : null;
            r.add(T.ORDER_ID, id);
            r.add(SUCCESS, alert != null ? "1" : "0");
            r.add(T.TEXT, alert == null ? "no alert " + id : "alert " + id + (on ? " activated" : " paused"));
            if (alert != null) {
                setField(alert, OUTSIDE_RTH, on ? "1" : "0");
                setField(alert, EXPIRED, "0");
                Wire.Msg changed = new Wire.Msg("t");
                changed.add(T.SUB_TYPE, "l");
                appendAll(changed, alert);
                send(changed);
            }
        }
    }

    /** The alert's conditions as text: each contract's symbol, operator and value. */
    String conditionsText(Wire.Msg alert) {
        List<String> conids = alert.all(T.CONID_EX);
        List<String> ops = alert.all(T.OPERATOR);
        List<String> values = alert.all(T.VALUE);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < conids.size() && i < ops.size() && i < values.size(); i++) {
            Market.Contract c = server.market.contract(conidOf(conids.get(i)));
            text.append(i > 0 ? ", " : "").append(c != null ? c.symbol : conids.get(i)).append(' ')
                    .append(ops.get(i)).append(' ').append(values.get(i));
        }
        return text.toString();
    }

    static void setField(Wire.Msg m, int tag, String value) {
        int idx = m.tags.indexOf(tag);
        if (idx >= 0) {
            m.values.set(idx, value);
        } else {
            m.add(tag, value);
        }
    }

    /** A notice ("u") to the user: its id, title and text. */
    void notice(String id, String title, String text) {
        Wire.Msg u = new Wire.Msg("u");
        u.add(T.MESSAGE_ID, id);
        u.add(T.TITLE, title);
        u.add(T.MESSAGE_TEXT, text);
        send(u);
    }

    /** A boolean field as the client writes it (1/0; y, yes and true also count). */
    boolean flag(String v) {
        return v != null && ("1".equals(v.trim()) || "y".equalsIgnoreCase(v.trim()) || "yes".equalsIgnoreCase(v.trim())
                || "true".equalsIgnoreCase(v.trim()));
    }

    void appendAll(Wire.Msg r, Wire.Msg fields) {
        for (int i = 0; i < fields.tags.size(); i++) {
            r.add(fields.tags.get(i), fields.values.get(i));
        }
    }

    /**
     * Price conditions (CONID_EX, OPERATOR >=, <=, > or <, numeric VALUE) of the active
     * alerts (OUTSIDE_RTH, as the client's rows read it) against the walk; when all of an alert's
     * conditions come to hold, it is triggered: marked triggered (EXPIRED), set inactive unless
     * repeatable (ACTIVE, as the client writes it), sent as a "t" list update and noticed to the
     * user; a repeatable alert triggers again once its conditions stopped holding.
     */
    void checkAlerts() {
        Map<Long, Wire.Msg> mine = server.alerts.get(user);
        if (mine == null) {
            return;
        }
        synchronized (mine) {
            for (Map.Entry<Long, Wire.Msg> e : mine.entrySet()) {
                Wire.Msg a = e.getValue();
                if (!flag(a.get(OUTSIDE_RTH))) {
                    continue;
                }
                List<String> conids = a.all(T.CONID_EX);
                List<String> ops = a.all(T.OPERATOR);
                List<String> values = a.all(T.VALUE);
                boolean any = false;
                boolean all = true;
                for (int i = 0; i < conids.size() && i < ops.size() && i < values.size(); i++) {
                    Double v = number(values.get(i));
                    Market.Contract c = server.market.contract(conidOf(conids.get(i)));
                    if (v == null || c == null) {
                        all = false;
                        continue;
                    }
                    double last = c.last;
                    String op = ops.get(i);
                    boolean holds = ">=".equals(op) ? last >= v : "<=".equals(op) ? last <= v
                            : ">".equals(op) ? last > v : "<".equals(op) && last < v;
                    any = true;
                    all &= holds;
                }
                if (!(any && all)) {
                    setField(a, EXPIRED, "0");
                } else if (!flag(a.get(EXPIRED))) {
                    setField(a, EXPIRED, "1");
                    if (!flag(a.get(T.ACTIVE))) {
                        setField(a, OUTSIDE_RTH, "0");
                    }
                    Wire.Msg r = new Wire.Msg("t");
                    r.add(T.SUB_TYPE, "l");
                    appendAll(r, a);
                    send(r);
                    log("alert " + e.getKey() + " of " + user + " triggered");
                    notice("alert-" + e.getKey(), "Alert triggered", a.get(T.NAME) != null ? a.get(T.NAME) : "alert " + e.getKey());
                }
            }
        }
    }

    // ---- portfolio stream ------------------------------------------------------------------

    /** "P", "PF", "PT", "PX": the portfolio stream of the account (PortfolioStream). */
    void onPortfolio(Wire.Msg m) {
        PortfolioStream.onRequest(this, m);
    }

    void pushPortfolio(boolean all) {
        PortfolioStream.push(this, all);
        PortfolioStream.pushTotals(this);
    }

    // ---- watchlist storage ---------------------------------------------------------------

    /**
     * "WS": the user's stored pages. I (first setup) and L (list) return every page, a new
     * user getting one page of the stand-in's contracts; S and U store the pages sent; R
     * removes pages (the reply names each by its id alone); N, G and B return the pages
     * asked for by id; X ends a subscription.
     */
    void onWatchlists(Wire.Msg m) {
        String action = m.get(T.ACTION_FIELD);
        Wire.Msg r = reply(m, "WS");
        r.add(T.ACTION_FIELD, action);
        Map<String, String[]> mine;
        synchronized (server.pages) {
            mine = server.pages.computeIfAbsent(user, u -> {
                Map<String, String[]> p = new LinkedHashMap<>();
                StringBuilder rows = new StringBuilder("{\"I\":[");
                boolean first = true;
                synchronized (server.market) {
                    for (Market.Contract c : server.market.contracts.values()) {
                        if ("OPT".equals(c.secType)) {
                            continue; // the listed contracts, not the options made for a chain or a book
                        }
                        rows.append(first ? "" : ",").append("{\"C\":\"").append(c.conid).append('@').append(c.exchange).append("\"}");
                        first = false;
                    }
                }
                p.put(Long.toString(server.nextPageId++), new String[] {"Stand-in", rows.append("]}").toString(), "0"});
                return p;
            });
        }
        List<String> ids = m.all(T.ID);
        List<String> out = new ArrayList<>();
        boolean deleted = false;
        synchronized (mine) {
            if ("S".equals(action) || "U".equals(action)) {
                // pages are sent as [ID] [HASH] NAME DATA, in order; a page without id is new unless the user has one of its name
                String id = null;
                String name = null;
                for (int i = 0; i < m.tags.size(); i++) {
                    int tag = m.tags.get(i);
                    String v = m.values.get(i);
                    if (tag == T.ID) {
                        id = v;
                    } else if (tag == T.NAME) {
                        name = v;
                    } else if (tag == T.DATA && name != null) {
                        for (Map.Entry<String, String[]> e : mine.entrySet()) {
                            if (id == null && name.equals(e.getValue()[0])) {
                                id = e.getKey(); // the user's page of that name: the app keys a page by its name until its id comes back
                            }
                        }
                        if (id == null) {
                            synchronized (server.pages) {
                                id = Long.toString(server.nextPageId++);
                            }
                        }
                        mine.put(id, new String[] {name, v, Long.toString(System.currentTimeMillis())});
                        out.add(id);
                        id = null;
                        name = null;
                    }
                }
            } else if ("R".equals(action)) {
                for (String id : ids) {
                    if (mine.remove(id) != null) {
                        out.add(id);
                    }
                }
                deleted = true;
            } else if ("N".equals(action) || "G".equals(action) || "B".equals(action)) {
                for (String id : ids) {
                    if (mine.containsKey(id)) {
                        out.add(id);
                    } else {
                        r.add(T.ERROR, "no page " + id);
                    }
                }
            } else if ("I".equals(action) || "L".equals(action)) {
                out.addAll(mine.keySet());
            } else if (!"X".equals(action)) {
                r.add(T.ERROR, "unknown watchlist action " + action);
            }
            for (String id : out) {
                r.add(T.ID, id);
                String[] page = mine.get(id);
                if (deleted || page == null) {
                    continue;
                }
                r.add(T.HASH, sha1(page[0] + "\n" + page[1]));
                r.add(T.NAME, page[0]);
                r.add(T.TIMESTAMP, page[2]);
                r.add(T.DATA, page[1]);
            }
        }
        send(r);
    }

    /** One order; every order carries the same tags (empty when unset), so the client can split them by index. */
    void appendOrder(Wire.Msg r, Market.Order o) {
        Market.Contract c = o.contract;
        r.add(T.ORDER_ID, Long.toString(o.id));
        r.add(T.RECORD_ID, Long.toString(o.id));
        r.add(T.ACCOUNT, o.account);
        r.add(T.CONIDEX, c.conid + "@" + c.exchange);
        r.add(T.CONID, Integer.toString(c.conid));
        r.add(T.SYMBOL, c.symbol);
        r.add(T.COMPANY_NAME, c.name);
        r.add(T.SEC_TYPE, c.secType);
        r.add(T.SIDE, o.side.substring(0, 1));
        // the client reads the quantity of an order row as a whole number
        r.add(T.QUANTITY, o.quantity == Math.rint(o.quantity) ? Long.toString((long) o.quantity) : Market.fmt(o.quantity));
        // the order's status splits it into the size still working and the size filled (its modify sends their sum)
        r.add(T.SIZE, Market.fmt(o.quantity - o.filled));
        r.add(T.CUM_FILL, Market.fmt(o.filled));
        r.add(T.ORDER_TYPE, o.type);
        r.add(T.LIMIT_PRICE, o.limit != null ? Market.price(c, o.limit) : "");
        r.add(T.PRICE, o.filled > 0 ? Market.price(c, o.avgPrice) : "");
        r.add(T.DOMINANT_PRICE, o.stop != null ? Market.price(c, o.stop) : o.limit != null ? Market.price(c, o.limit) : "");
        r.add(T.TIME_IN_FORCE, o.tif != null ? o.tif : "DAY");
        r.add(T.ORDER_STATUS, o.status);
        r.add(T.ORDER_STATUS_DESCRIPTION, o.filled > 0 ? o.status + " " + Market.fmt(o.filled) + " @ " + Market.price(c, o.avgPrice) : o.status);
        r.add(T.ORDER_TIME, Long.toString(o.created));
        if (o.ocaType != null) {
            r.add(T.OCA_GROUP_ID, o.oca);
            r.add(T.OCA_GROUP_TYPE, o.ocaType);
        }
        OrderDesk.addRowText(r, o);
    }
}
