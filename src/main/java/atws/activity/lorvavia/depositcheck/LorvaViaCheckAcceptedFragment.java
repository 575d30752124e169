/*
 * Shows the screen for an accepted check deposit. It reuses the details fragment as its base but
 * inflates its own layout, which holds a success icon and a done button that leaves the screen
 * through a back press.
 */
package atws.activity.lorvavia.depositcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

public class LorvaViaCheckAcceptedFragment extends LorvaViaCheckDetailsFragment {
  public static LorvaViaCheckAcceptedFragment newInstance() {
    return new LorvaViaCheckAcceptedFragment();
  }

  @Override
  public int getTitleRes() {
    return R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE;
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.lorvavia_check_accepted_fragment, container, false);

    ImageView imageView = view.findViewById(R.id.resultImageView);
    imageView.setImageResource(LorvaViaAlertFragment.getSuccessIcon());

    // A tint resource of zero means no tint, so in that case the icon keeps its own colors.
    int tintRes = LorvaViaAlertFragment.getSuccessTint();
    if (tintRes != 0) {
      imageView.setImageTintList(BaseUIUtil.getThemeColorStateList(imageView.getContext(), tintRes));
    }

    view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Done performs a back press on the host activity, so the activity's normal back handling
        // decides where the user lands.
        getActivity().onBackPressed();
      }
    });

    return view;
  }

  @Override
  public String getSubscriptionName() {
    return "LorvaViaCheckAcceptedFragment";
  }
}
