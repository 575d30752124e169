/*
 * Binds Record items from a PortfolioSubscription's record list to RecyclerView rows. Count, item
 * lookup and index search all read the list through getRecordList on each call.
 * notifyRecordChanged refreshes just the one row whose index is found by indexOf. During binding,
 * SelectableAdapter first prepares the holder; the holder then draws a change arrow, picks a
 * market data show mode and passes that mode to the subclass hooks bindExtra and onRowBound.
 */
package atws.activity.portfolio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.component.TriangleDrawable;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.logging.StringUtils;

import resources.StringResources;

/**
 * Base adapter for Portfolio fragments, includes common methods to bind and change Record.
 */
public abstract class PortfolioRecordAdapter extends SelectableAdapter {

  public final PortfolioSubscription portfolioModel;
  public final LayoutInflater layoutInflater;

  public PortfolioRecordAdapter( PortfolioSubscription portfolioModel, Context ctx ) {
    super( 0, 0 );
    this.portfolioModel = portfolioModel;
    // The inflater is taken from ctx once and kept for subclasses to inflate row views.
    layoutInflater = (LayoutInflater)ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
  }

  /**
   * indexOf matches by equals and takes the first match; a record not in the list returns -1 and
   * causes no update.
   */
  public void notifyRecordChanged( Record record ) {
    int index = indexOfRecord( record );
    if( index != -1 ) {
      notifyItemChanged( index );
    }
  }

  /**
   * The item is cast to Record; any other type throws ClassCastException.
   */
  @Override public int indexOfItem( Object item ) {
    return indexOfRecord( (Record)item );
  }

  @Override public int getItemCount() {
    return portfolioModel.getRecordList().size();
  }

  @Override public Record getItem( int position ) {
    //noinspection unchecked
    return portfolioModel.getRecordList().get( position );
  }

  public int indexOfRecord( Record record ) {
    //noinspection unchecked
    return portfolioModel.getRecordList().indexOf( record );
  }

  @SuppressWarnings( "unchecked" )
  public void bindRecordHolder( PortfolioRecordViewHolder holder, int position ) {
    super.prepareViewHolder( holder, position );
    holder.bindRecord( portfolioModel.getRecordList().get( position ) );
  }

  @SuppressWarnings( "unchecked" )
  @Override public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
    bindRecordHolder( (PortfolioRecordViewHolder)holder, position );
  }

  /**
   * Views are looked up once per holder. Views missing from a layout stay null, and in this class
   * only arrowView is checked for null.
   */
  public static abstract class PortfolioRecordViewHolder extends ItemViewHolder {
    public final View arrowView;
    public final TriangleDrawable arrowDrawable;
    public final TextView changeView;
    public final int positiveColor;
    public final int negativeColor;
    public final int transparentColor;
    public final TextView extPosView;
    public final TextView symbolView;

    public PortfolioRecordViewHolder( View v, SelectableAdapter adapter ) {
      super( v, adapter );
      arrowView = v.findViewById( R.id.arrow );
      arrowDrawable = new TriangleDrawable();
      if( arrowView != null ) {
        arrowView.setBackground( arrowDrawable );
        // The arrow starts invisible until a record with a non-empty change is bound.
        arrowView.setVisibility( View.INVISIBLE );
      }

      symbolView = (TextView)v.findViewById( R.id.symbol );
      changeView = (TextView)v.findViewById( R.id.change );

      // Colours are resolved from the holder's theme once, at construction.
      positiveColor = BaseUIUtil.getThemeColor( v.getContext(), R.attr.positive );
      negativeColor = BaseUIUtil.getThemeColor( v.getContext(), R.attr.negative );
      transparentColor = StringResources.getColor( R.color.transparent_black );
      extPosView = (TextView)v.findViewById( R.id.ext_pos_holder );
    }

    public void bindRecord( Record record ) {
      boolean fNegative = BaseUIUtil.isNegativeValue( record.getChange() );

      if( arrowView != null ) {
        // The arrow shows only when the change text is non-empty; otherwise setVisibleOrInvisible
        // hides it.
        BaseUIUtil.setVisibleOrInvisible( arrowView, StringUtils.isNotEmpty( record.getChange() ) );
        // Any change that isNegativeValue does not report as negative, such as 0.75, gets a
        // positive-coloured arrow pointing north; -0.75 gets a negative-coloured arrow pointing
        // south.
        if( !fNegative ) {
          arrowDrawable.setColor( positiveColor );
          arrowDrawable.setDirection( TriangleDrawable.Direction.NORTH );
        } else {
          arrowDrawable.setColor( negativeColor );
          arrowDrawable.setDirection( TriangleDrawable.Direction.SOUTH );
        }
        // Forces a redraw, because changing colour and direction on the same drawable does not by
        // itself refresh the view.
        arrowDrawable.invalidateSelf();
      }

      String iconContentDescr = BaseUIUtil.buildRecordLabel( itemView.getContext(), record ).toString();
      // The record label built above is passed as the description when choosing the mode.
      int mode = BaseUIUtil.getMktDataShowModeForRecord( record, iconContentDescr, false );
      bindExtra( record, mode, changeView );

      BaseUIUtil.setTextWithColorTag( extPosView, record.getExtPosText() );
      // onRowBound runs last and gets the same mode as bindExtra.
      onRowBound( mode );
    }

    /**
     * Binds additional data for Record.
     * @param mode market data show mode for the record
     */
    public abstract void bindExtra( Record r, int mode, TextView changeView );

    public abstract void onRowBound( int mode );
  }
}
