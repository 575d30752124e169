/*
 * Defines link kinds as instances of a class that register themselves. Every constructor call puts
 * the new instance into BY_KEY under its key. The static constants therefore fill the map in
 * declaration order when the class initializes, and forApp adds kinds for web apps as they are
 * first asked for. fromKey, forApp and all read the map under its lock, and all returns a
 * snapshot. Several accessors return the same key, or the same name, under different method names.
 */
package links;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import melneno.RestWebAppName;

/**
 * A kind of link that the server hands out (web pages, services, phone numbers). The key names the
 * kind in link requests and in the link map; web apps have a link kind of their own, keyed by the
 * app's code name.
 */
public final class LinkType {
    /**
     * This map must be declared before the constants: static fields initialize in text order, and
     * the constructor writes to this map, so placing it later would make the first constant fail
     * with a NullPointerException. A LinkedHashMap keeps the order of insertion.
     */
    private static final Map<String, LinkType> BY_KEY = new LinkedHashMap<>();

    /**
     * The third argument is handledOnLogin and the fourth is navLink. Only these first four kinds
     * are handled on login.
     */
    public static final LinkType SSO = new LinkType("SSO", "sso", true, false);
    public static final LinkType TELEMETRY = new LinkType("TELEMETRY", "telemetry", true, false);
    public static final LinkType CQE = new LinkType("CQE", "cqe", true, false);
    public static final LinkType REST_API = new LinkType("REST_API", "rest_api", true, false);
    public static final LinkType ACCOUNT = new LinkType("ACCOUNT", "account", false, true);
    public static final LinkType ACCOUNT_CN = new LinkType("ACCOUNT_CN", "account_cn", false, true);
    public static final LinkType ACCOUNT_MANAGEMENT = new LinkType("ACCOUNT_MANAGEMENT", "account_management", false, true);
    public static final LinkType ACCOUNT_PARTITION = new LinkType("ACCOUNT_PARTITION", "account_partition", false, false);
    public static final LinkType ALGO_INFO = new LinkType("ALGO_INFO", "algo_info", false, false);
    public static final LinkType COMMISSION_RATES = new LinkType("COMMISSION_RATES", "commission_rates", false, false);
    public static final LinkType COMPANY_LOGOS = new LinkType("COMPANY_LOGOS", "company_logos", false, false);
    public static final LinkType COST_REPORT_GET = new LinkType("COST_REPORT_GET", "cost_report_get", false, false);
    public static final LinkType COST_REPORT_GET_COMBO = new LinkType("COST_REPORT_GET_COMBO", "cost_report_get_combo", false, false);
    public static final LinkType COST_REPORT_GROUP = new LinkType("COST_REPORT_GROUP", "cost_report_group", false, false);
    public static final LinkType COST_REPORT_PAGE = new LinkType("COST_REPORT_PAGE", "cost_report_page", false, false);
    public static final LinkType COST_REPORT_SUBMIT = new LinkType("COST_REPORT_SUBMIT", "cost_report_submit", false, false);
    public static final LinkType COST_REPORT_SUBMIT_COMBO = new LinkType("COST_REPORT_SUBMIT_COMBO", "cost_report_submit_combo", false, false);
    public static final LinkType DEPOSIT = new LinkType("DEPOSIT", "deposit", false, true);
    public static final LinkType DISCOVER_API = new LinkType("DISCOVER_API", "discover_api", false, false);
    public static final LinkType EK_FOR_YOU = new LinkType("EK_FOR_YOU", "ek_for_you", false, false);
    public static final LinkType EVENT_TRADER = new LinkType("EVENT_TRADER", "event_trader", false, true);
    public static final LinkType FAQ_TAG = new LinkType("FAQ_TAG", "faq_tag", false, true);
    public static final LinkType FLAGS = new LinkType("FLAGS", "flags", false, false);
    public static final LinkType GFIS_AD = new LinkType("GFIS_AD", "gfis_ad", false, false);
    public static final LinkType HELP = new LinkType("HELP", "help", false, true);
    public static final LinkType HELP_FEEDBACK = new LinkType("HELP_FEEDBACK", "help_feedback", false, true);
    /**
     * Here the key is not the lowercased name ("ibot_help", not "ibot_help_link"), so lookups
     * through fromKey must use the key.
     */
    public static final LinkType IBOT_HELP_LINK = new LinkType("IBOT_HELP_LINK", "ibot_help", false, true);
    public static final LinkType IMPACT_SEARCH = new LinkType("IMPACT_SEARCH", "impact_search", false, false);
    public static final LinkType INTRO_VIDEO = new LinkType("INTRO_VIDEO", "intro_video", false, false);
    public static final LinkType INVESTORS_MARKETPLACE = new LinkType("INVESTORS_MARKETPLACE", "investors_marketplace", false, true);
    public static final LinkType LEARN_MORE = new LinkType("LEARN_MORE", "learn_more", false, true);
    public static final LinkType LEARN_MORE_CRYPTO = new LinkType("LEARN_MORE_CRYPTO", "learn_more_crypto", false, true);
    public static final LinkType OVERNIGHT = new LinkType("OVERNIGHT", "overnight", false, false);
    public static final LinkType PORTFOLIO = new LinkType("PORTFOLIO", "portfolio", false, true);
    public static final LinkType RATES = new LinkType("RATES", "rates", false, false);
    public static final LinkType RESEARCH = new LinkType("RESEARCH", "research", false, true);
    public static final LinkType STATEMENTS_AND_TAX = new LinkType("STATEMENTS_AND_TAX", "statements_and_tax", false, true);
    public static final LinkType TRADE = new LinkType("TRADE", "trade", false, true);
    public static final LinkType TRANSFERS = new LinkType("TRANSFERS", "transfers", false, true);
    public static final LinkType TRANSFER_PAY = new LinkType("TRANSFER_PAY", "transfer_pay", false, true);
    public static final LinkType WATCHLIST = new LinkType("WATCHLIST", "watchlist", false, false);
    public static final LinkType WITHDRAW = new LinkType("WITHDRAW", "withdraw", false, true);
    public static final LinkType WITHDRAWAL = new LinkType("WITHDRAWAL", "withdrawal", false, true);

