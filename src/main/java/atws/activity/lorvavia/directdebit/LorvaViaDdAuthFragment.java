/*
 * Shows one direct-debit authorization for an account: the DirectDebitAuthRequest passed to
 * setController supplies the amount, bank, info and date texts, the description, which of the deny
 * and authorize buttons appear, and the related requests listed through the base class's
 * RecyclerView. The view may be created before or after setController; whichever comes second runs
 * updateViews, and without a controller the root view stays hidden. Button taps report the
 * controller's data id to the listener, which must implement AuthListener because getListener is
 * cast to it; list item taps are not forwarded, since isClickEnabled returns false.
 */
package atws.activity.lorvavia.directdebit;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import resources.StringResources;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import ddmodel.DirectDebitAuthRequest;

import utils.DateUtils2;

public class LorvaViaDdAuthFragment
        extends LorvaViaDdRequestsFragment<LorvaViaDdAuthFragment.AuthListener, DirectDebitAuthRequest>
{
    private TextView amountTextView;
    private TextView bankTextView;
    private TextView infoTextView;
    private TextView dateTextView;
    private TextView descriptionTextView;
    private View authorizeButton;
    private View denyButton;
    private View requestsSeparator;
    private View requestsTitleTextView;
    private RecyclerView requestRecyclerView;
    private DirectDebitAuthRequest controller;
    private View updatingProgressBar;

    public interface AuthListener extends RequestsListener {
        void onHelp();
        void onDeny(long dataId);
        void onAuthorize(long dataId);
    }

    public static LorvaViaDdAuthFragment newInstance(String accId) {
        LorvaViaDdAuthFragment f = new LorvaViaDdAuthFragment();
        Bundle args = new Bundle();
        args.putString("accountId", accId);
        f.setArguments(args);
        return f;
    }

    /**
     * Needs a non-null controller and inflated views. Colors come from the current theme's
     * negative, positive and secondary_text attributes and are handed to the controller, which
     * builds the styled texts.
     */
    private void updateViews() {
        int errorColor = BaseUIUtil.getThemeColor(infoTextView.getContext(), R.attr.negative);
        int okColor = BaseUIUtil.getThemeColor(infoTextView.getContext(), R.attr.positive);
        int grayColor = BaseUIUtil.getThemeColor(infoTextView.getContext(), R.attr.secondary_text);
        amountTextView.setText(controller.getAmountText(okColor, grayColor));
        bankTextView.setText(controller.getBankText(grayColor));
        infoTextView.setText(controller.getInfoText(errorColor, grayColor));
        dateTextView.setText(controller.getDateText());
        // While updating, only the texts and a progress bar show; the description, both buttons
        // and the requests header are hidden.
        if (controller.isUpdating()) {
            descriptionTextView.setVisibility(View.GONE);
            denyButton.setVisibility(View.GONE);
            authorizeButton.setVisibility(View.GONE);
            // Checked for null because findViewById returns null when the inflated layout lacks
            // that id.
            if (requestsSeparator != null) requestsSeparator.setVisibility(View.GONE);
            requestsTitleTextView.setVisibility(View.GONE);
            updatingProgressBar.setVisibility(View.VISIBLE);
        } else {
            descriptionTextView.setVisibility(View.VISIBLE);
            if (controller.isUpdateRequired()) {
                descriptionTextView.setText(R.string.LORVAVIA_DIRECTDEBIT_UPDATE_REQUIRED_DESC);
            } else {
                // The enabled-until date is passed into the template together with literal <b> and
                // </b> tags as format arguments, and Html.fromHtml turns those tags into bold
                // spans.
                CharSequence enbUntilStr = DateUtils2.formatDateTime(controller.getEnabledUntil());
                String tmpl = StringResources.getString(R.string.LORVAVIA_DIRECTDEBIT_UPDATE_POSSIBLE_DESC2, enbUntilStr, "<b>", "</b>");
                Spanned spanned = Html.fromHtml(tmpl);
                descriptionTextView.setText(spanned);
            }
            // Deny and authorize depend on separate flags, so both, one or neither may show.
            BaseUIUtil.setVisibleOrGone(denyButton, controller.isDenyAvailable());
            BaseUIUtil.setVisibleOrGone(authorizeButton, controller.isUpdateRequired());
            updatingProgressBar.setVisibility(View.GONE);
            // The requests header appears only when the controller holds at least one request; the
            // list contents themselves are set in setController.
            if (controller.getRequests().length > 0) {
                if (requestsSeparator != null) requestsSeparator.setVisibility(View.VISIBLE);
                requestsTitleTextView.setVisibility(View.VISIBLE);
            } else {
                if (requestsSeparator != null) requestsSeparator.setVisibility(View.GONE);
                requestsTitleTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getTitleRes() {
        // The _P title needs a controller with at least one request; no controller or an empty
        // array gives the _S title.
        return controller != null && controller.getRequests().length > 0 ? R.string.LORVAVIA_DIRECTDEBIT_AUTH_TITLE_P : R.string.LORVAVIA_DIRECTDEBIT_AUTH_TITLE_S;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        super.onCreateGuarded2(savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_directdebit_auth_fragment, container, false);
        requestsSeparator = view.findViewById(R.id.requestsSeparator);
        requestsTitleTextView = view.findViewById(R.id.requestsTitleTextView);
        requestRecyclerView = (RecyclerView) view.findViewById(R.id.requestRecyclerView);
        updatingProgressBar = view.findViewById(R.id.updatingProgressBar);

        amountTextView = (TextView) view.findViewById(R.id.amountTextView);
        bankTextView = (TextView) view.findViewById(R.id.bankTextView);
        dateTextView = (TextView) view.findViewById(R.id.dateTextView);
        infoTextView = (TextView) view.findViewById(R.id.infoTextView);
        descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);

        String accId = getArguments().getString("accountId");
        TextView at = (TextView)view.findViewById(R.id.accountTextView);
        at.setText(accId);

        view.findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                if (getListener() != null)
                    ((AuthListener) getListener()).onHelp();
            }
        });
        denyButton = view.findViewById(R.id.denyButton);
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                // Taps before a controller is set are ignored.
                if (getListener() != null && controller != null)
                    ((AuthListener) getListener()).onDeny(controller.getDataId());
            }
        });
        authorizeButton = view.findViewById(R.id.authorizeButton);
        authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                if (getListener() != null && controller != null)
                    ((AuthListener) getListener()).onAuthorize(controller.getDataId());
            }
        });

        // If setController already ran, fill the views now; otherwise keep the view hidden until a
        // controller arrives.
        if (controller != null) {
            updateViews();
        } else {
            view.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public RecyclerView getRecyclerView() {
        return requestRecyclerView;
    }

    @Override
    public boolean isClickEnabled() {
        return false;
    }

    public void setController(DirectDebitAuthRequest controller) {
        this.controller = controller;
        View rootView = getView();
        if (this.controller == null) {
            if (rootView != null)
                rootView.setVisibility(View.GONE);
        } else {
            if (this.controller.isUpdating()) {
                // While updating, the list gets an empty array, matching the hidden requests
                // header in updateViews.
                super.setRequests(new DirectDebitAuthRequest[0]);
            } else {
                super.setRequests(this.controller.getRequests());
            }

            // Without a view yet, createContentView fills the texts later.
            if (rootView != null) {
                rootView.setVisibility(View.VISIBLE);
                updateViews();
            }
        }
        // The title is refreshed even without a view, because getTitleRes depends on the
        // controller's request count.
        Activity activity = getActivity();
        if (activity != null)
            activity.setTitle(getTitleRes());
    }

    @Override
    public String getLogTag() {
        return "LorvaViaDdAuthFragment";
    }
}
