/*
 * Runs a document-capture workflow for the front or back of a paper check and returns the outcome
 * to the launching activity. Callers build the launch Intent with createIntent and, in their
 * result handling, read the JPEG with getCheckJpegImage or the error with getRenbeDexError.
 * onCreate decodes the use case and key, builds the workflow settings, passes them to the a_2 view
 * model and observes its two LiveData streams. Each handler sets the activity result, calls
 * viewModel.i() and finishes. checkLicense is a static check callers can run before launching.
 */
package com.ib;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import atws.shared.app.Analytics;
import atws.shared.util.ThemeUtils;

import com.lanlazo.renbedex.core.RenbeDexSettings;
import com.lanlazo.renbedex.core.AccountRelatedDataCallbackWrapper;
import com.lanlazo.renbedex.workflow.RenbeDexErrorResult;
import com.lanlazo.renbedex.workflow.RenbeDexFinalResult;
import com.lanlazo.renbedex.workflow.fragment.DocumentAnalysisFragment;
import com.lanlazo.renbedex.workflow.fragment.a_2;

import renbedex.RenbeDexErrorParcel;

import utils.CommonUtils2;
import utils.PrefixedLogger2;

import resources.DrawableResourceIds;
import resources.LayoutResourceIds;
import resources.MiscResourceIds;
import resources.StringResourceIds;

public class TwsRenbeDexActivity extends AppCompatActivity {
    public final PrefixedLogger2 logger = new PrefixedLogger2("RENBEDEX");
    /**
     * Assigned in onCreate; both result handlers dereference it, so they depend on onCreate having
     * run first.
     */
    public a_2 viewModel;

    public enum RenbeDexUseCase {
        CHECK_FRONT,
        CHECK_BACK
    }

    public static Intent createIntent(Context context, RenbeDexUseCase renbeDexUseCase, String str) {
        // The use case is passed by ordinal, so reordering RenbeDexUseCase changes what onCreate
        // decodes.
        return new Intent().setClass(context, TwsRenbeDexActivity.class).putExtra("com.ib.TwsRenbeDexActivity.RenbeDexUseCase", renbeDexUseCase.ordinal()).putExtra("com.ib.TwsRenbeDexActivity.KEY", str);
    }

    /**
     * Null for a null intent or when the extra is absent, as on the error path or when the result
     * was not a DocumentSession.
     */
    public static byte[] getCheckJpegImage(Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.getByteArrayExtra("RenbeDex.CheckJpegImage");
    }

    public static RenbeDexErrorParcel getRenbeDexError(Intent intent) {
        if (intent == null) {
            return null;
        }
        // API 33 added the typed getParcelableExtra overload; older versions fall back to the
        // untyped call and a cast.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra("RenbeDex.Error", RenbeDexErrorParcel.class) : (RenbeDexErrorParcel) intent.getParcelableExtra("RenbeDex.Error");
    }

    public final void onRenbeDexError(RenbeDexErrorResult renbeDexErrorResult) {
        if (renbeDexErrorResult != null) {
            Intent intent = new Intent();
            intent.putExtra("RenbeDex.Error", new RenbeDexErrorParcel(renbeDexErrorResult.a()));
            // The caller reads the error back through getRenbeDexError.
            setResult(RESULT_CANCELED, intent);
            this.viewModel.i();
            finish();
            return;
        }
        // A null emission is only logged; no result is set and the activity stays open.
        logger.error("TwsRenbeDexActivity.onRenbeDexError(...) - LiveData updated with null.", true);
    }

    public final void onRenbeDexResult(RenbeDexFinalResult renbeDexFinalResult) {
        if (renbeDexFinalResult != null) {
            if (renbeDexFinalResult instanceof RenbeDexFinalResult.DocumentSession) {
                Intent intent = new Intent();
                intent.putExtra("RenbeDex.CheckJpegImage", ((RenbeDexFinalResult.DocumentSession) renbeDexFinalResult).getJpegImage());
                // getCheckJpegImage reads this extra.
                setResult(RESULT_OK, intent);
            } else {
                PrefixedLogger2 prefixedLogger2 = logger;
                StringBuilder sb = new StringBuilder();
                sb.append("RenbeDex returned with result other han DocumentSession (image from paper check). Close RenbeDex. Result is =");
                sb.append(renbeDexFinalResult);
                prefixedLogger2.warning(sb.toString());
                // Still RESULT_OK but with no image extra, so getCheckJpegImage yields null for
                // these results.
                setResult(RESULT_OK);
            }
            this.viewModel.i();
            finish();
            return;
        }
        logger.error("TwsRenbeDexActivity.onRenbeDexResult(...) - LiveData updated with null.", true);
    }

