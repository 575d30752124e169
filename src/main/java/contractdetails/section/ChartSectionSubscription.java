/*
 * Chart subscription for a contract-details section. On construction it binds itself to the
 * fragment's subscription manager at the carousel index, wraps the view model's record in a
 * FragmentRecordBinder using the section's market-data flags, and points the chart at that record.
 * Binding a fragment first hands the orders table model to the chart, then lets the base class
 * bind and attaches the binder to the fragment. Subscribe and unsubscribe start and stop the
 * record binder after the base class does its own work. The child model it creates is a
 * ChartSubscription, which getChartModel casts back.
 */
package contractdetails.section;

import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails.SubscriptionFactory;
import atws.activity.contractdetails4.ContractDetails4Fragment;
import atws.activity.contractdetails4.FragmentRecordBinder;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.chart.ChartView;

import control.Record;

import app.contractdetails.jaltavio.ContractDetails4OrderSubscription;
import jaltavio.OrdersTableRow;

public class ChartSectionSubscription extends ActivityChartHelper
{
  public final FragmentRecordBinder mktData;

  public ChartSectionSubscription( final BaseSubscription.SubscriptionKey key, final ContractDetails4SectionFragLogic fragment, final ContractDetails4SectionDescriptor sectionDescriptor, final ContractDetailsViewModel vm )
  {
    super( key );
    final SubscriptionFactory subscrManager = fragment.getSubscriptionManager();
    // Without a manager the subscription is left unbound; only an error is logged.
    if( subscrManager != null )
    {
      subscrManager.bindSubscription( this, fragment.getCarouselIndex() );
    }
    else
    {
      logger().err( ".constructor can't register subscription. CD subscription manager was not found" );
    }
    final Record record = vm.getRecord();
    mktData = new FragmentRecordBinder( record, sectionDescriptor.sectionMktDataFlags( vm ) );
    // The record's key becomes the chart symbol, together with the record itself.
    getChartModel().setSymbol( record.getKey(), record );
  }

  @Override
  public void onFragmentUnbind( final BaseFragmentHost f )
  {
    super.onFragmentUnbind( f );
    // Only contract-details fragments were attached in onFragmentBind, so only they are detached.
    if( f instanceof ContractDetails4Fragment )
    {
      mktData.clearFragment();
    }
  }

  @Override
  public void onFragmentBind( final BaseFragmentHost fragment )
  {
    // Unchecked cast; any other fragment type throws ClassCastException here.
    final ContractDetails4Fragment contractDetails4Fragment = (ContractDetails4Fragment)fragment;
    final SubscriptionFactory tabConfig = contractDetails4Fragment.getTabConfig();
    if( tabConfig != null )
    {
      // The orders model is obtained before super.onFragmentBind so the chart has it when binding
      // completes.
      final BaseSubscription subscription = tabConfig.createSubscription( ContractDetails4SectionDescriptor.ORDERS );
      if( subscription instanceof ContractDetails4OrderSubscription )
      {
        final OrdersTableRow model = ( (ContractDetails4OrderSubscription)subscription ).getOrdersModel();
        final ChartSubscription chartModel = (ChartSubscription)getModel();
        if( chartModel != null )
        {
          chartModel.setOrdersModel( model );
        }
      }
    }
    super.onFragmentBind( fragment );
    if( fragment instanceof ContractDetails4Fragment )
    {
      mktData.setFragment( (ContractDetails4Fragment)fragment );
    }
  }

  @Override
  public void onSubscribe()
  {
    super.onSubscribe();
    // Market data starts only after the base subscription is active.
    mktData.register();
  }

  @Override
  public void onUnsubscribe()
  {
    super.onUnsubscribe();
    mktData.unregister();
  }

  @Override
  public Subscription createSubscription()
  {
    return null;
  }

  @Override
  public Subscription createChildSubscription( final BaseSubscription.SubscriptionKey key )
  {
    // getChartModel casts getModel to ChartSubscription and relies on this type.
    return new ChartSubscription( this, false, ChartView.Mode.contractDetails4, true );
  }

  public ChartSubscription getChartModel()
  {
    return (ChartSubscription)getModel();
  }

  @Override
  public String loggerName()
  {
    return "ContractDetails4ChartSectionSubscription";
  }
}
