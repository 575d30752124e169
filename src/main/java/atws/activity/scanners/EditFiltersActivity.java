/*
 * Lets the user create a market scanner with a chosen name or change the filter values of an
 * existing one, then hands the result back to the caller as an Intent. onCreateContent first
 * resolves the scanner header in one of three ways: from the instrument list for a new scanner,
 * from a JSON extra, or from the stored scanners list. It then builds an optional exchange spinner
 * and a FilterRowList holding one row per secondary filter. The selected exchange decides which
 * rows are shown, and it also decides which rows state saving and result building collect. For an
 * existing scanner, a result Intent snapshot taken at creation is compared later to detect unsaved
 * changes before leaving.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.base.DialogButtons;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

import editfilter.ScannerFiltersLogic;
import resources.StringResources;
import atws.contract.info.ScannerFilter;
import atws.contract.info.NamedValue;
import atws.contract.info.ScannerContent;
import atws.contract.info.ScannerFilterGroup;
import atws.contract.info.ScannerHeader;
import atws.contract.info.ScannerLookup;
import atws.contract.info.ScannerMultiValue;
import atws.contract.info.TypedNamedValue;
import app.logging.StringUtils;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class EditFiltersActivity extends BaseActivity implements ConfigMenuSupport {
  public ScannerHeader scanner;
  /**
   * Chosen once in onCreateContent from the NEW_SCANNER extra; it switches naming, validation and
   * change detection between the create and edit paths.
   */
  public boolean newScanner = false;
  /**
   * Only set for existing scanners, after their stored filters are loaded; hasUnsavedChanges never
   * reads it when newScanner is true.
   */
  public Intent initialIntent;
  /**
   * Exactly one of nameDisplay and nameEdit is in use: the editable field for a new scanner, the
   * read-only display otherwise.
   */
  public TextView nameDisplay;
  public EditText nameEdit;
  public Spinner exchangeSpinner;
  public FilterRowList filterRows;

  @Override
  public boolean hasAdjustResizeMode() {
    return true;
  }

  @Override
  public boolean isSplitLayoutEnabled() {
    return false;
  }

  @Override
  public void onCreateContent(Bundle savedInstanceState) {
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    setContentView(R.layout.scanner_edit);
    Bundle data = getIntent().getExtras();
    // A missing extra counts as false, so the activity falls into the edit path.
    newScanner = data.getBoolean("NEW_SCANNER", false);
    setupToolbar();
    final String instCode = data.getString("INSTRUMENT_CODE");
    if (newScanner) {
      List<ScannerFilterGroup> scanners = getScannerManager().getInstruments();
      int instrIdx = ScannerLookup.findIndex(scanners, instCode);
      ScannerFilterGroup instr = scanners.get(instrIdx);
      String scannerType = data.getString("SCANNER_TYPE_CODE");
      // The new header's content takes the instrument group's name, and its type comes from the
      // SCANNER_TYPE_CODE extra.
      this.scanner = new ScannerHeader(new ScannerContent(instr.getName()), instr);
      scanner.getContent().setType(scannerType);
    } else {
      String scannerName = data.getString("SCANNER_NAME");
      String cloudJsonScanner = data.getString("CCP_CLOUD_JSON_SCANNER");
      // A non-empty JSON extra takes precedence over looking the scanner up by name and
      // instrument.
      if (StringUtils.isNotEmpty(cloudJsonScanner)) {
        ScannerContent scannerContent;
        try {
          scannerContent = ScannerContent.parseJSON(scannerName, new JSONObject(cloudJsonScanner));
        } catch (Exception e) {
          CommonUtils2.logErrorWithCause("QuotesScannerModel.onScannerInstruments", e);
          // A parse failure is treated like a missing instrument, so both cases end in the same
          // cancelled result carrying SCANNER_ERROR.
          scannerContent = null;
        }
        scanner = scannerContent != null ? ScannerFiltersLogic.getInstance().createHeader(scannerContent) : null;
        if (scanner == null) {
          CommonUtils2.logError(String.format("Failed to edit scanner %s since didn't find instrument for %s", scannerName, cloudJsonScanner));
          Intent result = new Intent();
          result.putExtra("SCANNER_ERROR", StringResources.getString(R.string.SCANNER_SYSTEM_ERROR));
          setResult(RESULT_CANCELED, result);
          finish();
          // Returning here skips all view setup, because the activity is already finishing.
          return;
        }
      } else {
        List<ScannerHeader> scanners = ScannerFiltersLogic.getInstance().getScanners();
        // An empty scanners list skips the lookup and goes straight to the not-found cancel.
        int scannerIdx = scanners.size() > 0 ? ScannerLookup.findScannerIndex(scanners, scannerName, instCode) : -1;
        if (scannerIdx < 0) {
          CommonUtils2.logError("Edit scanner not found! name=" + scannerName + " instrument=" + instCode);
          setResult(RESULT_CANCELED);
          finish();
          return;
        }
        scanner = scanners.get(scannerIdx);
      }
    }

    // A new scanner gets a generated default name; an existing one keeps its stored name.
    String name = newScanner ? ScannerFiltersLogic.getInstance().createDefaultName(scanner) : scanner.getContent().getName();
    View nameEditRow = findViewById(R.id.scanner_name_edit);
    if (newScanner) {
      nameEdit = ((TextInputLayout) nameEditRow).getEditText();
    } else {
      // Hiding the edit row and showing the display makes an existing scanner's name read-only.
      nameEditRow.setVisibility(View.GONE);
      nameEdit = null;
      nameDisplay = (TextView) findViewById(R.id.scanner_name_display);
      nameDisplay.setVisibility(View.VISIBLE);
    }
    TextView tv = nameEdit != null ? nameEdit : nameDisplay;
    tv.setText(name);

    ViewGroup parent = (ViewGroup) findViewById(R.id.filters_panel);
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    final List<TypedNamedValue> exchangeValues = scanner.getSettings().getTertiaryList();
    // The exchange row is added only when the tertiary list has entries; otherwise exchangeSpinner
    // stays null, and every later use checks for that.
    if (!exchangeValues.isEmpty()) {
      View exchangeEditorRow = inflater.inflate(R.layout.labeled_dropdown_editor, null);
      exchangeSpinner = (Spinner) exchangeEditorRow.findViewById(R.id.spinner);
      final TextView exchangeLabel = BaseUIUtil.findTextViewById(exchangeEditorRow, R.id.label);
      exchangeLabel.setText(R.string.EXCHANGES);
      ArrayAdapter<TypedNamedValue> exchangeAdapter = new ArrayAdapter<TypedNamedValue>(this.getActivity(), R.layout.custom_combo_text, exchangeValues);
      exchangeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_unified);
      exchangeSpinner.setAdapter(exchangeAdapter);
      // With a single exchange, the spinner is shown but cannot be changed.
      exchangeSpinner.setEnabled(exchangeValues.size() > 1);
      // Preselects the scanner's stored exchange; if it is not in the list, the spinner keeps its
      // first item.
      int idx = ScannerLookup.findIndex(exchangeValues, scanner.getContent().getExchange());
      if (idx > -1) {
        exchangeSpinner.setSelection(idx);
      }
      exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
          // Each new exchange choice re-runs the applicability check for every filter row, showing
          // or hiding it.
          filterRows.applyExchange(exchangeValues.get(index));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
      });
      // Adding the exchange row before building the filter rows places it at the top of the panel.
      parent.addView(exchangeEditorRow);
    }

    // build filter rows
    List<ScannerMultiValue> filters = scanner.getSettings().getSecondaryList();
    // Rows are inflated and appended to the panel in the order of the secondary list.
    filterRows = new FilterRowList(filters, parent, inflater);

    if (exchangeSpinner != null) {
      // Applies visibility for the initial selection directly, rather than relying on the
      // listener.
      filterRows.applyExchange(exchangeSpinner.getSelectedItem());
    }

    if (!newScanner) {
      filterRows.loadScanner(scanner);
      // The snapshot is taken after loading the stored values, so an untouched screen compares
      // equal and leaving shows no prompt.
      initialIntent = buildResultIntent();
    }
    // The save and apply callbacks both validate the name before finishing with RESULT_OK.
    new DialogButtons(getRootView2(), null, this::onSaveAction, null, this::onApplyAction);
  }

  private void setupToolbar() {
    TwsToolbar toolbar = getToolbar();
    toolbar.setTitleText(StringResources.getString(newScanner ? R.string.MARKET_SCREENER : R.string.EDIT_SCREENER));
    toolbar.getNavigationView().setOnClickListener(v -> onNavigateBack(v));
  }

  private void onNavigateBack(View view) {
    // See if we have any unsaved filter data.
    if (hasUnsavedChanges()) {
      // Dialog 22 offers Save, Discard and Cancel; see onCreateDialog.
      showDialog(22);
    } else {
      onBackPressed();
    }
  }

  private boolean hasUnsavedChanges() {
    if (newScanner) { // a new scanner always counts as unsaved
      return true;
    } else {
      final Intent newIntent = buildResultIntent();
      // Compares the extras of a freshly built result with the snapshot, so any change to the
      // name, exchange or an applicable field value counts as unsaved.
      return !BaseUIUtil.bundlesEqual(newIntent.getExtras(), initialIntent.getExtras());
    }
  }

  @Override
  public void onRestoreStateHook(Bundle bundle) {
    super.onRestoreStateHook(bundle);
    if (bundle == null) {
      return;
    }
    // Reads the parcel that onSaveStateHook wrote under the same key; it holds the name, the
    // exchange code and a bundle of field values keyed by descriptor key.
    ScannerFiltersLogic.EditFilterParcel memento = bundle.getParcelable("SAVED_DATA_KEY");
    setNameText(memento.getName());
    if (exchangeSpinner != null) {
      // The stored exchange code is matched against each spinner item's name.
      FilterRowList.selectByCode(exchangeSpinner, memento.getExchangeCode());
    }
    Bundle fields = memento.getFields();
    // Field values go back through each row's setValue, so spinner rows are matched by code and
    // text rows get their raw text.
    filterRows.restoreState(fields);
  }

  @Override
  public void onSaveStateHook(Bundle bundle) {
    super.onSaveStateHook(bundle);
    String name = getNameText();
    TypedNamedValue exchangeSelection = exchangeSpinner == null ? null : (TypedNamedValue) exchangeSpinner.getSelectedItem();
    String excode = exchangeSelection != null ? exchangeSelection.getName() : null;
    // Unlike buildResultIntent, this keeps spinner codes even when a spinner sits at its default
    // index, so restoring brings back the exact selection.
    Bundle fields = filterRows.collectVisibleState(exchangeSelection);
    ScannerFiltersLogic.EditFilterParcel scannerFields = new ScannerFiltersLogic.EditFilterParcel(name, excode, fields);
    bundle.putParcelable("SAVED_DATA_KEY", scannerFields);
  }
  
  @Override
  public boolean isThemeable() {
    return true;
  }

  @Override
  public int getHeaderLayoutRes() {
    return R.layout.window_title_default_back_3dot;
  }

  @Override
  public List<PageConfigContext> getMenuItems() {
    List<PageConfigContext> menuItems = new ArrayList<>();
    // This single menu action takes the same validate-then-finish path as the buttons.
    menuItems.add(new PageConfigContext(StringResources.getString(R.string.SAVE_AND_EXIT), PageConfigContext.PageConfigType.ACTION, this::onSaveAndExit, null, "SaveAndExit"));
    return menuItems;
  }

  /**
   * The result carries an EditFilterParcel under EXTRA_FILTER plus the instrument and type codes;
   * onSaveAction and hasUnsavedChanges both use it. Fields come from collectAllState, where a
   * spinner left at its default index contributes an empty string.
   */
  public Intent buildResultIntent() {
    String excode = null;
    TypedNamedValue exchangeSelection = null;
    if (exchangeSpinner != null) {
      exchangeSelection = (TypedNamedValue) exchangeSpinner.getSelectedItem();
      excode = exchangeSelection.getName();
    }
    Bundle fields = filterRows.collectAllState(exchangeSelection);
    String name = getNameText();
    if (newScanner) {
      // Only a new scanner's name is trimmed, for example "  Tech  " becomes "Tech"; an existing
      // name cannot be edited.
      name = name.trim();
    }
    ScannerFiltersLogic.EditFilterParcel newFilter = new ScannerFiltersLogic.EditFilterParcel(name, excode, fields);
    ScannerContent scanner = this.scanner.getContent();
    Intent data = new Intent();
    data.putExtra(ScannerFiltersLogic.EditFilterParcel.EXTRA_FILTER, newFilter);
    data.putExtra("INSTRUMENT_CODE", scanner.getInstrument());
    data.putExtra("SCANNER_TYPE_CODE", scanner.getType());
    return data;
  }

  public final Dialog createMessageDialog(int msgId) {
    return BaseUIUtil.createDialogWithResId(this, msgId, null);
  }

  /**
   * The Discard branch of the exit dialog: leaves with RESULT_CANCELED and no data.
   */
  public void cancelAndExit() {
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  public final String getNameText() {
    return nameEdit == null ? nameDisplay.getText().toString() : nameEdit.getText().toString();
  }

  /**
   * If validateName fails, it has already shown an error dialog and the activity stays open.
   */
  public final void onSaveAction() {
    if (validateName()) {
      setResult(Activity.RESULT_OK, buildResultIntent());
      finish();
    }
  }

  public final void onApplyAction() {
    if (validateName()) {
      setResult(Activity.RESULT_OK, buildResultIntent());
      finish();
    }
  }
  
  /**
   * Also the Save branch of the exit dialog, so saving from there is still subject to name
   * validation.
   */
  public void onSaveAndExit() {
    if (validateName()) {
      setResult(Activity.RESULT_OK, buildResultIntent());
      finish();
    }
  }

  @Override
  public Dialog onCreateDialog(final int dlgId) {
    Dialog dialog;
    switch (dlgId) {
      // The exit prompt: Save runs onSaveAndExit, Discard runs cancelAndExit, and Cancel has no
      // action.
      case 22:
        String message = StringResources.getString(R.string.SCREENER_EDIT_EXIT_MESSAGE);
        return BaseUIUtil.createDialogFull(this, message, R.string.SAVE, R.string.DISCARD, R.string.CANCEL, this::onSaveAndExit, this::cancelAndExit, null);

      // Shown by validateName when the name matches an existing scanner.
      case 23:
        return createMessageDialog(R.string.SCREENER_ALREADY_EXISTS);

      // Shown by validateName for an empty or whitespace-only name.
      case 33:
        return createMessageDialog(R.string.EMPTY_SCREENER_NAME);

      default:
        dialog = super.onCreateDialog(dlgId);
    }
    return dialog;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // If back button was pressed and we have any unsaved filter data
    if (keyCode == KeyEvent.KEYCODE_BACK && hasUnsavedChanges()) {
      // Back is consumed only when there are unsaved changes; a new scanner always prompts.
      showDialog(22);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public void setNameText(String newName) {
    if (nameEdit != null) {
      nameEdit.setText(newName);
    } else {
      nameDisplay.setText(newName);
    }
  }

  /**
   * Returns true only when the caller may finish. For a new scanner, it rejects empty or blank
   * names with dialog 33, and rejects names already used under this scanner's settings name with
   * dialog 23. The existence check runs on both the raw and the trimmed name, so "Tech " collides
   * with an existing "Tech".
   */
  public boolean validateName() {
    boolean result;
    String name = getNameText();
    if (newScanner) { // only a new scanner's name is validated
      if (StringUtils.isEmpty(name) ||
          StringUtils.isEmpty(name.trim())) {
        showDialog(33);
        result = false;
      } else if (getScannerManager().scannerExists(name, scanner.getSettings().getName()) ||
                 getScannerManager().scannerExists(name.trim(), scanner.getSettings().getName())) {
        showDialog(23);
        result = false;
      } else {
        result = true;
      }
    } else {
      result = true;

    }
    return result;
  }
  
  /**
   * The base row is a decimal number text field; descriptor supplies the key and label, rowView is
   * the inflated row, and valueView is its EditText.
   */
  public static class FilterRow {
    public static final String millionsSuffix = " " + StringResources.getString(R.string.MILLIONS_R);
    public final ScannerMultiValue descriptor;
    public final View rowView;
    public final View valueView;

    public FilterRow(ScannerMultiValue _descriptor, LayoutInflater inflater) {
      descriptor = _descriptor;
      rowView = createRowView(inflater);
      String name = descriptor.toString();
      // The label gets the millions suffix when the descriptor text contains "capitalization" in
      // any case; "Market Capitalization" becomes that text followed by a space and the MILLIONS_R
      // string.
      String label = name.toLowerCase().indexOf("capitalization") > -1 ? (name + millionsSuffix) : name;
      // configureEditor is called from the constructor; the spinner override reads
      // getDescriptor(), which works only because descriptor is assigned first.
      valueView = configureEditor(rowView, label);
    }

    public void setValue(String code) {
      ((TextView) getValueView()).setText(code);
    }

    public void setDisplayValue(String displayText) {
      ((TextView) getValueView()).setText(displayText);
    }

    public View getRowView() {
      return rowView;
    }

    public View getValueView() {
      return valueView;
    }

    public ScannerMultiValue getDescriptor() {
      return descriptor;
    }

    /**
     * For text rows the saved, displayed and output values are all the text as typed, including an
     * empty string.
     */
    public String getSavedValue() {
      return getDisplayedText();
    }

    public String getDisplayedText() {
      return ((TextView) getValueView()).getText().toString();
    }

    public String getOutputValue() {
      return getDisplayedText();
    }

    public View createRowView(LayoutInflater inflater) {
      return inflater.inflate(R.layout.label_text_editor, null);
    }
    
    public View configureEditor(View rowView, String label) {
      TextInputLayout editorLayout = (TextInputLayout) rowView.findViewById(R.id.edit_text);
      // Raw input type requests a numeric keyboard that allows a decimal point, and
      // IME_ACTION_DONE gives the keyboard a Done action.
      editorLayout.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      editorLayout.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
      editorLayout.setHint(label);
      return editorLayout.getEditText();
    }

    public void updateVisibility(TypedNamedValue exchange) {
      boolean visible = ScannerFiltersLogic.getInstance().isFilterApplicable(exchange, descriptor);
      // GONE rather than INVISIBLE, so hidden rows take no space in the panel.
      rowView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Used when the descriptor has items; the value view is a Spinner over NamedValue entries, where
   * the name acts as the code and the value as display text.
   */
  public static class SpinnerFilterRow extends FilterRow {
    public SpinnerFilterRow(ScannerMultiValue _descriptor, LayoutInflater inflater) {
      super(_descriptor, inflater);
    }

    @Override
    public void setValue(String code) {
      // Selects by item name; an unknown code leaves the current selection unchanged.
      FilterRowList.selectByCode((Spinner) getValueView(), code);
    }
    
    @Override
    public void setDisplayValue(String displayText) {
      // Accepts either the display value or the code, so stored filters loaded by loadScanner can
      // hold either form.
      FilterRowList.selectByName((Spinner) getValueView(), displayText);
    }

    @Override
    public String getSavedValue() {
      return EditFiltersActivity.getSpinnerCode((Spinner) getValueView());
    }

    @Override
    public String getDisplayedText() {
      return ((NamedValue) ((Spinner) getValueView()).getSelectedItem()).getValue();
    }

    @Override
    public String getOutputValue() {
      Spinner spin = (Spinner) getValueView();
      // At the descriptor's default index the output is an empty string, so an unchanged dropdown
      // sends no value.
      if (spin.getSelectedItemPosition() == getDescriptor().getDefaultIndex()) {
        return "";
      }
      NamedValue item = (NamedValue) spin.getSelectedItem();
      // Otherwise the item's name is sent, or its display value when the name is empty.
      return StringUtils.isEmpty(item.getName()) ? item.getValue() : item.getName();
    }

    
    @Override
    public View createRowView(LayoutInflater inflater) {
      return inflater.inflate(R.layout.labeled_dropdown_editor, null);
    }
    
    @Override
    public View configureEditor(View rowView, String label) {
      Spinner spinner = (Spinner) rowView.findViewById(R.id.spinner);
      ArrayAdapter<NamedValue> adapter = new ArrayAdapter<>(rowView.getContext(), R.layout.custom_combo_text, getDescriptor().getItems());
      adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_unified);
      spinner.setAdapter(adapter);
      // Starts at the descriptor's default index, which getOutputValue treats as "no value".
      spinner.setSelection(getDescriptor().getDefaultIndex());
      TextView labelView = (TextView) rowView.findViewById(R.id.label);
      labelView.setText(label);
      return spinner;
    }
  }

  /**
   * Holds the filter rows in panel order and applies bulk operations to them: loading, restoring,
   * collecting and exchange visibility.
   */
  public static class FilterRowList extends LinkedList<FilterRow> {
    public FilterRowList(List<ScannerMultiValue> filters, ViewGroup parent, LayoutInflater inflater) {
      for (ScannerMultiValue filter : filters) {
        FilterRow row = createRow(filter, inflater);
        add(row);
        parent.addView(row.getRowView());
      }
    }

    public static FilterRow createRow(ScannerMultiValue descriptor, LayoutInflater inflater) {
      // A descriptor with an items list becomes a dropdown row; a null list gives a numeric text
      // row.
      return descriptor.getItems() != null ? new SpinnerFilterRow(descriptor, inflater) : new FilterRow(descriptor, inflater);
    }

    /**
     * Stops at the first item whose name equals the code; with no match the selection stays as it
     * was.
     */
    public static void selectByCode(Spinner spinner, String code) {
      Adapter adapter = spinner.getAdapter();
      int count = adapter.getCount();
      for (int idx = 0; idx < count; idx++) {
        NamedValue item = (NamedValue) adapter.getItem(idx);
        if (StringUtils.areEqual(item.getName(), code)) {
          spinner.setSelection(idx);
          break;
        }
      }
    }

    public static void selectByName(Spinner spinner, String displayText) {
      Adapter adapter = spinner.getAdapter();
      int count = adapter.getCount();
      for (int idx = 0; idx < count; idx++) {
        NamedValue item = (NamedValue) adapter.getItem(idx);
        if (StringUtils.areEqual(item.getValue(), displayText) || StringUtils.areEqual(item.getName(), displayText)) {
          spinner.setSelection(idx);
          break;
        }
      }
    }

    /**
     * Rows whose key is absent from the bundle keep their current value.
     */
    public void restoreState(Bundle fields) {
      for (FilterRow row : EditFiltersActivity.FilterRowList.this) {
        String code = fields.getString(row.getDescriptor().getKey());
        if (code != null) {
          row.setValue(code);
        }
      }
    }

    public void loadScanner(ScannerHeader scanner) {
      // The stored filters are name/value pairs; they are indexed by name, so with duplicate names
      // the last value wins, and rows are then matched by descriptor key.
      List<NamedValue> filters = scanner.getContent().getFilters();
      Bundle values = new Bundle(filters.size());
      for (NamedValue filter : filters) {
        values.putString(filter.getName(), filter.getValue());
      }
      for (FilterRow row : EditFiltersActivity.FilterRowList.this) {
        String value = values.getString(row.getDescriptor().getKey());
        if (value != null) {
          row.setDisplayValue(value);
        }
      }
    }
    
    public Bundle collectVisibleState(TypedNamedValue exchange) {
      Bundle fields = new Bundle();
      for (FilterRow filterRow : EditFiltersActivity.FilterRowList.this) {
        // Applicability is re-checked against the given exchange rather than read from row
        // visibility, so the collected set always matches that exchange.
        if (EditFiltersActivity.getScannerModel().isFilterApplicable(exchange, filterRow.getDescriptor())) {
          ScannerMultiValue descriptor = filterRow.getDescriptor();
          String value;
          if (descriptor.getItems() != null) {
            value = filterRow.getSavedValue();
          } else {
            value = filterRow.getDisplayedText();
          }
          fields.putString(descriptor.getKey(), value);
        }
      }
      return fields;
    }

    public Bundle collectAllState(TypedNamedValue exchange) {
      Bundle fields = new Bundle();
      for (FilterRow filterRow : EditFiltersActivity.FilterRowList.this) {
        ScannerMultiValue descriptor = filterRow.getDescriptor();
        if (EditFiltersActivity.getScannerModel().isFilterApplicable(exchange, descriptor)) {
          // Uses getOutputValue, so a spinner row at its default index is stored as an empty
          // string.
          String value = filterRow.getOutputValue();
          fields.putString(descriptor.getKey(), value);
        }
      }
      return fields;
    }

    public void applyExchange(Object sel) {
      for(FilterRow filterRow : EditFiltersActivity.FilterRowList.this) {
        // The spinner's selected item is cast to TypedNamedValue for each row.
        TypedNamedValue exchange = (TypedNamedValue) sel;
        filterRow.updateVisibility(exchange);
      }
    }
  }

  public static String getSpinnerValue(Spinner include) {
    // Returns the selected item's name, which is its code, not its display value.
    return ((NamedValue) include.getSelectedItem()).getName();
  }

  public static String getSpinnerCode(Spinner spinner) {
    return getSpinnerValue(spinner);
  }

  /**
   * getScannerModel and getScannerManager both return the ScannerFiltersLogic singleton.
   */
  public static ScannerFilter getScannerModel() {
    return getScannerManager();
  }

  public static FilterRowList getFilterRows(EditFiltersActivity activity) {
    return activity.filterRows;
  }

  public static ScannerFilter getScannerManager() {
    return ScannerFiltersLogic.getInstance();
  }

  @Override
  public String loggerName() {
    return "EditFiltersActivity";
  }

}
