/*
 * Describes the sections a contract details screen can show and keeps the live list of them. The
 * built-in sections are static constants, and the static initializer puts them in
 * registeredSections. initAllSections builds the live sections list from those built-ins plus web
 * app sections read from descriptor files. It puts the dependent sections of any section that has
 * them in that section's place and adds feature-driven extras. findById, getDefaultSettings and
 * toSections read only the live list, so they find nothing until it is built; featuresListener,
 * once added by registerListener, rebuilds the list on login and empties it on logout.
 */
package atws.shared.persistent;

import control.AllowedFeatures;
import control.AppType;
import control.ChangeListener;
import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import resources.StringResources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resources.StringIds;

import ssoserver.RestWebAppSsoParamsMgr;

import app.logging.StringUtils;

import utils.BidirectionalMultiMap;
import utils.CommonUtils2;

import melneno.WebAppDescriptorsMetaData;

public class CdSectionWrapperId {
    /**
     * The two- and three-argument constructors make sections that are on by default; the
     * two-argument one also makes them non-removable.
     */
    public static final CdSectionWrapperId LEGS = new CdSectionWrapperId("legs", StringIds.legs);
    public static final CdSectionWrapperId PERFORMANCE_DETAILS = new CdSectionWrapperId("performance_details", null, StringIds.performance_details, null, (CdSectionUrls) null, (String) null, true, true);
    public static final CdSectionWrapperId MKT_DATA = new CdSectionWrapperId("mkt_data", StringIds.market_data, true);
    public static final CdSectionWrapperId COMBO_MARGIN = new CdSectionWrapperId("combo_margin", StringIds.combo_margin, true);
    public static final CdSectionWrapperId POSITION = new CdSectionWrapperId("position", StringIds.position);
    public static final CdSectionWrapperId OPPOSITE_POSITION = new CdSectionWrapperId("opposite_position", StringIds.position);
    public static final CdSectionWrapperId RELATED_POSITIONS = new CdSectionWrapperId("related_positions", StringIds.related_positions);
    public static final CdSectionWrapperId ORDERS = new CdSectionWrapperId("orders", StringIds.orders);
    /**
     * Shares the id "related_positions" with RELATED_POSITIONS but differs in removable, so the
     * two are not equal; only this one is registered, and an id lookup returns whichever comes
     * first in the searched list.
     */
    public static final CdSectionWrapperId REMOVABLE_RELATED_POSITIONS = new CdSectionWrapperId("related_positions", StringIds.related_positions, true);
    public static final CdSectionWrapperId UNDERLYING = new CdSectionWrapperId("underlying", StringIds.underlying, true);
    public static final CdSectionWrapperId BOND = new CdSectionWrapperId("bond", StringIds.bond);
    public static final CdSectionWrapperId ASX = new CdSectionWrapperId("asx", StringIds.asx);
    public static final CdSectionWrapperId FUND = new CdSectionWrapperId("fund", StringIds.fund);
    public static final CdSectionWrapperId CALENDAR = new CdSectionWrapperId("calendar", StringIds.calendar, true);
    public static final CdSectionWrapperId IBOT = new CdSectionWrapperId("ibot", StringIds.ibot, true);
    public static final CdSectionWrapperId ALIGNMENTS = new CdSectionWrapperId("alignments", StringIds.alignments, true);
    public static final CdSectionWrapperId GREEKS = new CdSectionWrapperId("greeks", StringIds.greeks, true);
    public static final CdSectionWrapperId OPTION_EXERCISE = new CdSectionWrapperId("option_exercise", StringIds.option_exercise, true);

