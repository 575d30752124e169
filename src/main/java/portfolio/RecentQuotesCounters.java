/*
 * Handles the "RECENT_QUOTES_COUNTERS" command stream by turning each alert message into a
 * CounterState and passing it to a PortfolioListener. onMessage parses the body and forwards the
 * result. onFail forwards the error text and marks the command done, and isDone also reports true
 * whenever there is no listener. Parsing splits the message body into items by item key and maps
 * each one-letter key to one CounterState field, so every message produces a new state that is
 * built from its own items only.
 */
package portfolio;

import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;

import commands.BaseCommand;
import command.CommandHandler;
import app.commands.CommandListener;

public class RecentQuotesCounters extends BaseCommand implements CommandListener.Listener, CommandHandler {
    /**
     * Column used by AlertUtils.split to split the message body into items.
     */
    public static final int[] columnIds = new int[]{AlertFieldIds.ITEM_KEY.id()};

    public final PortfolioListener listener;
    /**
     * Set only by onFail; once it is true, isDone reports the command finished.
     */
    public boolean done;

    public RecentQuotesCounters(PortfolioListener portfolioListener) {
        this.done = false;
        this.listener = portfolioListener;
    }

    @Override
    public String getName() {
        return "RECENT_QUOTES_COUNTERS";
    }

    @Override
    public boolean isDone() {
        // A command without a listener counts as done from the start, since it has nowhere to
        // deliver results.
        return this.done || this.listener == null;
    }

    @Override
    public void onFail(String str) {
        if (this.listener != null) {
            this.listener.onMessage(str);
        }
        this.done = true;
    }

    public final CounterState parse(AlertMessage alertMessage) {
        // Starts from the default state, with all strings null and active false, so keys missing
        // from the message leave those defaults.
        CounterState counterState = new CounterState();
        for (Message2 item : AlertUtils.split(columnIds, alertMessage.getBody())) {
            String key = AlertFieldIds.ITEM_KEY.extract(item);
            String value = AlertFieldIds.ITEM_VALUE.extract(item);
            // the key is matched by its hash first, then by its text
            char index = 65535;
            // Each case value is the hash of the one-letter key that is compared inside it; the
            // equals check guards against another string with the same hash.
            switch (key.hashCode()) {
                case 97:
                    if (key.equals("a")) {
                        index = 1;
                        break;
                    }
                    break;
                case 101:
                    if (key.equals("e")) {
                        index = 6;
                        break;
                    }
                    break;
                case 105:
                    if (key.equals("i")) {
                        index = 3;
                        break;
                    }
                    break;
                case 109:
                    if (key.equals("m")) {
                        index = 4;
                        break;
                    }
                    break;
                case 111:
                    if (key.equals("o")) {
                        index = 0;
                        break;
                    }
                    break;
                case 112:
                    if (key.equals("p")) {
                        index = 5;
                        break;
                    }
                    break;
                case 116:
                    if (key.equals("t")) {
                        index = 2;
                        break;
                    }
                    break;
            }
            // If a key repeats within one message, the later item overwrites the earlier value.
            switch (index) {
                case 0:
                    // Mapping: o sets title, a color, t subtitle, i percent, m last, p change and
                    // e active.
                    CounterState.setTitle(counterState, value);
                    break;
                case 1:
                    CounterState.setColor(counterState, value);
                    break;
                case 2:
                    CounterState.setSubtitle(counterState, value);
                    break;
                case 3:
                    CounterState.setPercent(counterState, value);
                    break;
                case 4:
                    CounterState.setLast(counterState, value);
                    break;
                case 5:
                    CounterState.setChange(counterState, value);
                    break;
                case 6:
                    // For example, "0" gives false and "1" or "-2" gives true; a non-numeric value
                    // makes parseInt throw NumberFormatException out of parse.
                    CounterState.setActive(counterState, Integer.parseInt(value) != 0);
                    break;
            }
        }
        return counterState;
    }

    @Override
    public void onMessage(AlertMessage alertMessage) {
        CounterState counterState = parse(alertMessage);
        if (this.listener != null) {
            this.listener.onUpdate(counterState);
        }
    }

    /**
     * Holds one snapshot of counter values, all kept as the strings that were received except
     * active.
     */
    public static class CounterState {
        public String change;
        public String color;
        public boolean active;
        public String last;
        public String percent;
        public String title;
        public String subtitle;

        public CounterState() {
            active = false;
        }

        public CounterState(String title, String subtitle, String last, String change, boolean active, String percent, String color) {
            this.title = title;
            this.subtitle =subtitle;
            this.last = last;
            this.change = change;
            this.active = active;
            this.percent =percent;
            this.color = color;
        }

        public String getColor() {
            return this.color;
        }

        public boolean isActive() {
            return this.active;
        }

        public String getLast() {
            return this.last;
        }

        public String getPercent() {
            return this.percent;
        }

        public String getChange() {
            return this.change;
        }

        public String getTitle() {
            return this.title;
        }

        public String getSubtitle() {
            return this.subtitle;
        }

        /**
         * Static setters take the target state explicitly; parse uses them to fill a fresh
         * instance.
         */
        public static void setColor(CounterState counterState, String color) {
            counterState.color = color;
        }
        public static void setActive(CounterState counterState, boolean active) {
            counterState.active = active;
        }
        public static void setLast(CounterState counterState, String last) {
            counterState.last = last;
        }
        public static void setPercent(CounterState counterState, String percent) {
            counterState.percent = percent;
        }
        public static void setChange(CounterState counterState, String change) {
            counterState.change = change;
        }
        public static void setTitle(CounterState counterState, String title) {
            counterState.title = title;
        }
        public static void setSubtitle(CounterState counterState, String subtitle) {
            counterState.subtitle = subtitle;
        }
    }
}
