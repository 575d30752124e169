/*
 * Stand-in for the trading back end (not the real service): the CQE services that the client's
 * app.http2.CqeManager asks after a login, on the HTTP side under /cqe/ (the session's "cqe" link
 * names the service list). The list (services) names login_messages and pending_portal_tasks; a
 * request to either is signed on with the web token of the SSO service (XYZAB and USERID headers,
 * Sso) and answered from the user's state: the messages that wait for the user's confirmation (a
 * user starts with as many of the two about its account as the setting standin.loginMessages
 * says). login_messages says whether any wait and names their page; pending_portal_tasks counts
 * them as the tasks still open in the portal and names the portal's page of them, an SSO link
 * (sso://action=PORTAL_TASKS) whose SSO reply leads to the page here (TOKEN). The messages
 * page (messages, which the app opens after its CQE sign-on with the session's account as acctId)
 * lists each with a form; its answer (confirm or later) is kept, a confirmed message waits no more.
 */
package backend;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Cqe {

    /** The SSO action of the portal's page of the pending tasks, which the SSO service's reply leads here. */
    static final String TASKS = "PORTAL_TASKS";

    final StandInServer server;
    /** The messages that wait for each user's confirmation: {id, text}. */
    final Map<String, List<String[]>> waiting = new ConcurrentHashMap<>();
    /** The answers given on the messages page, in order: user, message id, answer. */
    public final List<String[]> answers = new CopyOnWriteArrayList<>();

    Cqe(StandInServer server) {
        this.server = server;
    }

    /**
     * The messages that wait for the user's confirmation: at first as many of the two about the
     * user's account as the setting standin.loginMessages says (none without it).
     */
    public List<String[]> waitingOf(String user) {
        String account = StandInServer.accountOf(user);
        List<String[]> start = List.of(
                new String[] {"contact", "Confirm that the e-mail address of account " + account + " is still yours."},
                new String[] {"terms", "Confirm the updated terms of trading of account " + account + "."});
        return waiting.computeIfAbsent(user.toLowerCase(java.util.Locale.ROOT),
                u -> new CopyOnWriteArrayList<>(start.subList(0, Math.min(start.size(), Integer.getInteger("standin.loginMessages", 0)))));
    }

    /** The reply to a request under /cqe/: {status, content type, body}. */
    String[] answer(String name, Map<String, String> headers, List<String[]> params) {
        String base = "http://127.0.0.1:" + server.getPort() + "/cqe/";
        if (name.equals("services")) {
            return json("{\"services\":[{\"id\":\"login_messages\",\"url\":\"" + base + "login_messages\",\"required_params\":[\"user_id\",\"client_app\"]},"
                    + "{\"id\":\"pending_portal_tasks\",\"url\":\"" + base + "pending_portal_tasks\",\"required_params\":[\"user_id\"]}]}");
        }
        String[] who = server.sso.signedOn(headers, params);
        for (Session s : server.sessions) {
            // the messages page, which the app opens after its CQE sign-on with the session's account (acctId)
            who = who == null && name.equals("messages") && s.user != null && s.account != null && s.account.equals(Sso.param(params, "acctId"))
                    ? new String[] {s.user, s.account} : who;
        }
        if (who == null) {
            return new String[] {"401", "text/plain", "not signed on"};
        }
        List<String[]> open = waitingOf(who[0]);
        switch (name) {
            case "login_messages":
                return json("{\"show_login_message\":" + !open.isEmpty() + ",\"url\":\"" + base + "messages\",\"cacheable\":false}");
            case "pending_portal_tasks":
                return json("{\"pending_task_count\":" + open.size() + ",\"url\":\"sso://action=" + TASKS + "\",\"label\":\"View tasks\",\"text\":\""
                        + open.size() + (open.size() == 1 ? " message waits" : " messages wait") + " for your confirmation.\"}");
            case "messages":
                String id = Sso.param(params, "id");
                String reply = Sso.param(params, "answer");
                if (id != null && reply != null) {
                    answers.add(new String[] {who[0], id, reply});
                    StandInServer.log("CQE message " + id + " of " + who[0] + ": " + reply);
                    if (reply.equals("confirm")) {
                        open.removeIf(m -> m[0].equals(id));
                    }
                }
                return page("Messages to confirm", open, true, who);
            case TASKS:
                return page("Tasks", open, false, who);
            default:
                return new String[] {"404", "text/plain", "no CQE service " + name};
        }
    }

    static String[] json(String text) {
        return new String[] {"200", "application/json; charset=utf-8", text};
    }

    /** A page of the messages of the user it signs on, each with a form that answers it when asked. */
    static String[] page(String title, List<String[]> messages, boolean forms, String[] who) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(title)
                .append("</title></head><body><h1>").append(title).append("</h1><p>signed on as ").append(Http.esc(who[0]))
                .append(" (account ").append(Http.esc(who[1])).append(")</p>");
        for (String[] m : messages) {
            sb.append("<p>").append(Http.esc(m[1])).append("</p>");
            if (forms) {
                sb.append("<form method=\"post\"><input type=\"hidden\" name=\"id\" value=\"").append(m[0])
                        .append("\"><button name=\"answer\" value=\"confirm\">Confirm</button><button name=\"answer\" value=\"later\">Later</button></form>");
            }
        }
        if (messages.isEmpty()) {
            sb.append("<p>Nothing waits for your confirmation.</p>");
        }
        return new String[] {"200", "text/html; charset=utf-8", sb.append("</body></html>").toString()};
    }
}
