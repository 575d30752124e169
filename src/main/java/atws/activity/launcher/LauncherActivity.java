/*
 * Decides at launch whether to move on to the next startup screen or to show a crash report
 * screen. onCreate sets the theme and layout first, then runs onCreateNormal unless a startup
 * error is already recorded; any throwable from that run is stored on TwsApp and passed to
 * showCrashReport. onCreateNormal handles duplicate runs and process restarts, hands deep-link
 * parameters to AppStartupParamsMgr, and calls startNextActivity unless a restart is pending or
 * the activity was recreated from saved state. The crash screen offers continue, upload, copy and
 * email, and a successful upload also leads into startNextActivity.
 */
package atws.activity.launcher;

import app.locale.LanguageManager;

import app.logging.Logger;

import app.strings.LocalizedStrings;

import app.attrs.Client;

import app.attrs.TwsPlatform;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import atws.activity.image.StartupActivity;
import atws.activity.serviceagreement.ServiceAgreementWarningActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.login.ImpactLoginActionLogic;
import atws.impact.splash.ImpactSplashActivity;
import atws.shared.app.AppRestarter;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.LogoutManager;
import atws.shared.app.StartupPreparer;
import atws.shared.log.Uploader;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.DeepLinkUtils;
import atws.shared.util.ThemeUtils;

import control.AccountKey;
import control.AllowedFeatures;
import control.AppType;
import control.ErrorReason;

import session.Session;

import launch.LaunchHelper;

import startup.StartupActivity2;

