/*
 * Keeps a process-wide list of decision makers and a default one, filled from a single server
 * response. The first whenLoaded call sends the "dm" request, and each later call either queues
 * its Runnable or runs it at once. DecisionMakerCallback rebuilds the list from the response's
 * JSON. On either a response or an error it then sets the loaded flag and runs and clears the
 * queued Runnables. reset clears the flags and the list so the next whenLoaded sends a fresh
 * request.
 */
package orders;

import commands.BaseCommand;
import app.logging.StringUtils;
import control.Control;
import app.xml.tags.AlertFieldIds;
import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.FixMessage;
import app.fix.Message2;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecisionMakerStore {
    /**
     * Sentinel that findDecisionMaker returns when nothing matches; isNullOrNone recognises it by
     * identity, not by equals.
     */
    public static final DecisionMaker NO_MAKER = new DecisionMaker("", "");
    public static final DecisionMakerStore instance = new DecisionMakerStore();
    public final DecisionMakerCallback callback = new DecisionMakerCallback();
    /**
     * Cleared and refilled by DecisionMakerCallback and cleared by reset; getDecisionMakers hands
     * out this same list.
     */
    public List<DecisionMaker> decisionMakers = new ArrayList();
    /**
     * Stays null unless the response names a default whose non-empty code matches an entry;
     * setDefaultMaker can make it NO_MAKER.
     */
    public DecisionMaker defaultMaker;
    /**
     * Also used as the lock object, so a Runnable in whenLoaded is either queued before the flag
     * flips and then run by the callback, or it sees the flag set and runs directly.
     */
    public final AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Runnables waiting for the first response; the callback runs them in insertion order and then
     * clears the list.
     */
    public List<Runnable> pendingCallbacks = new CopyOnWriteArrayList();
    /**
     * Flipped by the first whenLoaded so that only one request goes out until reset.
     */
    public final AtomicBoolean requested = new AtomicBoolean(false);

    public static class DecisionMaker {
        public String code;
        public String name;

        public DecisionMaker(String code, String name) {
            // Null code or name become empty strings, so equals and hashCode never meet a null
            // field.
            this.code = StringUtils.nullToEmpty(code);
            this.name = StringUtils.nullToEmpty(name);
        }

        public static boolean isNullOrNone(DecisionMaker decisionMaker) {
            // Identity check: a separate DecisionMaker with empty code and name is not treated as
            // none.
            return decisionMaker == null || decisionMaker == DecisionMakerStore.NO_MAKER;
        }

        public String getName() {
            return this.name;
        }

        public String getCode() {
            return this.code;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            DecisionMaker decisionMaker = (DecisionMaker) obj;
            return this.code.equals(decisionMaker.code) && this.name.equals(decisionMaker.name);
        }

        @Override
        public int hashCode() {
            return (this.code.hashCode() * 31) + this.name.hashCode();
        }

        /**
         * getString throws JSONException when "code" or "name" is absent, which aborts the whole
         * parse loop in onResponse.
         */
        public DecisionMaker(JSONObject jSONObject) throws JSONException {
            this(jSONObject.getString("code"), jSONObject.getString("name"));
        }
    }

    public class DecisionMakerCallback extends BaseCommand {
        @Override
        public void onError(String str) {
            // On error the store ends up empty with no default but is still marked loaded, so
            // waiting Runnables run and see no makers.
            DecisionMakerStore.this.decisionMakers.clear();
            DecisionMakerStore.this.defaultMaker = null;
            synchronized (DecisionMakerStore.this.loaded) {
                DecisionMakerStore.this.loaded.set(true);
            }
            for (Runnable run : DecisionMakerStore.this.pendingCallbacks) {
                run.run();
            }
            DecisionMakerStore.this.pendingCallbacks.clear();
            CommonUtils2.logError("Decision Makers error response received, error: " + str);
        }

        @Override
        public void onResponse(AlertMessage alertMessage) {
            DecisionMakerStore.this.decisionMakers.clear();
            DecisionMakerStore.this.defaultMaker = null;
            Message2 message = AlertUtils.parseMessage(alertMessage.getData());
            // The first DECISION_MAKERS value in the parsed payload is a JSON document; a null
            // value leaves the list empty.
            String json = AlertFieldIds.DECISION_MAKERS.getStringAt(message, 0);
            try {
                if (json != null) {
                    JSONObject jSONObject = new JSONObject(json);
                    // optString gives "" when the key is absent; the isNotEmpty check on the code
                    // then stops empty codes from being picked as default.
                    String optString = jSONObject.optString("default_decision_maker");
                    JSONArray optJSONArray = jSONObject.optJSONArray("decision_makers");
                    if (optJSONArray != null) {
                        for (int i = 0; i < optJSONArray.length(); i++) {
                            DecisionMaker decisionMaker = new DecisionMaker(optJSONArray.getJSONObject(i));
                            DecisionMakerStore.this.decisionMakers.add(decisionMaker);
                            // With
                            // {"default_decision_maker":"B","decision_makers":[{"code":"A","name":"x"},{"code":"B","name":"y"}]}
                            // both entries are added and B becomes default; if several share the
                            // code, the last one wins.
                            if (StringUtils.isNotEmpty(decisionMaker.getCode()) && StringUtils.equalStrings(decisionMaker.getCode(), optString)) {
                                DecisionMakerStore.this.defaultMaker = decisionMaker;
                            }
                        }
                    }
                }
                } catch (JSONException e) {
                    // Entries parsed before the bad element stay in the list.
                    CommonUtils2.logErrorWithCause(e.getMessage(), e);
                } finally {
                    // Runs for a null payload and for a parse failure too, so whenLoaded callers
                    // are always released once a response arrives.
                    synchronized (DecisionMakerStore.this.loaded) {
                        DecisionMakerStore.this.loaded.set(true);
                    }
                    for (Runnable run : DecisionMakerStore.this.pendingCallbacks) {
                        run.run();
                    }
                    DecisionMakerStore.this.pendingCallbacks.clear();
                }
        }
    }

    public static class DecisionMakersRequest extends FixMessage {
        public static String TYPE = "dm";

        public DecisionMakersRequest() {
            super(TYPE);
        }

        public static DecisionMakersRequest create() {
            DecisionMakersRequest decisionMakersRequest = new DecisionMakersRequest();
            decisionMakersRequest.init();
            return decisionMakersRequest;
        }
    }

    public List<DecisionMaker> getDecisionMakers() {
        return this.decisionMakers;
    }

    /**
     * Shallow copy: callers may reorder or remove without touching the store's list, but the
     * DecisionMaker objects are shared.
     */
    public List<DecisionMaker> getDecisionMakersCopy() {
        ArrayList arrayList = new ArrayList();
        arrayList.addAll(this.decisionMakers);
        return arrayList;
    }

    public DecisionMaker getDefaultMaker() {
        return this.defaultMaker;
    }

    public void setDefaultMaker(String str) {
        // An unknown or empty argument sets NO_MAKER, not null.
        this.defaultMaker = findDecisionMaker(str);
    }

    public DecisionMaker findDecisionMaker(String str) {
        if (StringUtils.isNotEmpty(str)) {
            for (DecisionMaker next : this.decisionMakers) {
                // Matches on code or on name; the first entry in list order wins. An empty or null
                // argument skips the search.
                if (StringUtils.equalStrings(next.getCode(), str) || StringUtils.equalStrings(next.getName(), str)) {
                    return next;
                }
            }
        }
        return NO_MAKER;
    }

    public void whenLoaded(Runnable runnable) {
        // compareAndSet guarantees a single request per reset cycle even when several threads call
        // at once.
        if (this.requested.compareAndSet(false, true)) {
            Control.getInstance().sendMessage(DecisionMakersRequest.create(), this.callback);
        }
        // Queue the runnable until the decision makers have been loaded
        synchronized (this.loaded) {
            if (!this.loaded.get()) {
                if (runnable != null) {
                    this.pendingCallbacks.add(runnable);
                }
                return;
            }
        }
        // Already loaded: the Runnable runs synchronously on the caller's thread.
        if (runnable != null) {
            runnable.run();
        }
    }

    public boolean isRequested() {
        return this.requested.get();
    }

    public void reset() {
        // pendingCallbacks is left as is; the next whenLoaded sends a new request because
        // requested is false again.
        this.requested.set(false);
        this.loaded.set(false);
        this.decisionMakers.clear();
        this.defaultMaker = null;
    }
}
