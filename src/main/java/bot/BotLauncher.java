/*
 * Opens the bot activity that AppFacade resolves, with extras that say where the request came
 * from. start sends it for a record, with optional order data, and startInFyiMode sends it with
 * only a boolean flag. Both catch any exception thrown while building or starting the intent and
 * only log it, so callers never see a failure.
 */
package bot;

import app.nav.AppFacade;

import android.content.Context;
import android.content.Intent;

import atws.shared.activity.orders.OrderDataParcelable;

import control.Record;

import utils.CommonUtils2;

public abstract class BotLauncher {

    /**
     * The contract extra comes from rec.getConidEx(), so a null rec fails here, and that failure
     * is caught and logged with the origin prefix.
     */
    public static void start(Context ctx, String origin, Record rec, OrderDataParcelable orderData) {
        try {
            Intent i = new Intent(ctx, AppFacade.getInstance().getBotActivity());
            i
                .putExtra("bot_origin", origin)
                .putExtra("bot_conidex", rec.getConidEx());
            // Order data is attached only when present, so the activity must treat this extra as
            // optional.
            if (orderData != null) {
                i.putExtra("atws.bot.order.data", orderData);
            }
            ctx.startActivity(i);
        } catch (Exception e) {
            CommonUtils2.logWithFlag(origin + ": couldn't open IBBotActivity " + e.getMessage(), true);
        }
    }

    public static void startInFyiMode(Context ctx) {
        try {
            Intent i = new Intent(ctx, AppFacade.getInstance().getBotActivity());
            i.putExtra("fyi_bot_start", true);
            ctx.startActivity(i);
        } catch (Exception e) {
            CommonUtils2.logWithFlag("openIBotInFYIMode: couldn't open IBBotActivity " + e.getMessage(), true);
        }
    }
}
