/*
 * Stand-in for the trading back end (not the real service): the HTTP side, on the same port as
 * the trading session. It serves a plain page for each web app that shows the parameters it was
 * called with: /webapp/<name>?... (the links the trading session hands out) or any other path
 * (a base URL setting pointed here), a form POST's fields counting as parameters; and the
 * misc-URL list (.../url-delivery/urls?alias=...), which maps each alias (with none, each of its
 * pages) to its page here; the SSO service under /sso/ (Sso); the CQE services under /cqe/ (Cqe);
 * the user's access rights (.../tws.proxy/uar) (Rights);
 * the REST API's web socket, /tws.proxy/ws (TradesSocket), under TLS (Tls);
 * the recurring investments' page (/webapp/RECURR_INV) and list (.../tws.proxy/recinv/...) (Recurring);
 * a log bundle posted to the log_upload page, whose name, file and tar entries it keeps
 * (StandInServer.logUploads). A page request that presents a web token the SSO service issued
 * (X-XYZAB and X-USERID headers, or cookies) shows whom it signs on; a token it did not issue is
 * refused (401).
 */
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Http {

    /**
     * The misc-URL names of the stand-in's pages: the log upload, the classic sign-up page, the "why us"
     * page, the FAQ (a base that the FAQ's page names follow).
     */
    static final List<String> MISC_PAGES = List.of("log_upload", "sign_up", "whyib", "faq_tag");

    final StandInServer server;

    Http(StandInServer server) {
        this.server = server;
    }

    void serve(Socket s, InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
        String requestLine = r.readLine();
        if (requestLine == null) {
            return;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            respond(s.getOutputStream(), 400, "text/plain", "bad request line");
            return;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        while ((line = r.readLine()) != null && !line.isEmpty()) {
            int c = line.indexOf(':');
            if (c > 0) {
                headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
        }
        String body = "";
        int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
        if (length > 0) {
            char[] b = new char[length];
            int off = 0;
            while (off < length) {
                int n = r.read(b, off, length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            body = new String(b, 0, off);
        }
        String target = parts[1];
        int q = target.indexOf('?');
        String path = q >= 0 ? target.substring(0, q) : target;
        List<String[]> params = query(q >= 0 ? target.substring(q + 1) : "");
        if ("POST".equals(parts[0]) && headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
            params.addAll(query(body));
        }
        StandInServer.log("HTTP " + parts[0] + " " + path);
        if (path.endsWith("/url-delivery/urls")) {
            // the misc-URL list (atws.shared.app.MiscUrlsApi): each alias asked for, or with none
            // asked every page of MISC_PAGES, mapped to its page here
            List<String> aliases = new ArrayList<>();
            for (String[] p : params) {
                if ("alias".equals(p[0])) {
                    aliases.add(p[1]);
                }
            }
            StringBuilder json = new StringBuilder("{");
            for (String alias : aliases.isEmpty() ? MISC_PAGES : aliases) {
                json.append(json.length() > 1 ? "," : "").append('"').append(jsonEsc(alias)).append("\":\"http://127.0.0.1:")
                        .append(server.getPort()).append("/webapp/").append(jsonEsc(URLEncoder.encode(alias, StandardCharsets.UTF_8)))
                        .append("faq_tag".equals(alias) ? "/" : "").append('"');
            }
            respond(s.getOutputStream(), 200, "application/json; charset=utf-8", json.append('}').toString());
            return;
        }
        if (path.startsWith("/lorvavia/")) {
            // the authenticator's key service (KeyService)
            respond(s.getOutputStream(), 200, "application/json; charset=utf-8", server.keyService.answer(path.substring(10), body));
            return;
        }
        if (path.startsWith("/cqe/")) {
            // the CQE services of the post-login messages (Cqe)
            String[] reply = server.cqe.answer(path.substring(5), headers, params);
            respond(s.getOutputStream(), Integer.parseInt(reply[0]), reply[1], reply[2]);
            return;
        }
        if (path.startsWith("/tws.proxy/screener/")) {
            // the screener web service of the REST API (Screeners), signed on through the SSO service
            String[] reply = server.screeners.answer(parts[0], path.substring(20), server.sso.signedOn(headers, params), params, body);
            respond(s.getOutputStream(), Integer.parseInt(reply[0]), "application/json; charset=utf-8", reply[1]);
            return;
        }
        if (path.startsWith("/sso/")) {
            // the SSO service of the web pages (Sso)
            String[] cookie = new String[1];
            String xml = server.sso.answer(params, headers.get("cookie"), cookie);
            respond(s.getOutputStream(), 200, "text/xml; charset=utf-8", xml, cookie[0]);
            return;
        }
        if (path.contains("tws.proxy/uar")) {
            // the user's access rights (Rights)
            String[] reply = Rights.answer(server.sso, headers, params);
            respond(s.getOutputStream(), Integer.parseInt(reply[0]), reply[1], reply[2]);
            return;
        }
        if (path.equals("/tws.proxy/ws") && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
            // the REST API's web socket (TradesSocket)
            new TradesSocket(server).serve(s, in, headers);
            return;
        }
        if (path.endsWith("/log_upload") && headers.getOrDefault("content-type", "").startsWith("multipart/form-data")) {
            // a log bundle (the app's timing.LogUploader): the uploader's name and the bundle, a tar
            // whose entries it lists; kept in the server's log uploads
            String[] upload = logUpload(headers.get("content-type"), body);
            server.logUploads.add(upload);
            respond(s.getOutputStream(), 200, "text/html; charset=utf-8", page("log_upload",
                    List.of(new String[] {"name", upload[0]}, new String[] {"file", upload[1]}, new String[] {"entries", upload[2]})));
            return;
        }
        if (path.equals("/webapp/RECURR_INV") || path.contains("tws.proxy/recinv/")) {
            // the recurring investments' page and list (Recurring)
            String[] reply = server.recurring.answer(path, headers, params);
            respond(s.getOutputStream(), Integer.parseInt(reply[0]), reply[1], reply[2]);
            return;
        }
        // every other path is a web app page: /webapp/<name> (the links the session hands out) or
        // any path below a base URL setting pointed here
        String name = path.startsWith("/webapp/") ? path.substring(8) : path;
        String[] who = server.sso.signedOn(headers, params);
        if (who == null && (headers.containsKey("x-xyzab") || Sso.cookieValue(headers.get("cookie"), "XYZAB") != null || Sso.param(params, "TOKEN") != null)) {
            respond(s.getOutputStream(), 401, "text/plain", "the SSO token is not valid", null);
            return;
        }
        if (who != null) {
            params.add(0, new String[] {"signed on as", who[0] + " (account " + who[1] + ")"});
        }
        respond(s.getOutputStream(), 200, "text/html; charset=utf-8", page(name, params));
    }

    /** The page of a web app: its name and the parameters it was called with. */
    static String page(String name, List<String[]> params) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(name)).append("</title></head><body><h1>").append(esc(name))
                .append("</h1><p>Stand-in page of this web app.</p><table>");
        for (String[] p : params) {
            sb.append("<tr><td>").append(esc(p[0])).append("</td><td>").append(esc(p[1])).append("</td></tr>");
        }
        if (params.isEmpty()) {
            sb.append("<tr><td colspan=\"2\">(no parameters)</td></tr>");
        }
        return sb.append("</table></body></html>").toString();
    }

    /** A multipart log upload: the name, the file's name and the entries of its tar, comma-separated. */
    static String[] logUpload(String contentType, String body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String[] upload = {"", "", ""};
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) {
                continue;
            }
            String head = part.substring(0, h);
            String data = part.substring(h + 4, Math.max(h + 4, part.length() - 2)); // its closing CRLF
            if (head.contains("name=\"name\"")) {
                upload[0] = data;
            } else if (head.contains("name=\"file\"")) {
                int f = head.indexOf("filename=\"") + 10;
                upload[1] = head.substring(f, head.indexOf('"', f));
                byte[] tar = data.getBytes(StandardCharsets.ISO_8859_1);
                StringBuilder entries = new StringBuilder();
                for (int off = 0; off + 512 <= tar.length && tar[off] != 0; ) {
                    String entry = new String(tar, off, 100, StandardCharsets.ISO_8859_1);
                    long size = Long.parseLong(new String(tar, off + 124, 12, StandardCharsets.ISO_8859_1).trim(), 8);
                    entries.append(entries.length() > 0 ? "," : "").append(entry, 0, entry.indexOf(0) >= 0 ? entry.indexOf(0) : 100);
                    off += 512 + (int) ((size + 511) / 512 * 512);
                }
                upload[2] = entries.toString();
            }
        }
        return upload;
    }

    /** The parameters of a query string, in order (a name may repeat). */
    static List<String[]> query(String q) {
        List<String[]> r = new ArrayList<>();
        if (q == null || q.isEmpty()) {
            return r;
        }
        for (String p : q.split("&")) {
            int eq = p.indexOf('=');
            r.add(new String[] {decode(eq >= 0 ? p.substring(0, eq) : p), decode(eq >= 0 ? p.substring(eq + 1) : "")});
        }
        return r;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String jsonEsc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void respond(OutputStream out, int code, String type, String text) throws IOException {
        respond(out, code, type, text, null);
    }

    static void respond(OutputStream out, int code, String type, String text, String setCookie) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" : "Bad Request";
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + b.length
                + (setCookie != null ? "\r\nSet-Cookie: " + setCookie : "") + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }
}