    // The sections under the names the contract details screens use.
    public static final CdSectionWrapperId COMBO_LEGS = LEGS;
    public static final CdSectionWrapperId PERFORMANCE = PERFORMANCE_DETAILS;
    public static final CdSectionWrapperId MARKET_DATA = MKT_DATA;
    public static final CdSectionWrapperId MARGIN = COMBO_MARGIN;
    /** The position section, with the position's action buttons. */
    public static final CdSectionWrapperId OPTION = POSITION;
    /** The assistant (CQE) section. */
    public static final CdSectionWrapperId CQE = IBOT;
    /**
     * Live list read by findById and getDefaultSettings; setSections replaces it whole, and
     * volatile makes readers see the newest list.
     */
    public static volatile List sections = new ArrayList();
    /**
     * Built-in sections; membership here is what isCustom tests.
     */
    public static final List registeredSections = new CopyOnWriteArrayList();
    /**
     * Maps a section to the string ids of its dependent sections, and those ids back to their
     * sections; initDependencies replaces it whole.
     */
    public static BidirectionalMultiMap dependencies = new BidirectionalMultiMap();
    public static final ChangeListener featuresListener = new ChangeListener() {
        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public void onChanged(AllowedFeatures authStore, boolean isAuthenticated) {
            // Any failure in initAllSections is logged, and the live list is left as it was, since
            // setSections runs only at its end.
            if (isAuthenticated) {
                try {
                    CdSectionWrapperId.initAllSections();
                } catch (Exception e) {
                    CommonUtils2.logWarning("CdSectionWrapperId.IFeaturesListener.update can't init CD sections. Reading file error: " + e.getMessage());
                }
            } else {
                // After logout the live list is empty, so findById returns null for every id.
                setSections(new ArrayList());
            }

        }
    };
    public final String id;
    public final String tag;
    /**
     * id, captionResId, caption, urls, removable and onByDefault feed equals and hashCode, so they
     * must not change while the object sits in a hashed collection; Integer.MIN_VALUE here means
     * no string resource.
     */
    public int captionResId;
    public String caption;
    public CdSectionUrls urls;
    /**
     * Web app type whose base URL came from the webapps descriptor; null for built-in sections, as
     * is tag.
     */
    public String type;
    public final boolean removable;
    public final boolean onByDefault;

    public CdSectionWrapperId(String givenId, int resId) {
        this(givenId, (String) null, resId, (String) null, (CdSectionUrls) null, (String) null, false, true);
    }

    public CdSectionWrapperId(String id, int captionResId, boolean removable) {
        this(id, (String) null, captionResId, (String) null, (CdSectionUrls) null, (String) null, removable, true);
    }

    public CdSectionWrapperId(String id, String tag, int captionResId, String caption, CdSectionUrls url, String type, boolean removable, boolean onByDefault) {
        this.id = id;
        this.tag = tag;
        this.captionResId = captionResId;
        this.caption = caption;
        this.urls = url;
        this.type = type;
        this.removable = removable;
        this.onByDefault = onByDefault;
    }

    public static synchronized void setSections(List sections) {
        CdSectionWrapperId.sections = sections;
    }

    /**
     * Example: "lasthot" gives "r2_lasthot", while "r2_news" and an empty or null id come back
     * unchanged.
     */
    public static String prefixId(String id) {
        return !StringUtils.isEmpty(id) && !id.startsWith("r2_") ? "r2_" + id : id;
    }

    /** The id of a web app section of that name, as prefixId. */
    public static String idFor(String name) {
        return prefixId(name);
    }

    /**
     * Dependent section ids as strings, or null for a null key.
     */
    public static Set getDependencies(CdSectionWrapperId key) {
        return key != null ? dependencies.getValues(key) : null;
    }

    /**
     * Reverse lookup: the sections that list the given id as a dependent, or null for an empty id.
     */
    public static Set getDependenciesById(String id) {
        return StringUtils.isNotEmpty(id) ? dependencies.getKeys(id) : null;
    }

    /**
     * Returns a new map of the available live sections, in list order, each mapped to its default
     * state.
     */
    public static Map getDefaultSettings() {
        Map defaultStates = new LinkedHashMap();
        Iterator iterator = sections.iterator();

        while (iterator.hasNext()) {
            CdSectionWrapperId sectionId = (CdSectionWrapperId) iterator.next();
            if (sectionId.isAvailable()) {
                defaultStates.put(sectionId, sectionId.isOnByDefault());
            }
        }

        return defaultStates;
    }

