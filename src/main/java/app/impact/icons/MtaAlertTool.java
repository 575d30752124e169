/*
 * A long-valued labeled value with a static list of tools. Loading the class adds one tool, valued
 * 13 and labeled mta_alert_tool, to that list.
 */
package app.impact.icons;

import utils.PipeVector;

public class MtaAlertTool extends LongLabeledValue {
    public static final PipeVector tools = new PipeVector();

    public MtaAlertTool(long value, String label) {
        super(value, label);
    }

    /**
     * Returns a fixed long value, boxed to Long on return.
     */
    public static Long getBaseId() {
        long mta = 55834574848L;
        return mta;
    }

    static {
        tools.add(new MtaAlertTool(13, "mta_alert_tool"));
    }

}