    private final String name;
    private final String key;
    private final boolean handledOnLogin;
    private final boolean navLink;

    private LinkType(String name, String key, boolean handledOnLogin, boolean navLink) {
        this.name = name;
        this.key = key;
        this.handledOnLogin = handledOnLogin;
        this.navLink = navLink;
        // A second instance with an existing key replaces the first in the map, and all() then
        // lists only the later one. The lock guards against forApp creating kinds while other
        // threads read the map.
        synchronized (BY_KEY) {
            BY_KEY.put(key, this);
        }
    }

    /** The link kinds known so far: the fixed ones and those of the web apps asked for. */
    public static Collection<LinkType> all() {
        synchronized (BY_KEY) {
            // The values are copied under the lock, so callers iterate a fixed snapshot. Kinds
            // added later by forApp do not appear in it.
            return Collections.unmodifiableList(new ArrayList<>(BY_KEY.values()));
        }
    }

    public static LinkType fromKey(String key) {
        // A null key gives null, and so does any key that is not registered.
        if (key == null) {
            return null;
        }
        synchronized (BY_KEY) {
            return BY_KEY.get(key);
        }
    }

    /** The link kind of a web app. */
    public static LinkType forApp(RestWebAppName app) {
        String key = app.codeName();
        synchronized (BY_KEY) {
            // The lookup and the creation happen under one lock, so concurrent calls for the same
            // app get a single instance. The constructor's own lock on BY_KEY is reentrant, so it
            // does not block here. An app whose code name equals a fixed key gets that fixed kind
            // back.
            LinkType type = BY_KEY.get(key);
            // A new app kind is named after app.name(), is keyed by the app's code name, and has
            // both flags false.
            return type != null ? type : new LinkType(app.name(), key, false, false);
        }
    }

    /**
     * name() returns the constant's name, such as "TRADE", while key() returns "trade". toString
     * also gives the name, so logs show the name and not the key.
     */
    public String name() {
        return name;
    }

    public String typeName() {
        return name;
    }

    public String key() {
        return key;
    }

    public String getKey() {
        return key;
    }

    /** The key, as link requests and intents name the kind. */
    public String linkType() {
        return key;
    }

    /** The key of the kind in the link map. */
    public String typeKey() {
        return key;
    }

    /**
     * This goes through key() and gives the same value as every other key accessor.
     */
    public String value() {
        return key();
    }

    public String getCode() {
        return key;
    }

    /** Asked for right after login; its first link is logged. */
    public boolean isHandledOnLogin() {
        return handledOnLogin;
    }

    /** Its links open pages that the user navigates to from a menu. */
    public boolean isNavLink() {
        return navLink;
    }

    @Override
    public String toString() {
        return name;
    }
}
