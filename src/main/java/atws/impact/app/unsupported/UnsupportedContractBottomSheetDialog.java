/*
 * Shows a bottom sheet for a contract that cannot be used here, describing it from either a
 * ContractSelectedParcelable or a bare symbol taken from the fragment arguments. The static entry
 * points package the contract into arguments and show the dialog. createContentView then unpacks
 * those arguments into the instance fields before the base class's onViewCreated asks for the
 * title, subtitle and message. A static flag keeps a second sheet from being shown while one is
 * open, and onDismiss clears it.
 */
package atws.impact.app.unsupported;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.contracts.ComboContract;
import app.contracts.ContractDescription2;
import app.contracts.SecurityType;

import resources.StringResources;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.logging.StringUtils;

import atws.app.R;

import control.AppType;
import control.Record;

import app.quote.QuotePersistentItem;

import app.contract.selection.ContractSelectedParcelable;

/**
 * Unsupported contract bottom sheet dialog.
 */
public class UnsupportedContractBottomSheetDialog extends ImpactBaseUnsupportedBottomSheetDialog {

  /**
   * Process-wide guard shared by all instances: set in showDialog and cleared only in onDismiss,
   * so requests made while a sheet is up are dropped.
   */
  public static boolean dialogShown;
  public ContractSelectedParcelable contractData;
  public String symbol;
  /**
   * Lazily built title, reused by getTitleText and by the generic message text.
   */
  public String cachedTitle;

  @Override
  public String loggerName() {
    return "UnsupportedContractBottomSheetDialog";
  }

  /**
   * Show the dialog for {@link Record}.
   *
   * @param fragmentActivity to obtain {@link androidx.fragment.app.FragmentManager} from.
   * @param record           to get contract data for.
   */
  public static void showForRecord(FragmentActivity fragmentActivity, Record record) {
    // Copies the record's identifying and descriptive fields into a quote item so the dialog gets
    // the same parcelable form as the other callers of showDialog.
    QuotePersistentItem.QuotePersistentItemBuilder builder = new QuotePersistentItem.QuotePersistentItemBuilder(new ComboContract(record.getConidEx()))
        .setUnderlying(record.getUnderlying())
        .setCompanyName(record.getCompanyName())
        .setSecType(record.getSecType())
        .setSymbol(record.getContractInfo().getSymbol())
        .setDescriptions(record.getDescription1(), record.getDescription2(), record.getDescription3(), record.getDescription4())
        .setListingExchange(record.getListingExchange())
        .setExtPosHolder(record.getExtPosHolder())
        .setEventTrading(record.isEventTrading());

    ContractSelectedParcelable contractData = new ContractSelectedParcelable(builder.build());
    showDialog(fragmentActivity, contractData);
  }

  /**
   * Only the contract parcelable is put into the arguments; the symbol key read in
   * createContentView is not set on this path.
   */
  public static void showDialog(FragmentActivity fragmentActivity, ContractSelectedParcelable contractSelectedParcelable) {
    if (dialogShown) {
      return;
    }

    dialogShown = true;
    UnsupportedContractBottomSheetDialog dialog = new UnsupportedContractBottomSheetDialog();

    Bundle args = new Bundle();
    args.putParcelable("atws.contractdetails.data", contractSelectedParcelable);
    dialog.setArguments(args);
    dialog.show(fragmentActivity.getSupportFragmentManager(), "UNSUPPORTED_CONTRACT_DIALOG");
  }

  @Override
  public int getLayoutId() {
    return R.layout.impact_not_supported_contract;
  }

  @Override
  public String getMessageText() {
    // The checks run in order: the HSBC app type wins over the index check, and the index check
    // wins over the generic text that embeds the contract title.
    if (AppType.hsbc()) {
      return StringResources.getStringReplacing(R.string.HSBC_CONTRACT_NOT_ELIGIBLE_FOR_TRADE, "${mobileTws}");
    } else if (isIndexContract()) {
      return StringResources.getString(R.string.IMPACT_INDEX_NOT_ELIGIBLE_FOR_TRADE);
    } else {
      return StringResources.formatString(R.string.IMPACT_CONTRACT_NOT_ELIGIBLE_FOR_TRADE, getTitleText());
    }
  }

