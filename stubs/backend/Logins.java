/*
 * Stand-in for the trading back end (not the real service): the login side of a session beyond the
 * password check of Session.onLogin. After the password the session token goes to the client
 * through the token (XYZ) exchange, as the client's com.connection.auth2 classes read it: a login
 * message carrying the protocol start (the client's AuthenticationHandler.processProtocolParams:
 * "version;1;pwd level;features;soft level;ms to logoff;bitmap;pc;..."), with a key pc drawn for
 * the login, then a login message carrying the password phase's result (message 773, type 2,
 * PASSED: the password level, the second factors the stand-in offers and the session token
 * embedded with pc as SessionCoding.embedSessionBytes does). The client takes the token out with
 * pc; Sso checks the proofs made with it. A user the stand-in asks for a second factor
 * (-Dstandin.secondFactor) gets the authenticator app's code asked in the protocol start (a code
 * drawn for the login, which the user's authenticator app shows: codeOf), and the
 * login waits: the client's read-only choice (XYZ message 776) lets the session go on read-only
 * (the login data say so); the user's next password login goes on with full access. One who
 * holds a device key at the key service is offered the second factors (with their names) to choose
 * from; the built-in authenticator's challenge (XYZ 771) is drawn and its response checked by the key
 * service, and the login goes on or is refused. The code by SMS (XYZ 774) is drawn per login and sent
 * through the SMS gateway (SmsGateway), again by SMS, voice or e-mail when the client asks; the code
 * typed (774 too) lets the login go on (PASSED) or is refused (FAILED) and the login waits. The
 * client's change of device asks for the password phase's result again (773, type 1): it is sent
 * as after the password, and the user chooses a factor again.
 * A login
 * without password that asks for the trusted-device token (TST) that the client derived from the
 * session token of the user's last password login gets that login's pc in its protocol start (soft
 * level 4); the client's token message (772) carrying the label of that TST logs the user in (773
 * with a new session token), any other is refused. The client's
 * logout ("O") ends its session: the user is recorded as logged out and the connection closed.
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

    /** The users the stand-in asks for a second factor at a password login (-Dstandin.secondFactor=name[,name...]). */
    final java.util.Set<String> secondFactorUsers = new java.util.HashSet<>(java.util.Arrays.asList(System.getProperty("standin.secondFactor", "").split(",")));

    /** The users whose last session went on read-only (the landing's read-only choice). */
    final java.util.Set<String> readOnlyUsers = ConcurrentHashMap.newKeySet();

    /** The highest version of the token exchange the stand-in speaks. */
    static final int XYZ_VERSION = 38;
    /** The second factors the stand-in offers a session: the built-in authenticator and a code by SMS (KeyService). */
    static final String OFFERED_FACTORS = "5.2a,4.2";
    /** Their names, which the client shows when the user chooses one. */
    static final String FACTOR_NAMES = "{\"5.2a\":\"Authenticator on this phone\",\"4.2\":\"Code by SMS\"}";

    /**
     * The token exchange of a password login (the session's token is drawn): the protocol start at
     * the lower of the client's version (its mobile-auth parameters) and the stand-in's, with the
     * login's key pc and the second factor asked of a user the stand-in asks for one, then the
     * password phase's result carrying the token embedded with pc. The password login that follows
     * the user's session that went on read-only is not asked for it: it goes on with full access.
     * True when the login waits for the second factor.
     */
    boolean exchangeToken(Session s, Wire.Msg login) {
        String params = login.get(T.MOBILE_AUTH);
        int version = XYZ_VERSION;
        if (params != null && params.indexOf(';') > 0) {
            version = Math.min(version, Integer.parseInt(params.substring(0, params.indexOf(';'))));
        }
        byte[] key = new byte[20];
        server.random.nextBytes(key);
        BigInteger pc = new BigInteger(1, key);
        tstBasis.put(s.user, new String[] {pc.toString(), s.sessionToken});
        boolean upgrade = readOnlyUsers.remove(s.user);
        s.awaitsSecondFactor = secondFactorUsers.contains(s.user) && !upgrade;
        // a user with a device key at the key service chooses among the factors offered, else the code is asked
        String asked = !s.awaitsSecondFactor ? "" : server.keyService.keys.containsKey(s.user) ? OFFERED_FACTORS : "4";
        Wire.Msg start = new Wire.Msg("A");
        // password level 1, the second factor asked (4: the authenticator app's code; several: the user's
        // choice) or none, soft level 0; no logoff time; long passwords allowed
        start.add(T.SESSION_TOKEN, version + ";1;1;" + asked + ";0;0;1;" + pc + ";;;");
        if (asked.equals(OFFERED_FACTORS)) {
            start.add(T.TOKEN_NAMES, FACTOR_NAMES);
        } else if (s.awaitsSecondFactor) {
            s.loginCode = drawCode();
            log("the authenticator app of " + s.user + " shows " + s.loginCode);
        }
        s.send(start);
        sendPassed(s, pc);
        log("token exchange of " + s.user + " (version " + version + (upgrade ? ", full access from read-only" : "")
                + (s.awaitsSecondFactor ? ", second factor asked" : "") + ")");
        return s.awaitsSecondFactor;
    }

    /** The password phase's result (773, PASSED): the session token embedded with the start's key pc. */
    void sendPassed(Session s, BigInteger pc) {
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
    }

    /**
     * The basis of each user's trusted-device token (TST): the key pc and the session token of the
     * user's last password login. The client derives the TST from that session token (SHA-1 of
     * "TST" and the token) and keeps it embedded with pc.
     */
    final Map<String, String[]> tstBasis = new ConcurrentHashMap<>();

    /**
     * A login without password that asks to log in with the trusted-device token (the mobile-auth
     * flag 0x08) of a user who has one: the protocol start asks for it (no password level, soft
     * level 4) with the key pc of the login it was derived from, with which the client opens it.
     * True when the login so started.
     */
    boolean startTokenLogin(Session s, Wire.Msg login) {
        String name = login.get(T.USERNAME);
        String[] params = String.valueOf(login.get(T.MOBILE_AUTH)).split(";");
        String[] basis = name != null ? tstBasis.get(name) : null;
        if (basis == null || login.get(T.PASSWORD) != null || params.length < 2 || (Integer.parseInt(params[1], 16) & 0x08) == 0) {
            return false;
        }
        int version = Math.min(XYZ_VERSION, Integer.parseInt(params[0]));
        s.tokenUser = name;
        Wire.Msg start = new Wire.Msg("A");
        start.add(T.SESSION_TOKEN, version + ";1;0;;4;0;1;" + basis[0] + ";;;");
        s.send(start);
        log("token login of " + name + ": its trusted-device token asked");
        return true;
    }

    /**
     * The token message of a login with the trusted-device token (772, its text the label of the
     * token the client opened): the label of the user's TST logs the user in, with a session token
     * drawn for the login (773 as after a password); any other is refused.
     */
    void onTokenLogin(Session s, Wire.Msg m) {
        String name = s.tokenUser;
        s.tokenUser = null;
        byte[] data = Base64.getDecoder().decode(m.get(T.TOKEN_DATA));
        if ("K".equals(m.get(T.AUTH_SUB_TYPE))) {
            byte[] framed = Base64.getDecoder().decode(data);
            data = java.util.Arrays.copyOfRange(framed, 8, framed.length);
        }
        java.nio.ByteBuffer xyz = java.nio.ByteBuffer.wrap(data);
        int id = data.length >= 20 ? xyz.getInt(4) : -1;
        int len = data.length >= 20 ? xyz.getInt(16) : -1;
        String label = len > 0 && 20 + len <= data.length ? new String(data, 20, len, StandardCharsets.UTF_8) : null;
        String[] basis = tstBasis.get(name);
        if (id != 772 || !tstLabel(basis[1]).equals(label)) {
            s.refuseTokenAuth("XYZ " + id + " of " + name);
            return;
        }
        s.loggedIn(name, m);
        sendPassed(s, new BigInteger(basis[0]));
        log("session of " + name + " logged in with its trusted-device token");
        s.completeLogin();
    }

    /** The label of the TST derived from a session token: SHA-1 of "TST" and the token's bytes. */
    static String tstLabel(String sessionToken) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update("TST".getBytes(StandardCharsets.US_ASCII));
            sha1.update(Sso.strip(new BigInteger(sessionToken, 16).toByteArray()));
            return PushFarm.label(new BigInteger(1, sha1.digest()).toString(16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A token (XYZ) message of a login that waits for the second factor ("A" with the bytes, sub-type
     * K: base64 of the 8-byte mobile header and the message). The read-only choice (message 776,
     * type 6: the client derived its read-only token from the session token) lets the session go on
     * read-only; any other is refused.
     */
    void onSecondFactor(Session s, Wire.Msg m) {
        byte[] data = Base64.getDecoder().decode(m.get(T.TOKEN_DATA));
        if ("K".equals(m.get(T.AUTH_SUB_TYPE))) {
            byte[] framed = Base64.getDecoder().decode(data);
            data = java.util.Arrays.copyOfRange(framed, 8, framed.length);
        }
        java.nio.ByteBuffer xyz = java.nio.ByteBuffer.wrap(data);
        int id = data.length >= 16 ? xyz.getInt(4) : -1;
        int type = data.length >= 16 ? xyz.getInt(12) : -1;
        if (id == 771 && type == 1) {
            onChallengeMessage(s, xyz.position(16));
            return;
        }
        if (id == 774) {
            onCodeMessage(s, xyz);
            return;
        }
        if (id == 773 && type == 1) {
            // the client asks for the password phase's result again (change device): the factors offered anew
            sendPassed(s, new BigInteger(tstBasis.get(s.user)[0]));
            log("second factors offered to " + s.user + " again");
            return;
        }
        if (id != 776 || type != 6) {
            s.refuseTokenAuth("XYZ " + id + "." + type);
            return;
        }
        s.awaitsSecondFactor = false;
        s.readOnly = true;
        readOnlyUsers.add(s.user);
        log("session of " + s.user + " goes on read-only without the second factor");
        s.completeLogin();
    }

    /**
     * XYZ 771 of the built-in authenticator (the factor the user chose, subtype 2a): without a
     * response its challenge is drawn at the key service and sent (result CHALLENGE, the challenge
     * as its text); with one, the key service checks it against the user's device key: the login
     * goes on, or is refused.
     */
    void onChallengeMessage(Session s, java.nio.ByteBuffer xyz) {
        String response = string(xyz);
        String subType = string(xyz);
        if (response == null) {
            s.loginChallenge = server.keyService.issueLoginChallenge(s.user);
            log("challenge of " + s.user + "'s second factor " + subType + ": " + s.loginChallenge);
            sendXyz(s, 771, s.loginChallenge, subType, "CHALLENGE");
        } else if (s.loginChallenge != null && server.keyService.acceptsLoginResponse(s.user, s.loginChallenge, response.replace(" ", ""))) {
            log("second factor of " + s.user + " answered");
            s.loginChallenge = null;
            s.awaitsSecondFactor = false;
            s.completeLogin();
        } else {
            log("second factor of " + s.user + " refused: wrong response");
            s.loginChallenge = null;
            Wire.Msg r = new Wire.Msg("A");
            r.add(T.SUB_TYPE, "D");
            r.add(T.MESSAGE_TEXT, "The response of the second factor is not valid.");
            r.add(T.DISCONNECT_REASON, "second factor refused");
            s.send(r);
        }
    }

    /** The channels a code may go by (XYZ 774 flags: 1 SMS, 2 voice, 4 e-mail): the user has a phone and e-mail. */
    static final int CODE_CHANNELS = 7;

    /**
     * XYZ 774, the code of the second factor: asked for (type 4; subtype 1 voice, 2 e-mail, else
     * SMS), a new code is drawn for the login and sent through the SMS gateway, and the answer
     * (type 5) names the user's region and the channels; typed (type 1, the code), it is checked
     * against the login's: PASSED and the login goes on, or FAILED and the login waits.
     */
    void onCodeMessage(Session s, java.nio.ByteBuffer xyz) {
        int version = xyz.getInt(0);
        int type = xyz.getInt(12);
        xyz.position(16);
        string(xyz); // text
        String code = string(xyz);
        if (version >= 16) {
            string(xyz); // the factor's subtype
        }
        if (type == 4) {
            int subtype = version >= 18 && xyz.remaining() >= 8 ? xyz.getInt() : 4;
            s.loginCode = drawCode();
            server.smsGateway.send(s.user, subtype == 1 ? "voice" : subtype == 2 ? "e-mail" : "SMS", s.loginCode);
            sendCode(s, 5, "US", null);
        } else if (s.loginCode != null && s.loginCode.equals(code)) {
            log("code of " + s.user + "'s second factor accepted");
            sendCode(s, 2, null, "PASSED");
            s.loginCode = null;
            s.awaitsSecondFactor = false;
            s.completeLogin();
        } else {
            log("code of " + s.user + "'s second factor refused");
            sendCode(s, 2, null, "FAILED");
        }
    }

    /** An XYZ 774 to the client (version 18): with the region and channels (type 5), then the result. */
    static void sendCode(Session s, int type, String region, String result) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int v : new int[] {18, 774, 1, type, -1, -1, -1}) {
            writeInt(b, v); // no text, security code or subtype text
        }
        if (type == 5) {
            writeString(b, region);
            writeInt(b, CODE_CHANNELS);
        }
        writeString(b, result);
        send(s, b);
    }

    /** A code of six digits, drawn. */
    String drawCode() {
        return String.format(java.util.Locale.ROOT, "%06d", server.random.nextInt(1_000_000));
    }

    /** The code that the user's login waiting for its second factor expects, or null. */
    public String codeOf(String user) {
        String code = null;
        for (Session s : server.sessions) {
            if (user.equals(s.user) && s.awaitsSecondFactor) {
                code = s.loginCode;
            }
        }
        return code;
    }

    static String string(java.nio.ByteBuffer b) {
        int len = b.remaining() >= 4 ? b.getInt() : -1;
        if (len < 0 || len > b.remaining()) {
            return null;
        }
        byte[] bytes = new byte[len];
        b.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** An XYZ result (type 2) to the client in a login message: text, one field, result. */
    static void sendXyz(Session s, int id, String text, String field, String result) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeInt(b, 1);
        writeInt(b, id);
        writeInt(b, 1);
        writeInt(b, 2);
        for (String v : new String[]{text, field, result}) {
            writeString(b, v);
        }
        send(s, b);
    }

    /** An XYZ message to the client in a login message. */
    static void send(Session s, ByteArrayOutputStream b) {
        Wire.Msg m = new Wire.Msg("A");
        m.add(T.TOKEN_DATA, Base64.getEncoder().encodeToString(b.toByteArray()));
        s.send(m);
    }

    /** The access of the user's open session: "read-only", "full", or null without one. */
    public String accessOf(String user) {
        String access = null;
        for (Session s : server.sessions) {
            if (user.equals(s.user) && !s.socket.isClosed() && !s.awaitsSecondFactor) {
                access = s.readOnly ? "read-only" : "full";
            }
        }
        return access;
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

    static void writeString(ByteArrayOutputStream b, String v) {
        byte[] bytes = v == null ? null : v.getBytes(StandardCharsets.UTF_8);
        writeInt(b, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            b.writeBytes(bytes);
        }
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
