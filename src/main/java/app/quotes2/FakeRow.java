package app.quotes2;

import control.ContractProvider;
import utils.CommonUtils2;

/**
 * Row without a quote: always selectable, never enabled; expanding it is reported as an error.
 */
public class FakeRow extends QuotesTableRow {

  /**
   * With no position, the base constructor does no record lookup or contract setup.
   */
  public FakeRow() {
    super(null);
  }

  @Override
  public String getSymbol() {
    return null;
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public void setExpanded(boolean checked) {
    CommonUtils2.logException(new Exception("FAKE ROW EXPAND!"));
  }

  /**
   * Does nothing, unlike the one-argument overload, which logs an exception.
   */
  @Override
  public void setExpanded(ContractProvider dataModel, boolean checked) {
  }
}
