package app.homepage.disconnect;

import atws.activity.homepage.HomepageSubscription;
import atws.shared.activity.base.BaseSubscription;

// Homepage subscription that is dropped as soon as the connection is lost.
public class DisconnectSubscription extends HomepageSubscription {
   public DisconnectSubscription(BaseSubscription.SubscriptionKey key) {
      super(key);
   }

   @Override
   public BaseSubscription.SurvivalLevel survivalLevel() {
      // Returning this level ends the subscription on disconnect; nothing in this class subscribes
      // it again.
      return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
   }
}
