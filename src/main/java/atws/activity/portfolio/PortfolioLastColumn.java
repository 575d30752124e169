/*
 * Defines a Last price column for portfolio tables in two variants: a portfolio one set up with
 * initDefaults and a partition one set up with initSortDefaults. Each variant takes its width from
 * an integer resource. Record rows show the last price, position rows show the position's status
 * text, and the column asks for the LAST and LAST_TICK market data fields. Its cell holder pads
 * decimals, sets the tick direction from the position's data source, and marks the text as
 * tick-coloured.
 */
package atws.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.BaseCell;
import atws.shared.ui.table.ColumnDrawHelper;
import atws.shared.util.BaseUIUtil;

import atws.shared.ui.table.TableColumn;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;

import app.rows.BaseRowItem;

import control.Record;

import portfolio.Position;

import resources.StringResources;

/**
 * Last price column for portfolio tables.
 */
public class PortfolioLastColumn extends columns.TableColumn {

  /**
   * Both widths are read once, when the class is initialised.
   */
  public static final int portfolioLastWidth = StringResources.getInteger( R.integer.portfolio_last_width_port );
  public static final int partitionLastWidth = StringResources.getInteger( R.integer.partition_portfolio_last_width_port );

  public PortfolioLastColumn( String name, int width ) {
    // Every instance uses cell id column_1 and the single LAST header, whatever its name.
    super( name, width, R.id.column_1, new String[] { StringResources.getString( R.string.LAST ) } );
  }

  public static TableColumn createPortfolioColumn() {
    return TableColumn.initDefaults( new PortfolioLastColumn( "p.lst", portfolioLastWidth ) );
  }

  public static TableColumn createPartitionColumn() {
    return TableColumn.initSortDefaults( new PortfolioLastColumn( "pp.lst", partitionLastWidth ) );
  }

  @Override public String getRecordValue( Record r ) {
    return r.getLastPrice();
  }
  
  /**
   * Position rows show status text here, not a price.
   */
  @Override public String getPositionValue( Position p ) {
    return p.getStatusText();
  }
  
  @Override public Integer[] getMarketDataFields() {
    return ( new Integer[] {
      MarketDataField.LAST,
      MarketDataField.LAST_TICK
    } ); 
  }
                       
  @Override public ColumnCellHolder createViewHolder( View view ) { 
    return new ColumnCellHolder( view, getCellResId(), getAlignment() ) {
      // Padding and tick direction are applied before delegating to super.bindCell.
      @Override public void bindCell( ColumnItem item, int row ) {
        TextView lastView = getTextView();
        ColumnDrawHelper.applyDecimalPadding( BaseCell.getIndexedItem( item ), lastView, getDecimalDigits( item ) );
        ColumnDrawHelper.setColumnPadding( lastView, row );
        // The item must be a BaseRowItem; any other type throws ClassCastException.
        Position position = ((BaseRowItem)item).getPosition();
        // A row without a position falls back to data source 0.
        ColumnDrawHelper.setTickDirection( lastView, position != null ? position.getDataSource() : 0 );
        super.bindCell( item, row );
      }

      @Override public String getCellText( Position p ) {
        String data = PortfolioLastColumn.this.formatPositionValue( p );
        // The accessibility description is set again each time the cell text is produced, from the
        // same formatted string.
        BaseUIUtil.setContentDescriptionByMode( view, data, "LAST_COLUMN" );
        return data;
      }

      @Override public boolean isTickColored() {
        return true;
      }
    };
  }
}
