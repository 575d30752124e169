/*
 * Lists the scanner instrument groups and, when one is tapped, starts the activity class supplied
 * by the class provider's getFinanceClass, passing the group's code in INSTRUMENT_CODE. When that
 * child returns RESULT_OK, this activity passes the same data to its own caller and finishes.
 * InstrumentAdapter shows each group's display value.
 */
package atws.activity.scanners;

import app.nav.AppFacade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.util.ActivityRequestCodes;

import control.AllowedFeatures;

import editfilter.FilterListAdapter;
import editfilter.ScannerFiltersLogic;
import resources.StringResources;
import atws.contract.info.NamedValue;
import atws.contract.info.ScannerFilterGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SelectInstrumentActivity extends BaseActivity implements ConfigMenuSupport {

  @Override
  public void onCreateContent(Bundle savedInstanceState) {
    setContentView(R.layout.scanners_list);
    getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    final ListView list = (ListView) findViewById(R.id.scanners_list);
    // A null instrument list is replaced by an empty one inside the adapter.
    list.setAdapter(new InstrumentAdapter(ScannerFiltersLogic.getInstance().getInstruments(), this));
    list.setOnItemClickListener((parent, view, position, id) -> onInstrumentClicked(list, parent, view, position, id));

    LayoutInflater inflater = this.getLayoutInflater();
    View header = inflater.inflate(R.layout.scanner_list_header, null);
    TextView header_text = (TextView) header.findViewById(R.id.above_table_text);
    if (header_text != null) {
      header_text.setText(StringResources.getString(R.string.SELECT_INSTRUMENT));
      // Added after setAdapter as a non-selectable header, and only when the header layout has the
      // text view.
      list.addHeaderView(header, null, false);
    }
  }

  @Override
  public boolean isThemeable() {
    return true;
  }

  @Override
  public boolean shouldShowMenu() {
    // The config menu appears only for CES-eligible users.
    return AllowedFeatures.isCesEligible();
  }

  public final void onInstrumentClicked(ListView list, AdapterView<?> parent, View listItem, int pos, long id) {
    // The list's adapter wraps the header, so a position that counts the header still maps to the
    // right group.
    NamedValue instr = (ScannerFilterGroup) list.getAdapter().getItem(pos);
    Intent intent = new Intent(this, AppFacade.instance().getClassProvider().getFinanceClass());
    // The group's name is the code; its value is the text shown in the list.
    intent.putExtra("INSTRUMENT_CODE", instr.getName());
    startActivityForResult(intent, ActivityRequestCodes.RQ_SCANNER_EDIT_FILTERS);
  }
  
  @Override
  public int getHeaderLayoutRes() {
    return R.layout.window_title_default_back;
  }

  @Override
  public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data) {
    // Only an OK result from the edit-filters request is forwarded; super still sees every result.
    if (requestCode == ActivityRequestCodes.RQ_SCANNER_EDIT_FILTERS && resultCode == Activity.RESULT_OK) {
      setResult(Activity.RESULT_OK, data);
      finish();
    }
    super.onActivityResultGuarded2(requestCode, resultCode, data);
  }

  @Override
  public String loggerName() {
    return "SelectInstrumentActivity";
  }

  public static class InstrumentAdapter extends FilterListAdapter {
    public InstrumentAdapter(List<ScannerFilterGroup> list, Context ctx) {
      super(list == null ? new CopyOnWriteArrayList<>() : list, ctx);
    }

    @Override
    public String formatItem(List model, int pos) {
      ScannerFilterGroup instr = (ScannerFilterGroup) model.get(pos);
      // Rows show the group's display value, not its code.
      return instr.getValue();
    }
  }
}
