/*
 * Keeps a static registry of web app settings keyed by RestWebAppName, which createDescriptors
 * rebuilds from the "webapps" section of a config JSON. Each entry stores a base URL, a null
 * relative URL and an SSO skip flag. Callers read an entry with byName, or merge its settings into
 * their own params with applyOverride. Ready listeners run on the UI thread after each successful
 * rebuild and stay registered until removeOnReadyListener is called.
 */
package melneno;

import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebAppParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.logging.Logger;
import app.logging.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.PrefixedLogger2;

public class RestWebAppDescriptor {
    public static final Logger LOG = new PrefixedLogger2("RestWebAppDescriptor");

    /**
     * A map with RestWebAppName as a key
     */
    public final static Map descriptorsByName = new HashMap();
    /**
     * Copy-on-write, so a listener may remove itself while runPendingListeners iterates; the loop
     * works on a snapshot.
     */
    public final static List pendingRunnables = new CopyOnWriteArrayList();
    public final RestWebAppName name;
    public final WebAppParams config;

    public RestWebAppDescriptor(RestWebAppName name, WebAppParams config) {
        this.name = name;
        this.config = config;
    }

    public static void addOnReadyListener(Runnable r) {
        // Prevents the same runnable (by equals) from being added twice, so it runs once per
        // rebuild.
        if (!pendingRunnables.contains(r)) {
            pendingRunnables.add(r);
        }
    }

    public static RestWebAppDescriptor byName(RestWebAppName name) {
        RestWebAppDescriptor result = (RestWebAppDescriptor) descriptorsByName.get(name);
        if (result == null) {
            // Returns null when the name is not registered, so callers must check the result.
            LOG.log(".byName webapp descriptor for name " + name.codeName() + " not found");
        }
        return result;
    }

    /**
     * Puts the non-empty settings of the config registered for the name over the params; their
     * address stays. Nothing changes when no config is registered for the name.
     */
    public static void applyOverride(RestWebAppName name, WebAppParams params) {
        RestWebAppDescriptor desc = (RestWebAppDescriptor) descriptorsByName.get(name);
        if (desc != null && desc.config != null) {
            params.mergeFromNonEmpty(desc.config);
        }
    }

    public static void clearAll() {
        descriptorsByName.clear();
    }

    public static void register(RestWebAppName name, WebAppParams config) {
        RestWebAppDescriptor desc = new RestWebAppDescriptor(name, config);
        // Replaces any earlier entry, so if one config lists the same type twice, the later entry
        // wins.
        descriptorsByName.put(name, desc);
    }

    /**
     * Parses the "webapps" section of the given JSON and registers a descriptor for each known webapp.
     * The JSON looks like this:
     * <p>
     * "webapps":[
     * {"type":"impact_dashboard","url":"http://host:port/dashboard/","sso":true},
     * ]
     */
    public static void createDescriptors(String jsonString) {
        try {
            JSONObject config = new JSONObject(jsonString);
            JSONArray descriptors = config.optJSONArray("webapps");
            if (descriptors != null) {
                // Clears only when the section exists: a config without "webapps" keeps the
                // previous entries, while a section whose entries are all invalid leaves the
                // registry empty.
                clearAll();
                for (int i = 0; i < descriptors.length(); ++i) {
                    JSONObject obj = descriptors.optJSONObject(i);
                    if (obj != null) {
                        String webAppName = obj.optString("type");
                        RestWebAppName name = RestWebAppName.byCodeName(webAppName);
                        // A missing "type" gives an empty string, which matches no code name; the
                        // literal type "unknown" also maps to UNKNOWN, so both are skipped.
                        if (name == RestWebAppName.UNKNOWN) {
                            LOG.log(".createDescriptors unknown webapp type: " + webAppName);
                            continue;
                        }
                        String url = obj.optString("url");
                        if (StringUtils.isEmpty(url)) {
                            LOG.log(".createDescriptors no URI for webapp : " + webAppName);
                            continue;
                        }

                        WebAppParams params = new WebAppParams()
                                .setBaseUrl(url)
                                .setRelUrl(null)
                                .setSkipSsoAuthentication(!obj.optBoolean("sso"));
                        register(name, params);
                    }
                }
                // Posted only after the loop, so listeners see the complete rebuilt registry.
                BaseUIUtil.runOnUiThread(RestWebAppDescriptor::runPendingListeners);
            } else {
                LOG.err(".createDescriptors No webapps section found in columns config file");
            }
        } catch (Throwable e) {
            // Malformed JSON throws from the JSONObject constructor before clearAll, so the old
            // entries survive; the exception reaches the caller as it is, even though it is not
            // declared.
            throw sneakyThrow(e);
        }
    }

    public static void runPendingListeners() {
        List tasks = pendingRunnables;
        for (Object runnable : tasks) {
            ((Runnable)runnable).run();
        }
    }

    public static void removeOnReadyListener(Runnable r) {
        pendingRunnables.remove(r);
    }

    public WebAppParams getConfig() {
        return config;
    }

    // rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable is thrown unchanged; the
        // return type only lets callers write "throw".
        throw (T) thrown;
    }
}