import utils.PrefixedLogger2;
import utils.SimulationFlag;
import utils.UrlBuilder;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class LauncherActivity extends AppCompatActivity {

    /**
     * Window used by shouldAllowUpload: upload is offered only when the last log upload is older
     * than this, or in simulation mode.
     */
    public static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis( 1 );

    /**
     * Success callback handed to Uploader.uploadCrashReport. It records the upload time and
     * continues startup.
     */
    public final Runnable uploadSuccessAction = () -> onUploadSuccess();

    /**
     * Failure callback for the same upload. It opens the log upload dialog, and dismissing that
     * dialog may resume startup.
     */
    public final Runnable uploadFailureAction = () -> showUpgradeDialog();

    /**
     * Assigned in applyThemeAndLayout. showCrashReport makes it visible, so the layout must be
     * loaded before any crash report is shown.
     */
    public View copyAndEmailPanel;

    public TextView logHintView;

    /**
     * Holds the shown stack trace. The copy and email paths fall back to its text when reading
     * logcat fails.
     */
    public TextView logContentView;

    public final Logger log = new PrefixedLogger2( "LauncherActivity" );

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Runs before anything else so the views that showCrashReport and onCreateNormal rely on
        // exist even when startup fails.
        applyThemeAndLayout();

        // A startup error recorded before this activity ran skips normal startup entirely and goes
        // straight to the crash report.
        Throwable problem = TwsApp.getInstance().getStartupError();
        if( problem == null ) {
            try {
                onCreateNormal( savedInstanceState );
            } catch( Throwable ex ) {
                problem = ex;
                // Stored on the app so that showUpgradeDialog and onErrorDialogDismissed see the
                // failure and do not resume startup.
                TwsApp.getInstance().setStartupError( ex );
                Log.e( "aTws", "LauncherActivity.onCreate() error", ex );
            }
        }

        if( problem != null ) {
            showCrashReport( problem );
        }
    }

    @Override
    public Dialog onCreateDialog( int id ) {
        // Dialog id 10 gets Uploader's progress dialog. Any other id falls back to the default
        // handling.
        if( id == 10 ) {
            return Uploader.createProgressDialog( this );
        }
        return super.onCreateDialog( id );
    }

    @Override
    public void onNewIntent( Intent intent ) {
        // The new intent is not passed to setIntent, so getIntent() in initAppOpenParams still
        // returns the original launch intent.
        super.onNewIntent( intent );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BaseTwsPlatform.handleBackPress();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // Always saved, so any recreated instance (for example after rotation) finds it in
        // onCreateNormal and stays on this screen instead of starting the next activity again.
        outState.putBoolean( "atws.launcher.crash.stay_on_rotate", true );
        super.onSaveInstanceState( outState );
    }

    public void showCrashReport( Throwable throwable ) {
        log.debug( ".showThrowable() allowUpload: " + shouldAllowUpload() );

        // Replaces the text set during layout loading with one that depends on the throwable. An
        // invalid storage state gets its own hint.
        BaseUIUtil.findActivityViewAndAccept( this, R.id.askToUpdateTextView, (Consumer<TextView>) x -> setAskToUpdateTextFor( throwable, x ) );

        copyAndEmailPanel.setVisibility( View.VISIBLE );
        BaseUIUtil.findActivityViewAndAccept( this, R.id.copyButton, x -> bindCopyButton( x ) );
        BaseUIUtil.findActivityViewAndAccept( this, R.id.emailButton, x -> bindEmailButton( x ) );

        String message = getString( R.string.CRASH_SELECT_LOG );

        CharSequence logHintMessage = message;
        final String companyEmail = LocalizedStrings.getTokenReplacement( "${companyEmail}" );
        // Only when the token is present does the hint get a clickable email link. For "Mail
        // ${companyEmail} now" with replacement "a@b", pos is 5, the text becomes "Mail a@b now",
        // and the span covers characters 5 to 8.
        final int pos = message.indexOf( "${companyEmail}" );
        if( pos > -1 ) {
            message = message.substring( 0, pos ) + companyEmail + message.substring( pos + "${companyEmail}".length() );
            logHintMessage = new SpannableString( message );

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick( View widget ) {
                    sendErrorReportViaEmail();
                }
            };
            ( (SpannableString) logHintMessage ).setSpan( clickableSpan, pos, pos + companyEmail.length(), 
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
        }
        logHintView.setText( logHintMessage );
        logHintView.setVisibility( View.VISIBLE );

        // The report shown on screen is the hard-coded version string, a blank line, then the full
        // stack trace.
        String msg = "8.4.918" + "\n\n" + Log.getStackTraceString( throwable );
        logContentView.setText( msg );
        logContentView.setVisibility( View.VISIBLE );

        // The crash-on-init checkbox only appears when that setting is on. It starts checked, and
        // unchecking it turns the setting off. Failures here are only logged so the rest of the
        // report stays visible.
        try {
            if( ConfigStorage.instance != null && ConfigStorage.instance.isCrashOnInit() ) {
                CheckBox simulateCheck = (CheckBox) findViewById( R.id.simulateCrashOnInit );
                simulateCheck.setChecked( true );
                simulateCheck.setVisibility( View.VISIBLE );
                simulateCheck.setOnCheckedChangeListener( LauncherActivity::onSimulateCrashToggled );
            }
        } catch( Throwable ex ) {
            Log.e( "aTws", "crashOnInit setting for LauncherActivity is failed", ex );
        }
    }

    public static void onSimulateCrashToggled( CompoundButton button, boolean b ) {
        // Only reached through the checkbox listener, which is registered only after
        // ConfigStorage.instance was found non-null.
        ConfigStorage.instance.setCrashOnInit( b );
    }

    public final boolean shouldAllowUpload() {
        // A last upload 30 hours ago is earlier than now minus 24 hours, so this returns true. One
        // 2 hours ago returns false unless simulation mode is on. Without ConfigStorage, only
        // simulation mode allows upload.
        return ( ConfigStorage.instance != null && ConfigStorage.instance.getLastLogUpdateDate() < System.currentTimeMillis() - ONE_DAY_MILLIS ) || SimulationFlag.isSimulationMode();
    }

    public final void copyCrashReportToClipboard() {
        final String label = getString( R.string.CRASH_CLIPBOARD_LABEL );

        String sysLog;
        // Logcat is preferred. If reading it throws, the clipboard gets the on-screen report plus
        // the new error's trace, so the copy still produces text.
        try {
            sysLog = "8.4.918" + "\n\n" + Uploader.readLogcat();
        } catch( Throwable throwable ) {
            Log.e( "aTws", "Uploader.getSystemLog() error", throwable );
            sysLog = logContentView.getText().toString() + "\n\n" + "Uploader.getSystemLog() error when tried to get System Log during crash report." +
                    "\n\n" + Log.getStackTraceString( throwable );
        }

        ClipData clip = ClipData.newPlainText( label, sysLog );
        ClipboardManager clipboard = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE );
        clipboard.setPrimaryClip( clip );

        Toast.makeText( this, R.string.CRASH_CLIPBOARD_COPIED, Toast.LENGTH_SHORT ).show();
    }

    public final void sendErrorReportViaEmail() {
        // The outer catch only logs, so a failure to build or launch the email leaves the crash
        // screen usable.
        try {
            String companyEmail = LocalizedStrings.getTokenReplacement( "${companyEmail}" );
            // The subject is built from the app-name token and the version string. The body is the
            // raw logcat, without the version header used by the copy action.
            String subject = "Error report on Android " +
                    LocalizedStrings.getTokenReplacement( "${mobileTws}" ) + " 8.4.918" +
                    BaseUIUtil.getEmptyString();
            String systemLog;
            try {
                systemLog = Uploader.readLogcat();
            } catch( Throwable throwable ) {
                Log.e( "aTws", "Uploader.getSystemLog() error", throwable );
                systemLog = logContentView.getText().toString() + "\n\n" + "Uploader.getSystemLog() error when tried to get System Log during crash report." +
                        "\n\n" + Log.getStackTraceString( throwable );
            }
            BaseUIUtil.sendEmail( this, companyEmail, subject, systemLog, null );
        } catch( Throwable throwable ) {
            Log.e( "aTws", "Uploader.sendViaEmail() is failed", throwable );
        }
    }

    public final void uploadErrorReport() {
        try {
            // An exception thrown while starting the upload replaces the shown report with that
            // exception's trace.
            Uploader.uploadCrashReport( this, uploadSuccessAction, uploadFailureAction );
        } catch( Throwable throwable ) {
            Log.e( "aTws", "Uploader.uploadErrorReport() error", throwable );
            showCrashReport( throwable );
        }
    }

    private void onUploadSuccess() {
        // Recording the time makes shouldAllowUpload return false for the next day, unless
        // simulation mode is on.
        ConfigStorage.instance.setLastLogUpdateDate( System.currentTimeMillis() );
        startNextActivity();
    }
  
    public final void showUpgradeDialog() {
        // The second argument is true only when no startup error is recorded, which is the same
        // condition onErrorDialogDismissed checks.
        Dialog alert = BaseUIUtil.createLogUploadDialog( this, TwsApp.getInstance().getStartupError() == null );
        alert.setOnDismissListener( this::onErrorDialogDismissed ); // on alert close it will resume startup
        alert.show();
    }

    public final void onErrorDialogDismissed( DialogInterface dialog ) {
        // With a recorded startup error, closing the dialog leaves the user on the crash screen,
        // since startup cannot continue.
        if( TwsApp.getInstance().getStartupError() == null ) {
            startNextActivity();
        }
    }

    public final void setAskToUpdateTextFor( Throwable throwable, TextView view ) {
        // The storage-state hint takes priority, and the upload-availability text is chosen only
        // for other throwables.
        view.setText( throwable instanceof TwsApp.InvalidDataStateException ? R.string.INVALID_DEVICE_STORAGE_STATE_HINT :
                shouldAllowUpload() ? R.string.CRASH_ASK_TO_UPDATE : R.string.CRASH_ASK_TO_UPDATE_NO_UPLOAD );
    }
  
    /**
     * Proceeds with the normal startup by starting the next activity
     */
    public final void startNextActivity() {
        // Marks the app initialized and prepares startup before the next screen is launched.
        TwsApp.getInstance().setInitialized( true );
        StartupPreparer.prepare( this );
        Intent intent;
        // The service agreement screen is shown only for a non-paper account on a CN build, for a
        // new user who has not yet accepted it. Every other case uses the regular startup intent.
        if( !AccountKey.isPaperMode()
                && AllowedFeatures.isCnBuild()
                && ( BaseTwsPlatform.UpgradeState.NEW_USER == TwsPlatform.getUpgradeState() )
                && !ConfigStorage.instance.isServiceAgreementAccepted() ) {
            intent = new Intent( this, ServiceAgreementWarningActivity.class );
            LaunchHelper.applyIntentFlags( this, intent );
        } else {
            intent = createStartupIntent( this );
        }
        startActivity( intent );
        // Finishing removes the launcher from the back stack once the next screen is started.
        finish();
    }

    public static Intent createStartupIntent( Activity activity ) {
        Intent intent = new Intent();
        // The impact app type goes to its splash screen without LaunchHelper flags. Other types
        // get StartupActivity with those flags applied.
        if (AppType.impact()) {
            intent.setComponent(new ComponentName(activity, ImpactSplashActivity.class));
        } else {
            intent.setComponent( new ComponentName( activity, StartupActivity.class ) );
            LaunchHelper.applyIntentFlags( activity, intent );
        }
        return intent;
    }

    public final void onCreateNormal( Bundle savedInstanceState ) {
        // Checked before anything else because a duplicate run ends this activity on either of the
        // two paths below.
        boolean duplicateRun = LaunchHelper.isDuplicateRun( this );

        // Keeps the system bars and display cutout from overlapping the content.
        final View contentView = requireViewById( android.R.id.content );
        ViewCompat.setOnApplyWindowInsetsListener( contentView, ( v, insets ) -> {
            final Insets systemBars = insets.getInsets( WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() );
            v.setPadding( systemBars.left, systemBars.top, systemBars.right, systemBars.bottom );
            return WindowInsetsCompat.CONSUMED;
        } );

        BaseClient client = Client.getInstance2();
        Session currentSession = client.getSession();
        // A session can be reused only if one exists and reports itself valid.
        boolean canBeConnected = currentSession != null && currentSession.isValid();
        // Deep-link parameters are handed to AppStartupParamsMgr before getStartupMode is called
        // below.
        initAppOpenParams();

        AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
        log.logState( String.format( ".onCreateNormal() state: duplicateRun: %s, canBeConnected:%s, startup mode %s", duplicateRun, canBeConnected, startupMode ), true );

        // On a duplicate run with a valid session and a link requiring login, the existing session
        // is logged out silently only when the mode asks for it: logout on duplicate run, live
        // mode required while live mode is enabled, or read-write mode required while the client
        // allows it. The activity finishes in every case.
        if( duplicateRun && canBeConnected &&
                startupMode != null && startupMode.loginMode() == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED ) {

            boolean isLiveMode = ConfigStorage.instance != null && ConfigStorage.instance.isLiveModeEnabled();

            if( startupMode.logoutOnDuplicateRun() || ( startupMode.liveModeRequire() && isLiveMode ) || ( startupMode.rwModeRequire() && client.isRwModeAllowed() ) ) {
                LogoutManager.logout( startupMode.logoutState(), true, ErrorReason.SILENT );
            }

            finish();
            return;
        }

        BaseTwsPlatform twsPlatformInstance = TwsPlatform.getInstance();
        BaseTwsPlatform.PlatformContext createdBy = twsPlatformInstance != null ? twsPlatformInstance.getPlatformContext() : null;

        boolean firstTimeCreated = ( savedInstanceState == null );
        boolean startupStarted = StartupActivity2.isInitialized();
        log.logState( String.format( ".onCreateNormal() startupStarted=%s; TwsPlatform.instantiated=%s; firstStart=%s", startupStarted,
                        createdBy != null ? ( createdBy == BaseTwsPlatform.PlatformContext.TwsApp ? "by TwsApp" : "by RaltaRa Service" ) : "NOT",
                        firstTimeCreated ),
                true );

        BaseUIUtil.lockPortraitIfPossible( this );

        log.verbose( ".onCreateNormal() intent Data: " + getIntent().getData() );

        // Any other duplicate run just finishes without starting anything.
        if( duplicateRun ) {
            log.debug( ".onCreateNormal() Duplicate task run detected exiting.." );
            finish();
            return;
        } else if( firstTimeCreated && createdBy == BaseTwsPlatform.PlatformContext.TwsApp && !AppStartupParamsMgr.isStartupParamsProcessed() ) {
            log.info( ".onCreateNormal() First LauncherActivity creating on instantiated TwsPlatform" );
            if( startupStarted ) {
                log.info( ".onCreateNormal() Startup activity was already started - need to restart the process" );
                try {
                    twsPlatformInstance.destroyApp( true );
                } catch( Throwable ex ) {
                    log.logError( ".onCreateNormal() exception occurred during app destroy", ex );
                } finally {
                    AppRestarter.restart( true );
                }
            }
            finish();
            return;
        }

        Client.getInstance2(); // makes sure the client instance exists
        // True only when the state was saved by onSaveInstanceState, that is, when the activity
        // was recreated.
        boolean stayOnRotate = savedInstanceState != null
                && savedInstanceState.getBoolean( "atws.launcher.crash.stay_on_rotate", false );
        // When a restart is pending or the activity was recreated, the launcher layout with its
        // continue and upload controls stays on screen instead of moving on.
        if( !AppRestarter.isRestartPending() && !stayOnRotate ) {
            log.verbose( ".onCreateNormal() Starting in regular manner" );
            startNextActivity();
        } else {
            log.verbose( ".onCreateNormal() Crash report found ! Requesting upload ..." );
        }
    }
  
    public final void applyThemeAndLayout() {
        // Storage may not exist when startup failed, so theming and the language setup are skipped
        // then; a theming failure is only logged, leaving the layout to load anyway.
        if( ConfigStorage.instance != null ) {
            try {
                setTheme( ThemeUtils.themeForContext( this ) );
                ThemeUtils.applyThemeOverlays( this );
            } catch( Throwable ex ) {
                Log.e( "aTws", "Theme setting for LauncherActivity is failed", ex );
            }
            LanguageManager.onFirstActivity( getApplicationContext() );
        }

        // The layout is loaded after setTheme, so it is inflated with the chosen theme.
        setContentView( R.layout.launcher );
        BaseUIUtil.findActivityViewAndAccept( this, R.id.crashNoticeTextView, (Consumer<TextView>) x -> setCrashNotification( x ) );
        BaseUIUtil.findActivityViewAndAccept( this, R.id.continueButton, x -> bindContinueButton( x ) );
        BaseUIUtil.findActivityViewAndAccept( this, R.id.uploadButton, x -> bindUploadButton( x ) );
        BaseUIUtil.findActivityViewAndAccept( this, R.id.askToUpdateTextView, (Consumer<TextView>) x -> updateAskToUpdateText( x ) );
        // These cached views are used later by showCrashReport and by the copy and email
        // fallbacks.
        copyAndEmailPanel = findViewById( R.id.copyAndEmailPanel );
        logHintView = findViewById( R.id.logHintTextView );
        logContentView = findViewById( R.id.logContentTextView );
    }

    public final void setCrashNotification( TextView textView ) {
        // The crash notice is the localized string with the app-name token substituted.
        textView.setText( LocalizedStrings.replaceTokens( getString( R.string.CRASH_NOTIFICATION ), "${mobileTws}" ) );
    }

    public final void bindContinueButton( View button ) {
        button.setOnClickListener( x -> onContinueClicked( x ) );
    }

    public final void onContinueClicked( View button ) {
        startNextActivity();
        // The application context is used for the toast because startNextActivity has already
        // finished this activity.
        Toast.makeText( TwsApp.getInstance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG ).show();
    }

    public final void bindUploadButton( View button ) {
        if( shouldAllowUpload() ) { // Show "upload" button
            button.setOnClickListener( x -> onUploadClicked( x ) );
        } else { // Hide "upload" button and text
            // When upload is not allowed, the question text is hidden along with the button.
            BaseUIUtil.setVisibleOrGone( button, false );
            BaseUIUtil.setVisibleOrGone( findViewById( R.id.uploadQuestionText ), false );
        }
    }

    public final void onUploadClicked( View button ) {
        uploadErrorReport();
        // As with continue, the toast uses the application context because a successful upload
        // finishes this activity.
        Toast.makeText( TwsApp.getInstance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG ).show();
    }

    public final void updateAskToUpdateText( TextView view ) {
        // This initial choice ignores the throwable. showCrashReport later overwrites it with
        // setAskToUpdateTextFor.
        view.setText( shouldAllowUpload() ? R.string.CRASH_ASK_TO_UPDATE : R.string.CRASH_ASK_TO_UPDATE_NO_UPLOAD );
    }

    public final void bindCopyButton( View button ) {
        button.setOnClickListener( x -> onCopyClicked( x ) );
    }

    public final void onCopyClicked( View view ) {
        copyCrashReportToClipboard();
    }

    public final void bindEmailButton( View button ) {
        button.setOnClickListener( x -> onEmailClicked( x ) );
    }

    public final void onEmailClicked( View button ) {
        sendErrorReportViaEmail();
    }

    public final void initAppOpenParams() {
        Intent deepLinkIntent = getIntent();
        Uri data = deepLinkIntent.getData();
        if( data != null ) {
            Map<String, String> parameters = UrlBuilder.extractQueryParams( data );
            // For the hsbc app type, the link is handled by the impact login logic before the
            // general parameter processing.
            if (AppType.hsbc()) {
                ImpactLoginActionLogic.Companion.handleDeepLink(data, parameters);
            }
            AppStartupParamsMgr.getInstance().processIntentParams( data, parameters );

            // If no startup mode resulted from the link and the URI is an app link, the user is
            // shown the open-link dialog.
            if( AppStartupParamsMgr.getStartupMode() == null && DeepLinkUtils.isAppLink( this, data ) ) {
                log.info( ".initAppOpenParams() action: " + data + " was not found. Showing Upgrade dialog." );
                DeepLinkUtils.showOpenLinkDialog( this, data );
            }
        }
    }
}
