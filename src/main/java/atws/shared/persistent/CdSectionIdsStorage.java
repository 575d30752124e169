/*
 * Persists the user's layout of contract details sections as one text: which sections are on or
 * off, which ids are pinned and which ids are hidden. serialize writes three groups split by
 * GROUP_SEPARATOR, with items split by ITEM_SEPARATOR and each state item written as id,
 * VALUE_SEPARATOR, boolean text. deserialize reads the same layout back. Parsed states then pass
 * through includeNewSectionsIfNeeded, which adds defaults from the live list in
 * CdSectionWrapperId. That list should therefore be initialised before deserialize runs, or no
 * defaults are added and ids cannot be resolved.
 */
package atws.shared.persistent;

import com.connection.fix.FixUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import app.logging.StringUtils;

import app.xml.tags.PortfolioChild;

import utils.CommonUtils2;

public class CdSectionIdsStorage implements storage.Persistable, storage.TextDeserializable {
    public static final String ITEM_SEPARATOR = FixUtils.FIELD_SEPARATOR;
    public static final String GROUP_SEPARATOR = FixUtils.GROUP_SEPARATOR;
    public static final String VALUE_SEPARATOR = new String(new char[]{'\u001F'});
    /**
     * Section states in display and storage order, keyed by CdSectionWrapperId with a Boolean
     * on/off value.
     */
    public Map sectionStates = new LinkedHashMap<CdSectionWrapperId, Boolean>();
    /**
     * Pinned id strings, kept as read without checking them against known sections, in insertion
     * order.
     */
    public LinkedHashSet pinnedIds = new LinkedHashSet();
    /**
     * Hidden id strings in insertion order, which serialize uses to decide which ones to drop.
     */
    public LinkedHashSet hiddenIds = new LinkedHashSet();

    /**
     * Returns a map with the entries of the given map plus every available section missing from it, set to its default state.
     *
     * @param result map of section states (on, off)
     * @return map of section states including the missing sections
     */
    public static Map includeNewSectionsIfNeeded(Map result) {
        // A new map is built so its insertion order can be rebuilt: a newly added hot news section
        // first, then the given entries, then any missing defaults.
        Map map = new LinkedHashMap();
        CdSectionWrapperId lastHot = CdSectionWrapperId.findById(CdSectionWrapperId.prefixId("lasthot"));
        // Hot news goes first only when it is in the live list and the stored states lack it; a
        // stored hot news entry keeps its stored position.
        if (lastHot != null && !result.containsKey(lastHot)) {
            map.put(lastHot, lastHot.isOnByDefault());
        }
        // Stored states without ORDERS get it inserted right after POSITION. Example:
        // {position=on, mkt_data=off} becomes {position=on, orders=default, mkt_data=off}. Without
        // POSITION, ORDERS is left to the defaults loop below.
        if (!result.keySet().contains(CdSectionWrapperId.ORDERS)) {
            for (Object o : result.keySet()) {
                CdSectionWrapperId id = (CdSectionWrapperId) o;
                map.put(id, (Boolean) result.get(id));
                if (id.equals(CdSectionWrapperId.POSITION)) {
                    map.put(CdSectionWrapperId.ORDERS, CdSectionWrapperId.ORDERS.isOnByDefault());
                }
            }
        } else {
            map.putAll(result);
        }
        // getDefaultSettings holds only available sections from the live list, so unavailable ones
        // are never added here; entries already in the map are kept as they are.
        for (Object o : CdSectionWrapperId.getDefaultSettings().keySet()) {
            CdSectionWrapperId id = (CdSectionWrapperId) o;
            if (!map.keySet().contains(id)) {
                map.put(id, id.isOnByDefault());
                CommonUtils2.logWithFlag(
                        String.format("CdSectionIdsStorage.includeNewSectionsIfNeeded: added new \"%s\" checked %s by default.", (Object) id, id.isOnByDefault() ? "ON" : "OFF"),
                        true
                );
            }
        }
        return map;
    }