  @Override
  public String getSubTitle() {
    if (contractData != null) {
      // Combo (BAG) contracts get a dedicated combo label; every other security type shows its
      // resolved name.
      SecurityType securityType = SecurityType.fromCode(contractData.getDetails().getSecType());
      if (securityType != SecurityType.BAG) {
        return securityType.resolveName();
      } else {
        return StringResources.getString(R.string.IMPACT_COMBO_CONTRACT);
      }
    } else if (StringUtils.isNotEmpty(symbol)) {
      // With no contract data, a non-empty symbol gets the PORTFOLIO_CASH_ROW_CASH string; with
      // neither, the result is null and the base class leaves the view's text unchanged.
      return StringResources.getString(R.string.PORTFOLIO_CASH_ROW_CASH);
    }

    return null;
  }

  public final boolean isIndexContract() {
    return contractData != null && SecurityType.fromCode(contractData.getSecTypeCode()) == SecurityType.INDEX;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Runs after the superclass dismissal so a later showDialog call can open a new sheet.
    dialogShown = false;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Button openATWS = view.findViewById(R.id.openATWS);
    if (openATWS != null) {
      openATWS.setText(getOpenParentProductLabel());
      // The button's visibility comes from the base class helper, and a click launches the parent
      // app or store and then closes this sheet.
      openATWS.setVisibility(shouldShowOpenAtwsButton() ? View.VISIBLE : View.GONE);
      openATWS.setOnClickListener(this::onOpenAtwsClicked);
    }
  }

  public final void onOpenAtwsClicked(View view) {
    ImpactBaseUnsupportedBottomSheetDialog.openAtwsOrGooglePlay(getActivity());

    dismiss();
  }

  @Override
  public String getTitleText() {
    // An empty cache is rebuilt on each call, so the title is only computed once per dialog after
    // it becomes non-empty.
    if (StringUtils.isEmpty(cachedTitle)) {
      if (contractData != null) {
        cachedTitle = ContractDescription2.describeContractSimple(
                contractData.getDetails().getConid(),
                contractData.getDetails().getSecType(),
                contractData.getDetails().getSymbol(),
                contractData.getDetails().getDetailLine(),
                contractData.getDetails().getDetailLine2(),
                contractData.getDetails().getDetailLine3(),
                contractData.getDetails().isEventTrader()).toString();
      } else if (StringUtils.isNotEmpty(symbol)) {
        cachedTitle = symbol;
      }
    }

    return cachedTitle;
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Arguments must be unpacked here because the base onViewCreated, which runs after inflation,
    // reads contractData and symbol through the text getters.
    Bundle args = getArguments();
    if (args == null) {
      throw new IllegalStateException("UnsupportedContractBottomSheetDialog should have arguments!");
    }

    contractData = ContractSelectedParcelable.fromBundle(args);
    symbol = args.getString("atws.activity.symbol");

    // At least one source is required; a dialog with neither would have no title to show.
    if (contractData == null && StringUtils.isEmpty(symbol)) {
      throw new IllegalStateException("UnsupportedContractBottomSheetDialog should have one of mandatory arguments: atws.contractdetails.data or atws.activity.symbol");
    }

    return super.createContentView(inflater, container, savedInstanceState);
  }

  /**
   * @return the default columns.
   */
  public static FlagSet getDefaultColumns() {
    // Builds a fresh set of seven market data fields on each call.
    return new FlagSet(MarketDataField.lastPrice, MarketDataField.change, MarketDataField.changePercent, MarketDataField.closePrice,
        MarketDataField.tag51, MarketDataField.tag565, MarketDataField.tag455);
  }
}
