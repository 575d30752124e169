/*
 * A command that carries a name and an id and hands each message and command it receives to its
 * callback unchanged. The nested Type enum lists command kinds, each with a string code returned
 * by type().
 */
package melneno;

import commands.BaseCommand;
import app.commands.CommandListener;
import command.MessageListener;
import app.fix.AlertMessage;

import org.json.JSONObject;

public class WebDrivenCommand extends BaseCommand implements CommandListener, MessageListener {
    public final WebDrivenCallback callback;
    public final String id;
    public final String name;

    public enum Type {
        BOT("BOT"),
        SWIFT("SWIFT"),
        OPTION_EXERCISE("EXERCISE"),
        COLUMN("COLUMN"),
        COMBO("COMBO"),
        PERF("PERF"),
        MFUNDS("MFUNDS"),
        PRESETS("PRESETS"),
        VIDEO("VIDEO"),
        WATCHLIST("WATCHLIST"),
        FUNDUMENTALS("FUNDUMENTALS"),
        HOMEPAGE("HOME"),
        /**
         * Some codes differ from the constant names, such as "PHYSS" here and "HOME" for HOMEPAGE,
         * so use type() rather than name().
         */
        PHYSICAL_DELIVERY("PHYSS"),
        IMPACT_EXPLORE("IMPACT_EXPLORE"),
        OPTION_WIZARD("OPTWIZARD"),
        TRADING_VIEW_CHART("TRADING_VIEW_CHART"),
        TWS_WIDGETS("TWSWIDGETS"),
        BALANCES("BALANCES"),
        ;

        private final String m_type;

        Type(String m_type) {
            this.m_type = m_type;
        }

        public String type() {
            return m_type;
        }
    }

    /**
     * The callback is not checked, so it must be non-null or the first delivered message throws.
     */
    public WebDrivenCommand(WebDrivenCallback callback, String name, String id) {
        this.callback = callback;
        this.id = id;
        this.name = name;
    }

    /**
     * The same command with the id first, as the web-app subscriptions build it.
     */
    public WebDrivenCommand(String id, WebDrivenCallback callback, String name) {
        this(callback, name, id);
    }

    @Override
    public void handleMessage(String routing) {
        callback.onMessage(routing);
    }

    @Override
    public void handleCommand(JSONObject body, AlertMessage header) {
        callback.onCommand(body, header);
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
