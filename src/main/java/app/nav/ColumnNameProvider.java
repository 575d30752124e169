/*
 * Gives the short and long names of a table column for an int market value.
 */
package app.nav;

import atws.shared.ui.table.TableColumn;

public interface ColumnNameProvider {
  String getShortName(int market, TableColumn group);

  String getLongName(int market, TableColumn group);
}
