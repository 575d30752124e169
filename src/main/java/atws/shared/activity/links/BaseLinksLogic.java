/*
 * Loads the links for one LinkType and pushes them to a LinksHost's screen while tracking a load
 * state. start stores the host, restores linksType from saved state and may add one link built
 * from a "|"-separated string. requestLinks then sets LOADING and asks PermissionChecker for
 * links, passing a listener from createLinksCallback. Results and failures move to the host
 * activity's UI thread, where addLinks appends to the links list and setState shows a message for
 * FAILED or NO_DATA. openLink chooses between tryOpenLink, the FAQ screen and a browser.
 */
package atws.shared.activity.links;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import app.nav.AppFacade;
import app.resources.StringIds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.shared.app.BaseClient;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import links.LinksDescriptor;

import permissions.PermissionChecker;

import app.logging.StringUtils;

import utils.CommonUtils;
import utils.StringTools;

abstract public class BaseLinksLogic {
    public LinkType linksType;
    /**
     * Accumulates across addLinks calls; addLinks hands this same list to setLinks.
     */
    public final List<LinkInfo> links = new ArrayList<>();
    public LinksHost callback;

    abstract public void showMessage(int resId);

    public enum STATE { OK, LOADING, FAILED, NO_DATA }

    /**
     * Set links on the interface
     */
    abstract public void setLinks(List<LinkInfo> links);

    public void setState(STATE state) {
        // OK and LOADING keep Integer.MAX_VALUE and return early when isNoResource judges that id
        // to be no resource. For FAILED or NO_DATA, the view gets a fresh empty list while
        // this.links is kept, and the matching message is shown.
        int errStringId = Integer.MAX_VALUE;
        if (state == STATE.FAILED) {
            errStringId = StringIds.links_request_failed;
        } else if (state == STATE.NO_DATA) {
            errStringId = StringIds.no_links;
        }

        if (StringUtils.isNoResource(errStringId)) {
            return;
        }

        setLinks(new ArrayList<>());
        showMessage(errStringId);
    }

    public BaseLinksLogic() {
    }

    public void startActivityForLink(Intent intent) {
        Activity hostActivity = getHostActivity();
        if (hostActivity != null) {
            hostActivity.startActivity(intent);
        }
    }

    public void openLink(Context ctx, LinkInfo linkInfo) {
        // A null link or a blank URL opens nothing.
        if (linkInfo == null || StringUtils.isBlank(linkInfo.getUrl())) {
            return;
        }

        // Attempt to open by our own means
        if (tryOpenLink(linkInfo)) {
            return;
        }

        // Open Getting started with native version
        LinksDescriptor linksDescriptor = LinksDescriptor.getByLinkKey(linkInfo.getKey());
        if (linksDescriptor == LinksDescriptor.GETTING_STARTED_FAQ) {
            LinksUtils2.startFaqActivity(ctx, "get_started_with_android", linkInfo.getName(), true);
            return;
        }

        // All else: open in a browser
        BaseClient.getInstance().launchBrowserWithName(linkInfo.getUrl(), true, linkInfo.getName());
    }

    public final boolean tryOpenLink(LinkInfo linkInfo) {
        Activity activity = getHostActivity();
        // Needs both a host activity and an actionable link; otherwise it returns false and
        // openLink tries the next route.
        if (activity != null && linkInfo.isActionable()) {
            AppFacade.getFyiManager().openForResult(activity, -1);
            return true;
        }
        return false;
    }

    public Activity getHostActivity() {
        return callback != null ? callback.getActivity() :  null;
    }

    public LinksHost getCallback() {
        return callback;
    }

    public void logRequestFailure(String errMsg) {
        CommonUtils.logWarning("requestLinks.failed: " + errMsg);
    }

    public LinkAvailabilityListener createLinksCallback() {
        return new LinkAvailabilityListener() {
            @Override
            public void onFailure(String errMsg) {
                onRequestFailed(errMsg);
            }

            @Override
            public void onSuccess(Map result) {
                List addedLinks = null;
                // Without a linksType the response is not read and an empty list is delivered,
                // which ends in NO_DATA unless links were added earlier.
                if (linksType != null) {
                    // Looked up by the type's key; a missing entry gives null and is delivered as
                    // an empty list.
                    List linksForType = (List) result.get(linksType.getKey());
                    String val = null;
                    if (!CommonUtils.isCollectionEmpty(linksForType)) {
                        val = linksForType.toString();
                    }
                    if (StringUtils.isNotEmpty(val)) {
                        val = BaseUIUtil.buildExchangeTags(val);
                    }
                    CommonUtils.logDebug(String.format("requestLinks.OK: %s", val));
                    addedLinks = linksForType;
                } else {
                    CommonUtils.logError("requestLinks.FAIL. Link type is not defined");
                }

                if (addedLinks == null) {
                    addedLinks = new ArrayList<>();
                }
                final List resolvedLinks = addedLinks;
                // Delivery only happens if a host activity exists when the result arrives; after
                // clearCallback it is dropped.
                runOnUi(() -> deliverLinks(resolvedLinks));
            }

            public final void deliverLinks(List links) {
                addLinks(links);
            }
        };
    }

    public void setCallback(LinksHost callback) {
        this.callback = callback;
    }

    public void start(LinksHost callback, Bundle savedInstance) {
        this.callback = callback;
        if (savedInstance != null) {
            // Restores the type from the saved bundle; without saved state the current linksType
            // is kept.
            this.linksType = LinkType.fromKey(savedInstance.getString("atws.activity.links.linksType"));
        }

        if (!isSkipLoad()) {
            String configLinks = Control.getInstance().getLastErrorMessage();
            if (isLinksEnabled() && StringUtils.isNotEmpty(configLinks)) {
                List<LinkInfo> links = new ArrayList<>();
                // With at least two tokens, the first two become one LinkInfo. With fewer,
                // addLinks gets an empty list and sets NO_DATA if nothing was added before, and
                // requestLinks then follows with LOADING.
                List<String> tokens = StringTools.split(configLinks, "|");
                if (tokens.size() > 1) {
                    links.add(new LinkInfo("", tokens.get(0), tokens.get(1), null));
                }

                addLinks(links);
            }
            requestLinks();
        }
    }

    public void requestLinks() {
        setState(STATE.LOADING);

        // With no linksType nothing is requested, so no result or failure will follow the LOADING
        // state.
        if (linksType != null) {
            PermissionChecker.INSTANCE.checkLinks(linksType, createLinksCallback());
        }
    }

    abstract public boolean isLinksEnabled();

    public boolean isSkipLoad() {
        return false;
    }

    public void runOnUi(Runnable runnable) {
        // With no host activity the runnable is skipped without any log.
        Activity activity = getHostActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    public final void setFailedState() {
        setState(STATE.FAILED);
    }

    public void addLinks(List<LinkInfo> links) {
        // Entries are appended without a duplicate check. An empty batch leaves the view as it is
        // but still updates the state, e.g. an empty batch with no earlier links gives NO_DATA.
        if (!links.isEmpty()) {
            this.links.addAll(links);
            setLinks(this.links);
        }
        setState(this.links.isEmpty() ? STATE.NO_DATA : STATE.OK);
    }

    public void onRequestFailed(String errMsg) {
        logRequestFailure(errMsg);

        // The failure is logged on the calling thread; the FAILED state is set on the UI thread.
        runOnUi(this::setFailedState);
    }

    public void clearCallback() {
        // Once cleared, getHostActivity returns null, so pending UI deliveries and
        // startActivityForLink do nothing.
        callback = null;
    }
}
