package atws.shared.chart;

/**
 * The outcome of one paint for a listener: the painted series, or the error that stopped the
 * paint. Paint data is obsolete once a newer request replaced the one it was made for.
 */
public class ChartPaintData {

    public final ChartUiData uiData;
    public final String errorText;
    public final boolean obsolete;

    public ChartPaintData(ChartUiData uiData, String errorText, boolean obsolete) {
        this.uiData = uiData;
        this.errorText = errorText;
        this.obsolete = obsolete;
    }

    public ChartUiData uiData() {
        return uiData;
    }

    public String errorText() {
        return errorText;
    }

    public boolean isObsolete() {
        return obsolete;
    }

    public String summary() {
        return "uiData=" + (uiData != null) + "; error=" + errorText + "; obsolete=" + obsolete;
    }
}
