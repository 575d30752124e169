package app.nav;

import atws.shared.sydalio.ColumnGroup;

public interface ColumnNameProvider {
  /**
   * Names are looked up per market id and column group, in short and long forms.
   */
  String getShortName(int market, ColumnGroup group);

  String getLongName(int market, ColumnGroup group);
}
