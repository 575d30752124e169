/*
 * Intro dialog for MTA alerts. Accepting stores the acceptance, logs an event and opens the alert
 * activity. The later button and dismissal both call FeatureIntro.MTA.showLater, and cancel has no
 * action of its own.
 */
package app.alerts.ui;

import android.app.Activity;
import android.content.Intent;

import app.dialog3.ColoredButtonDialog;
import resources.AndroidResources;
import app.nav.AppFacade;
import app.resources.StringIds;

import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.FeatureIntro;

/**
 * MTA intro dialog.
 */
public class MtaAlertScreen extends ColoredButtonDialog {

  public final Runnable onOkAction = new Runnable() {

    @Override
    public void run() {
      ConfigStorage.instance.setMtaIntroAccepted(true);
      AppFacade.logEvent(MtaAlertScreen.this.activity());
      // The activity class comes from the app's alert intents, so the target screen is chosen
      // outside this dialog.
      getContext().startActivity(new Intent(getContext(), AppFacade.getAlertIntents().alertActivityClass()));
    }
  };
  public final Runnable onLaterAction = new Runnable() {

    @Override
    public void run() {
      FeatureIntro.MTA.showLater();
    }
  };


  public MtaAlertScreen(final Activity activity) {
    super(activity, 55, false, false, AndroidResources.getString(StringIds.mtaIntroTitle));
    // Dismissal shares the later action, so closing without a choice also defers the intro.
    setDismissAction(onLaterAction);
    setMessageRes(StringIds.mtaIntroMessage);
    setPositiveButton(AndroidResources.getString(StringIds.mtaIntroPositive), onOkAction);
    setCancelButton(AndroidResources.getString(StringIds.cancel), null);
    setNeutralButton(AndroidResources.getString(StringIds.later), onLaterAction);
    applyColorOnShow();
  }
}
