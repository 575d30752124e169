/*
 * Stand-in for the trading back end (not the real service): the login side of a session beyond the
 * password check of Session.onLogin. The client's logout ("O") ends its session: the user is
 * recorded as logged out and the connection closed.
 */
package backend;

import static backend.StandInServer.log;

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
