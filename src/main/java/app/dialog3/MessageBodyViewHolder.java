/*
 * Holds the loading, body text and details-link views of a message body and binds a CqeResult to
 * them. bind(null) shows the loading view with animated dots; a non-null result stops the
 * animation and shows the link and message only when the result explicitly says not to hide them,
 * since a null flag counts as hidden. stopLoading ends the dots without binding a result.
 */
package app.dialog3;

import app.http2.CqeResult;
import app.logging.StringUtils;
import app.resources.ViewIds;

import android.animation.ValueAnimator;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import atws.shared.app.BaseClient;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

public class MessageBodyViewHolder {
  public final View loadingView;
  public final TextView bodyText;
  public final LinkTextView linkView;
  public final TextView dotsText;
  public final ValueAnimator dotsAnimator;

  public MessageBodyViewHolder(View bodyView) {
    loadingView = bodyView.findViewById(ViewIds.loadingView);
    bodyText = bodyView.findViewById(ViewIds.bodyText);
    linkView = bodyView.findViewById(ViewIds.detailsLink);
    dotsText = bodyView.findViewById(ViewIds.loadingDots);

    //Animate: . | .. | ... | ....
    dotsAnimator = ValueAnimator.ofInt(0, 3);
    // Restarts from 0 forever, cycling through the four dot counts every 900 ms until end is
    // called.
    dotsAnimator.setRepeatMode(ValueAnimator.RESTART);
    dotsAnimator.setRepeatCount(ValueAnimator.INFINITE);
    dotsAnimator.setDuration(900);
    dotsAnimator.addUpdateListener(this::updateDots);
  }

  private void updateDots(ValueAnimator animation) {
    // Produces one more dot than the animated value: 2 gives '...'. The text is set only when it
    // changes, since the listener fires on every animation frame.
    int dotsCount = (int) animation.getAnimatedValue();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i <= dotsCount; ++i) {
      sb.append(".");
    }
    if (!sb.toString().equals(dotsText.getText().toString())) {
      dotsText.setText(sb.toString());
    }
  }

  private void openLink(final String link) {
    BaseClient.getInstance().openSsoPage(linkView.getContext(), link);
  }

  public void stopLoading() {
    if (dotsAnimator.isStarted()) {
      dotsAnimator.end();
    }
    loadingView.setVisibility(View.GONE);
  }

  public void bind(CqeResult cqeResult) {
    if (cqeResult == null) {
      loadingView.setVisibility(View.VISIBLE);
      if (!dotsAnimator.isStarted()) {
        dotsAnimator.start();
      }
    } else {
      loadingView.setVisibility(View.GONE);
      if (dotsAnimator.isStarted()) {
        dotsAnimator.end();
      }
      boolean hideDetails = CommonUtils2.valueOrDefaultBoolean(cqeResult.hideLink(), true);

      // hide or show the link
      if (hideDetails) {
        linkView.setVisibility(View.GONE);
      } else {
        linkView.setVisibility(View.VISIBLE);
        final String linkTitle = cqeResult.getLinkTitle();
        final String link = cqeResult.getLinkUrl();
        // With an empty URL the link view stays visible with its existing text and gets no click
        // action.
        if (StringUtils.isNotEmpty(link)) {
          if (StringUtils.isNotEmpty(linkTitle)) {
            // The anchor's href is empty; the click is handled by the pre-click action below,
            // which opens the URL through BaseClient. Without a title the link view's current text
            // is wrapped instead.
            linkView.setText(BaseUIUtil.htmlToSpanned("<a href=\"\">" + linkTitle + "</a>"), TextView.BufferType.SPANNABLE);
          } else {
            linkView.setText(BaseUIUtil.htmlToSpanned("<a href=\"\">" + linkView.getText().toString() + "</a>"), TextView.BufferType.SPANNABLE);
          }
          linkView.setPreClickAction(() -> openLink(link), true);
        }
      }

      final boolean hideMessage = CommonUtils2.valueOrDefaultBoolean(cqeResult.hideMessage(), true);

      if (hideMessage) {
        bodyText.setVisibility(View.GONE);
      } else {
        bodyText.setText(Html.fromHtml(cqeResult.getMessageHtml()));
        bodyText.setVisibility(View.VISIBLE);
      }
    }
  }
}
