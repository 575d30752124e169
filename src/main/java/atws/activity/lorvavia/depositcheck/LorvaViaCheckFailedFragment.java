/*
 * Shows a failed-deposit screen: a title and message, an error-tinted cancel icon, an optional
 * bitmap of the check, and a list of reasons passed in through the arguments. The bitmap can be
 * supplied through setResultBitmap before or after the view exists; it is stored in a field and
 * pushed to the image views whenever they are present. clearRootView drops the view references,
 * which stops further pushes, and onReleaseResources drops the bitmap. The done button leaves the
 * screen through the activity's back handling.
 */
package atws.activity.lorvavia.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

public class LorvaViaCheckFailedFragment extends LorvaViaBaseFragment {
    private static final String KEY_REASONS = "LorvaViaCheckFailedFragment.reasons";

    public Bitmap resultBitmap;
    public ImageView checkImageView;
    public ImageView resultImageView;

    /**
     * Binds each reason string to one row of the platform's single-line list item layout, using
     * its text1 view; the row count is the array length.
     */
    public static class ReasonsAdapter extends RecyclerView.Adapter {
        public static class ReasonViewHolder extends RecyclerView.ViewHolder {

            public final TextView textView;

            public ReasonViewHolder(View itemView) {
                super(itemView);
                this.textView = (TextView) itemView.findViewById(android.R.id.text1);
            }
        }

        public final LayoutInflater inflater;
        public final String[] reasons;

        public ReasonsAdapter(Context context, String[] reasons) {
            super();
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.reasons = reasons;
        }

        @Override
        public ReasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            return new ReasonViewHolder(rootView);
        }

        public void bindReason(ReasonViewHolder holderView, int position) {
            holderView.textView.setText(reasons[position]);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindReason((ReasonViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return reasons.length;
        }
    }

    public static LorvaViaCheckFailedFragment newInstance(String[] reasons) {
        LorvaViaCheckFailedFragment fragment = new LorvaViaCheckFailedFragment();
        Bundle args = new Bundle();
        args.putStringArray(KEY_REASONS, reasons);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The icon and the check image are shown together when a bitmap is present and hidden together
     * otherwise; GONE lets the layout close the gap. Both image views must already be set, so
     * setResultBitmap checks for a view first.
     */
    public final void updateImages() {
        if (resultBitmap != null) {
            resultImageView.setVisibility(View.VISIBLE);
            checkImageView.setImageBitmap(resultBitmap);
            checkImageView.setVisibility(View.VISIBLE);
        } else {
            resultImageView.setVisibility(View.GONE);
            checkImageView.setImageBitmap(null);
            checkImageView.setVisibility(View.GONE);
        }

    }

    public void setResultBitmap(Bitmap bitmap) {
        resultBitmap = bitmap;
        // Without a view yet, the bitmap waits in the field and createContentView applies it
        // through updateImages.
        if (checkImageView != null) {
            updateImages();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.lorvavia_check_failed_fragment, container, false);

        ((TextView) view.findViewById(R.id.titleTextView)).setText(R.string.LORVAVIA_DEPOSITCHECK_FAILED_TITLE);
        ((TextView) view.findViewById(R.id.messageTextView)).setText(R.string.LORVAVIA_DEPOSITCHECK_FAILED_MESSAGE);
        resultImageView = (ImageView) view.findViewById(R.id.resultImageView);
        resultImageView.setImageResource(LorvaViaAlertFragment.getCancelIcon());
        // The tint comes from the theme's colorError attribute, so the icon follows the active
        // theme.
        resultImageView.setImageTintList(BaseUIUtil.getThemeColorStateList(resultImageView.getContext(), R.attr.colorError));
        checkImageView = (ImageView) view.findViewById(R.id.checkImageView);
        updateImages();

        RecyclerView reasonRecycler = (RecyclerView) view.findViewById(R.id.reasonRecyclerView);
        // The array comes from newInstance; the adapter keeps this same reference and reads it on
        // each bind and for the count.
        String[] reasons = getArguments().getStringArray(KEY_REASONS);
        reasonRecycler.setAdapter(new ReasonsAdapter(getContext(), reasons));

        (view.findViewById(R.id.doneButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving goes through the activity's back handling rather than removing this
                // fragment directly.
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onReleaseResources() {
        super.onReleaseResources();
        resultBitmap = null;
    }

    @Override
    public void clearRootView() {
        super.clearRootView();
        resultImageView = null;
        checkImageView = null;
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCheckFailedFragment";
    }
}
