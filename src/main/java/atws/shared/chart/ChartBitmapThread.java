/*
 * Renders one chart into an off-screen bitmap on a background thread and hands the result back to
 * a ChartTraderListener host. run asks the host for the paint size, the destroyed state and the
 * look and feel, paints through the ChartPaintResult and passes the outcome to onBitmapReady2. On
 * failure it asks the host to show a progress message instead. cancel and stopPainting may be
 * called from another thread while run is working.
 */
package atws.shared.chart;

import app.contracts.ComboContract;
import history.TimeSeriesData;
import app.resources.StringIds;
import resources.StringResources;
import app.studies.ChartData;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

public class ChartBitmapThread extends Thread  {

    public ChartTraderListener m_host;
    /**
     * Read by stopPainting on other threads and cleared by run when it ends.
     */
    public ChartPaintResult paintResult;
    public TimeSeriesData history;
    public final ComboContract m_chartKey;
    public final float density;

    public ChartBitmapThread(ChartTraderListener host, TimeSeriesData history, ComboContract chartKey, ChartPaintResult paintResult, float density) {
        m_host = host;
        this.paintResult = paintResult;
        this.history = history;
        m_chartKey = chartKey;
        this.density = density;
        // The thread name carries the chart key so the thread can be told apart in logs and thread
        // dumps.
        setName("ChartBitmapThread " + chartKey);
    }

    public ComboContract getKey() {
        return m_chartKey;
    }

    public void cancel() {
        stopPainting();
    }

    /**
     * Cancels the paint in progress; a thread that already finished has nothing left to cancel.
     */
    public void stopPainting() {
        // Copies the field into a local first, because run may set it to null between the null
        // check and the cancel call.
        ChartPaintResult result = paintResult;
        if (result != null) {
            result.cancel();
        }
    }

    @Override
    public void run() {
        // Read before the try block so that both catch blocks and the final log line can use the
        // key.
        ChartData key = history.getKey();
        try {
            final int width = m_host.getPaintWidth();
            final int height = m_host.getPaintHeight();

            // A zero width or height means the host has no layout yet; a destroyed host has no use
            // for a bitmap.
            if (width > 0 && height > 0 && !m_host.isDestroyed(m_chartKey)) {

                ChartLookAndFeel lAf = m_host.getLookAndFeel();
                boolean translucent = lAf.isTranslucent();
                // A translucent look and feel needs an alpha channel (ARGB_8888). Otherwise
                // RGB_565 is used, which has no alpha and takes half the memory per pixel.
                Bitmap target = Bitmap.createBitmap(width, height, translucent ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                Canvas bitmapCanvas = new Canvas(target);

                // if can't fill canvas draw error message
                if (!paintResult.paint(bitmapCanvas, width, height, lAf, density)) {

                    ChartPainter data = paintResult.getPainter();
                    ChartPaintResult newData = new ChartPaintResult(target, data, null);

                    m_host.onBitmapReady2(key, newData);
                }
            } else {
                // nothing to paint: finish without the completion log
                return;
            }
        } catch (Exception e) {
            CommonUtils2.err("Failed to show chart data", e);
            m_host.showProgress(ChartPanel.defaultMessage, key);
        } catch (OutOfMemoryError e) {
            CommonUtils2.err("Failed to show chart data OutOfMemoryError", e);
            BaseUIUtil.onOutOfMemory();
            m_host.showProgress(StringResources.getString(StringIds.chart_out_of_memory), key);
        } finally {
            // The finally block also runs on the early return above, so the thread never keeps the
            // host, the history or the paint result alive after it finishes.
            m_host = null;
            history = null;
            paintResult = null;
        }
        CommonUtils2.log("ChartBitmapThread finished: " + key.getDescription());
    }
}