    @Override
    public void onCreate(Bundle bundle) {
        RenbeDexSettings.UseCase useCase;
        super.onCreate(bundle);
        setTheme(ThemeUtils.themeForContext(this));
        ThemeUtils.applyThemeOverlays(this);
        getTheme().applyStyle(LayoutResourceIds.LAYOUT_MAIN, true);
        setContentView(MiscResourceIds.MISC_ICON);
        // The -1 default sends a missing extra into the invalid branch; for example, an extra of 1
        // decodes to CHECK_BACK, while 2 is out of range.
        int intExtra = getIntent().getIntExtra("com.ib.TwsRenbeDexActivity.RenbeDexUseCase", -1);
        if (intExtra >= 0 && intExtra < RenbeDexUseCase.values().length) {
            switch (RenbeDexUseCase.values()[intExtra]) {
                case CHECK_FRONT:
                    useCase = RenbeDexSettings.UseCase.CHECK_FRONT;
                    break;
                case CHECK_BACK:
                    useCase = RenbeDexSettings.UseCase.CHECK_BACK;
                    break;
                default:
                    // Only reachable if a constant is added to RenbeDexUseCase without a case here.
                    throw new IncompatibleClassChangeError();
            }
        } else {
            RenbeDexSettings.UseCase useCase2 = RenbeDexSettings.UseCase.CHECK_FRONT;
            logger.warning("TwsRenbeDexActivity - Invalid UseCase parameter.");
            // finish() only schedules closing and onCreate keeps running, so a fallback use case
            // lets the remaining setup complete without a null.
            finish();
            useCase = useCase2;
        }
        String stringExtra = getIntent().getStringExtra("com.ib.TwsRenbeDexActivity.KEY");
        if (stringExtra == null) {
            logger.warning("TwsRenbeDexActivity - Missing \"Key\".");
            // As above, an empty key is substituted so the settings can still be built while the
            // activity is already finishing.
            finish();
            stringExtra = "";
        }
        RenbeDexSettings renbeDexSettings = new RenbeDexSettings(useCase, stringExtra);
        RenbeDexSettings.Workflow workflow = renbeDexSettings.e;
        String string = getString(StringResourceIds.STRING_THIRD);
        Integer numValueOf = DrawableResourceIds.ICON_PRIMARY;
        Boolean bool = Boolean.TRUE;
        // Registers a DocumentAnalysisFragment step on the settings' workflow; only the last
        // argument varies, STRING_FIRST for CHECK_BACK and STRING_SECOND otherwise.
        workflow.a(string, DocumentAnalysisFragment.G8(numValueOf, bool, DrawableResourceIds.ICON_SECONDARY, bool, useCase == RenbeDexSettings.UseCase.CHECK_BACK ? StringResourceIds.STRING_FIRST : StringResourceIds.STRING_SECOND));
        // ViewModelProvider keeps the same a_2 instance across recreation of this activity, so
        // g(...) is called again on that retained instance with freshly built settings.
        a_2 a_2Var = new ViewModelProvider(this).get(a_2.class);
        this.viewModel = a_2Var;
        a_2Var.g(renbeDexSettings);
        // Observers are tied to this activity's lifecycle, so emissions arrive only while it is
        // started and stop once it is destroyed.
        this.viewModel.n().observe(this, renbeDexFinalResult -> onRenbeDexResult(renbeDexFinalResult));
        this.viewModel.l().observe(this, renbeDexErrorResult -> onRenbeDexError(renbeDexErrorResult));
    }

    /**
     * Returns false only when the check throws. Both non-throwing paths return true; a true result
     * from isLicenseExpired (expired, in the grace period) only adds a warning and an analytics event.
     */
    public static boolean checkLicense(String str) {
        try {
            if (AccountRelatedDataCallbackWrapper.isLicenseExpired(str)) {
                CommonUtils2.logWarning("RENBEDEX License is expired, but still usable, because it is in the grace period");
                Analytics.logEvent(Analytics.Event.DC_RENBEDEX, "RENBEDEX License is expired, but still usable, because it is in the grace period");
                return true;
            }
            return true;
        } catch (Exception e) {
            // Any exception from the license check is treated as unusable: it is logged with its
            // cause, recorded in analytics, and reported as false.
            CommonUtils2.logErrorWithCause("RENBEDEX License is expired!", e);
            Analytics.logEvent(Analytics.Event.DC_RENBEDEX, "RENBEDEX License is expired!");
            return false;
        }
    }
}
