/*
 * Stand-in for the trading back end (not the real service): its market and book. A few listed
 * contracts, a random-walk price per contract (any other conid gets a walk seeded from its
 * number), one account per user with cash and positions, and the orders the session placed.
 * Everything the stand-in answers is read from or computed by this state.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class Market {

    /** A contract of the stand-in's table. */
    static final class Contract {
        final int conid;
        final String symbol;
        final String name;
        final String secType;
        final String exchange;
        final String currency;
        double last;
        double high;
        double low;
        double close;
        long volume;
        final Random walk;
        /** A combo's legs with their ratios (Combos); null for a single contract. */
        Map<Contract, Integer> legs;
        /** Trading is halted: the price stays where it is (StandInServer.halt). */
        volatile boolean halted;
        /** A stock's sector, its industry and its investment theme (the screener's industry and theme filters); null for others. */
        String sector;
        String industry;
        String theme;

        Contract(int conid, String symbol, String name, String secType, String exchange, String currency, double price) {
            this.conid = conid;
            this.symbol = symbol;
            this.name = name;
            this.secType = secType;
            this.exchange = exchange;
            this.currency = currency;
            this.last = price;
            this.high = price;
            this.low = price;
            this.close = price;
            this.walk = new Random(conid * 31L + 7);
        }

        double tick() {
            return last < 10 ? 0.0001 : 0.01;
        }

        double bid() {
            return round(last - tick());
        }

        double ask() {
            return round(last + tick());
        }

        /** One step of the walk: a normal move of about 0.1% of the price; a combo follows its legs. */
        synchronized void step() {
            if (legs != null) {
                last = round(Combos.value(legs));
                high = Math.max(high, last);
                low = Math.min(low, last);
                return;
            }
            if (halted) {
                return;
            }
            double move = walk.nextGaussian() * last * 0.001;
            last = Math.max(tick(), round(last + move));
            high = Math.max(high, last);
            low = Math.min(low, last);
            volume += 100L * (1 + walk.nextInt(20));
        }

        double round(double v) {
            double t = tick();
            return Math.round(v / t) * t;
        }
    }

    /** An order of the book. */
    static final class Order {
        final long id;
        final String account;
        final Contract contract;
        final String side;
        double quantity;
        final String type;
        Double limit;
        final String tif;
        String status = "Submitted";
        /** A stop order's trigger price; the order of one-cancels-all group this one belongs to. */
        Double stop;
        String oca;
        /** The type of the client's one-cancels-another group (a "Reduce..." type reduces the others by a fill), or null. */
        String ocaType;
        /** The conditions the order was sent with (the "list" of its JSON payload's condition_list), or null: it fills only once they are met. */
        String conditions;
        double filled;
        double avgPrice;
        final long created = System.currentTimeMillis();

        Order(long id, String account, Contract contract, String side, double quantity, String type, Double limit, String tif) {
            this.id = id;
            this.account = account;
            this.contract = contract;
            this.side = side;
            this.quantity = quantity;
            this.type = type;
            this.limit = limit;
            this.tif = tif;
        }

        boolean isWorking() {
            return "Submitted".equals(status) || "PreSubmitted".equals(status);
        }
    }

    /** A fill of an order. */
    static final class Execution {
        final String id;
        final Order order;
        final double quantity;
        final double price;
        final long time = System.currentTimeMillis();
        /** The profit or loss the fill realized on the position it reduced (its multiplier counted). */
        double realized;

        Execution(String id, Order order, double quantity, double price) {
            this.id = id;
            this.order = order;
            this.quantity = quantity;
            this.price = price;
        }
    }

    /** An account: cash and positions (conid to quantity and average cost). */
    static final class Account {
        final String id;
        final String currency = "USD";
        double cash;
        /** Its futures' delivery intent (Delivery): "deliver" or "close". */
        String deliveryIntent = "close";
        /** It holds carbon offsets (the second flavour's carbon offsets web app shows them). */
        boolean carbonOffsets = true;
        /** Its trading presets (Presets): the default order size of a security type. */
        final Map<String, String> presetSizes = new LinkedHashMap<>();
        final Map<Integer, double[]> positions = new LinkedHashMap<>();
        /** The net liquidation values sent for the account, as sent. */
        final java.util.Set<String> sentNetLiq = java.util.concurrent.ConcurrentHashMap.newKeySet();

        Account(String id, double cash) {
            this.id = id;
            this.cash = cash;
        }
    }

    final Map<Integer, Contract> contracts = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final List<Execution> executions = new ArrayList<>();
    long nextOrderId = 1;

    Market() {
        add(new Contract(265598, "AAPL", "APPLE INC", "STK", "NASDAQ", "USD", 190.00));
        add(new Contract(272093, "MSFT", "MICROSOFT CORP", "STK", "NASDAQ", "USD", 410.00));
        add(new Contract(76792991, "TSLA", "TESLA INC", "STK", "NASDAQ", "USD", 240.00));
        add(new Contract(756733, "SPY", "SPDR S&P 500 ETF TRUST", "STK", "ARCA", "USD", 520.00));
        add(new Contract(12087792, "EUR.USD", "EUROPEAN MONETARY UNION EURO", "CASH", "IDEALPRO", "USD", 1.0850));
        classify(265598, "Technology", "Computer hardware", "Smartphones");
        classify(272093, "Technology", "Software", "Cloud computing");
        classify(76792991, "Consumer cyclical", "Auto manufacturers", "Electric vehicles");
    }

    private void classify(int conid, String sector, String industry, String theme) {
        Contract c = contracts.get(conid);
        c.sector = sector;
        c.industry = industry;
        c.theme = theme;
    }

    private void add(Contract c) {
        contracts.put(c.conid, c);
    }

    /** The contract of the conid; an unknown conid gets a walk of its own, seeded from it. */
    synchronized Contract contract(int conid) {
        Contract c = contracts.get(conid);
        if (c == null && conid > 0) {
            double start = 20 + (Math.abs((long) conid * 2654435761L) % 48000) / 100.0;
            c = new Contract(conid, "C" + conid, "STAND-IN CONTRACT " + conid, "STK", "SMART", "USD", start);
            contracts.put(conid, c);
        }
        return c;
    }

    /** Contracts whose symbol, or a word of whose name, starts with the text. */
    synchronized List<Contract> search(String text) {
        List<Contract> r = new ArrayList<>();
        String q = text == null ? "" : text.trim().toUpperCase(Locale.ROOT);
        if (q.isEmpty()) {
            return r;
        }
        for (Contract c : contracts.values()) {
            if (c.symbol.startsWith(q) || (" " + c.name).contains(" " + q)) {
                r.add(c);
            }
        }
        return r;
    }

    synchronized Account account(String id) {
        Account a = accounts.get(id);
        if (a == null) {
            a = new Account(id, 100000.00);
            PortfolioStream.seed(this, a);
            accounts.put(id, a);
        }
        return a;
    }

    synchronized void step() {
        for (Contract c : contracts.values()) {
            c.step();
        }
        for (Order o : new ArrayList<>(orders.values())) {
            if (o.isWorking()) {
                tryFill(o);
            }
        }
    }

    /** Places the order; a market order, or a limit order that crosses, fills at once (once its conditions are met). */
    synchronized Order place(String account, Contract c, String side, double qty, String type, Double limit, String tif, String conditions) {
        Order o = new Order(nextOrderId++, account, c, side, qty, type, limit, tif);
        o.conditions = conditions;
        orders.put(o.id, o);
        tryFill(o);
        return o;
    }

    /** Places a stop (STP, at its trigger price) or limit order of a one-cancels-all group. */
    synchronized Order place(String account, Contract c, String side, double qty, String type, Double limit, Double stop, String oca) {
        Order o = new Order(nextOrderId++, account, c, side, qty, type, limit, null);
        o.stop = stop;
        o.oca = oca;
        orders.put(o.id, o);
        tryFill(o);
        return o;
    }

    synchronized long nextId() {
        return nextOrderId++;
    }

    /** Places the orders as one one-cancels-another group named after the first ("oco-" and its id); then those the market meets fill. */
    synchronized void placeGroup(List<Order> group, String type) {
        for (Order o : group) {
            o.oca = "oco-" + group.get(0).id;
            o.ocaType = type != null ? type : "CancelOnFillWBlock";
            orders.put(o.id, o);
        }
        for (Order o : group) {
            if (o.isWorking()) {
                tryFill(o);
            }
        }
    }

    /** Modifies a working order's quantity and limit price (a limit order only); it may fill at once. */
    synchronized boolean modify(long id, double qty, Double limit) {
        Order o = orders.get(id);
        if (o == null || !o.isWorking() || qty <= o.filled) {
            return false;
        }
        o.quantity = qty;
        if ("LMT".equals(o.type) && limit != null) {
            o.limit = limit;
        }
        tryFill(o);
        return true;
    }

    synchronized Order order(long id) {
        return orders.get(id);
    }

    synchronized boolean cancel(long id) {
        Order o = orders.get(id);
        if (o == null || !o.isWorking()) {
            return false;
        }
        o.status = "Cancelled";
        return true;
    }

    /** Cash and margin effect of an order, before it is placed. */
    synchronized double[] preview(String account, Contract c, String side, double qty, Double limit) {
        double price = limit != null ? limit : ("BUY".equals(side) ? c.ask() : c.bid());
        double value = price * qty * multiplier(c);
        double commission = commission(qty);
        Account a = account(account);
        double cashAfter = a.cash + ("BUY".equals(side) ? -value : value) - commission;
        return new double[] {price, value, commission, cashAfter};
    }

    static double commission(double qty) {
        return Math.max(1.0, 0.005 * qty);
    }

    /** What one unit of the contract's price is worth: an option contract holds 100 shares (Options.describe). */
    static double multiplier(Contract c) {
        return "OPT".equals(c.secType) ? 100 : 1;
    }

    private void tryFill(Order o) {
        Contract c = o.contract;
        boolean buy = "BUY".equals(o.side);
        double px = buy ? c.ask() : c.bid();
        boolean marketable = (o.limit == null || (buy ? o.limit >= px : o.limit <= px)) && OrderDesk.conditionsMet(this, o);
        // a stop order turns into a market order once the price reaches its trigger
        if (!marketable || o.stop != null && (buy ? px < o.stop : px > o.stop)) {
            return;
        }
        double qty = o.quantity - o.filled;
        o.avgPrice = (o.avgPrice * o.filled + px * qty) / o.quantity;
        o.filled = o.quantity;
        o.status = "Filled";
        Execution e = new Execution(o.id + "." + executions.size(), o, qty, px);
        executions.add(e);
        Account a = account(o.account);
        double signed = buy ? qty : -qty;
        a.cash -= signed * px * multiplier(c) + commission(qty);
        double[] pos = a.positions.get(c.conid);
        if (pos == null) {
            pos = new double[] {0, 0};
            a.positions.put(c.conid, pos);
        }
        double newQty = pos[0] + signed;
        if (pos[0] != 0 && Math.signum(pos[0]) != Math.signum(signed)) {
            e.realized = Math.min(Math.abs(pos[0]), qty) * (px - pos[1]) * Math.signum(pos[0]) * multiplier(c);
        }
        if (newQty != 0 && Math.signum(newQty) == Math.signum(signed)) {
            pos[1] = (pos[1] * Math.abs(pos[0]) + px * Math.abs(signed)) / Math.abs(newQty);
        }
        pos[0] = newQty;
        for (Order other : orders.values()) {
            if (o.oca != null && other != o && o.oca.equals(other.oca) && other.isWorking()) {
                if (o.ocaType != null && o.ocaType.startsWith("Reduce") && other.quantity - qty > other.filled) {
                    other.quantity -= qty;
                } else {
                    other.status = "Cancelled";
                }
            }
        }
    }

    /** Net liquidation: cash plus positions at the last price (times the contract's multiplier). */
    synchronized double netLiquidation(Account a) {
        double v = a.cash;
        for (Map.Entry<Integer, double[]> e : a.positions.entrySet()) {
            v += e.getValue()[0] * contract(e.getKey()).last * multiplier(contract(e.getKey()));
        }
        return v;
    }

    /** Buying power: the excess liquidity (net liquidation less the 25% margin on what is not cash) at that margin. */
    synchronized double buyingPower(Account a) {
        double netLiq = netLiquidation(a);
        return Math.max(0, netLiq - Math.max(0, netLiq - a.cash) * 0.25) / 0.25;
    }

    synchronized double unrealizedPnl(Account a) {
        double v = 0;
        for (Map.Entry<Integer, double[]> e : a.positions.entrySet()) {
            v += e.getValue()[0] * (contract(e.getKey()).last - e.getValue()[1]) * multiplier(contract(e.getKey()));
        }
        return v;
    }

    static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String price(Contract c, double v) {
        return String.format(Locale.ROOT, c.last < 10 ? "%.4f" : "%.2f", v);
    }
}
