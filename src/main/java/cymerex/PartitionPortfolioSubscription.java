/*
 * Portfolio subscription for the partitioned view that runs its base setup and subscribe steps
 * only while the auth store allows partition portfolios, and logs a warning otherwise. After
 * binding it reloads the CymeRexTableModel that it holds as its container. Its expanded-row
 * subscription asks for one extra market data field on top of the base columns, and it also offers
 * a long-press popup provider.
 */
package cymerex;

import atws.activity.base.BaseFragmentHost;
import atws.activity.portfolio.BasePortfolioFragmentSubscription;
import atws.activity.portfolio.PortfolioSubscriptionHandle;
import atws.activity.portfolio.longpresspopup.PortfolioLongPressPopupProvider;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.Subscription;
import control.Control;
import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

public class PartitionPortfolioSubscription extends BasePortfolioFragmentSubscription implements PortfolioSubscriptionHandle {

  /** The items of the long-press popup of a position row. */
  public final PortfolioLongPressPopupProvider longPressPopup = new PortfolioLongPressPopupProvider();

  /**
   * tableModel must be a CymeRexTableModel, because bind() casts the container back
   * to that type.
   */
  public PartitionPortfolioSubscription(CymeRexTableModel tableModel, BaseSubscription.SubscriptionKey portfolioListSubscriptionKey) {
    super(tableModel, portfolioListSubscriptionKey);
  }

  @Override
  public void bind(BaseFragmentHost baseFragmentHost) {
    // The base bind runs first, and then the container's partition helper is cleaned up through
    // reload.
    super.bind(baseFragmentHost);
    ((CymeRexTableModel) getContainer()).reload();
  }

  @Override
  public void preBind(BaseFragmentHost baseFragmentHost) {
    // The permission is checked on every call, so if it is withdrawn the base preBind is skipped
    // and only a warning is logged.
    if (Control.getInstance().getAuthStore().isPartitionPortfolioEnabled()) {
      super.preBind(baseFragmentHost);
    } else {
      logger().warn(".preBind PartitionPortfolio becomes NOT allowed");
    }
  }

  @Override
  public void onSubscribe() {
    // The same permission check as in preBind means a withdrawn permission stops the base
    // subscribe as well.
    if (Control.getInstance().getAuthStore().isPartitionPortfolioEnabled()) {
      super.onSubscribe();
    } else {
      logger().warn(".onSubscribe PartitionPortfolio becomes NOT allowed");
    }
  }

  @Override
  public Subscription createRowSubscription() {
    return new ExpandedRowSubscription(PartitionPortfolioSubscription.this) {
      // This caches the column set: it is built on the first buildColumns call and reused after
      // that, so later changes to the base columns are not picked up.
      public FlagSet m_fields = null;

      // columns of the base row subscription plus the partition-specific field, built once
      @Override
      public FlagSet buildColumns() {
        if (m_fields == null) {
          // tag45 is added to a new FlagSet that is built from the base columns.
          FlagSet res = new FlagSet(super.buildColumns());
          res.addFlag(MarketDataField.tag45);
          m_fields = res;
        }
        return m_fields;
      }

      @Override
      public String getName() {
        return "CymeRexFragmentSubscription.ExpandedRowSubscription";
      }
    };
  }

  public PortfolioLongPressPopupProvider getSubscriptionLogic() {
    return longPressPopup;
  }

  @Override
  public String getSubscriptionName() {
    return "CymeRexFragmentSubscription";
  }
}
