/*
 * Lists the scanner types of the instrument named by INSTRUMENT_CODE. Tapping a type starts the
 * activity supplied by the class provider's getUserClass, passing the instrument code, the type
 * code and NEW_SCANNER=true; these are the extras EditFiltersActivity reads to create a new
 * scanner. The list header shows the instrument's display text in the secondary text color,
 * followed by the selection prompt in the accent color. An OK result from that child is passed to
 * this activity's caller, and the activity then finishes.
 */
package atws.activity.scanners;

import app.nav.AppFacade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;

import editfilter.FilterListAdapter;
import editfilter.ScannerFiltersLogic;
import resources.StringResources;
import atws.contract.info.NamedValue;
import atws.contract.info.ScannerFilterGroup;
import atws.contract.info.ScannerLookup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SelectScannerTypeActivity extends BaseActivity {

  @Override
  public void onCreateContent(Bundle savedInstanceState) {
    setContentView(R.layout.scanners_list);
    getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    String instCode = getIntent().getStringExtra("INSTRUMENT_CODE");
    List<ScannerFilterGroup> scnrTypeFilters = ScannerFiltersLogic.getInstance().getInstruments();
    // Uses the same instrument list and lookup that EditFiltersActivity uses for a new scanner, so
    // both resolve the same group.
    int instrIdx = ScannerLookup.findIndex(scnrTypeFilters, instCode);
    ScannerFilterGroup instr = scnrTypeFilters.get(instrIdx);

    final ListView list = (ListView) findViewById(R.id.scanners_list);
    // The primary list of the group holds its scanner types.
    list.setAdapter(new ScannerTypeAdapter(instr.getPrimaryList(), this));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View listItem, int pos, long id) {
        // The adapter wraps the header, so the clicked position maps directly to a scanner type.
        NamedValue scnrType = (NamedValue) list.getAdapter().getItem(pos);
        Intent intent = new Intent(SelectScannerTypeActivity.this, AppFacade.instance().getClassProvider().getUserClass());
        intent.putExtra("INSTRUMENT_CODE", instr.getName());
        intent.putExtra("SCANNER_TYPE_CODE", scnrType.getName());
        intent.putExtra("NEW_SCANNER", true);
        // RQ_SCANNER_ADD identifies this request when the result comes back.
        startActivityForResult(intent, ActivityRequestCodes.RQ_SCANNER_ADD);
      }
    });

    LayoutInflater inflater = this.getLayoutInflater();
    View header = inflater.inflate(R.layout.scanner_list_header, null);
    TextView header_text = (TextView) header.findViewById(R.id.above_table_text);
    if (header_text != null) {
      list.addHeaderView(header, null, false);
      // The instrument part ends with " / ", and the prompt is appended after it as a separately
      // colored span.
      SpannableString instrText = new SpannableString(instr.getValue() + " / ");
      instrText.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColor(header_text.getContext(), R.attr.secondary_text)), 0, instrText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      header_text.setText(instrText);
      SpannableString kindText = new SpannableString(StringResources.getString(R.string.SELECT_SCREENER_TYPE));
      kindText.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColor(header_text.getContext(), R.attr.colorAccent)), 0, kindText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      header_text.append(kindText);
    }
  }

  @Override
  public boolean isThemeable() {
    return true;
  }

  @Override
  public int getHeaderLayoutRes() {
    return R.layout.window_title_default_back;
  }

  @Override
  public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data) {
    // Only an OK result from the add request is forwarded; every other result goes to super
    // instead.
    if (requestCode == ActivityRequestCodes.RQ_SCANNER_ADD && resultCode == Activity.RESULT_OK) {
      setResult(Activity.RESULT_OK, data);
      finish();
    } else {
      super.onActivityResultGuarded2(requestCode, resultCode, data);
    }
  }

  @Override
  public String loggerName() {
    return "SelectScannerTypeActivity";
  }

  public static class ScannerTypeAdapter extends FilterListAdapter {
    public ScannerTypeAdapter(List<NamedValue> list, Context ctx) {
      // A null type list is replaced by an empty one, so the screen still opens with no rows.
      super(list == null ? new CopyOnWriteArrayList<>() : list, ctx);
    }

    @Override
    public String formatItem(List model, int pos) {
      NamedValue scnrType = (NamedValue) model.get(pos);
      // Rows show the type's display value; its name is the code sent as SCANNER_TYPE_CODE.
      return scnrType.getValue();
    }
  }

}
