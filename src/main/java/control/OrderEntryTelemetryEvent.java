/*
 * Names four order-entry telemetry events, each carrying an id string equal to its constant name.
 * getEntries returns a list of all constants, built once from values() through Kotlin's enum
 * entries helper.
 */
package control;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OrderEntryTelemetryEvent {
    ORDER_ENTRY_OPENED("ORDER_ENTRY_OPENED"), ORDER_TICKET_SUBMITTED("ORDER_TICKET_SUBMITTED"), ORDER_SUBMIT_FAILED("ORDER_SUBMIT_FAILED"), ORDER_SUBMIT_ABORT("ORDER_SUBMIT_ABORT");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String id;

    OrderEntryTelemetryEvent(String id) {
        this.id = id;
    }

    public static EnumEntries<OrderEntryTelemetryEvent> getEntries() {
        return $ENTRIES;
    }

    public final String getId() {
        return this.id;
    }
}
