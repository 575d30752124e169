package linkinfo;

import app.fix.AlertMessage;
import app.fix.FixMessage;
import app.fix.LineEntry;
import app.xml.tags.AlertFieldIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import links.LinkInfo;
import links.LinkType;

/**
 * The links messages (type B). A request names the wanted kinds, one TYPE field each. A reply lists
 * the links one after another; each starts with TYPE (the key of its kind), followed by ID, NAME, URL
 * (the target), KIND (url or phone), HEADER, TITLE, MESSAGE, ERROR, SOURCE_ID and FLAGS (the bits of
 * {@link LinkInfo}). A reply without links and with an ERROR field is a failure.
 */
public final class LinkMessages {

    public static final String MESSAGE_TYPE = "B";

    private LinkMessages() {
    }

    public static FixMessage linkRequest(LinkType linkType) {
        return linksRequest(Collections.singleton(linkType));
    }

    public static FixMessage linksRequest(Collection linkTypes) {
        FixMessage message = new FixMessage(MESSAGE_TYPE);
        message.addNewId();
        for (Object type : linkTypes) {
            message.addField(AlertFieldIds.TYPE.create(((LinkType) type).key()));
        }
        return message;
    }

    /** The links of a reply by the key of their kind, in the order of the reply. */
    public static Map<String, List<LinkInfo>> parseLinks(AlertMessage message) {
        Map<String, List<LinkInfo>> result = new LinkedHashMap<>();
        Map<Integer, String> entry = null;
        int typeTag = AlertFieldIds.TYPE.getTag();
        for (LineEntry line : message.getLines()) {
            if (line.getTag() == typeTag) {
                addLink(result, entry);
                entry = new LinkedHashMap<>();
            }
            if (entry != null) {
                entry.put(line.getTag(), line.getValue());
            }
        }
        addLink(result, entry);
        return result;
    }

    private static void addLink(Map<String, List<LinkInfo>> result, Map<Integer, String> entry) {
        if (entry == null) {
            return;
        }
        String key = AlertFieldIds.TYPE.getString(entry);
        Long flags = AlertFieldIds.FLAGS.get(entry);
        // a link's own key is its id (links.LinksDescriptor, SsoAction), its kind groups the reply
        String id = AlertFieldIds.ID.getString(entry);
        LinkInfo info = new LinkInfo(id, id, AlertFieldIds.NAME.getString(entry),
                AlertFieldIds.URL.getString(entry), AlertFieldIds.KIND.getString(entry), AlertFieldIds.HEADER.getString(entry),
                AlertFieldIds.TITLE.getString(entry), AlertFieldIds.MESSAGE.getString(entry), AlertFieldIds.ERROR.getString(entry),
                AlertFieldIds.SOURCE_ID.getString(entry), flags != null ? flags.intValue() : 0);
        List<LinkInfo> list = result.get(key);
        if (list == null) {
            list = new ArrayList<>();
            result.put(key, list);
        }
        list.add(info);
    }

    /** The error of a reply that holds no links, or null. */
    public static String errorOf(AlertMessage message, Map<String, List<LinkInfo>> links) {
        return links.isEmpty() ? AlertFieldIds.ERROR.getString(message.getFields()) : null;
    }
}
