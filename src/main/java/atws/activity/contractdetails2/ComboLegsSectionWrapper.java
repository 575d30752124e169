/*
 * Shows the legs of a combo contract as a contract details section: a count of legs in the section
 * title and a table with one row per leg. Legs arrive as one text from the subscription model or
 * from record updates, and parseLegs splits it into rows of words. initTitle must run before
 * bindData, since bindData reads headerView. The legs table is built once onContentInflated has
 * found the table view, from the last text kept in lastLegsText. Record changes redraw the table
 * only when that text differs from the one last seen.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Context;
import android.text.BidiFormatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;

import app.contracts.ContractDescription2;

import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import resources.StringResources;

import app.logging.StringUtils;

import utils.CommonUtils;

public class ComboLegsSectionWrapper extends BaseCdSectionWrapper {
    /**
     * Market data fields this section asks for; returned as its callbacks by createCallbacks.
     */
    public static final FlagSet LEGS_FIELDS = new FlagSet(MarketDataField.tag15, MarketDataField.tag16, MarketDataField.tag51);
    public static CdSectionWrapperId sectionKey2 = CdSectionWrapperId.LEGS;

    public View headerView;
    public TextView legsSumView;
    public LinearLayout legsDetailsView;
    public Button detailsButton;
    public int buyColor;
    public int sellColor;
    /**
     * Last legs text seen, kept so the table can be built once content is inflated and so repeated
     * record updates with the same text are skipped.
     */
    public String lastLegsText;

    public ComboLegsSectionWrapper(ViewGroup parent, ContractDetailsHost host, ContractDescription2 cd) {
      super(sectionKey2.getId(), parent, host, cd, R.layout.contract_details_section_legs, sectionKey2.getCaptionResId());
    }

    @Override
    public FlagSet createCallbacks() {
      return LEGS_FIELDS;
    }

    @Override
    public void bindData(Object model) {
      Activity activity = getHost().getHostActivity();
      buyColor = BaseUIUtil.getThemeColor(activity, R.attr.colorBuy);
      sellColor = BaseUIUtil.getThemeColor(activity, R.attr.colorSell);
      // headerView is set only in initTitle; bindData throws if the title has not been set up yet.
      legsSumView = (TextView)headerView.findViewById(R.id.legs_sum);
      final String legsText = getSubscriptionModel().getLegsText();
      lastLegsText = legsText;
      final List<List<String>> legs = parseLegs(legsText);
      if (legs.size() > 0) {
        if (legsSumView != null) {
          legsSumView.setText(String.valueOf(legs.size()));
        }
      }
    }

    @Override
    public View initTitle(String title) {
      final View titleView = super.initTitle(title);
      final ViewGroup parent = (ViewGroup) titleView.findViewById(R.id.sectionTitleExtraContainer);
      final LayoutInflater inflater = LayoutInflater.from(titleView.getContext());
      // Inflating with the container as root attaches the header there; the returned view is the
      // container, and legs_sum is looked up inside it later.
      headerView = inflater.inflate(R.layout.combo_legs_section_header, parent);

      return titleView;
    }

    @Override
    public void onContentInflated() {
      final View rootView = getRootView();
      legsDetailsView = (LinearLayout) rootView.findViewById(R.id.legs_details_description);
      detailsButton = (Button)rootView.findViewById(R.id.legs_details_button);
      detailsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getHost().onLegsDetailsClicked();
        }
      });

      // Builds the table from the text bindData or an earlier record change stored, as the table
      // view did not exist before this point.
      refreshLegs(parseLegs(lastLegsText));
    }

    @Override
    public void onRecordChangedOnUi(Record record) {
      final String legsText = record.getLegsText();
      // Until content is inflated, updates are ignored and lastLegsText is left as it was, so
      // onContentInflated uses the text from bindData.
      if ((legsDetailsView != null) && !StringUtils.equals(lastLegsText, StringUtils.normalize(legsText))) {
        lastLegsText = legsText;
        final List<List<String>> legs = parseLegs(legsText);
        if (legs.size() > 0) {
          refreshLegs(legs);
        }
      }
    }

  /**
   * An empty list leaves both the count and the existing table as they were.
   */
  public final void refreshLegs(List<List<String>> legs) {
    if (legs.size() > 0) {
      if (legsSumView != null) {
        legsSumView.setText(String.valueOf(legs.size()));
      }
      fillLegsTable(legsDetailsView, legs, buyColor, sellColor);
    }
  }

  /**
   * Splits the text into legs on "<br>" and each leg into words on single spaces; for example "Buy
   * 1 ABC<br>Sell 2 XYZ" gives [[Buy, 1, ABC], [Sell, 2, XYZ]]. A null text gives an empty list.
   */
  public static List<List<String>> parseLegs(String legsText) {
      final List<List<String>> res = new ArrayList<List<String>>();
      if (legsText != null) {
        final String[] legs = legsText.split("<br>");
        if (legs != null) {
          for (String leg: legs) {
            final String[] parts = leg.split(" ");
            if (parts != null) {
              res.add(new ArrayList<String>(Arrays.asList(parts)));
            }
          }
        }
      }
      return res;
    }

    /**
     * Removes every old row first, so each call replaces the table. Each leg fills only as many
     * text views as both the row layout and the leg have; with three views and two words, the
     * third view keeps its layout state. A word equal to Buy or Sell, in English or the localized
     * string, ignoring case, gets the buy or sell colour. The underlying and index cells are
     * wrapped for bidirectional text so they display correctly in right-to-left layouts.
     */
    public static void fillLegsTable(ViewGroup parent, List<List<String>> legs, int buyColor, int sellColor) {
      if (parent != null && legs != null) {
        final Context ctx = parent.getContext();
        parent.removeAllViews();

        for (List<String> leg : legs) {
          final LinearLayout legsDetailsRaw = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.combo_legs_details, parent, false);
          final int childCount = Math.min(legsDetailsRaw.getChildCount(), leg.size());
          for (int i = 0; i < childCount; i++) {
            final AdjustableTextView textView = (AdjustableTextView) legsDetailsRaw.getChildAt(i);
            final String s = leg.get(i);
            CharSequence text = s;
            if (CommonUtils.equalsIgnoreCase(s, "Buy") || CommonUtils.equalsIgnoreCase(s, StringResources.getString(R.string.BUY))) {
              textView.setTextColor(buyColor);
            } else if (CommonUtils.equalsIgnoreCase(s, "Sell") || CommonUtils.equalsIgnoreCase(s, StringResources.getString(R.string.SELL))) {
              textView.setTextColor(sellColor);
            }
            if (textView.getId() == R.id.legs_underlying) {
              text = BaseUIUtil.wrapWithBidi(s);
            } else if (textView.getId() == R.id.legs_index) {
              text = BidiFormatter.getInstance().unicodeWrap(s);
            }
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
          }
          parent.addView(legsDetailsRaw);
        }
      }
    }
}
