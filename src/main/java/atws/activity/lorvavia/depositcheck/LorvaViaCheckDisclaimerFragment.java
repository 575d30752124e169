/*
 * Shows disclaimer HTML in a web view, with a button that reports back through a listener. The
 * HTML travels in the fragment arguments built by newInstance and is read back in
 * onCreateGuarded2, so createContentView can use it; the listener lives only in a field and has to
 * be set by the owner.
 */
package atws.activity.lorvavia.depositcheck;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.WebHtmlUtil;

public class LorvaViaCheckDisclaimerFragment extends LorvaViaBaseFragment {

    public String content;
    /**
     * Not kept in the arguments, so a recreated instance has no listener until setListener is
     * called again; the click handler checks for null.
     */
    public ReviewListener listener;

    public interface ReviewListener {
        void onReview();
    }

    private static final String KEY_CONTENT = "LorvaViaCheckDisclaimerFragment.content";

    public static LorvaViaCheckDisclaimerFragment newInstance(String html) {
        LorvaViaCheckDisclaimerFragment fragment = new LorvaViaCheckDisclaimerFragment();
        Bundle args = LorvaViaBaseFragment.createTitleArgs(0);
        args.putString(KEY_CONTENT, html);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleRes() {
        return R.string.DISCLAIMER;
    }

    public void setListener(ReviewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        super.onCreateGuarded2(savedInstanceState);
        content = getArguments().getString(KEY_CONTENT);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Pair<Boolean, View> pair = WebHtmlUtil.inflateWebViewWithParent(inflater, R.layout.lorvavia_check_disclaimer_fragment, container, false);
        View view = pair.second;
        boolean harmonization = pair.first.booleanValue();
        // The web content and the review button are wired only when the helper reports true in the
        // pair's first value; otherwise the inflated view is returned as is.
        if (harmonization) {
            WebView webView = (WebView) view.findViewById(R.id.contentWebView);
            // The HTML gets the theme CSS injected, using the container's context, before it is
            // loaded as base64.
            WebHtmlUtil.loadBase64Html(webView, WebHtmlUtil.injectThemeCss(container.getContext(), content));

            view.findViewById(R.id.reviewButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onReview();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCheckDisclaimerFragment";
    }
}
