package atws.activity.trades.unlimited;

import android.content.Context;

import androidx.core.util.Pair;

import java.util.List;

import app.logging.StringUtils;

/**
 * Text of the trade codes row of the trade details: one line per code, with its description when
 * the server sent one ("code: description").
 */
public final class TradeCodesFormatter {

    private TradeCodesFormatter() {
    }

    public static CharSequence format(Context context, List<?> tradeCodes) {
        StringBuilder text = new StringBuilder();
        for (Object entry : tradeCodes) {
            String line;
            if (entry instanceof Pair) {
                Pair<?, ?> codeAndDescription = (Pair<?, ?>) entry;
                String code = String.valueOf(codeAndDescription.first);
                String description = codeAndDescription.second != null ? String.valueOf(codeAndDescription.second) : null;
                line = StringUtils.isNotEmpty(description) ? code + ": " + description : code;
            } else {
                line = String.valueOf(entry);
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
        return text;
    }
}