    /**
     * Example: states {mkt_data=on}, pinned {r2_news} and no hidden ids give "mkt_data",
     * VALUE_SEPARATOR, booleanToString(true), GROUP_SEPARATOR, "r2_news", GROUP_SEPARATOR. Both
     * group separators are written even for empty groups, so deserialize can tell the groups apart
     * by position.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();

        for (Object o : sectionStates.keySet()) {
            CdSectionWrapperId id = (CdSectionWrapperId) o;
            if (sb.length() > 0) {
                sb.append(ITEM_SEPARATOR);
            }
            Boolean checked = (Boolean) sectionStates.get(id);
            sb.append(id.getId());
            sb.append(VALUE_SEPARATOR);
            sb.append(PortfolioChild.booleanToString(checked));
        }
        sb.append(GROUP_SEPARATOR);
        // pos marks where the pinned group starts, so the first pinned id gets no leading
        // separator.
        int pos = sb.length();

        for (Object o : pinnedIds) {
            String id = (String) o;
            if (sb.length() > pos) {
                sb.append(ITEM_SEPARATOR);
            }
            sb.append(id);
        }
        // Only the last 50 hidden IDs are stored.
        sb.append(GROUP_SEPARATOR);
        int position = sb.length();
        // Example: 53 hidden ids give needSkip 3, so the first three in insertion order are
        // skipped and 50 are written.
        int needSkip = Math.max(0, hiddenIds.size() - 50);
        for (Object o : hiddenIds) {
            String id = (String) o;
            if (needSkip > 0) {
                needSkip--;
                continue;
            }
            if (sb.length() > position) {
                sb.append(ITEM_SEPARATOR);
            }
            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * A null or currently unavailable section is dropped. A missing or empty value counts as on;
     * any other text is read by PortfolioChild.stringToBoolean. Example: the token "fund" with no
     * VALUE_SEPARATOR gives value null and stores FUND as on.
     */
    public final void putParsedSection(Map results, CdSectionWrapperId key, String value) {
        if (key != null && key.isAvailable()) {
            results.put(key, !StringUtils.isNotEmpty(value) || PortfolioChild.stringToBoolean(value));
        }
    }

    /**
     * Results go into new collections, and the fields are replaced only at the end, after all
     * parsing is done.
     */
    public void deserialize(String text) {
        LinkedHashSet pinned = new LinkedHashSet();
        LinkedHashSet hidden = new LinkedHashSet();
        LinkedHashMap states = new LinkedHashMap();
        if (text != null) {
            // The group index i gives each token its meaning: 0 for states, 1 for pinned, 2 for
            // hidden, and any later group is ignored. split drops trailing empty pieces, so
            // missing trailing groups just produce no tokens.
            String[] baseString = text.split(GROUP_SEPARATOR);
            for (int i = 0; i < baseString.length; i++) {
                String[] ids = baseString[i].split(ITEM_SEPARATOR);
                int length = ids.length;
                for (int j = 0; j < length; j++) {
                    String token = ids[j];
                    // Empty tokens, from an empty group or from doubled separators, are skipped.
                    if (!StringUtils.isEmpty(token)) {
                        switch (i) {
                            case 0:
                                String[] chunks = token.split(VALUE_SEPARATOR);
                                // A token without VALUE_SEPARATOR gives value null, which
                                // putParsedSection treats as on.
                                String id = chunks.length > 0 ? chunks[0] : null;
                                String value = chunks.length > 1 ? chunks[1] : null;
                                CdSectionWrapperId parent = CdSectionWrapperId.findById(id);
                                Set childs = CdSectionWrapperId.getDependencies(parent);
                                // A known section whose dependency ids resolve to live sections
                                // passes its stored value to each of them; otherwise the value
                                // applies to the section itself.
                                if (parent != null) {
                                    Set sections = CdSectionWrapperId.toSections(childs);
                                    if (sections.size() > 0) {
                                        for (Object o : sections) {
                                            CdSectionWrapperId id1 = (CdSectionWrapperId) o;
                                            putParsedSection(states, id1, value);
                                        }
                                    } else {
                                        putSectionById(states, id, value);
                                    }
                                } else if ((childs = CdSectionWrapperId.getDependenciesById(id)) != null) {
                                    // The stored id belongs to a dependent section: apply its value to the sections that own it.
                                    for (Object o : childs) {
                                        CdSectionWrapperId id1 = (CdSectionWrapperId) o;
                                        putParsedSection(states, id1, value);
                                    }
                                }
                                break;
                            case 1:
                                pinned.add(token);
                                break;
                            case 2:
                                hidden.add(token);
                                break;
                        }
                    }
                }
            }
        } else {
            // Only a null text, not an empty one, seeds the pinned set with the market data
            // section.
            pinned.add(CdSectionWrapperId.MKT_DATA.getId());
        }
        sectionStates = includeNewSectionsIfNeeded(states);
        pinnedIds = pinned;
        hiddenIds = hidden;
    }

    /**
     * Looks up the section in the live list, then applies the putParsedSection rules; an unknown
     * id stores nothing.
     */
    public final void putSectionById(Map results, String id, String value) {
        CdSectionWrapperId sectionId = CdSectionWrapperId.findById(id);
        putParsedSection(results, sectionId, value);
    }

    /**
     * Returns the live map, unlike the id getters, which return copies; edits made through it
     * change what serialize writes.
     */
    public Map getSectionStates() {
        return sectionStates;
    }

    /**
     * A copy, so callers cannot change the stored set; the setters copy their argument for the
     * same reason.
     */
    public LinkedHashSet getHiddenIds() {
        return new LinkedHashSet(hiddenIds);
    }

    public void setHiddenIds(LinkedHashSet ids) {
        hiddenIds = new LinkedHashSet(ids);
    }

    public LinkedHashSet getPinnedIds() {
        return new LinkedHashSet(pinnedIds);
    }

    public void setPinnedIds(LinkedHashSet ids) {
        pinnedIds = new LinkedHashSet(ids);
    }

    public void setSectionStates(Map states) {
        sectionStates = new LinkedHashMap(states);
    }
}
