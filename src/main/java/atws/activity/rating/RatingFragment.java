/*
 * Shows the app-rating prompt. A tap on the text's link sends feedback. The rate button logs a
 * "RATE" feedback action and opens the app-market link in the browser. No data subscription is
 * used.
 */
package atws.activity.rating;

import app.attrs.Client;

import app.intro.FeedbackHelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

public class RatingFragment extends BaseFragment {

    @Override
    public String getSubscriptionName() {
        return "RatingFragment";
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.rating, container, false);

        LinkTextView text = result.findViewById(R.id.ratingTextView);
        // The layout's plain text is re-parsed into spans so that markup in the string renders as
        // styled text and links.
        text.setText(BaseUIUtil.toSpannedText(text.getText().toString()), TextView.BufferType.SPANNABLE);

        // Runs openMarketLink, which calls FeedbackHelper.sendFeedback with the view's context.
        text.setPreClickAction(() -> openMarketLink(text), true);

        View ratingButton = result.findViewById(R.id.ratingButton);
        ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackHelper.logFeedbackAction("RATE");
                String link = BaseUIUtil.getMarketLink(getContext());
                // Without a market link nothing opens; only an error is logged.
                if (link != null) {
                    Client.getInstance2().launchBrowserUrl(link, true);
                } else {
                    CommonUtils2.logError("Unable to open app market! " + link);
                }
            }
        });

        // Runs each time the view is created, including after recreation.
        FeedbackHelper.scheduleRatingsSolicitation(null);

        return result;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey bindKey, Object... controllerIds) {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    public static void openMarketLink(LinkTextView linkTextView) {
        FeedbackHelper.sendFeedback(linkTextView.getContext());
    }

}
