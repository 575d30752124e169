/*
 * Shows one bulletin at a time in a WebView, with previous and next navigation and a position
 * header, all driven by the shared BulletinsMessageHandler taken from the app facade. On resume
 * the fragment registers itself as that handler's view listener, picks either the handler's start
 * bulletin or the one whose order id was kept, and renders it through onBulletinChanged. Each
 * bulletin shown is posted to a main-thread Handler with a 500 ms delay and passed back to the
 * message handler, but only while bulletinHandlingEnabled is set. onRefreshed cancels pending
 * posts and detaches the listener. The current order id is kept in a field, in the fragment
 * arguments and in the saved-state bundle, so the same bulletin reopens after recreation.
 */
package atws.activity.bulletin;

import app.bulletin.BulletinViewListener;

import app.nav.AppFacade;

import app.session.Bulletin;

import resources.StringResources;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.SharedFacade;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.ui.Dismissible;
import atws.shared.util.WebHtmlUtil;

public class BulletinDetailsFragment extends BaseFragment implements BaseFragmentHost, BulletinViewListener {
    public Button prevButton, nextButton;
    public WebView webView;
    public TextView countIndexText;
    public BulletinsMessageHandler messageHandler;
    /**
     * Main-looper handler that treats every message it receives as carrying a Bulletin in obj;
     * scheduleBulletinHandling posts those messages with a delay.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bulletin bulletin = (Bulletin) msg.obj;
            messageHandler.handleBulletin(bulletin);
        }
    };
    /**
     * -1 means no specific bulletin is chosen, and onResumeGuarded then asks the handler for its
     * start bulletin instead of looking one up by id.
     */
    public int orderId = -1;
    /**
     * Window-background CSS, injected only into bodies that carry no styling of their own (see
     * getBodyStyle).
     */
    public String defaultStyle;
    /**
     * Gates scheduleBulletinHandling. It is set on resume and by onLoadingChanged, and cleared by
     * onRefreshed.
     */
    public boolean bulletinHandlingEnabled;
    public Dismissible parentDialog;
    public View noBulletinText;
    public View warningImage;

    /**
     * Sends every link tapped inside a bulletin to sendSso on the shared client and returns true,
     * so the WebView itself never navigates to it.
     */
    public static class BulletinWebViewClient extends WebViewClient {

        public BulletinWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            SharedFacade.getClient().sendSso(url);
            return true;
        }
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();

