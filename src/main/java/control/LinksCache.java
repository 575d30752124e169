/*
 * Keeps one process-wide cache of server links, keyed by link type key or app code name, with a
 * list of LinkInfo per key. Link requests are answered from this cache or from the server. A
 * request either calls the listener at once with the whole cached map, or sends a request through
 * Control and lets a LinkResponseCallback report to the listener. requestSsoLinksOnLogin ties this
 * to login: it asks for the app's login links and, when they arrive, passes on the SSO links and
 * logs the links of types handled at login.
 */
package control;

import app.logging.Logger;

import app.logging.StringUtils;

import atws.shared.util.BaseUIUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import linkinfo.LinkMessages;
import linkinfo.LinkResponseCallback;
import links.LinkType;

import links.LinksDescriptor;

import utils.AppFacade;
import utils.CommonUtils;
import utils.PrefixedLogger2;

import melneno.RestWebAppName;

public class LinksCache {

    /**
     * Guards only the creation of the singleton.
     */
    public static final Object lock = new Object();
    public static final Logger log = new PrefixedLogger2("LinksCache");

    public static LinksCache instance;

    /**
     * Concurrent map so lookups and clear can run on different threads; within this class entries
     * are only read and cleared, while getLinks and cache hand out the live map.
     */
    public final Map<String, List<LinkInfo>> links = new ConcurrentHashMap<>();

    public static Logger getLogger() {
        return log;
    }

    public static LinkInfo findLinks(LinkType type, Map linksMap) {
        return findFirstLink(type.key(), linksMap);
    }

    /**
     * Returns the first LinkInfo for the key, or null when the key is absent or its list is empty.
     */
    public static LinkInfo findFirstLink(String key, Map linksMap) {
        List linkInfos = (List) linksMap.get(key);
        LinkInfo linkInfo = null;
        if (linkInfos != null) {
            try {
                if (!linkInfos.isEmpty()) {
                    linkInfo = (LinkInfo) linkInfos.get(0);
                }
            } catch (IndexOutOfBoundsException e) {
                // no first link: null is returned
            }
        }
        return linkInfo;
    }

    public static LinkInfo findLinkForApp(RestWebAppName restWebAppName, Map linksMap) {
        return findFirstLink(restWebAppName.codeName(), linksMap);
    }


