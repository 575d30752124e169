/*
 * Stand-in for the trading back end (not the real service): the login side of a session beyond the
 * password check of Session.onLogin. After the password the session token goes to the client
 * through the token (XYZ) exchange, as the client's com.connection.auth2 classes read it: a login
 * message carrying the protocol start (the client's AuthenticationHandler.processProtocolParams:
 * "version;1;pwd level;features;soft level;ms to logoff;bitmap;pc;..."), with a key pc drawn for
 * the login, then a login message carrying the password phase's result (message 773, type 2,
 * PASSED: the password level, the second factors the stand-in offers and the session token
 * embedded with pc as SessionCoding.embedSessionBytes does). The client takes the token out with
 * pc; Sso checks the proofs made with it. The client's logout ("O") ends its session: the user is
 * recorded as logged out and the connection closed.
 */
package backend;

import static backend.StandInServer.log;

import backend.StandInServer.T;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The login side of the stand-in's sessions. */
public final class Logins {

    final StandInServer server;

    /** The users whose sessions ended with the client's logout, in order. */
    final List<String> loggedOut = new CopyOnWriteArrayList<>();

    Logins(StandInServer server) {
        this.server = server;
    }

    /** The heartbeats (pings and answers) of each user's sessions that the stand-in received. */
    final Map<String, Integer> heartbeats = new ConcurrentHashMap<>();

    /** "H": a heartbeat of the client, counted for its user, then answered by the session. */
    void onHeartbeat(Session s, Wire.Msg m) {
        if (s.user != null) {
            heartbeats.merge(s.user, 1, Integer::sum);
        }
        s.onHeartbeat(m);
    }

    /** How many heartbeats of the user's sessions the stand-in received. */
    public int heartbeatsOf(String user) {
        return heartbeats.getOrDefault(user, 0);
    }

    /** The highest version of the token exchange the stand-in speaks. */
    static final int XYZ_VERSION = 38;
    /** The second factors the stand-in offers a session: the built-in authenticator and a code by SMS (KeyService). */
    static final String OFFERED_FACTORS = "5.2a,4.2";

    /**
     * The token exchange of a password login (the session's token is drawn): the protocol start at
     * the lower of the client's version (its mobile-auth parameters) and the stand-in's, with the
     * login's key pc, then the password phase's result carrying the token embedded with pc.
     */
    void exchangeToken(Session s, Wire.Msg login) {
        String params = login.get(T.MOBILE_AUTH);
        int version = XYZ_VERSION;
        if (params != null && params.indexOf(';') > 0) {
            version = Math.min(version, Integer.parseInt(params.substring(0, params.indexOf(';'))));
        }
        byte[] key = new byte[20];
        server.random.nextBytes(key);
        BigInteger pc = new BigInteger(1, key);
        Wire.Msg start = new Wire.Msg("A");
        // password level 1, no second factor asked, soft level 0; no logoff time; long passwords allowed
        start.add(T.SESSION_TOKEN, version + ";1;1;;0;0;1;" + pc + ";;;");
        s.send(start);

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeInt(b, 1);
        writeInt(b, 773);
        writeInt(b, 1);
        writeInt(b, 2);
        writeInt(b, -1); // no text
        writeInt(b, 1); // the password level passed
        byte[] factors = OFFERED_FACTORS.getBytes(StandardCharsets.UTF_8);
        writeInt(b, factors.length);
        b.writeBytes(factors);
        byte[] data = embed(Sso.strip(new BigInteger(s.sessionToken, 16).toByteArray()), Sso.strip(pc.toByteArray()));
        writeInt(b, data.length);
        b.writeBytes(data);
        byte[] passed = "PASSED".getBytes(StandardCharsets.UTF_8);
        writeInt(b, passed.length);
        b.writeBytes(passed);
        Wire.Msg result = new Wire.Msg("A");
        result.add(T.TOKEN_DATA, Base64.getEncoder().encodeToString(b.toByteArray()));
        s.send(result);
        log("token exchange of " + s.user + " (version " + version + ")");
    }

    /**
     * The token's 20 bytes (leading zeros added) in 64 bytes: random bytes with the token at 1, 4,
     * ... (the first ten) and 32, 35, ... (the rest), each byte less the one before it, xor the
     * key: MD5 of the fixed host and client ids and the secret (at least 8 bytes).
     */
    byte[] embed(byte[] token, byte[] secret) {
        byte[] data = new byte[20];
        System.arraycopy(token, 0, data, 20 - token.length, token.length);
        byte[] padded = secret.length >= 8 ? secret : new byte[8];
        System.arraycopy(secret, 0, padded, padded.length - secret.length, secret.length);
        byte[] k;
        try {
            k = MessageDigest.getInstance("MD5").digest(("gw1.gateway.example" + '\u0000' + "mobileTWS" + new String(padded)).getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] out = new byte[64];
        server.random.nextBytes(out);
        for (int i = 0; i < 20; i++) {
            out[i < 10 ? i * 3 + 1 : i * 3 + 2] = data[i];
        }
        for (int i = 0; i < out.length - 1; i++) {
            if (i > 0) {
                out[i] -= out[i - 1];
            }
            out[i] ^= k[i & 15];
        }
        return out;
    }

    static void writeInt(ByteArrayOutputStream b, int v) {
        b.write(v >>> 24);
        b.write(v >>> 16);
        b.write(v >>> 8);
        b.write(v);
    }

    /** The session token the stand-in drew at the user's last login, null without a session. */
    public String sessionTokenOf(String user) {
        String token = null;
        for (Session s : server.sessions) {
            if (user.equals(s.user)) {
                token = s.sessionToken;
            }
        }
        return token;
    }

    /** "O": the client logs out; the session ends. */
    void onLogout(Session s) {
        log("logout of " + s.user);
        loggedOut.add(s.user);
        s.user = null;
        s.close();
    }

    /** The users whose sessions ended with the client's logout, in order. */
    public List<String> loggedOut() {
        return loggedOut;
    }

    /** The users logged in on the stand-in's open sessions. */
    public List<String> loggedIn() {
        List<String> users = new java.util.ArrayList<>();
        for (Session s : server.sessions) {
            if (s.user != null && !s.socket.isClosed()) {
                users.add(s.user);
            }
        }
        return users;
    }
}
