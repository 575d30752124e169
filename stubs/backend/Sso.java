/*
 * Stand-in for the trading back end (not the real service): the single-sign-on (SSO) service of
 * the web pages, on the HTTP side (Http routes /sso/... here; the app's SIMULATE_SSO_BASE_URL
 * setting points at it). The client (app.sso.SsoAuthenticator.getSsoResult) posts the form
 * user_name, acct_id, service, action, ... and proves its session either in one step (challenge
 * {"t":time,"rnd":hex} with response = hex SHA-1(SHA-1(time || rnd) || token)) or in two (a first
 * post gets a hex Challenge and a JSESSIONID cookie, the second sends response = hex
 * SHA-1(challenge || token)); each number as its unsigned bytes without leading zeros. The token is
 * the session token the stand-in drew at that user's login, which the client holds after the token
 * exchange (Logins.exchangeToken) and keys its response with. The reply is the XML that
 * SsoXmlHandler reads: URL (the stand-in's page of the action, the CQE pending tasks' under /cqe/,
 * carrying the web token as TOKEN),
 * USERID and an XYZAB web token that the stand-in issues and checks when a page presents it
 * (X-XYZAB / X-USERID headers, XYZAB / USERID headers or cookies, or the TOKEN parameter).
 */
package backend;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Sso {

    final StandInServer server;
    /** Open two-step sign-ons: JSESSIONID to the challenge sent. */
    final Map<String, BigInteger> challenges = new ConcurrentHashMap<>();
    /** Web tokens issued: XYZAB to {user, account}. */
    final Map<String, String[]> webTokens = new ConcurrentHashMap<>();

    Sso(StandInServer server) {
        this.server = server;
    }

    /** The reply to one SSO post; sets cookie[0] to a Set-Cookie value when a challenge opens. */
    String answer(List<String[]> params, String cookieHeader, String[] cookie) {
        String user = param(params, "user_name");
        String acct = param(params, "acct_id");
        Session session = null;
        for (Session s : server.sessions) {
            if (s.user != null && s.user.equalsIgnoreCase(user) && s.sessionToken != null) {
                session = s;
            }
        }
        if (session == null) {
            return error("no session of user '" + user + "'");
        }
        if (acct != null && !acct.equals(session.account)) {
            return error("account " + acct + " is not of user " + session.user);
        }
        BigInteger token = new BigInteger(session.sessionToken, 16);
        String response = param(params, "response");
        String challengeJson = param(params, "challenge");
        String jsession = cookieValue(cookieHeader, "JSESSIONID");
        boolean proven;
        if (challengeJson != null && response != null) {
            long t = Long.parseLong(challengeJson.replaceAll(".*\"t\"\\s*:\\s*(-?\\d+).*", "$1"));
            long rnd = Long.parseUnsignedLong(challengeJson.replaceAll(".*\"rnd\"\\s*:\\s*\"([0-9a-fA-F]+)\".*", "$1"), 16);
            BigInteger inner = sha1(BigInteger.valueOf(t), BigInteger.valueOf(rnd));
            proven = sha1(inner, token).toString(16).equalsIgnoreCase(response);
        } else if (jsession != null && challenges.containsKey(jsession) && response != null) {
            proven = sha1(challenges.remove(jsession), token).toString(16).equalsIgnoreCase(response);
        } else {
            byte[] b = new byte[16];
            server.random.nextBytes(b);
            BigInteger challenge = new BigInteger(1, b);
            String id = server.token();
            challenges.put(id, challenge);
            cookie[0] = "JSESSIONID=" + id + "; Path=/";
            return "<sso><Challenge>" + challenge.toString(16) + "</Challenge></sso>";
        }
        if (!proven) {
            return error("the response does not prove the session of " + session.user);
        }
        String xyzab = server.token();
        webTokens.put(xyzab, new String[] {session.user, session.account});
        String action = param(params, "action");
        String url = "http://127.0.0.1:" + server.getPort() + (Cqe.TASKS.equals(action) ? "/cqe/" : "/webapp/") + (action != null ? action : "sso") + "?TOKEN=" + xyzab;
        StandInServer.log("SSO of " + session.user + " for " + action);
        return "<sso><URL>" + Http.esc(url) + "</URL><USERID>" + Http.esc(session.user) + "</USERID><XYZAB>" + xyzab
                + "</XYZAB></sso>";
    }

    /**
     * Who a page request signs on as: {user, account} of its web token, null without a valid one.
     * The token comes as X-XYZAB / X-USERID headers (XYZAB / USERID from the app's CQE requests)
     * or cookies, or as the TOKEN parameter of the address that the SSO reply gave.
     */
    String[] signedOn(Map<String, String> headers, List<String[]> params) {
        String token = param(params, "TOKEN");
        if (token != null) {
            return webTokens.get(token);
        }
        String cookies = headers.get("cookie");
        String xyzab = headers.getOrDefault("x-xyzab", headers.getOrDefault("xyzab", cookieValue(cookies, "XYZAB")));
        String userId = headers.getOrDefault("x-userid", headers.getOrDefault("userid", cookieValue(cookies, "USERID")));
        String[] who = xyzab != null ? webTokens.get(xyzab) : null;
        return who != null && who[0].equals(userId) ? who : null;
    }

    static String error(String text) {
        return "<sso><ERROR>" + Http.esc(text) + "</ERROR></sso>";
    }

    static String param(List<String[]> params, String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    static String cookieValue(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                return part.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /** SHA-1 of the numbers' bytes, each without leading zero bytes, as an unsigned number. */
    static BigInteger sha1(BigInteger a, BigInteger b) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(strip(a.toByteArray()));
            md.update(strip(b.toByteArray()));
            return new BigInteger(1, md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] strip(byte[] bytes) {
        int i = 0;
        while (i < bytes.length - 1 && bytes[i] == 0) {
            i++;
        }
        return java.util.Arrays.copyOfRange(bytes, i, bytes.length);
    }
}
