/*
 * Shows one intro card at a time on the order entry screen, for conditional orders,
 * one-cancels-another orders or odd-lot NBBO, depending on which the caller has enabled and which
 * intros can still be shown. Each setter stores its flag and calls refresh, which picks the title,
 * the text and two click actions, then posts show or hide to the UI thread. Tapping Got it hides
 * the card and closes the intro. Tapping the card runs the matching screen action, and also closes
 * the intro when dismissal on tap is on.
 */
package atws.shared.activity.orders;

import static atws.shared.persistent.OrderEntryIntro.CONDITIONAL_ORDERS;
import static atws.shared.persistent.OrderEntryIntro.OCA;
import static atws.shared.persistent.OrderEntryIntro.ODD_LOT_NBBO;

import resources.StringResources;

import app.resources.StringIds;
import app.resources.ViewIds;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

public class OrderEntryIntroPanel {
  private final View v;
  private final TextView m_title;
  private final TextView m_text;
  private final View m_gotIt;
  private final Runnable m_ocaAction;
  private final Runnable m_conditionalAction;
  private final Runnable m_oddLotAction;
  /**
   * Whether a tap on the card also hides it and runs the Got it action before the card's own
   * action.
   */
  private final Boolean m_dismissOnTap;

  private boolean m_conditionalShown;
  private boolean m_ocaShown;
  private boolean m_oddLotShown;

  public OrderEntryIntroPanel(View view,
                              Runnable ocaAction,
                              Runnable conditionalAction,
                              Runnable oddLotAction,
                              Boolean dismissOnTap) {
    v = view;
    m_title = view.findViewById(ViewIds.introTitle);
    m_text = view.findViewById(ViewIds.introText);
    m_gotIt = view.findViewById(ViewIds.introGotIt);

    m_ocaAction = ocaAction;
    m_conditionalAction = conditionalAction;
    m_oddLotAction = oddLotAction;
    m_dismissOnTap = dismissOnTap;
  }

  private void hide() {
    v.setVisibility(View.GONE);
  }

  private void onGotItClicked(Runnable onGotIt, View view) {
    hide();
    onGotIt.run();
  }

  private void onRootClicked(Runnable onGotIt, Runnable onRoot, View view) {
    if (m_dismissOnTap) {
      hide();
      onGotIt.run();
    }
    onRoot.run();
  }

  private void show(int title, int text, Runnable onGotIt, Runnable onRoot) {
    v.setVisibility(View.VISIBLE);

    m_title.setText(StringResources.getString(title));
    m_text.setText(BaseUIUtil.htmlToSpanned(StringResources.getString(text)));

    // Listeners are replaced on each show, so clicks use the actions chosen by the latest refresh.
    m_gotIt.setOnClickListener(view -> onGotItClicked(onGotIt, view));

    v.setOnClickListener(view -> onRootClicked(onGotIt, onRoot, view));
  }

  private void refresh() {
    final boolean conditional = m_conditionalShown && CONDITIONAL_ORDERS.canBeShown();
    final boolean oca = m_ocaShown && OCA.canBeShown();
    final boolean oddLot = m_oddLotShown && ODD_LOT_NBBO.canBeShown();

    int title;
    int text;
    Runnable onRoot;
    Runnable onGotIt;

    // Conditional and OCA together give one combined card whose Got it closes both intros.
    // Otherwise conditional, OCA and odd lot are tried alone, in that order. For example, with OCA
    // and odd lot both enabled and showable, the OCA card is shown and odd lot waits.
    if (conditional && oca) {
      title = StringIds.conditionalOcaIntroTitle;
      text = StringIds.conditionalOcaIntroText;

      onRoot = m_conditionalAction;
      onGotIt = OrderEntryIntroPanel::closeIntros;
    } else if (conditional) {
      title = CONDITIONAL_ORDERS.titleRes();
      text = CONDITIONAL_ORDERS.textRes();

      onRoot = m_conditionalAction;
      onGotIt = CONDITIONAL_ORDERS::close;
    } else if (oca) {
      title = OCA.titleRes();
      text = OCA.textRes();

      onRoot = m_ocaAction;
      onGotIt = OCA::close;
    } else if (oddLot) {
      title = ODD_LOT_NBBO.titleRes();
      text = ODD_LOT_NBBO.textRes();

      onRoot = m_oddLotAction;
      onGotIt = ODD_LOT_NBBO::close;
    } else {
      // Like show(), hiding runs on the UI thread so the calls stay in order.
      BaseUIUtil.runOnUiThread(this::hide);
      return;
    }

    // Final copies are needed because the lambda below cannot capture locals that were assigned in
    // several branches.
    final int fTitle = title;
    final int fText = text;
    final Runnable fOnGotIt = onGotIt;
    final Runnable fOnRoot = onRoot;

    BaseUIUtil.runOnUiThread(() -> show(fTitle, fText, fOnGotIt, fOnRoot));
  }

  private static void closeIntros() {
    CONDITIONAL_ORDERS.close();
    OCA.close();
  }

  public void setConditionalEnabled(boolean enabled) {
    m_conditionalShown = enabled;
    refresh();
  }

  public void setOcaEnabled(boolean enabled) {
    m_ocaShown = enabled;
    refresh();
  }

  public void setOddLotEnabled(boolean enabled) {
    m_oddLotShown = enabled;
    refresh();
  }
}
