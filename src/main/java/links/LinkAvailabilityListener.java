package links;

import java.util.List;
import java.util.Map;

/**
 * Told when requested links arrive or can't be had. The links come as a map from the key of a link
 * kind ({@link LinkType#key()}) to its links.
 *
 * The data callbacks run one into the next, from onLinks to onCacheUpdated, and so do the failure
 * callbacks, from onFailure to onUnavailable: an implementation overrides the one it needs.
 */
public interface LinkAvailabilityListener {

    default void onLinks(Map<String, List<LinkInfo>> links) {
        onLinksReceived(links);
    }

    default void onLinksReceived(Map<String, List<LinkInfo>> links) {
        onLinksLoaded(links);
    }

    default void onLinksLoaded(Map<String, List<LinkInfo>> links) {
        onLinksAvailable(links);
    }

    default void onLinksAvailable(Map<String, List<LinkInfo>> links) {
        onSuccess(links);
    }

    default void onSuccess(Map<String, List<LinkInfo>> links) {
        onLinkFound(links);
    }

    default void onLinkFound(Map<String, List<LinkInfo>> links) {
        onServerResponse(links);
    }

    default void onServerResponse(Map<String, List<LinkInfo>> links) {
        onCacheUpdated(null);
    }

    /** The link cache changed (for the key, or for all kinds when null). */
    default void onCacheUpdated(String linkType) {
    }

    default void onFailure(String error) {
        onError(error);
    }

    default void onError(String error) {
        onLinksFailed(error);
    }

    default void onLinksFailed(String error) {
        onFail(error);
    }

    default void onFail(String error) {
        onFailed(error);
    }

    default void onFailed(String error) {
        onError2(error);
    }

    default void onError2(String error) {
        onUnavailable(error);
    }

    default void onUnavailable(String error) {
    }
}
