package app.studies;

import app.contracts.ContractDetails;
import app.logging.StringUtils;
import control.Record;

/**
 * Chart checks that need only the record and the configuration.
 */
public abstract class ChartUtilsBase {

    /**
     * A record has a chart when its contract details name at least one chart period.
     */
    public static boolean isChartSupported(Record record) {
        if (record == null) {
            return false;
        }
        ContractDetails details = record.getContractDetails();
        return details != null && StringUtils.isNotEmpty(details.getChartPeriods());
    }
}