    /**
     * Creates the instance lazily: the unlocked check skips locking once it exists, and the second
     * check under the lock keeps two threads from both creating one.
     */
    public static LinksCache getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance == null) {
                instance = new LinksCache();
            }
        }
        return instance;
    }

    public static LinksCache instance() {
        return getInstance();
    }

    public Map getLinks() {
        return links;
    }

    public Map<String, List<LinkInfo>> cache() {
        return links;
    }

    public void clear() {
        links.clear();
    }

    public LinkInfo findLink(LinkType linkType) {
        return findLinks(linkType, links);
    }

    /**
     * Among the links cached for the descriptor's type, returns the first whose id equals the
     * descriptor's link id, or null when none match or the type has no entry.
     */
    public LinkInfo findCachedLink(LinksDescriptor linksDescriptor) {
        List linkInfos = (List) links.get(linksDescriptor.linkType().key());
        if (linkInfos == null) {
            return null;
        }

        return (LinkInfo) linkInfos.stream()
            .filter(linkInfo -> matchesDescriptor(linksDescriptor, (LinkInfo) linkInfo))
            .findFirst()
            .orElse(null);
    }

    public static boolean matchesDescriptor(LinksDescriptor descriptor, LinkInfo linkInfo) {
        return StringUtils.isEqualString(linkInfo.getId(), descriptor.linkId());
    }

    /**
     * Answers from the cache only when this type has a non-empty list, and the listener then gets
     * the whole map, not just this type. Otherwise one request for this type is sent, and its
     * reply goes to the listener.
     */
    public void requestLinks(LinkType linkType, LinkAvailabilityListener linkAvailabilityListener) {
        List cached = (List) links.get(linkType.key());
        if (!CommonUtils.isCollectionEmpty(cached)) {
            if (CommonUtils.isDebugEnabled()) {
                log.debug(BaseUIUtil.buildExchangeTags(String.format(".requestLinks: type=\"%s\" using from cache \"%s\"", linkType, cached)));
            }
            linkAvailabilityListener.onLinks(links);
        } else {
            Control.getInstance().sendMessage(LinkMessages.linkRequest(linkType), new LinkResponseCallback(linkAvailabilityListener));
        }
    }

    public void requestLinksForApp(RestWebAppName restWebAppName, LinkAvailabilityListener linkAvailabilityListener) {
        requestLinks(LinkType.forApp(restWebAppName), linkAvailabilityListener);
    }

    /**
     * Unlike requestLinks, a key with an empty list counts as present here. If any type is absent,
     * a single request for the whole set is sent, so cached types are asked for again. If all are
     * present, or the set is empty, the listener gets the cached map at once.
     */
    public void requestMissingLinks(final Set linkTypes, LinkAvailabilityListener linkAvailabilityListener) {
        for (LinkType linkType : (Set<LinkType>) linkTypes) {
            if (!links.containsKey(linkType.key())) {
                Control.getInstance().sendMessage(LinkMessages.linksRequest(linkTypes), new LinkResponseCallback(linkAvailabilityListener));
                return;
            }
        }
        linkAvailabilityListener.onLinks(links);
    }

    /** Requests the links the current app needs after login, unless all of them are cached. */
    public static void requestSsoLinksOnLogin(boolean ssoEnable, final boolean alreadySsoEnable) {

        // The set depends on the current app and both SSO flags; when it is empty, no request is
        // made and no listener runs.
        java.util.Set linkTypes = AppType.currentApp().linksToRequestOnLogin(ssoEnable, alreadySsoEnable);
        if (!linkTypes.isEmpty()) {

            getInstance().requestMissingLinks(linkTypes, new LinkAvailabilityListener() {

                @Override
                public void onFailure(String reasonMsg) {
                    getLogger().error(".requestSsoLinksOnLogin.ILinksProcessor.fail: " + reasonMsg);
                }

                @Override
                public void onLinks(Map linksMap) {

                    String linkMsg = linksMap.toString();
                    // Only non-empty text is translated before logging.
                    linkMsg = StringUtils.isNotEmpty(linkMsg) ? AppFacade.translate(linkMsg) : linkMsg;
                    getLogger().info(".requestSsoLinksOnLogin.ILinksProcessor.onLinks: " + linkMsg);

                    // Passes the SSO list as found, which is null when the reply has no SSO key.
                    ssoserver.SsoAction.updateLinks((List) linksMap.get(LinkType.SSO.key()));

                    // Each type marked as handled on login gets its first link logged as an event.
                    LinkType.all().stream()
                        .filter(LinkType::isHandledOnLogin)
                        .forEach(type -> processLinkForKey(linksMap, type));

                    // The telemetry link is logged separately: a missing or empty list is skipped
                    // silently, while an empty first link is logged as a warning.
                    List telemetryServerLinkInfo = (List) linksMap.get(LinkType.TELEMETRY.key());

                    if (telemetryServerLinkInfo != null && !telemetryServerLinkInfo.isEmpty()) {
                        String link = ((LinkInfo) telemetryServerLinkInfo.get(0)).getLink();
                        if (!StringUtils.isEmpty(link)) {
                            AppFacade.logTelemetryLink(link);
                        } else {
                            getLogger().warning(".requestSsoLinksOnLogin.ILinksProcessor.onLinks failed. Telemetry server link not found");
                        }
                    }
                }

                // Logs an event with the first link for the type's key; a missing or empty list is
                // skipped, and an empty link produces a warning.
                public static void processLinkForKey(Map linksMap, LinkType type) {
                    String key = type.key();
                    List lst = (List) linksMap.get(key);
                    if (lst != null && !lst.isEmpty()) {
                        String link = ((LinkInfo) lst.get(0)).getLink();
                        if (!StringUtils.isEmpty(link)) {
                            AppFacade.logEvent(type, link);
                        } else {
                            getLogger().warning(String.format(".requestSsoLinksOnLogin.ILinksProcessor.onLinks failed. No links for key :%s", key));
                        }
                    }
                }
            });
        }
    }

}
