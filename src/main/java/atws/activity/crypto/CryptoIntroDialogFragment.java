/*
 * Builds the crypto introduction dialog and reports its life cycle to a host activity that
 * implements IHomePageNavigationActivity. The host is told when the dialog is shown on resume,
 * when it is dismissed by close or by following the learn-more link, and is asked to open the
 * crypto watchlist section. In paper mode the default region is shown and the live-mode label is
 * hidden. The learn-more link becomes usable only after LinksCache returns a LEARN_MORE_CRYPTO
 * link; it is then shown on the UI thread, and a click sends its URL through BaseClient.sendSso.
 */
package atws.activity.crypto;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import resources.StringResources;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import atws.shared.app.BaseClient;
import atws.shared.msg.BaseCryptoIntroDialogFragment;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.LinksCache;

import java.util.Map;

import utils.SmartLogger;

public class CryptoIntroDialogFragment extends BaseCryptoIntroDialogFragment {
    @Override
    public String getLogTag() {
        return "CryptoIntroDialogFragment";
    }

    @Override
    public DialogFragment createDialog() {
        // The fragment itself serves as the dialog.
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        // Runs on every resume, not only the first, so the host can be told more than once.
        if (activity instanceof IHomePageNavigationActivity) {
            ((IHomePageNavigationActivity) activity).onCryptoIntroShown();
        }
    }

    @Override
    public String getDialogTag() {
        return "CryptoIntroDialogFragment";
    }

    @Override
    public View onCreateViewGuarded2(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not resolved against a
        // container.
        final View view = inflater.inflate(LayoutIds.cryptoIntroDialog, null);
        // Captured once at view creation; every click handler below uses this same activity
        // reference.
        FragmentActivity activity = getActivity();

        view.findViewById(ViewIds.closeButton).setOnClickListener(v -> onCloseClick(activity, v));

        if (Control.isPaperMode()) {
            TextView currentRegionView = view.findViewById(ViewIds.currentRegion);
            currentRegionView.setVisibility(View.VISIBLE);
            currentRegionView.setText(Control.getDefaultRegion());

            view.findViewById(ViewIds.liveModeLabel).setVisibility(View.GONE);
        }

        TextView descrBccServer = view.findViewById(ViewIds.description);
        descrBccServer.setText(StringResources.format(StringIds.cryptoIntroDescription, "${companyNameShort}"));

        View watchlistButton = view.findViewById(ViewIds.watchlistButton);
        // INVISIBLE keeps the button's space in the layout for non-client users. The click
        // listener is attached either way.
        watchlistButton.setVisibility(
                BaseClient.getInstance().isClientUser() ? View.VISIBLE : View.INVISIBLE);
        watchlistButton.setOnClickListener(v -> onWatchlistClick(activity, v));

        TextView textViewLearnMore = view.findViewById(ViewIds.learnMoreLink);

        LinksCache.getInstance().requestLinks(LinkType.LEARN_MORE_CRYPTO, new LinkAvailabilityListener() {
            @Override
            public void onLinksReceived(Map links) {
                // The links callback may not run on the main thread, so the view update is posted
                // to the UI thread.
                BaseUIUtil.runOnUiThread(() -> showLearnMoreLink(links, textViewLearnMore, activity));
            }

            @Override
            public void onLinksFailed(String str) {
                // On failure only a log entry is written; nothing here makes the learn-more link
                // visible.
                SmartLogger.logError("CryptoIntroDialogFragment: could not get learn_more_crypto link from server, reason: " + str);
            }

            public static void showLearnMoreLink(Map links, TextView textViewLearnMore,
                                                 FragmentActivity activity) {
                LinkInfo linkInfo = LinksCache.findLinks(LinkType.LEARN_MORE_CRYPTO, links);
                // With no matching link, the view is left as inflated and gets no click handler.
                if (linkInfo != null) {
                    final String link = linkInfo.getUrl();
                    textViewLearnMore.setVisibility(View.VISIBLE);
                    textViewLearnMore.setOnClickListener(v -> openLink(activity, link, v));
                }
            }

            public static void openLink(FragmentActivity activity, String link, View v) {
                // Tells the host the intro was dismissed; this method does not call dismiss
                // itself.
                if (activity instanceof IHomePageNavigationActivity) {
                    ((IHomePageNavigationActivity) activity).onCryptoIntroDismissed();
                }

                BaseClient.getInstance().sendSso(link);
            }
        });

        return view;
    }

    public final void onCloseClick(FragmentActivity activity, View view) {
        // The dialog is dismissed before the host is notified.
        dismiss();

        if (activity instanceof IHomePageNavigationActivity) {
            ((IHomePageNavigationActivity) activity).onCryptoIntroDismissed();
        }
    }

    public final void onWatchlistClick(FragmentActivity activity, View view) {
        // Dismisses first, then asks the host to open the crypto watchlist section of the
        // homepage.
        dismiss();

        if (activity instanceof IHomePageNavigationActivity) {
            ((IHomePageNavigationActivity) activity).openHomepageSection(IHomePageNavigationActivity.HomepageSection.CryptoWatchlist);
        }
    }
}