        // Prefers cached copies and goes to the network only when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new BulletinWebViewClient());
    }

    /**
     * On the last bulletin Next acts as Done and closes the hosting dialog; with no dialog set,
     * the tap does nothing.
     */
    private void onNextClick(View v) {
        if (messageHandler.hasNext()) {
            messageHandler.navigate(BulletinsMessageHandler.Action.NEXT);
        } else if (parentDialog != null) {
            parentDialog.dismiss();
        }
    }

    private void onPrevClick(View v) {
        messageHandler.navigate(BulletinsMessageHandler.Action.PREVIOUS);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // pair.first tells whether a WebView could be inflated; when it is false every view field
        // stays null, and onBulletinChanged then does nothing because it checks webView.
        Pair<Boolean, View> pair = WebHtmlUtil.inflateWebViewWithParent(inflater, R.layout.bulletin_details, container, false);
        View root = pair.second;

        messageHandler = AppFacade.getTradingIntents().getBulletinsModule().getHandlers().getMessageHandler();
        if (pair.first) {
            defaultStyle = WebHtmlUtil.getWindowBackgroundCss(getContext());
            prevButton = root.findViewById(R.id.prev_button);
            nextButton = root.findViewById(R.id.next_button);

            webView = root.findViewById(R.id.bulletin_web_view);

            nextButton.setOnClickListener(this::onNextClick);
            prevButton.setOnClickListener(this::onPrevClick);

            countIndexText = root.findViewById(R.id.bulletin_count_index);

            noBulletinText = root.findViewById(R.id.no_bulletin_text);
            warningImage = root.findViewById(R.id.warning_image);

            setupWebView();

            // A restored id wins over the arguments, and it is reset to -1 in the bundle so the
            // same bundle is not read twice.
            if (savedState != null) {
                orderId = savedState.getInt("atws.act.order.orderId", -1);
                savedState.putInt("atws.act.order.orderId", -1);
            }
            // Arguments are read only when nothing was restored and the handler currently has a
            // selection.
            if (orderId == -1 && messageHandler.hasSelection()) {
                Bundle args = getArguments();
                orderId = args != null ? args.getInt("atws.act.order.orderId", -1) : -1;
            }
        }

        return root;
    }

    // don't create anything in this fragment
    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    @Override
    public void onRefreshed() {
        super.onRefreshed();
        // Drops any pending delayed bulletin and detaches from the handler, so no callbacks arrive
        // until onResumeGuarded registers the fragment again.
        handler.removeMessages(1);
        messageHandler.setViewListener(null);
        bulletinHandlingEnabled = false;
    }

    @Override
    public void onLoadingChanged(boolean loadingInProgress) {
        bulletinHandlingEnabled = loadingInProgress;
        // messageHandler is null until createContentView has run, so this guard skips scheduling
        // when the call comes earlier.
        if (loadingInProgress && messageHandler != null) {
            scheduleBulletinHandling(messageHandler.getCurrentBulletin());
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        bulletinHandlingEnabled = true;
        messageHandler.setViewListener(this);
        // For example, a restored orderId of 42 shows getBulletinById(42), while -1 shows
        // getStartBulletin(true).
        if (orderId == -1) {
            onBulletinChanged(messageHandler.getStartBulletin(true));
        } else {
            onBulletinChanged(messageHandler.getBulletinById(orderId));
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        Bulletin bulletin = messageHandler.getCurrentBulletin();
        if (bulletin != null) {
            bundle.putInt("atws.act.order.orderId", bulletin.getOrderId());
        }
    }

    @Override
    public void onBulletinChanged(Bulletin bulletin) {
        // A null webView means the layout without a WebView was inflated, so there is nothing to
        // update.
        if (webView != null) {
            scheduleBulletinHandling(bulletin);

            if (bulletin != null) {
                // The default style is added only to unstyled bodies, RTL direction is then
                // applied, and the HTML is loaded with no base URL.
                String body = WebHtmlUtil.injectHeadContent(bulletin.getBody(), getBodyStyle(bulletin.getBody()));
                webView.loadDataWithBaseURL(null, WebHtmlUtil.applyRtlDirection(body), "text/html", "UTF-8", null);
            }

            int count = messageHandler.getCount();
            if (count > 0) {
                // The handler position is zero-based, so the header shows position + 1; for
                // example, position 2 of 5 fills the title format with 3 and 5.
                countIndexText.setText(String.format(StringResources.getString(R.string.BULLETIN_TITLE), (messageHandler.getPosition() + 1), count));
                noBulletinText.setVisibility(View.GONE);
                warningImage.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
            } else {
                noBulletinText.setVisibility(View.VISIBLE);
                warningImage.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
            }

            // Next stays visible while there is a next bulletin or a dialog to dismiss. Otherwise
            // it becomes INVISIBLE, keeping its space, when bulletins exist, or GONE when there
            // are none.
            nextButton.setVisibility(messageHandler.hasNext() || parentDialog != null ? View.VISIBLE : (count > 0 ? View.INVISIBLE : View.GONE));
            nextButton.setText(StringResources.getString(messageHandler.hasNext() ? R.string.NEXT : R.string.DONE));
            prevButton.setVisibility(messageHandler.hasPrevious() ? View.VISIBLE : (count > 0 ? View.INVISIBLE : View.GONE));
            saveCurrentOrderId();
        }
    }

    public void setParentDialog(Dismissible dialog) {
        parentDialog = dialog;
    }

    /**
     * Returns defaultStyle only when none of the four markers occur in the body, and an empty
     * string otherwise; the substring checks are case-sensitive.
     */
    public String getBodyStyle(String body) {
        String style = "";
        if (body.indexOf("<style") < 0 && body.indexOf("<TABLE style") < 0
                && body.indexOf(" color=") < 0 && body.indexOf(" style=") < 0) {
            style = defaultStyle;
        }
        return style;
    }

    /**
     * Each call queues a new message without removing earlier pending ones; only onRefreshed
     * clears the queue.
     */
    public final void scheduleBulletinHandling(Bulletin bulletin) {
        if (bulletin != null && bulletinHandlingEnabled) {
            final int bulletinViewDelay = 500;
            Message msg = handler.obtainMessage(1, bulletin);
            handler.sendMessageDelayed(msg, bulletinViewDelay);
        }
    }

    /**
     * Keeps orderId in line with the handler's current selection, or resets it to -1 when there is
     * none, and mirrors it into the arguments for recreation.
     */
    public final void saveCurrentOrderId() {
        if (messageHandler.hasSelection()) {
            Bulletin currentBulletin = messageHandler.getCurrentBulletin();
            if (currentBulletin != null) {
                orderId = currentBulletin.getOrderId();
            }
        } else {
            orderId = -1;
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putInt("atws.act.order.orderId", orderId);
        }
    }


    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // The bulletin data comes from the message handler, so this fragment subscribes to
        // nothing.
        return BaseSubscription.EMPTY;
    }

    @Override
    public String getSubscriptionName() {
        return "BulletinDetailsFragment";
    }
}
