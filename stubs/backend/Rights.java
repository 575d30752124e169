/*
 * Stand-in for the trading back end (not the real service): the user access rights service of the
 * REST API (Http routes .../tws.proxy/uar here). The app (permissions.PermissionChecker) asks with
 * one rightCode parameter per right, signed on with a web token of the SSO service (Sso); the reply
 * is a JSON object of each code asked and whether the signed-on user holds that right: every right
 * but those that the setting standin.withheldRights (CODE or user:CODE, comma-separated) withholds.
 */
package backend;

import java.util.List;
import java.util.Map;

final class Rights {

    private Rights() {
    }

    /** {status, content type, body} of a request for the rights of the signed-on user. */
    static String[] answer(Sso sso, Map<String, String> headers, List<String[]> params) {
        String[] who = sso.signedOn(headers, params);
        if (who == null) {
            return new String[] {"401", "text/plain", "not signed on"};
        }
        List<String> withheld = List.of(System.getProperty("standin.withheldRights", "").split(","));
        StringBuilder json = new StringBuilder("{");
        for (String[] p : params) {
            if ("rightCode".equals(p[0])) {
                boolean held = !withheld.contains(p[1]) && !withheld.contains(who[0] + ":" + p[1]);
                json.append(json.length() > 1 ? "," : "").append('"').append(Http.jsonEsc(p[1])).append("\":").append(held);
            }
        }
        json.append('}');
        StandInServer.log("access rights of " + who[0] + ": " + json);
        return new String[] {"200", "application/json; charset=utf-8", json.toString()};
    }
}
