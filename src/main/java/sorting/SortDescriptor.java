package sorting;

import history.StudyData;

/**
 * What an expanded row shows a chart of: its name, the chart period and the last study data.
 */
public interface SortDescriptor {

    String getName();

    String getChartPeriod();

    /**
     * A second symbol the row's chart also stands for (such as its index); null when none.
     */
    String getAlternateSymbol();

    /**
     * The last study data of the row's chart; null before any arrived.
     */
    StudyData getValue();
}
