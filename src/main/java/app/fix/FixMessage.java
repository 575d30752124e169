/*
 * Models a message as its type plus an ordered list of tagged fields, which appendBody writes in
 * insertion order. It offers lookup by tag, removal, replacement that can report a value change,
 * and bulk copying that can log those changes into a change set. Ids come from a static counter
 * shared by all messages. findField and getFieldValue see only the first field with a given tag,
 * while getFieldsByTag returns all of them. Subclasses change output through hooks that do nothing
 * here: hasDebugTag, appendExtra, needsResolution and resolveValue, plus the order, request and
 * synchronous flags.
 */
package app.fix;

import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;

import com.connection.connect.ConnectionMessage;
import com.connection.fix.FixUtils;

import control.FixTagChangesSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.KeyValuePair;

public class FixMessage extends FixBaseMessage implements ConnectionMessage {

    /**
     * False in release builds, which makes buildDebugString return its input unchanged.
     */
    public static boolean tagsEnabled = !ConfigHolder.getInstance().isReleaseBuild();
    /**
     * Shared by all messages; nextId increments before reading, so the first id handed out is "2".
     */
    public static int idCounter = 1;
    /**
     * Set through setVerbose; appendTrailer writes nothing unless it is true.
     */
    public boolean verbose;
    public final String msgType;
    /**
     * Stays -1 until setTimestamp runs; the copy constructor carries it over.
     */
    public long timestamp = -1;
    /**
     * Fields in the order they were added; appendBody writes them in this order, and getFields
     * exposes this same list.
     */
    public final List fields = new ArrayList();
    /**
     * Created lazily by isCached; it holds Integer command ids, which are compared by value.
     */
    public static List messageCache;

    public FixMessage(String type) {
        msgType = type;
    }

    /**
     * Copies the type, the timestamp and the field order into a new list; the field objects
     * themselves are shared with obj, not duplicated.
     */
    public FixMessage(FixMessage obj) {
        msgType = obj.getMsgType();
        timestamp = obj.timestamp;
        for (PortfolioChild field : (List<PortfolioChild>) obj.fields) {
            addField(field);
        }
    }

    public static boolean isCached(int commandId) {
        if (messageCache == null) {
            messageCache = new ArrayList();
        }

        return messageCache.contains(new Integer(commandId));
    }

    /**
     * Synchronized so that concurrent callers get distinct ids; with idCounter at 1, two calls
     * return "2" and then "3".
     */
    public static synchronized String nextId() {
        return String.valueOf(++idCounter);
    }

    @Override
    public String getHeader() {
        return buildHeader(msgType);
    }

