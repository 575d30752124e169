package links;

import app.logging.StringUtils;

/**
 * One link from the server: the key of its kind, its id and name, and its target (a URL, a phone
 * number or a value). The flags tell whether the link works in this app and how it opens.
 */
public class LinkInfo {

    /** Kinds of target. */
    public static final String KIND_URL = "url";
    public static final String KIND_PHONE = "phone";

    /** Bits of the flags. */
    public static final int UNSUPPORTED = 1;
    public static final int NOT_ALLOWED = 2;
    /** The link stands for an action of the app (its notifications screen), not for its page. */
    public static final int ACTIONABLE = 4;
    public static final int NO_SSO = 8;
    public static final int FALLBACK = 16;

    /** The entry that stands for a separator line between groups of links in a list. */
    public static final LinkInfo SEPARATOR = new LinkInfo("separator", null, null, null);

    private final String key;
    private final String name;
    private final String value;
    private final String kind;
    private String id;
    private String header;
    private String title;
    private String message;
    private String error;
    private String sourceId;
    private int flags;

    public LinkInfo(String key, String name, String value, String kind) {
        this.key = key;
        this.name = name;
        this.value = value;
        this.kind = kind;
    }

    public LinkInfo(String key, String id, String name, String value, String kind, String header, String title,
                    String message, String error, String sourceId, int flags) {
        this(key, name, value, kind);
        this.id = id;
        this.header = header;
        this.title = title;
        this.message = message;
        this.error = error;
        this.sourceId = sourceId;
        this.flags = flags;
    }

    /** A link of a code to a name on an exchange. */
    public static LinkInfo create(String code, String name, String exchange, String kind) {
        return new LinkInfo(code, name, exchange, kind);
    }

    /** A link of a code to a name in a currency, used when no exchange is known. */
    public static LinkInfo createFallback(String code, String name, String currency, String kind) {
        LinkInfo info = new LinkInfo(code, name, currency, kind);
        info.flags |= FALLBACK;
        return info;
    }

    public String getKey() {
        return key;
    }

    public String getLinkKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public String id() {
        return id;
    }

    public String linkId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String title() {
        return title != null ? title : name;
    }

    public String header() {
        return header;
    }

    public String getValue() {
        return value;
    }

    public String getUrl() {
        return value;
    }

    public String url() {
        return value;
    }

    public String getLink() {
        return value;
    }

    /** The scheme and host of the URL, without a trailing slash. */
    public String getBaseUrl() {
        if (value == null) {
            return null;
        }
        int scheme = value.indexOf("://");
        int path = value.indexOf('/', scheme >= 0 ? scheme + 3 : 0);
        return path > 0 ? value.substring(0, path) : value;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public String getSourceId() {
        return sourceId;
    }

    public boolean isUrl() {
        return KIND_URL.equalsIgnoreCase(kind) || (kind == null && value != null && value.contains("://"));
    }

    public boolean isPhone() {
        return KIND_PHONE.equalsIgnoreCase(kind);
    }

    /** Has a target and no error. */
    public boolean isValid() {
        return StringUtils.isNotEmpty(value) && StringUtils.isEmpty(error);
    }

    public boolean isSupported() {
        return (flags & UNSUPPORTED) == 0;
    }

    /** The link is not to be shown (not allowed). */
    public boolean isHidden() {
        return !isAllowed();
    }

    public boolean isAllowed() {
        return (flags & NOT_ALLOWED) == 0;
    }

    /** Allowed, supported and with a target: the link can be offered. */
    public boolean isAvailable() {
        return isAllowed() && isSupported() && isValid();
    }

    public boolean isActionable() {
        return (flags & ACTIONABLE) != 0 && isValid();
    }

    public boolean requiresSso() {
        return (flags & NO_SSO) == 0;
    }

    @Override
    public String toString() {
        return key + ":" + (id != null ? id : name) + "=" + value;
    }
}
