/*
 * Gathers telemetry about one order ticket at a time and sends it as JSON. The shared INSTANCE
 * holds the current ticket. createTicket starts it; the setters, fillTicket, touchField and
 * recordEvent fill it; submitTicket turns it into JSON through buildTicketJson and hands that to
 * the parameter sink under "order_entry". Every mutator does nothing until createTicket has run,
 * and a ticket with no recorded event produces an empty "order_ticket" object.
 */
package control;

import atws.shared.activity.orders.AttachOrderType;

import app.contracts.ComboContract;
import app.contracts.SecurityType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.logging.Logger;
import app.logging.StringUtils;

import orders.OrderItem;
import orders.TimeInForce;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.PrefixedLogger2;

public final class OrderEntryTelemetryManager extends Telemetry {
    /**
     * Shared static formatters that write the "date" and "submission_time" fields in the zone
     * built by the static initializer.
     */
    public static final SimpleDateFormat DATE_FORMAT;
    public static final TimeZone EASTERN_TIME_ZONE;
    public static final SimpleDateFormat TIME_FORMAT;

    public static final Logger LOG;

    /**
     * The ticket being built. It is null until createTicket runs, and each later createTicket call
     * replaces it.
     */
    public OrderTicket ticket;

    public static final OrderEntryTelemetryManager INSTANCE;

    /**
     * Wraps the ticket JSON under "order_ticket" and passes it to the parameter sink. A
     * JSONException from building or putting is logged, and nothing is sent in that case.
     */
    public void sendTicket(OrderTicket ticket) {
        JSONObject ob = new JSONObject();
        try {
            ob.put("order_ticket", this.buildTicketJson(ticket));
            Control.getInstance().getParametersSink().put(ob, "order_entry");
        } catch (JSONException e) {
            LOG.logException(e);
        }

    }

    public void setAccountId(String id) {
        OrderTicket ticket = this.ticket;
        if (ticket != null) {
            ticket.setAccountId(id);
        }

    }

    public void setExchange(String id) {
        OrderTicket ticket = this.ticket;
        if (ticket != null) {
            ticket.setExchange(id);
        }

    }

    /**
     * Copies order and record details into the current ticket, and does nothing when there is
     * none. Each value is stored through the ticket setter that buildTicketJson later reads back
     * for one output key.
     */
    public void fillTicket(OrderItem orderItem, Record ex, String reason) {
        if (this.ticket != null) {
            String route = orderItem.getOrderTypeCode();
            if (StringUtils.isNotEmpty(route)) {
                this.ticket.setVenue(route);
            }

            // Stored with setAccount. buildTicketJson reads it back through getAccount and emits
            // it as "tif".
            String accountId = orderItem.getSuffix();
            if (accountId != null) {
                this.ticket.setAccount(accountId);
            }

            OrderItem takeProfit = orderItem.findFirstBuyChild();
            OrderItem stopLoss = orderItem.findFirstSellChild();
            // Child presence decides the attachment: both children give BRACKET, only the buy
            // child gives PROFIT_TAKER, only the sell child gives STOP_LOSS, and neither leaves
            // NONE.
            AttachOrderType attach = AttachOrderType.NONE;
            if (takeProfit != null && stopLoss != null) {
                attach = AttachOrderType.BRACKET;
            } else if (takeProfit != null) {
                attach = AttachOrderType.PROFIT_TAKER;
            } else if (stopLoss != null) {
                attach = AttachOrderType.STOP_LOSS;
            }

            // NONE writes nothing, so an earlier attachment value on the ticket stays and no
            // "attached_order" is added for a plain order.
            if (!StringUtils.areEqual(attach, AttachOrderType.NONE)) {
                this.ticket.setQuantity(attach.key());
            }

            String pegType = orderItem.getLabel();
            if (StringUtils.isNotEmpty(pegType)) {
                this.ticket.setPrice(pegType);
            }

            // The flag is true only when getVisible() equals Boolean.TRUE, so a null visibility
            // counts as false. buildTicketJson emits this flag as the "extended" modifier.
            this.ticket.setActive(StringUtils.areEqual(orderItem.getVisible(), Boolean.TRUE));
            String exchange = ComboContract.parseExchange(orderItem.getAccountName());
            // The flag is set when the exchange parsed from the account name equals "OVERNIGHT" in
            // any letter case. It feeds the "overnight" modifier in buildTicketJson.
            this.ticket.setVisible(CommonUtils2.equalsIgnoreCase(exchange, "OVERNIGHT"));
            this.ticket.setStatus(reason);
            this.ticket.setReason(orderItem.getAccountName());
            String secType = ex.getSecType();
            // An unknown code leaves the ticket's existing security type in place, so
            // buildTicketJson omits "sec_type" unless an earlier value was set.
            if (!SecurityType.isUnknownCode(secType)) {
                this.ticket.setSecType(SecurityType.fromCode(secType));
            }

            this.ticket.setRoute(ex.getRoute());
            Character side = orderItem.getPrefix();
            if (side != null) {
                this.ticket.setCode(side);
            }

            this.ticket.setFlagged(orderItem.getApproved());
        }

    }

