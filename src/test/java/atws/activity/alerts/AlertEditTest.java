package atws.activity.alerts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.nav.AppFacade;
import atws.StartTour;
import atws.activity.contractdetails4.ContractDetailsActions;
import backend.StandInServer;
import control.Control;
import control.Record;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertEditTest {

    static void idle(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void dump(View v, String pad) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        String id = v.getId() > 0 ? safeName(v) : "";
        System.out.println("DUMP " + pad + v.getClass().getSimpleName() + " " + id + t + (v.isShown() ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), pad + "  ");
            }
        }
    }

    static void collectEdits(View v, List<View> out) {
        if (v instanceof android.widget.EditText && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectEdits(((ViewGroup) v).getChildAt(i), out);
    }

    static String safeName(View v) {
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); }
    }

    @Test
    public void priceAlertReachesTheStandIn() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            StartTour.waitForNextStart(main);
            System.out.println("STEP list");
            Intent li = new Intent(main, AppFacade.alertIntents().alertsActivity()).putExtra("no_collapse", "true");
            Activity list = Robolectric.buildActivity(Class.forName(li.getComponent().getClassName()).asSubclass(Activity.class), li).setup().visible().get();
            idle(3000);
            StartTour.record(list, 20);
            dump(list.getWindow().getDecorView(), "");
            System.out.println("STEP alert");
            Record record = Control.instance().getRecord("265598@NASDAQ");
            System.out.println("STEP record " + record + " last " + (record != null ? record.lastPrice() : null));
            ContractDetailsActions.startPriceAlertForRecord(main, record, null);
            Intent ci = shadowOf(main).getNextStartedActivity();
            System.out.println("STEP cond intent " + ci);
            Activity cond = Robolectric.buildActivity(Class.forName(ci.getComponent().getClassName()).asSubclass(Activity.class), ci).setup().visible().get();
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end
                    && (cond.findViewById(atws.app.R.id.priceEditor) == null || ((atws.shared.ui.editor.TwsSpinnerEditor) cond.findViewById(atws.app.R.id.priceEditor)).adapter == null); ) idle(200);
            StartTour.record(cond, 21);
            dump(cond.getWindow().getDecorView(), "");
            double typed = Math.round(Double.parseDouble(record.lastPrice()) * 0.9 * 100) / 100.0;
            List<View> edits = new java.util.ArrayList<>();
            collectEdits(cond.findViewById(atws.app.R.id.rvList), edits);
            System.out.println("STEP edits " + edits.size() + " typing " + typed);
            atws.shared.ui.editor.TwsSpinnerEditor pe = cond.findViewById(atws.app.R.id.priceEditor);
            System.out.println("STEP pe adapter " + pe.adapter + " sel " + pe.selectedPosition + " listener " + pe.onItemSelectedListener + " find " + (pe.adapter != null ? pe.adapter.findPosition(Double.toString(typed)) : -9) + " edit same " + (pe.editText == edits.get(0)));
            for (View e : edits) { ((android.widget.EditText) e).setText(Double.toString(typed)); }
            System.out.println("STEP pe after sel " + pe.selectedPosition + " item " + pe.getSelectedItem(false) + " text " + pe.editText.getText());
            idle(1000);
            dump(cond.findViewById(atws.app.R.id.fragment_holder), "");
            for (View e : edits) { ((android.widget.EditText) e).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE); }
            idle(1000);
            dump(cond.findViewById(atws.app.R.id.orderConditionsInputCell), "AFTER ");
            cond.findViewById(atws.app.R.id.fragment_holder).findViewById(atws.app.R.id.btnDone).performClick();
            idle(2000);
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) cond).getSupportFragmentManager().getFragments()) System.out.println("STEP top " + f);
            androidx.fragment.app.Fragment mf = ((androidx.fragment.app.FragmentActivity) cond).getSupportFragmentManager().getFragments().get(0);
            if (mf instanceof atws.activity.orders.orderconditions.OrderConditionsFragment) {
                atws.activity.orders.orderconditions.OrderConditionsSubscription sub = (atws.activity.orders.orderconditions.OrderConditionsSubscription) ((atws.activity.orders.orderconditions.OrderConditionsFragment) mf).getOrCreateSubscription();
                System.out.println("STEP sub valid " + sub.isValid() + " busy " + sub.isBusy() + " changes " + sub.hasChanges() + " modify " + sub.getStateValue().isModifyMode());
            }
            for (androidx.fragment.app.Fragment f : mf.getChildFragmentManager().getFragments()) {
                System.out.println("STEP child " + f);
                View ok = f.getView() != null ? f.getView().findViewById(atws.app.R.id.tv_ok) : null;
                if (ok == null && f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null) ok = ((androidx.fragment.app.DialogFragment) f).getDialog().findViewById(atws.app.R.id.tv_ok);
                System.out.println("STEP ok " + ok);
                if (ok != null) ok.performClick();
            }
            idle(2000);
            Intent ei = shadowOf(cond).getNextStartedActivity();
            System.out.println("STEP edit intent " + ei);
            Activity edit = Robolectric.buildActivity(Class.forName(ei.getComponent().getClassName()).asSubclass(Activity.class), ei).setup().visible().get();
            idle(3000);
            StartTour.record(edit, 22);
            dump(edit.findViewById(atws.app.R.id.fragment_holder), "");
            ((android.widget.EditText) edit.findViewById(atws.app.R.id.fragment_holder).findViewById(atws.app.R.id.email)).setText("standin@example.com");
            edit.findViewById(atws.app.R.id.fragment_holder).findViewById(atws.app.R.id.btnSaveAlert).performClick();
            idle(2000);
            dump(edit.findViewById(atws.app.R.id.fragment_holder), "SAVED ");
            System.out.println("STEP toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end && server.alertsHeld(StandInServer.defaultUser()).isEmpty(); ) idle(200);
            idle(2000);
            for (String[] a : server.alertsHeld(StandInServer.defaultUser())) System.out.println("STEP held " + java.util.Arrays.toString(a));
            Activity list2 = Robolectric.buildActivity(Class.forName(li.getComponent().getClassName()).asSubclass(Activity.class), li).setup().visible().get();
            idle(3000);
            StartTour.record(list2, 23);
            dump(list2.findViewById(atws.app.R.id.fragment_holder), "");
        } finally {
            server.stop();
        }
    }
}
