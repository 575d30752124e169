/*
 * Builds a non-cancelable alert dialog that shows an advisors message for a profile name, first
 * with plain link names and then, once shown, with HTML links. create inflates the layout, fills
 * the note and the message from the bundle built by createBundle, and installs a show listener. On
 * show, the links cache is asked for two link types, and its reply rewrites the message on the UI
 * thread, adding an anchor for each link it found. Dismissing the dialog, by OK or by back, runs
 * the feature intro check for the activity's intent.
 */
package atws.shared.ui;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import resources.StringResources;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import atws.shared.app.BaseAlertDialog;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.FeatureIntroManager;
import atws.shared.util.BaseUIUtil;

import control.LinksCache;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import java.util.Map;
import java.util.Set;

import utils.CommonUtils;

public class InteractiveAdvisorsDialog extends BaseAlertDialog {

    /**
     * Inflated in the constructor; create reads it to reach the note and message views.
     */
    public View contentView;

    public InteractiveAdvisorsDialog(final Activity activity) {
        super(activity);
        final LayoutInflater li = getLayoutInflater();
        // Uses getLayoutId, so a subclass can swap the layout before any view lookup.
        contentView = li.inflate(getLayoutId(), null);
        setView(contentView);

        // Back is still handled, because onBackPressed dismisses explicitly.
        setCancelable(false);
        setButton(DialogInterface.BUTTON_POSITIVE, StringResources.getString(StringIds.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whether it comes from the OK button or from back.
                FeatureIntroManager.instance.checkFeatureIntro(activity, activity.getIntent());
            }
        });

    }

    @Override
    public View getContentView() {
        return contentView;
    }

    public int getLayoutId() {
        return LayoutIds.interactiveAdvisorsDialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Dismiss follows super, so back closes the dialog even though it is not cancelable.
        dismiss();
    }

    /**
     * The key written here is the one that create and the show listener read back.
     */
    public static Bundle createBundle(String profileName) {
        Bundle b = new Bundle();
        b.putString("INTERACTIVE_ADVISORS_TITLE", profileName);
        return b;
    }


    public static Dialog create(final Activity activity, Bundle args)
    {
        InteractiveAdvisorsDialog dialog = new InteractiveAdvisorsDialog(activity);

        ((TextView)dialog.getContentView().findViewById(ViewIds.accountPartitionNote)).setText("(" + StringResources.getString(StringIds.accountPartition)+")");
        final TextView messageTV = (TextView)dialog.getContentView().findViewById(ViewIds.messageText);
        // Until links arrive, the two link slots hold plain names, with two HTML line breaks
        // passed as the separator argument.
        messageTV.setText(BaseUIUtil.htmlToSpanned(StringResources.formatString(StringIds.interactiveAdvisorsMessage,
                        args.getString("INTERACTIVE_ADVISORS_TITLE"), "<br/><br/>", StringResources.getString(StringIds.accountPartition),
                        StringResources.getString(StringIds.investorsMarketplace))), TextView.BufferType.SPANNABLE);

        setShowListener(dialog, messageTV, args);
        return dialog;
    }

    public static void setShowListener(Dialog dialog, final TextView messageTV, final Bundle args) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // Both links are requested together, and one listener handles the reply.
                Set linkTypes = ObjectSets.setOfTwo(LinkType.INVESTORS_MARKETPLACE, LinkType.ACCOUNT_PARTITION);
                LinkAvailabilityListener listener = new LinkAvailabilityListener() {
                    @Override
                    public void onError(String errMsg) {
                        CommonUtils.logError( "getting Investors' Marketplace link and Account Partition link failed due to " + errMsg);
                    }

                    @Override
                    public void onLinksAvailable(final Map linksMap) {
                        // The reply is moved to the UI thread before the text view is touched.
                        BaseTwsPlatform.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null map leaves the plain-text message in place.
                                if (linksMap == null) return;

                                String ampName =  StringResources.getString(StringIds.investorsMarketplace);
                                String mpName = StringResources.getString(StringIds.accountPartition);

                                String mpLink =  mpName;
                                String ampLink = ampName;

                                // Each name falls back to plain text when its link is missing, so
                                // a single found link still gets its anchor.
                                LinkInfo li = LinksCache.findFirstLink(LinkType.INVESTORS_MARKETPLACE.getKey(), linksMap);
                                if (li != null) {
                                    ampLink = "<a href=\"" + li.getUrl() + "\">" + StringResources.getString(StringIds.investorsMarketplace) + "</a>";
                                }

                                li = LinksCache.findFirstLink(LinkType.ACCOUNT_PARTITION.getKey(), linksMap);
                                if (li != null) {
                                    mpLink = "<a href=\"" + li.getUrl() + "\">" + StringResources.getString(StringIds.accountPartition) + "</a>";
                                }


                                // LinkMovementMethod makes the anchors respond to taps; without it
                                // the link spans would only be drawn.
                                messageTV.setClickable(true);
                                messageTV.setText(BaseUIUtil.htmlToSpanned(StringResources.formatString(StringIds.interactiveAdvisorsMessage,
                                        args.getString("INTERACTIVE_ADVISORS_TITLE"), "<br/><br/>", mpLink, ampLink)),
                                        TextView.BufferType.SPANNABLE);
                                messageTV.setMovementMethod(LinkMovementMethod.getInstance());

                            }
                        });
                    }
                };
                // Requested on each show, not once at construction.
                LinksCache.getInstance().requestMissingLinks(linkTypes, listener);
            }
        });
    }

}