    public void recordEvent(OrderEntryTelemetryEvent event) {
        OrderTicket ticket = this.ticket;
        if (ticket != null) {
            ticket.setTelemetry(event);
        }

    }

    public void setSimpleFlag(boolean simple) {
        OrderTicket ticket = this.ticket;
        if (ticket != null) {
            ticket.setModified(simple);
        }

    }

    /**
     * The value stored here through setOrderId is what buildTicketJson subtracts from the current
     * time to produce "duration".
     */
    public void setConid(long conid) {
        OrderTicket ticket = this.ticket;
        if (ticket != null) {
            ticket.setOrderId(conid);
        }

    }

    public void setTimeInForce(String tif) {
        OrderTicket ticket = this.ticket;
        if (ticket != null) {
            ticket.setLabel(tif);
        }

    }

    public final String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Stamps the field with the current epoch milliseconds as a string. It removes the "Default"
     * marker, so a default touch is forgotten once any other source touches the field, then adds
     * the source and records it as the last toucher.
     */
    public final void markFieldTouched(OrderTicket.TagGroup field, String source) {
        field.setValue(this.currentTimestamp());
        field.getValues().remove("Default");
        field.getValues().add(source);
        field.setCategory(source);
    }

    /**
     * Returns an empty object when no event has been recorded. Otherwise it writes the event id
     * and then adds optional keys only when their ticket values are present.
     */
    public final JSONObject buildTicketJson(OrderTicket ticket) throws JSONException {
        JSONObject out = new JSONObject();
        OrderEntryTelemetryEvent event = ticket.getTelemetry();
        if (event == null) {
            return out;
        } else {
            out.put("event", event.getId());
            SecurityType marketType = ticket.getMarket();
            // UNKNOWN is left out, so the key appears only for a recognised type.
            if (marketType != SecurityType.UNKNOWN) {
                out.put("sec_type", marketType.getCode());
            }

            Boolean isNewTicket = ticket.getLive();
            if (isNewTicket != null) {
                this.putFlag(out, "new_ticket", isNewTicket);
            }

            Boolean isClosePos = ticket.getEnabled();
            if (isClosePos != null) {
                this.putFlag(out, "close_pos", isClosePos);
            }

            this.putFlag(out, "simple", ticket.isModified());
            this.putFlag(out, "preset", ticket.isDone());
            Date now = new Date();
            out.put("date", DATE_FORMAT.format(now));
            out.put("submission_time", TIME_FORMAT.format(now));
            // No duration is sent for the opening event. For other events, if the stored value is
            // 4000 and the clock reads 10000 ms, "duration" is 6000.
            if (event != OrderEntryTelemetryEvent.ORDER_ENTRY_OPENED) {
                Long orderId = ticket.getOrderId();
                if (orderId != null) {
                    long duration = now.getTime() - orderId;
                    out.put("duration", duration);
                }
            }

            String tif = ticket.getAccount();
            out.put("tif", tif);
            // Overnight holds when the ticket's overnight flag is set or the tif equals the OVT
            // code. Next-day overnight needs the OND code.
            boolean overnight = ticket.isVisible() || StringUtils.areStringsEqual(tif, TimeInForce.OVT.getCode());
            boolean overnightNextDay = StringUtils.areStringsEqual(tif, TimeInForce.OND.getCode());
            // The modifier array is written only if at least one variation applies. For example,
            // an extended ticket with tif OVT yields ["extended","overnight"]. Overnight wins over
            // next-day, so the two never appear together.
            if (ticket.isActive() || overnight || overnightNextDay) {
                JSONArray variations = new JSONArray();
                if (ticket.isActive()) {
                    variations.put("extended");
                }

                if (overnight) {
                    variations.put("overnight");
                } else if (overnightNextDay) {
                    variations.put("overnight_next_day");
                }

                out.put("tif_modifier", variations);
            }

            out.put("order_type", ticket.getVenue());
            out.put("variation", ticket.getLabel());
            String orderType = ticket.getQuantity();
            if (orderType != null) {
                out.put("attached_order", orderType);
            }

            String algoStrategy = ticket.getPrice();
            if (algoStrategy != null) {
                out.put("algo_strategy", algoStrategy);
            }

            String ref = ticket.getOrderRef();
            if (ref != null) {
                // The reference string must parse as a JSON object holding "condition_list". If it
                // does not, org.json throws a JSONException, which sendTicket logs, and it sends
                // nothing.
                JSONObject obRef = new JSONObject(ref);
                out.put("condition_list", obRef.get("condition_list"));
            }

            String ocaGroupId = ticket.getNote();
            if (ocaGroupId != null) {
                out.put("oca_group_id", ocaGroupId);
            }

            String status = ticket.getStatus();
            if (StringUtils.isNotEmpty(status)) {
                out.put("origin", status);
            }

            String reason = ticket.getReason();
            if (StringUtils.isNotEmpty(reason)) {
                out.put("conidEx", reason);
            }

            String symbol = ticket.getSymbol();
            if (StringUtils.isNotEmpty(symbol)) {
                out.put("symbol", symbol);
            }

            Character code = ticket.getCode();
            if (code != null) {
                out.put("side", String.valueOf(ticket.getCode()));
            }

            // The original side is sent only when it differs from the current side, so an
            // unchanged side is not duplicated.
            Character kind = ticket.getKind();
            if (kind != null && !StringUtils.areEqual(code, kind)) {
                out.put("orig_side", String.valueOf(ticket.getKind()));
            }

            Boolean positionProtect = ticket.getFlagged();
            if (positionProtect != null) {
                out.put("position_protect", positionProtect);
            }

            JSONArray fieldsOut = new JSONArray();
            // Per-field touch history is attached only to submitted and submit-failed events. The
            // loop reads this.ticket, not the parameter.
            if (event == OrderEntryTelemetryEvent.ORDER_TICKET_SUBMITTED || event == OrderEntryTelemetryEvent.ORDER_SUBMIT_FAILED) {
                for (OrderTicket.TagGroup field : (ArrayList<OrderTicket.TagGroup>) this.ticket.getTagGroups()) {
                    JSONObject fieldOut = new JSONObject();
                    fieldOut.put("id", field.getName());
                    fieldOut.put("t", field.getValue());
                    fieldOut.put("touched_last", field.getCategory());
                    fieldOut.put("touched_by", new JSONArray(field.getValues()));
                    fieldsOut.put(fieldOut);
                }

                out.put("fields", fieldsOut);
            }

            this.ticket.getExchangeInfo().addTo(out);
            return out;
        }
    }

