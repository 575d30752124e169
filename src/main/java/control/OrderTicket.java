/*
 * Mutable order-ticket data: plain fields with getters and setters, a list of named TagGroup
 * entries and an ExchangeInfo block. Tag groups are found by name alone, since TagGroup equality
 * compares only names. ExchangeInfo records in a bit set which flows touched the exchange choice
 * and keeps a matching changed_at label. Once a submitted exchange is set, ExchangeInfo writes
 * itself as an "exchange" JSON object through Gson.
 */
package control;

import app.contracts.SecurityType;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderTicket {
    public Long orderId;
    public String route;
    public String venue;
    public String account;
    public String label;
    public String price;
    public String quantity;
    public boolean active;
    public boolean visible;
    public boolean modified;
    public String orderRef;
    public String reason;
    public String status;
    public String note;
    /**
     * TagGroup entries, looked up by name; getTagGroups hands out this list itself.
     */
    public final ArrayList tagGroups = new ArrayList<>();
    /**
     * Holds the exchange choice; setExchange and getSymbol reach into it.
     */
    public final OrderTicket.ExchangeInfo exchangeInfo = new OrderTicket.ExchangeInfo();
    public SecurityType market;
    public Boolean live;
    public Boolean enabled;
    public OrderEntryTelemetryEvent telemetry;
    public Character code;
    public Character kind;
    public Boolean done;
    public Boolean flagged;

    /**
     * The code argument fills both code and kind; label and telemetry start null, and done starts
     * FALSE.
     */
    public OrderTicket(SecurityType market, Boolean live, Boolean enabled, Character code) {
        AtomicBoolean readyFlag = SecurityType.tradingReady;
        this.telemetry = null;
        this.done = Boolean.FALSE;
        this.label = null;
        this.market = market;

        this.live = live;
        this.enabled = enabled;
        this.kind = code;
        this.code = code;
    }

    /**
     * market starts UNKNOWN and done FALSE; live, enabled, code, kind, label and telemetry start
     * null.
     */
    public OrderTicket() {
        this.market = SecurityType.UNKNOWN;
        this.live = null;
        this.enabled = null;
        this.telemetry = null;
        this.code = null;
        this.kind = null;
        this.done = Boolean.FALSE;
        this.label = null;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public Boolean getFlagged() {
        return this.flagged;
    }

    public void setFlagged(Boolean flagged) {
        this.flagged = flagged;
    }

    public void setDone(Boolean done) {
        this.done = done;
    }

    /**
     * Unboxes done, so it throws NullPointerException after setDone(null).
     */
    public boolean isDone() {
        return this.done;
    }

    public void setOrderRef(String orderRef) {
        this.orderRef = orderRef;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    public void setMarket(SecurityType market) {
        this.market = market;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean getModified() {
        return modified;
    }

    public void setCode(Character code) {
        this.code = code;
    }

    /**
     * Writes the same field as setMarket.
     */
    public void setSecType(SecurityType secType) {
        this.market = secType;
    }

    /** The conditions of the order (a JSON text with condition_list), sent as its reference. */
    public void setAccountId(String conditions) {
        this.orderRef = conditions;
    }

    /** The exchange the order was submitted to. */
    public void setExchange(String exchange) {
        this.exchangeInfo.setSubmitted(exchange);
    }

    /** The contract code of the submitted contract, null when none was set. */
    public String getSymbol() {
        return this.exchangeInfo.contractCode;
    }

    public Long getOrderId() {
        return this.orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getRoute() {
        return this.route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getAccount() {
        return this.account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String code) {
        this.label = code;
    }

    public String getPrice() {
        return this.price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getQuantity() {
        return this.quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getReason() {
        return this.reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Probes by name, since a new TagGroup equals any stored group with that name.
     */
    public boolean hasTagGroup(String name) {
        return this.tagGroups.contains(new TagGroup(name));
    }

    public final Boolean getEnabled() {
        return this.enabled;
    }

    public String getOrderRef() {
        return this.orderRef;
    }

    public OrderTicket.ExchangeInfo getExchangeInfo() {
        return this.exchangeInfo;
    }

    /**
     * Throws IndexOutOfBoundsException when no group has that name, because indexOf gives -1;
     * check with hasTagGroup first.
     */
    public OrderTicket.TagGroup getTagGroup(String name) {
        return (OrderTicket.TagGroup)this.tagGroups.get(this.tagGroups.indexOf(new TagGroup(name)));
    }

    /**
     * Returns the ticket's own list, not a copy, so changes made through it change the ticket.
     */
    public final ArrayList getTagGroups() {
        return this.tagGroups;
    }

    public final Boolean getLive() {
        return this.live;
    }

    public String getNote() {
        return this.note;
    }

    public final SecurityType getMarket() {
        return this.market;
    }

    public Character getCode() {
        return this.code;
    }

    public boolean isModified() {
        return this.modified;
    }

    public void setLive(Boolean live) {
        this.live = live;
    }

    public void markDone() {
        this.done = Boolean.TRUE;
    }

    public OrderEntryTelemetryEvent getTelemetry() {
        return this.telemetry;
    }

    public void setTelemetry(OrderEntryTelemetryEvent telemetry) {
        this.telemetry = telemetry;
    }

    public String getVenue() {
        return this.venue;
    }

    public Character getKind() {
        return this.kind;
    }

    public void setKind(Character kind) {
        this.kind = kind;
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * Named entry with one value, an insertion-ordered set of values and a category; value starts
     * as "" and category as "Default".
     */
    public static final class TagGroup {
        public final String name;
        public String value;
        public final LinkedHashSet values;
        public String category;

        public TagGroup(String name) {
            this.values = new LinkedHashSet();
            this.name = name;
            this.value = "";
            this.category = "Default";
        }

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }

        public LinkedHashSet getValues() {
            return this.values;
        }

        public String getCategory() {
            return this.category;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        /**
         * Only name counts, and only an exact TagGroup class matches; a group with a null name
         * throws here. hashCode hashes the same name, so the two stay consistent.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && OrderTicket.TagGroup.class == o.getClass()) {
                OrderTicket.TagGroup tagGroup = (OrderTicket.TagGroup)o;
                return this.name.equals(tagGroup.name);
            } else {
                return false;
            }
        }

        public int hashCode() {
            return Objects.hash(this.name);
        }
    }

    /**
     * Gson writes only the fields not marked transient, under the names "default", "submitted" and
     * "changed_at"; flags and contractCode stay out of the JSON.
     */
    public static class ExchangeInfo {
        public static final Gson gson = (new GsonBuilder()).create();
        @SerializedName("default")
        private volatile String defaultValue;
        @SerializedName("submitted")
        private volatile String submitted;
        /**
         * Set only by updateChangedAt, from flags.
         */
        @SerializedName("changed_at")
        private volatile String changedAt;
        /**
         * Set of flow marks: 1 for preview and 2 for order entry, changed by the synchronized mark
         * methods.
         */
        public transient volatile int flags;

        /**
         * Adds nothing until submitted is set. Gson leaves out null fields by default, so default
         * and changed_at appear only once they are set.
         */
        public void addToJson(JSONObject json) throws JSONException {
            if (this.submitted != null) {
                JSONObject exchange = new JSONObject(gson.toJson(this));
                json.put("exchange", exchange);
            }

        }

        /**
         * Synchronized so that two marks running at once each keep their bit. For example,
         * markPreview then markOrderEntry leaves flags 3 and changed_at "both".
         */
        public synchronized void markOrderEntry() {
            this.flags |= 2;
            this.updateChangedAt();
        }

        public synchronized void markPreview() {
            this.flags |= 1;
            this.updateChangedAt();
        }

        /**
         * Flags 0 leaves changedAt untouched; 1, 2 and 3 map to "preview", "order_entry" and
         * "both".
         */
        public final void updateChangedAt() {
            if (this.flags == 3) {
                this.changedAt = "both";
            } else if (this.flags == 1) {
                this.changedAt = "preview";
            } else if (this.flags == 2) {
                this.changedAt = "order_entry";
            }

        }

        public void setDefaultValue(String value) {
            this.defaultValue = value;
        }

        /**
         * Sets the default exchange to "BEST".
         */
        public void useBestDefault() {
            this.setDefaultValue("BEST");
        }

        public void setSubmitted(String submitted) {
            this.submitted = submitted;
        }

        /** The contract code of the contract the order went to (e.g. of an event contract's side). */
        public transient volatile String contractCode;

        public void setContractCode(String contractCode) {
            this.contractCode = contractCode;
        }

        /**
         * Same as addToJson.
         */
        public void addTo(JSONObject json) throws JSONException {
            addToJson(json);
        }
    }
}
