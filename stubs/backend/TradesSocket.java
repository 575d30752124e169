/*
 * Stand-in for the trading back end (not the real service): the REST API's web socket
 * (/tws.proxy/ws, over TLS on the stand-in's port: Tls, Http), which the app's ws.WebSocketConnection
 * opens with the web token of the SSO service (X-USERID, X-XYZAB: Sso.signedOn; one it did not issue
 * is refused, 401). Its frames are STOMP text, each service named by x-target: a CONNECT is answered
 * CONNECTED; the aggregated trades service (agg-trade-data) acknowledges its session settings and
 * answers a snapshot request (/trades/snapshot: account, from, to as yyyyMMdd in time_zone, limit)
 * with the executions of that account of the signed-on user in those days, the most recent first,
 * as the client's AggTradeDataService.AggTrade reads them. Any other request is answered ERROR.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class TradesSocket {

    static final String SERVICE = "agg-trade-data";

    final StandInServer server;
    private OutputStream out;
    /** Whom the socket signs on: {user, account}. */
    private String[] who;

    TradesSocket(StandInServer server) {
        this.server = server;
    }

    /** The upgrade (its headers read by Http), then the frames until the client closes. */
    void serve(Socket s, InputStream in, Map<String, String> headers) throws IOException {
        out = s.getOutputStream();
        who = server.sso.signedOn(headers, new ArrayList<>());
        if (who == null) {
            Http.respond(out, 401, "text/plain", "the SSO token is not valid");
            return;
        }
        String accept = Base64.getEncoder().encodeToString(sha1(headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept
                + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        StandInServer.log("web socket of " + who[0]);
        DataInputStream d = new DataInputStream(in);
        while (true) {
            int op = d.readUnsignedByte() & 0x0F;
            int b = d.readUnsignedByte();
            long len = b & 0x7F;
            len = len == 126 ? d.readUnsignedShort() : len == 127 ? d.readLong() : len;
            byte[] mask = new byte[4];
            if ((b & 0x80) != 0) {
                d.readFully(mask);
            }
            byte[] data = new byte[(int) len];
            d.readFully(data);
            for (int i = 0; i < data.length; i++) {
                data[i] ^= mask[i % 4];
            }
            if (op == 8) {
                send(8, data);
                return;
            } else if (op == 9) {
                send(10, data);
            } else if (op == 1) {
                onFrame(new String(data, StandardCharsets.UTF_8));
            }
        }
    }

    /** One STOMP frame of the client: its command line, headers, a blank line and the body up to NUL. */
    private void onFrame(String text) throws IOException {
        int head = text.indexOf("\n\n");
        String[] lines = text.substring(0, head < 0 ? text.length() : head).split("\n");
        Map<String, String> h = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0) {
                h.put(lines[i].substring(0, c), lines[i].substring(c + 1));
            }
        }
        String body = head < 0 ? "" : text.substring(head + 2).replace("\0", "");
        String target = h.get("x-target");
        String id = h.get("id");
        if (!SERVICE.equals(target)) {
            stomp("ERROR", target, id, "message:Service not available\n", "");
        } else if ("CONNECT".equals(lines[0])) {
            stomp("CONNECTED", target, null, "", "");
        } else if ("/session/settings".equals(h.get("destination"))) {
            // the settings it keeps for the socket: the body sent
            stomp("MESSAGE", target, id, "", body);
        } else if ("/trades/snapshot".equals(h.get("destination"))) {
            snapshot(target, id, body);
        } else {
            stomp("ERROR", target, id, "message:no such request: " + h.get("destination") + "\n", "");
        }
    }

    /** The executions of the account asked for (one of the signed-on user's) in the days asked. */
    private void snapshot(String target, String id, String body) throws IOException {
        String account = field(body, "account");
        String zone = field(body, "time_zone");
        String from = field(body, "from");
        String to = field(body, "to");
        String limitText = field(body, "limit");
        int limit = limitText != null ? Integer.parseInt(limitText) : Integer.MAX_VALUE;
        if (account == null || !Accounts.of(who[0]).contains(account)) {
            stomp("ERROR", target, id, "message:account " + account + " is not of user " + who[0] + "\n", "");
            return;
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone(zone != null ? zone : "GMT"));
        List<Market.Execution> found = new ArrayList<>();
        synchronized (server.market) {
            for (Market.Execution e : server.market.executions) {
                String d = day.format(new Date(e.time));
                if (e.order.account.equals(account) && (from == null || d.compareTo(from) >= 0) && (to == null || d.compareTo(to) <= 0)) {
                    found.add(0, e);
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"trades\":[");
        for (int i = 0; i < Math.min(limit, found.size()); i++) {
            Market.Execution e = found.get(i);
            Market.Contract c = e.order.contract;
            double net = e.quantity * e.price * Market.multiplier(c) * ("BUY".equals(e.order.side) ? -1 : 1);
            json.append(i > 0 ? "," : "").append('{')
                    .append("\"trade_id\":\"").append(e.id).append("\",\"account_id\":\"").append(e.order.account)
                    .append("\",\"conid_ex\":\"").append(c.conid).append('@').append(c.exchange)
                    .append("\",\"order_id\":").append(e.order.id).append(",\"order_type\":\"").append(e.order.type)
                    .append("\",\"side\":\"").append(e.order.side, 0, 1).append("\",\"symbol\":\"").append(Http.jsonEsc(c.symbol))
                    .append("\",\"company_name\":\"").append(Http.jsonEsc(c.name)).append("\",\"description\":\"")
                    .append(e.order.type).append(e.order.limit != null ? " " + Market.price(c, e.order.limit) : "")
                    .append("\",\"sec_type\":\"").append(c.secType).append("\",\"currency\":\"").append(c.currency)
                    .append("\",\"exchange\":\"").append(c.exchange).append("\",\"trade_time\":").append(e.time)
                    .append(",\"size\":").append(Market.fmt(e.quantity)).append(",\"price\":").append(Market.price(c, e.price))
                    .append(",\"formatted_price\":\"").append(Market.price(c, e.price)).append("\",\"price_decimal_digits\":")
                    .append(c.last < 10 ? 4 : 2).append(",\"commission\":").append(Market.fmt(Market.commission(e.quantity)))
                    .append(",\"net_amount\":").append(Market.fmt(net)).append(",\"net_amount_base\":").append(Market.fmt(net))
                    .append(",\"realized_pnl\":").append(Market.fmt(e.realized)).append(",\"realized_pnl_base\":")
                    .append(Market.fmt(e.realized)).append('}');
        }
        json.append("],\"has_more\":").append(found.size() > limit).append(",\"pnl_base_currency\":\"")
                .append(server.market.account(account).currency).append("\"}");
        StandInServer.log("trades of " + account + " from " + from + " to " + to + ": " + found.size());
        stomp("MESSAGE", target, id, "", json.toString());
    }

    /** A string or number field of the request's flat JSON body, null when it has none. */
    static String field(String json, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|([-0-9.]+))").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }

    /** A frame to the client: the reply of request id (its subscription), or the service's own. */
    private void stomp(String command, String target, String id, String extraHeaders, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String frame = command + "\nx-target:" + target + "\n" + (id != null ? "subscription:" + id + "\n" : "") + extraHeaders
                + "content-length:" + b.length + "\n\n" + body + "\0";
        send(1, frame.getBytes(StandardCharsets.UTF_8));
    }

    /** One unmasked frame of the server: FIN and the opcode, the length, the data. */
    private synchronized void send(int op, byte[] data) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x80 | op);
        if (data.length < 126) {
            f.write(data.length);
        } else if (data.length < 65536) {
            f.write(126);
            f.write(data.length >> 8);
            f.write(data.length & 0xFF);
        } else {
            f.write(127);
            for (int i = 7; i >= 0; i--) {
                f.write((int) ((long) data.length >> (8 * i)) & 0xFF);
            }
        }
        f.write(data);
        out.write(f.toByteArray());
        out.flush();
    }

    static byte[] sha1(String s) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.ISO_8859_1));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
