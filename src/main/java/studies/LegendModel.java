package studies;

import java.util.List;

/**
 * What the chart legend shows: the bar sizes to pick from and the one in use. The legend reports
 * back where its drawing ends, so the owner can keep the chart clear of it.
 */
public interface LegendModel {

    List getBarSizes();

    String getSelectedBarSize();

    void setBottom(int bottom);

    void setRight(int right);
}