    /**
     * Turns string ids into live sections, keeping their order and dropping ids that are not in
     * the list.
     */
    public static Set toSections(Set ids) {
        Set sectionIds = new LinkedHashSet();
        if (!CommonUtils2.isCollectionEmpty(ids)) {
            Iterator iterator = ids.iterator();

            while (iterator.hasNext()) {
                String id = (String) iterator.next();
                CdSectionWrapperId sectionId = findById(id);
                if (sectionId != null) {
                    sectionIds.add(sectionId);
                }
            }
        }

        return sectionIds;
    }

    /**
     * Linear search by getId in which the first match wins; an empty id returns null, and a miss
     * is logged at info level and returns null.
     */
    public static CdSectionWrapperId findSectionIn(List sectionIds, String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        } else {
            Iterator iterator = sectionIds.iterator();

            CdSectionWrapperId sectionId;
            do {
                if (!iterator.hasNext()) {
                    CommonUtils2.logInfo("Unknown CdSectionWrapperId:" + id + " !");
                    return null;
                }

                sectionId = (CdSectionWrapperId) iterator.next();
            } while (!sectionId.getId().equals(id));

            return sectionId;
        }
    }

    public static CdSectionWrapperId findById(String id) {
        return findSectionIn(sections, id);
    }

    /**
     * Must be called before authentication changes can rebuild the sections; unregisterListener
     * undoes it.
     */
    public static void registerListener() {
        Control.getInstance().getAuthStore().addListener(featuresListener);
    }

    public static void unregisterListener() {
        Control.getInstance().getAuthStore().removeListener(featuresListener);
    }

    public static synchronized void initAllSections() throws JSONException {
        // Works on a copy, so web app sections added below never enter registeredSections.
        List actual = new ArrayList(registeredSections);
        Control control = Control.getInstance();
        if (control.getAuthStore().isWebAppsAllowed() || control.getAuthStore().isWebAppsEnabled()) {
            WebAppDescriptorsMetaData metaData = WebAppDescriptorsMetaData.WEBAPPS;
            String readFile = metaData.readFile();
            // An empty descriptor leaves only the built-in sections, and dependencies are not
            // rebuilt.
            if (StringUtils.isEmpty(readFile)) {
                CommonUtils2.logError("CDSectionWrapperId.initAllSections can't init sections. Empty file " + metaData.encryptUserFileName());
                setSections(actual);
            } else {
                // Dependencies are rebuilt before the expansion loop below, which reads them.
                initDependencies();
                // A parse failure of the whole descriptor is thrown to the caller; only errors
                // inside the webapps array are caught below.
                JSONObject json = new JSONObject(readFile);
                Map type2url = new HashMap();
                try {
                    JSONArray urls2 = json.getJSONArray("webapps");

                    for (int i = 0; i < urls2.length(); ++i) {
                        JSONObject urlJson = urls2.getJSONObject(i);
                        String type = urlJson.optString("type");
                        String url = urlJson.optString("url");
                        // Entries need both type and url, and others are logged and skipped; a
                        // later entry with the same type overwrites the earlier URL.
                        if (StringUtils.isNotEmpty(type) && StringUtils.isNotEmpty(url)) {
                            type2url.put(type, url);
                        } else {
                            CommonUtils2.logError("CdSectionWrapperId.initializeAllSections: wrong URL description=" + urlJson);
                        }
                    }
                } catch (JSONException e) {
                    CommonUtils2.logError("CdSectionWrapperId.initializeAllSections: JSON parse error. Data = " + readFile);
                }

                if (RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed()) {
                    JSONObject json2 = null;

                    try {
                        String dynamicSectionsToParse = WebAppDescriptorsMetaData.QD_SECTIONS.readFile();
                        if (!dynamicSectionsToParse.isEmpty()) {
                            json2 = new JSONObject(dynamicSectionsToParse);
                            JSONArray jsonArray = json2.getJSONArray("qd_sections");

                            for (int i = 0; i < jsonArray.length(); ++i) {
                                JSONObject section = jsonArray.getJSONObject(i);
                                String type = section.optString("type");
                                String url = section.optString("url");
                                String moreUrl = section.optString("more_url");
                                String baseUrl = (String) type2url.get(type);
                                // A missing base URL is only logged, and the section is still
                                // created with a null base URL.
                                if (StringUtils.isEmpty(baseUrl)) {
                                    CommonUtils2.logError(String.format("CdSectionWrapperId.initializeDynamicSections: didn't find base URL for type=%s(%s)", type, section));
                                }

                                String tag = section.optString("tag");
                                // Dynamic sections are removable, on by default and have no string
                                // resource; their id is prefixId(tag) and their caption is "name".
                                // Example: tag "news" gives id "r2_news".
                                CdSectionWrapperId sectionWrapper = new CdSectionWrapperId(prefixId(tag), tag, -2147483648, section.optString("name"), new CdSectionUrls(baseUrl, url, moreUrl), type, true, true);
                                // contains uses equals, which compares caption, URLs and flags as
                                // well as id, so an entry with the same tag but a different name
                                // is still added.
                                if (!actual.contains(sectionWrapper)) {
                                    actual.add(sectionWrapper);
                                }
                            }
                        } else {
                            CommonUtils2.logError("CD sections JSON has zero length.");
                        }
                    } catch (JSONException e) {
                        CommonUtils2.logError("CD sections JSON parse error. Data = " + json2);
                    }
                }

                List result = new ArrayList();
                Iterator iterator = actual.iterator();

                Iterator depIterator;
                // A section with dependency ids contributes the dependents found in actual, in
                // dependency order, and its own entry is kept only when none of them resolve.
                // Example: FUND with "r2_objective" in actual contributes that section in place of
                // FUND.
                while (iterator.hasNext()) {
                    CdSectionWrapperId key = (CdSectionWrapperId) iterator.next();
                    Set depIds = dependencies.getValues(key);
                    if (depIds != null) {
                        boolean added = false;
                        depIterator = depIds.iterator();

                        while (depIterator.hasNext()) {
                            String id = (String) depIterator.next();
                            CdSectionWrapperId dep = findSectionIn(actual, id);
                            if (dep != null) {
                                result.add(dep);
                                added = true;
                            }
                        }

                        if (!added) {
                            result.add(key);
                        }
                    } else {
                        result.add(key);
                    }
                }

                AllowedFeatures features = control.getAuthStore();
                // ALIGNMENTS takes the slot of the r2_sv section when one exists, otherwise it
                // goes last; the r2_sv section is then removed in every case, and when it is
                // absent findSectionIn returns null, so remove leaves the list unchanged.
                if (features.isImpactDashboardEnabled() || features.isSolvaLixWebappAllowed()) {
                    int index = result.indexOf(findSectionIn(result, prefixId("sv")));
                    if (index != -1) {
                        result.set(index, ALIGNMENTS);
                    } else {
                        result.add(ALIGNMENTS);
                    }
                }

                result.remove(findSectionIn(result, prefixId("sv")));
                if (features.isHotNewsAllowed()) {
                    // Hot news is added only when it is allowed and the webapps descriptor gave a
                    // URL for type "lasthot".
                    String hotAddr = (String) type2url.get("lasthot");
                    if (StringUtils.isNotEmpty(hotAddr)) {
                        result.add(0, new CdSectionWrapperId(prefixId("lasthot"), "lasthot", -2147483648, StringResources.getString(StringIds.hot_news), new CdSectionUrls(hotAddr, (String) null, (String) null), "lasthot", true, true));
                    }
                }

                // Each insertion goes to index 0, so when all three apply the list starts with
                // chart disclaimer, then crypto clarification, then hot news. These two use
                // unprefixed ids and report isCustom false even though they are not registered.
                if ((features.isMultipleExternalHolderAllowed() || features.isMultipleExternalHolderAllowed()) && AppType.currentApp() != AppType.ATWS) {
                    result.add(0, new CdSectionWrapperId("crypto_clarification", StringIds.crypto_clarification, false) {
                        @Override
                        public boolean isCustom() {
                            return false;
                        }
                    });
                }

                if (AppType.currentApp() != AppType.ATWS) {
                    result.add(0, new CdSectionWrapperId("chart_disclaimer", -2147483648, false) {
                        @Override
                        public boolean isCustom() {
                            return false;
                        }
                    });
                }

                setSections(result);
            }
        } else {
            setSections(actual);
        }
    }

    /**
     * Called from the static initializer; ALIGNMENTS and RELATED_POSITIONS are not in this list.
     */
    public static void resetSections() {
        registeredSections.clear();
        registeredSections.addAll(Arrays.asList(new CdSectionWrapperId[]{LEGS, PERFORMANCE_DETAILS, MKT_DATA, COMBO_MARGIN, POSITION, OPPOSITE_POSITION, ORDERS, REMOVABLE_RELATED_POSITIONS, UNDERLYING, BOND, FUND, ASX, CALENDAR, IBOT, GREEKS, OPTION_EXERCISE}));
    }

    public static void initDependencies() {
        BidirectionalMultiMap newdependencies = new BidirectionalMultiMap();
        AllowedFeatures features = Control.getInstance().getAuthStore();
        if (features.isKeyProfileWebSectionAllowed()) {
            newdependencies.addMapping(FUND, prefixId("keyProfile"));
        }

        // FUND always maps to one objective id, which depends on AppType.hsbc(); the key profile
        // and calendar mappings depend on features.
        newdependencies.addMapping(FUND, AppType.hsbc() ? prefixId("objective_hsbc") : prefixId("objective"));
        if (features.isCalendarEnabled()) {
            newdependencies.addMapping(CALENDAR, prefixId("calendar"));
        }

        // The map is fully built before this single assignment, so readers see either the old
        // mapping or the new one, never a partial one.
        dependencies = newdependencies;
    }

    public String getDisplayName() {
        return getCaption();
    }

    /**
     * A non-empty caption wins; otherwise the string resource is used unless captionResId is
     * Integer.MIN_VALUE, in which case the result is "".
     */
    public String getCaption() {
        String result = "";
        if (StringUtils.isNotEmpty(caption)) {
            result = caption;
        } else if (captionResId != Integer.MIN_VALUE) {
            result = StringResources.getString(captionResId);
        }

        return result;
    }

    /**
     * Compares id, captionResId, caption, urls, removable and onByDefault, ignoring tag and type;
     * the anonymous subclasses in initAllSections pass the instanceof test too.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof CdSectionWrapperId)) {
            return false;
        } else {
            CdSectionWrapperId sectionW = (CdSectionWrapperId) o;
            return !StringUtils.stringsEqual(id, sectionW.id) || captionResId != sectionW.captionResId || !StringUtils.stringsEqual(caption, sectionW.caption) || !StringUtils.objectsEqual(urls, sectionW.urls) || removable != sectionW.removable || onByDefault != sectionW.onByDefault ? false : true;
        }
    }

    public int getCaptionResId() {
        return captionResId;
    }

    public String getId() {
        return id;
    }

    /**
     * Built from the same fields as equals, so equal sections get the same hash.
     */
    public int hashCode() {
        int captionH = StringUtils.nullToEmpty(id).hashCode();
        captionH = captionH * 2 + captionResId * 3;
        captionH += StringUtils.nullToEmpty(caption).hashCode() * 5;
        captionH += (urls != null ? urls.hashCode() : 0) * 7;
        captionH += removable ? 11 : -11;
        captionH += onByDefault ? 13 : -13;
        return captionH;
    }

    /**
     * True for any section that is not equal to a registered built-in, such as web app sections
     * and ALIGNMENTS.
     */
    public boolean isCustom() {
        return !registeredSections.contains(this);
    }

    /**
     * Feature-gated built-ins are matched against their constants, and web app sections by looking
     * up their prefixed id in the live list, so a web app section is recognised only while that
     * list holds it. Every other section is available.
     */
    public boolean isAvailable() {
        AllowedFeatures features = Control.getInstance().getAuthStore();
        if (StringUtils.objectsEqual(this, IBOT)) {
            return features.isIbotShortcutsAllowed();
        } else if (StringUtils.objectsEqual(this, PERFORMANCE_DETAILS)) {
            return AllowedFeatures.isPerformanceDetailsEnabled();
        } else if (StringUtils.objectsEqual(this, BOND)) {
            return features.isBondTradingEnabled();
        } else if (StringUtils.objectsEqual(this, CALENDAR)) {
            return features.isCalendarEnabled();
        } else if (StringUtils.objectsEqual(this, findById(prefixId("news")))) {
            return features.isWebNewsEnabled();
        } else if (StringUtils.objectsEqual(this, findById(prefixId("keyProfile")))) {
            return features.isKeyProfileWebSectionAllowed();
        } else if (!StringUtils.objectsEqual(this, findById(prefixId("analyst_ratings"))) && !StringUtils.objectsEqual(this, findById(prefixId("analyst_forecast")))) {
            return true;
        } else {
            return features.isResearchEnabled();
        }
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isOnByDefault() {
        return onByDefault;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Example: a built-in legs section prints "id=legs, none-removable, ON by default".
     */
    public String toString() {
        StringBuilder res = new StringBuilder("id=" + id);
        if (StringUtils.isNotEmpty(caption)) {
            res.append(",").append("caption=").append(caption);
        }

        if (StringUtils.isNotEmpty(type)) {
            res.append(",").append("type=").append(type);
        }

        if (urls != null) {
            res.append(",").append("url=").append(urls.getBaseUrl()).append(urls.getUrl()).append("/").append("moreUrl=").append(urls.getMoreUrl());
        }

        res.append(removable ? ", removable" : ", none-removable").append(onByDefault ? ", ON by default" : ", OFF by default");
        return res.toString();
    }

    public String getType() {
        return type;
    }

    public CdSectionUrls getUrls() {
        return urls;
    }

    /**
     * Holds the base URL taken from the webapps descriptor by type, plus the url and more_url of a
     * qd section entry.
     */
    public static class CdSectionUrls {
        public final String baseUrl;
        public final String url;
        public final String moreUrl;

        /**
         * Takes a marker argument it does not read and otherwise matches the three-argument
         * constructor.
         */
        public CdSectionUrls(String baseUrl, String url, String moreUrl, CdSectionPlaceholder placeholder) {
            this(baseUrl, url, moreUrl);
        }

        public CdSectionUrls(String baseUrl, String url, String moreUrl) {
            this.baseUrl = baseUrl;
            this.url = url;
            this.moreUrl = moreUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getMoreUrl() {
            return moreUrl;
        }

        /** The address the section's web app loads from (the base URL of its type). */
        public String getMainUrl() {
            return baseUrl;
        }

        /**
         * All three strings must match; hashCode XORs the same three, so equal objects hash alike.
         */
        public boolean equals(Object o) {
            if (!(o instanceof CdSectionUrls)) {
                return false;
            } else {
                CdSectionUrls that = (CdSectionUrls) o;
                return StringUtils.stringsEqual(baseUrl, that.baseUrl) && StringUtils.stringsEqual(url, that.url) && StringUtils.stringsEqual(moreUrl, that.moreUrl);
            }
        }

        public String getUrl() {
            return url;
        }

        public int hashCode() {
            return (baseUrl == null ? 0 : baseUrl.hashCode()) ^ (url == null ? 0 : url.hashCode()) ^ (moreUrl == null ? 0 : moreUrl.hashCode());
        }
    }

    static {
        // Must stay after the constants: static initialisers run in textual order, so an earlier
        // call would register null entries.
        resetSections();
    }
}