    public FixMessage addField(PortfolioChild field) {
        fields.add(field);
        return this;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public PortfolioChild getFieldByTag(AlertFieldIds.AlertFieldType it) {
        return findField(it.getTag());
    }

    /**
     * Returns every field with the tag, in message order and skipping null entries; the list is
     * empty when none match.
     */
    public List getFieldsByTag(AlertFieldIds.AlertFieldType it) {
        List ll = new ArrayList();
        int tag = it.getTag();

        int s = fields.size();
        for (int i = 0; i < s; i++) {
            PortfolioChild f = (PortfolioChild) fields.get(i);
            if (f != null && f.getTag() == tag) {
                ll.add(f);
            }
        }

        return ll;
    }

    /**
     * A linear scan that returns the first field with this tag, or null when there is none.
     */
    public final PortfolioChild findField(int tagVal) {
        PortfolioChild fp = null;
        for (PortfolioChild field : (List<PortfolioChild>) fields) {
            if (field != null && field.getTag() == tagVal) {
                fp = field;
                break;
            }
        }

        return fp;
    }

    public String getFieldValue(int tag) {
        PortfolioChild f = findField(tag);
        return f != null ? f.getValue() : null;
    }

    @Override
    public boolean hasDebugTag() {
        return false;
    }

    /**
     * Builds a short log form: the literal 35, "=", the message type and a separator, then the
     * SUB_TYPE tag, "=", its value and a separator, then the MSG_ID tag, "=" and its value, each
     * pair only when its value is non-empty, and finally "...". For type "z" with no sub type and
     * id "7", the output is 35=z, the separator, the MSG_ID tag and "=7...".
     */
    public String buildDebugString(String toStr) {
        if (!tagsEnabled) {
            return toStr;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(35);
        sb.append("=");
        sb.append(getMsgType());
        String sep = FixUtils.FIELD_SEPARATOR;
        sb.append(sep);
        AlertFieldIds.AlertFieldType msgIdsTag = AlertFieldIds.SUB_TYPE;
        String val = getFieldValue(msgIdsTag.getTag());

        if (StringUtils.isNotEmpty(val)) {
            sb.append(msgIdsTag.getTag());
            sb.append("=");
            sb.append(val);
            sb.append(sep);
        }

        msgIdsTag = AlertFieldIds.MSG_ID;
        val = getFieldValue(msgIdsTag.getTag());

        if (StringUtils.isNotEmpty(val)) {
            sb.append(msgIdsTag.getTag());
            sb.append("=");
            sb.append(val);
        }

        sb.append("...");

        return sb.toString();
    }

    /**
     * Each call appends another MSG_ID field with a fresh counter value and does not replace an
     * earlier one, so findField would still return the first.
     */
    public void addNewId() {
        addField(AlertFieldIds.MSG_ID.create(nextId()));
    }

    /**
     * Starts a request: gives it a new message id, so its reply can be matched.
     */
    public void init() {
        addNewId();
    }

    public FixMessage add(PortfolioChild field) {
        return addField(field);
    }

    @Override
    public String getMessageId() {
        return AlertFieldIds.MSG_ID.getValue(this);
    }

    /**
     * Removes only the first field whose tag equals field's tag (not necessarily the same object)
     * and returns its former index, or -1 when none matches; later duplicates stay.
     */
    public int removeField(PortfolioChild field) {
        int index = -1;
        int tag = field.getTag();

        int size = fields.size();
        for (int i = 0; i < size; i++) {
            PortfolioChild existingField = (PortfolioChild) fields.get(i);
            if (existingField != null && existingField.getTag() == tag) {
                index = i;
                break;
            }
        }

        if (index > -1) {
            fields.remove(index);
        }

        return index;
    }

    /**
     * Returns the live list, so changes made by callers alter this message.
     */
    public List getFields() {
        return fields;
    }

    public String getMsgType() {
        return msgType;
    }

    /**
     * The change check runs before removal and only for tracked field types, returning the old and
     * new values when they differ and null otherwise; tracked "5" replaced by "6" yields the pair
     * ("5", "6"). Only the first field with the same tag is removed, and the new field is appended
     * at the end, so its position moves.
     */
    public KeyValuePair replaceField(PortfolioChild field) {
        KeyValuePair result = null;

        if (field.getType().isTracked()) {
            int tag = field.getTag();
            String oldVal = getFieldValue(tag);
            String newVal = field.getValue();

            boolean changed = !StringUtils.areEqual(oldVal, newVal);
            if (changed) {
                result = new KeyValuePair(oldVal, newVal);
            }
        }

        removeField(field);
        addField(field);

        return result;
    }

    /**
     * Copies every field of fm through replaceField, without filtering or change recording.
     */
    public void copyFrom(FixMessage fm) {
        copyFields(fm, null, null);
    }

    /**
     * With async null, every field of fm is copied; otherwise only fields whose type's isAsync
     * equals async are copied. When cs is given, each reported change is recorded with the tag, a
     * null second argument, the old value and the new value.
     */
    public void copyFields(FixMessage fm, Boolean async, FixTagChangesSet cs) {
        for (PortfolioChild currentField : (List<PortfolioChild>) fm.fields) {
            if (async == null || currentField.getType().isAsync() == async) {
                KeyValuePair replaceResult = replaceField(currentField);
                if (replaceResult != null && cs != null) {
                    cs.addChange(currentField.getTag(), null, replaceResult.getKey(), replaceResult.getValue());
                }
            }
        }
    }

    /**
     * Writes the debug tag only when verbose and hasDebugTag are both true; hasDebugTag is false
     * here, so only a subclass override enables it.
     */
    @Override
    public void appendTrailer(StringBuffer sb) {
        if (!verbose) {
            return;
        }

        if (hasDebugTag()) {
            AlertFieldIds.DEBUG_TAG.appendTo(sb, false);
        }
    }

    @Override
    public boolean isHighPriority() {
        return false;
    }

    /**
     * A hook that runs after all fields have been written; it writes nothing here.
     */
    public void appendExtra(StringBuffer sb) {
    }

    /**
     * A field that throws while appending itself is logged and skipped, so the remaining fields
     * are still written before appendExtra runs.
     */
    @Override
    public final void appendBody(StringBuffer sb) {
        Iterator it = fields.iterator();

        while (it.hasNext()) {
            PortfolioChild field = (PortfolioChild) it.next();
            try {
                field.appendTo(sb);
            } catch (Exception e) {
                CommonUtils2.logErrorWithCause("err: tag [" + field + "] ", e);
            }
        }

        appendExtra(sb);
    }

    /**
     * By default wrapValues is false and the text passes through unchanged; when true, the text
     * goes through formatValue and then resolveValue.
     */
    @Override
    public String format(String message) {
        return wrapValues() ? formatValue(message) : message;
    }

    /**
     * Whether the logged text of this message holds values that formatValue rewrites.
     */
    public boolean wrapValues() {
        return needsResolution();
    }

    /**
     * Whether values of the logged text are to be resolved by resolveValue (the form of the hook
     * that alert messages override).
     */
    public boolean needsResolution() {
        return false;
    }

    public String formatValue(String value) {
        return resolveValue(value);
    }

    /**
     * The logged form of a value of this message; the value itself unless a subclass rewrites it.
     */
    public String resolveValue(String value) {
        return value;
    }

    @Override
    public boolean isBinary() {
        return false;
    }

    /**
     * Debug text made of the prefix, the runtime class name, ": " and the body including
     * appendExtra output; header and trailer are left out.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(FixUtils.MESSAGE_PREFIX);
        sb.append(getClass().getName());
        sb.append(": ");
        appendBody(sb);
        return sb.toString();
    }

    @Override
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean isFixMessage() {
        return true;
    }

    /**
     * True for the messages that carry an order (submit, status, cancel).
     */
    public boolean isOrderMessage() {
        return false;
    }

    /**
     * True for the requests a client action sends, as opposed to subscriptions and replies.
     */
    public boolean isRequest() {
        return false;
    }

    /**
     * True for the requests answered by one reply (no subscription follows).
     */
    public boolean isSynchronous() {
        return false;
    }
}
