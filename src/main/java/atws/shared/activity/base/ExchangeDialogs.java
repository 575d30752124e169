package atws.shared.activity.base;

import android.app.AlertDialog;
import android.content.Context;

import java.util.function.Consumer;

/**
 * The notice before a position exchange: with a message the user confirms it first (OK goes on,
 * Cancel runs onCancel); without one the exchange goes ahead at once.
 */
public final class ExchangeDialogs {

    private ExchangeDialogs() {
    }

    public static void showIfNeeded(Context context, String message, Consumer<Context> onContinue, Runnable onCancel, String title) {
        if (message == null || message.isEmpty()) {
            onContinue.accept(context);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onContinue.accept(context))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                });
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }
}
