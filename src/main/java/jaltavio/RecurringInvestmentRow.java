/*
 * Table row with no order, built with null base arguments, that holds a recurring investment and
 * the schedule record passed in, exposed through getters.
 */
package jaltavio;

import atws.shared.recurringinvestment.RecurringInvestment;

import control.Record;

public class RecurringInvestmentRow extends LiveOrderRow {

    public final RecurringInvestment investment;
    public final Record record;

    public RecurringInvestmentRow(RecurringInvestment investment, Record schedule) {
        super(null, null);
        this.investment = investment;
        this.record = schedule;
    }

    public Record getRecord() {
        return record;
    }

    public RecurringInvestment getInvestment() {
        return investment;
    }
}
