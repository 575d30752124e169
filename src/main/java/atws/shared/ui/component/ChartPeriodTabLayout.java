package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import app.resources.ResourceIds;

import com.google.android.material.tabs.TabLayout;

/**
 * TabLayout that sets the period tab background on every tab it creates.
 */
public class ChartPeriodTabLayout extends TabLayout {

   public ChartPeriodTabLayout( Context context, AttributeSet attrs ) {
      super( context, attrs );
   }

   @Override
   public Tab newTab() {
      // Every tab gets the period background when it is created, including tabs added later.
      Tab tab = super.newTab();
      tab.view.setBackgroundResource( ResourceIds.chart_period_tab_bg );
      return tab;
   }
}
