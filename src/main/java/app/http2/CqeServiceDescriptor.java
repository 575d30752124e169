/*
 * Turns the CQE service list JSON into descriptors, one per service. fromJson parses the text and
 * hands it to fromJsonObject, which walks the "services" array in order and gathers each entry's
 * required parameters. Equality and hashing use only the id, so in the returned LinkedHashSet the
 * first entry of a repeated id is kept and later ones are dropped, in list order.
 */
package app.http2;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One service of the CQE service list: id, name, description, end point and the parameters a
 * request must carry. The list is {"services":[{"id","name","description","url",
 * "required_params":[...]}]}.
 */
public class CqeServiceDescriptor {

    public final String id;
    public final String friendlyName;
    public final String description;
    public final String url;
    public final Set<String> requiredParams;

    public CqeServiceDescriptor(String id, String friendlyName, String description, String url, Set<String> requiredParams) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.description = description;
        this.url = url;
        this.requiredParams = requiredParams;
    }

    public static Set<CqeServiceDescriptor> fromJson(String json) throws JSONException {
        return fromJsonObject(new JSONObject(json));
    }

    public static Set<CqeServiceDescriptor> fromJsonObject(JSONObject json) throws JSONException {
        Set<CqeServiceDescriptor> result = new LinkedHashSet<>();
        // A missing "services" array, or a service without "id" or "url", throws JSONException, so
        // one bad entry fails the whole list.
        JSONArray services = json.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject s = services.getJSONObject(i);
            Set<String> params = new LinkedHashSet<>();
            // An entry without "required_params" gets an empty parameter set rather than null.
            JSONArray required = s.optJSONArray("required_params");
            if (required != null) {
                for (int j = 0; j < required.length(); j++) {
                    params.add(required.getString(j));
                }
            }
            // The name falls back to the id when "name" is absent, and a missing description
            // becomes empty text.
            result.add(new CqeServiceDescriptor(s.getString("id"), s.optString("name", s.getString("id")),
                    s.optString("description", ""), s.getString("url"), params));
        }
        return result;
    }

    public String getId() {
        return id;
    }

    public String getServiceId() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getEndPoint() {
        return url;
    }

    /** A copy: callers remove the parameters they add themselves. */
    public Set<String> getRequiredParams() {
        // The copy is a HashSet, so it loses the list order that requiredParams keeps.
        return new HashSet<>(requiredParams);
    }

    @Override
    public boolean equals(Object o) {
        // Url, name and parameters are ignored, so two descriptors with the same id count as
        // equal.
        return o instanceof CqeServiceDescriptor && id.equals(((CqeServiceDescriptor) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "CqeServiceDescriptor[" + id + " " + url + "]";
    }
}
