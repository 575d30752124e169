/*
 * Defines a sink for colored log lines plus static helpers that append a timestamped line in one
 * color to a TextView; appendLineOnUi defers the append through BaseUIUtil.runOnUiThread.
 */
package atws.activity.debug;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface DebugLogSink {

    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

    void logColored(String message, int color);

    static void appendLineOnUi(TextView target, String message, boolean addEmptyLine, int color) {
        BaseUIUtil.runOnUiThread(() -> appendLineNow(target, addEmptyLine, message, color));
    }

    static void appendLineNow(TextView target, boolean addEmptyLine, String message, int color) {
        // Starting from the current text lets earlier lines keep their color spans.
        SpannableStringBuilder builder = new SpannableStringBuilder(target.getText());

        SpannableString sp = new SpannableString(
                "\n" + (addEmptyLine ? "\n" : "") + timeFormat.format(System.currentTimeMillis()) + " " + message);
        // The span covers the whole new line, leading newlines included.
        sp.setSpan(new ForegroundColorSpan(color), 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(sp);
        target.setText(builder);
    }
}