    public OrderTicket getTicket() {
        return this.ticket;
    }

    /**
     * The returned strings are the tag group names that touchField looks up. The default branch is
     * unreachable for the two current constants and would fire only if a constant were added
     * without a case.
     */
    public final String inputIdKey(InputId id) {
        switch(id) {
            case Size:
                return "SIZE";
            case Limit:
                return "LP";
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Maps each source to the string stored in the field's touched-by list. "Default" must match
     * the literal that markFieldTouched removes.
     */
    public final String touchedByKey(TouchedBy touched) {
        switch(touched) {
            case Keyboard:
                return "Keyboard";
            case Spinner:
                return "Spinner";
            case Dropdown:
                return "Dropdown";
            case DropdownBid:
                return "Dropdown_bid";
            case DropdownAsk:
                return "Dropdown_ask";
            case DropdownMid:
                return "Dropdown_mid";
            case Charttrader:
                return "Charttrader";
            case Default:
                return "Default";
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Replaces any previous ticket. For a new ticket it pre-records Limit and then Size as touched
     * by Default, creating "LP" and then "SIZE" tag groups whose touched_by is ["Default"].
     */
    public void createTicket(SecurityType type, boolean isNew, boolean isClosePos, char side) {
        this.ticket = new OrderTicket(type, Boolean.valueOf(isNew), Boolean.valueOf(isClosePos), Character.valueOf(side));
        if (isNew) {
            this.touchField(InputId.Limit, TouchedBy.Default);
            this.touchField(InputId.Size, TouchedBy.Default);
        }

    }

    /**
     * Updates the existing tag group for the field, or creates one and appends it. For example, a
     * Keyboard touch after the Default touch on Size leaves touched_by as ["Keyboard"] with
     * touched_last "Keyboard".
     */
    public void touchField(InputId id, TouchedBy touched) {
        if (this.ticket != null) {
            String messageId = this.inputIdKey(id);
            String touchedBy = this.touchedByKey(touched);
            if (this.ticket.hasTagGroup(messageId)) {
                this.markFieldTouched(this.ticket.getTagGroup(messageId), touchedBy);
            } else {
                OrderTicket.TagGroup field = new OrderTicket.TagGroup(messageId);
                this.markFieldTouched(field, touchedBy);
                this.ticket.getTagGroups().add(field);
            }
        }

    }

    /**
     * Sends the current state without clearing it, so later calls can send again from the same
     * ticket.
     */
    public void submitTicket() {
        OrderTicket ticket = this.ticket;
        if (ticket != null) {
            this.sendTicket(ticket);
        }

    }

    public void endTicket() {
        OrderTicket ticket = this.ticket;
        if (ticket != null) {
            ticket.markDone();
        }

    }

    /**
     * Writes the key only for true. A false flag is left out, so consumers see false and absent as
     * the same thing.
     */
    public final void putFlag(JSONObject out, String key, boolean flag) throws JSONException {
        if (flag) {
            out.put(key, true);
        }

    }

    public static TimeZone getEasternTimeZone() {
        return EASTERN_TIME_ZONE;
    }

    static {
        // the time zone must be set before the formats, which read it while being built
        EASTERN_TIME_ZONE = TimeZone.getTimeZone("EST5EDT");
        Locale locale = Locale.ENGLISH;
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", locale) {
            {
                setTimeZone(OrderEntryTelemetryManager.getEasternTimeZone());
            }
        };
        TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", locale) {
            {
                setTimeZone(OrderEntryTelemetryManager.getEasternTimeZone());
            }
        };
        LOG = new PrefixedLogger2("OrderEntryTelemetryManager");
        INSTANCE = new OrderEntryTelemetryManager();
    }

    /**
     * Sources of a field edit, translated to strings by touchedByKey.
     */
    public static enum TouchedBy {
        Keyboard,
        Spinner,
        Dropdown,
        DropdownBid,
        DropdownAsk,
        DropdownMid,
        Charttrader,
        Default;

        private TouchedBy() {
        }
    }

    /**
     * Ticket inputs tracked for touch history, translated to tag names by inputIdKey.
     */
    public static enum InputId {
        Size,
        Limit;

        private InputId() {
        }
    }
}
