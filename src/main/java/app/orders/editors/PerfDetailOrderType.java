/*
 * Order subscription logic whose allocations come from the advisor allocations. It is record-based
 * only when the current record's display group is a supported group. When the record has
 * performance details and its security type counts as a special exchange, it adds three market
 * data fields to the requested flags.
 */
package app.orders.editors;

import app.contracts.SecurityType;
import app.impact.ImpactOrderDelegate;
import app.impact.icons.MarketDataField;

import atws.impact.options.details.ImpactOptPerfDetailFragment;
import atws.shared.activity.orders.OrderFormBuilder;
import atws.shared.activity.orders.OrderSubscriptionLogic;

import control.ExchangeUtils;
import control.MarketDataEntry;
import control.Record;

import java.util.Arrays;
import java.util.List;

import orders.OrderRulesResponse;

import utils.CommonUtils2;

public class PerfDetailOrderType extends OrderSubscriptionLogic {

    public PerfDetailOrderType( final OrderFormBuilder builder, final ImpactOrderDelegate delegate, boolean showLegsPartInfo ) {
        super( builder, delegate, showLegsPartInfo );
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List getAllocationsForRules( OrderRulesResponse rulesResponse ) {
        return OrderSubscriptionLogic.getAdvisorAllocations( rulesResponse );
    }

    @Override
    public boolean isRecordBased() {
        final MarketDataEntry entry = getCurrentRecord();
        return entry != null && ExchangeUtils.isSupportedGroup( entry.getDisplayGroup() );
    }

    @Override
    public List getRequestedFlags() {
        // The extra fields are appended to the list that the superclass returns.
        final List res = super.getRequestedFlags();

        final Record record = getCurrentRecord();

        // A null performance-details flag counts as false.
        if( record != null && CommonUtils2.valueOrDefaultBoolean( record.hasPerformanceDetails(), false ) ) {
            if( ImpactOptPerfDetailFragment.isSpecialExchange( SecurityType.fromCode( record.getSecTypeCode() ) ) ) {
                res.addAll( Arrays.asList( MarketDataField.tag36, MarketDataField.tag34, MarketDataField.tag35 ) );
            }
        }
        return res;
    }
}
