/*
 * Symbol column whose setupColumns assigns the impact cell layout with icon and the impact symbol
 * header layout.
 */
package app.impact.table;

import app.contractsearch.AbstractSymbolColumn;
import atws.app.R;

public final class ImpactHeaderLayout extends AbstractSymbolColumn {
   public ImpactHeaderLayout(String name, int id) {
      super(name, id);
   }

   @Override
   public void setupColumns() {
      this.setCellLayout(R.layout.impact_contract_and_addinfo_with_icon);
      this.setHeaderLayout(R.layout.impact_symbol_header_cell);
   }

}
