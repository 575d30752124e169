/*
 * Adapts the links-driven nav menu to private label links. When the link type is "private_label",
 * it fetches links and phone numbers from Control, merges them on the UI thread and passes them to
 * addLinks. addLinks can drop a matching phone link in CN builds. openLink routes URLs to the base
 * class and dials phones. setLinks strips separators whenever no active links view is showing
 * them.
 */
package atws.activity.navmenu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.logging.StringUtils;
import app.nav.AppFacade;
import app.positions.PositionsCallback;
import resources.AndroidResources;

import atws.app.R;
import atws.shared.activity.links.LinksHost;

import control.AllowedFeatures;
import control.Control;

import links.LinkInfo;

import java.util.ArrayList;
import java.util.List;

import utils.CollectionUtils;
import utils.Logger;
import utils.TextJoiner;
import utils.UrlSchemeChecks;

public class PrivateLabelMenuFilter extends LinksNavMenuLogic {
    /**
     * Reused buffer that setLinks clears and refills on each call; the base class receives this
     * same list instance.
     */
    public final List<LinkInfo> filteredItems = new ArrayList<LinkInfo>();

    @Override
    public boolean isLinksEnabled() {
        return true;
    }

    @Override
    public void addLinks(final List<LinkInfo> links) {
        // In CN builds only the first link passing isValidPhone is removed; findIndex returns -1
        // when none matches.
        if (AllowedFeatures.isCnBuild()) {
            int index = CollectionUtils.findIndex(links, (LinkInfo link) -> isValidPhone(link));
            if (index > -1) {
                links.remove(index);
            }
        }

        super.addLinks(links);
    }

    @Override
    public void openLink(final Context context, final LinkInfo link) {
        // Links that are null or have a blank value are ignored, and so are links that are neither
        // URL nor phone.
        if (link != null && !StringUtils.isBlank(link.getValue())) {
            if (link.isUrl()) {
                super.openLink(context, link);
            } else if (link.isPhone()) {
                dialPhone(link.getValue());
            }
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. Any failure to start it is
     * logged and shown as a toast with the application context.
     */
    public final void dialPhone(final String phone) {
        try {
            Uri number = Uri.fromParts("tel", phone, null);
            Intent intent = new Intent(Intent.ACTION_DIAL, number);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForLink(intent);
        } catch (Exception e) {
            Logger.logErrorWithCause("Activity to make a call could not be created", e);
            String errorMessage = AndroidResources.getString(R.string.FAILED_TO_CALL) + " " + phone;
            Toast.makeText(AppFacade.getPlatformAccess().getContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isValidPhone(final LinkInfo link) {
        return UrlSchemeChecks.isAutoHelpUrl(link.getValue());
    }

    @Override
    public void requestLinks() {
        // Any other link type falls back to the base request.
        if (StringUtils.isEqualObject(linksType, "private_label")) {
            Control.getInstance().requestPrivateLabelInfo(new PositionsCallback() {
                @Override
                public void onPositions(final List positions, final List favorites) {
                    Logger.logDebug(TextJoiner.concat5("requestPrivateLabelInfo.OK: ", "links=",
                                                        positions != null && !positions.isEmpty() ? positions : "empty list",
                                                        "phones=",
                                                        favorites != null && !favorites.isEmpty() ? favorites : "empty list"));
                    // favorites arrive as phones and are placed first, before positions; the merge
                    // runs through runOnUi.
                    runDeferred(PrivateLabelMenuFilter.this, () -> deliverLinks(favorites, positions));
                }

                public final void deliverLinks(final List phones, final List positions) {
                    List<LinkInfo> newItems = new ArrayList();
                    if (phones != null) {
                        newItems.addAll(phones);
                    }
                    if (positions != null) {
                        newItems.addAll(positions);
                    }
                    addLinks(newItems);
                }

                @Override
                public void onError(final String errorMsg) {
                    Logger.logWarning("requestPrivateLabelInfo.failed: " + errorMsg);
                    // On error addLinks still runs, with an empty list.
                    runDeferred(PrivateLabelMenuFilter.this, () -> addLinks(new ArrayList<LinkInfo>()));
                }
            });
        } else {
            super.requestLinks();
        }
    }

    public static void runDeferred(final PrivateLabelMenuFilter runner, final Runnable job) {
        runner.runOnUi(job);
    }

    @Override
    public void setLinks(final List<LinkInfo> items) {
        LinksHost lHost = getCallback();
        // With no host, or an inactive links view, separators are removed, for example [A, SEP, B,
        // SEP] becomes [A, B]; an active view gets the list unchanged.
        if (lHost == null || !lHost.isLinksViewActive()) {
            filteredItems.clear();
            if (!items.isEmpty()) {
                filteredItems.addAll(items);
            }

            if (filteredItems.indexOf(LinkInfo.SEPARATOR) >= 0) {
                int index = 0;
                while ((index = filteredItems.indexOf(LinkInfo.SEPARATOR)) >= 0) {
                    filteredItems.remove(index);
                }
            }
            super.setLinks(filteredItems);
        } else {
            super.setLinks(items);
        }
    }
}
