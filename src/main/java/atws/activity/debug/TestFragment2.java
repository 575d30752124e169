/*
 * Shows the same watchlist tooltip from five buttons to test tooltip placement. Each button
 * anchors the tooltip to itself with a different Gravity combination. Every click casts the host
 * activity to BaseActivity and calls showTooltip with a TextTooltip that uses rectangular
 * highlighting and TooltipType.DUMMY.
 */
package atws.activity.debug;

import resources.StringResources;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.ui.tooltip.TooltipType;

public class TestFragment2 extends BaseFragment {

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listeners below differ only in the gravity passed to TextTooltip. Their title and
        // message come from the same two string resources.
        View v = inflater.inflate(R.layout.test2, container, false);

        // The host activity must be a BaseActivity, or the cast throws on the first tap. This
        // button uses START with TOP.
        v.findViewById(R.id.leftBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) getActivity()).showTooltip(
                        new TextTooltip(getActivity(), StringResources.getString(R.string.WATCHLIST_LIBRARY), StringResources
                                .getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.START | Gravity.TOP,
                                TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false),
                        view
                );
            }
        });

        // START with BOTTOM, whereas the button above uses START with TOP.
        v.findViewById(R.id.leftAboveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) getActivity()).showTooltip(
                        new TextTooltip(getActivity(), StringResources.getString(R.string.WATCHLIST_LIBRARY), StringResources
                                .getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.START | Gravity.BOTTOM,
                                TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false),
                        view
                );
            }
        });

        // CENTER_HORIZONTAL with BOTTOM, the centred counterpart of the left-above button.
        v.findViewById(R.id.centerAboveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) getActivity()).showTooltip(
                        new TextTooltip(getActivity(), StringResources.getString(R.string.WATCHLIST_LIBRARY), StringResources
                                .getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                                TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false),
                        view
                );
            }
        });

        // CENTER_HORIZONTAL with TOP, the centred counterpart of the left-below button.
        v.findViewById(R.id.centerBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) getActivity()).showTooltip(
                        new TextTooltip(getActivity(), StringResources.getString(R.string.WATCHLIST_LIBRARY), StringResources
                                .getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                                TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false),
                        view
                );
            }
        });

        // END with TOP. No button uses the END with BOTTOM combination.
        v.findViewById(R.id.rightBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) getActivity()).showTooltip(
                        new TextTooltip(getActivity(), StringResources.getString(R.string.WATCHLIST_LIBRARY), StringResources
                                .getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.END | Gravity.TOP,
                                TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false),
                        view
                );
            }
        });

        return v;
    }

    @Override
    public String toString() {
        return "Tooltips";
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... optionalData) {
        // No subscription is needed, since the screen only reacts to clicks.
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    public String getSubscriptionName() {
        return "TestFragment2";
    }
}
