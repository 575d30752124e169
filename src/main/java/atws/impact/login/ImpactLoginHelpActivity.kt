/*
 * Shows a help screen from which the user can log in, open or download another app, or restore the
 * default session. On first creation it reads an optional Intent extra: with one it adds the
 * open-app fragment and uses the scratch background, and without one it adds the download
 * fragment. The intent is saved in a nested bundle and read back after recreation, when the
 * fragment already held by the fragment manager is reused instead of being added again. The
 * fragment's buttons report to a listener set here, and pending startup parameters send the user
 * back to login on resume.
 */
package atws.impact.login

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import atws.activity.base.BaseActivity
import atws.app.R
import atws.shared.app.AppStartupParamsMgr
import atws.shared.app.BaseClient
import atws.shared.util.BaseUIUtil
import atws.shared.util.PartnerAppDetector
import app.attrs.Client
import common.BaseUtils
import control.AppType
import loginlogic.TelemetryBase
import app.locale.LoginSessionHelper
import app.tst.access.Region
import resources.StringResources
import startup.StartupActivity2
import utils.CommonUtils2

class ImpactLoginHelpActivity : BaseActivity(), LoginSessionHelper.DialogShower {
    private var mainAppIntent: Intent? = null

    override fun isThemeable(): Boolean = true

    override fun isMaxWidthDisabled(): Boolean = true

    override fun isSplitLayoutEnabled(): Boolean = false

    /**
     * Non-HSBC builds always get the main app package; HSBC builds get the AU package only when
     * the device region is AU, and the AE package in every other case, including no region.
     */
    fun getMarketPackageName(): String = if (!AppType.hsbc()) "com.example.mainapp" else if (BaseUtils.areEqual(
            Region.findFromDevice(), Region.AU
        )
    ) "com.example.partnerapp.au" else "com.example.partnerapp.ae"

    override fun getThemeResId() = if (AppType.hsbc()) R.style.Theme_ImpactBase_Light_HSBC_Login else super.getThemeResId()

    override fun onCreateContent(savedInstanceState: Bundle?) {
        disableHeader()
        setContentView(R.layout.single_fragment)

        val containerId = R.id.fragment_holder

        // A null state means first creation; after recreation the fragment manager already
        // restored the fragment, so adding it again would stack a second copy.
        val fragment = if (savedInstanceState == null) {
            mainAppIntent = intent.getParcelableExtra<Intent>(KEY_MAIN_APP_INTENT)

            val f = if (mainAppIntent != null) HsbcOpenAppHelpFragment() else HsbcDownloadAppHelpFragment()

            supportFragmentManager.beginTransaction().add(containerId, f).commit()
            f
        } else {
            // From Android 13 the typed getParcelable overload is used; older versions use the
            // untyped one.
            mainAppIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) savedInstanceState.getBundle(KEY_MAIN_APP_INTENT)?.getParcelable(KEY_MAIN_APP_INTENT, Intent::class.java)
            else savedInstanceState.getBundle(KEY_MAIN_APP_INTENT)?.getParcelable<Intent>(KEY_MAIN_APP_INTENT)

            // The restored fragment is cast to the shared base type, since it may be either
            // subclass.
            supportFragmentManager.findFragmentById(containerId) as ImpactLoginHelpFragment
        }

        getBackgroundDrawable(if (mainAppIntent == null) R.drawable.impact_login_help_bg else R.drawable.impact_login_help_bg_scratch)

        // The listener is set again on every creation because it is held only in a field of the
        // fragment and is not saved with it.
        fragment.setListener(object : ImpactLoginHelpFragment.Listener {
            override fun onPrimaryAction() {
                // When no partner app is installed and the device region is au, login is refused
                // with a dialog instead of being requested.
                if (!PartnerAppDetector.hasPartnerApp() && Region.findFromDevice() == Region.AU) {
                    CommonUtils2.logWarning("Login has been blocked for the Australia region:  Partner MBX isn't installed(MOBILEPLAT-28521)")
                    val text = StringResources.getString(R.string.HSBC_AUSTRALIA_WEB_LOGIN_IS_NOT_AVAILABLE)
                    val message = SpannableString(text + "\n" + StringResources.getString(R.string.HSBC_WE_WILL_KEEP_YOU_UPDATED))
                    // Both spans end at text.length, so only the first line is bold and enlarged,
                    // while the line after the newline stays plain.
                    message.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    message.setSpan(RelativeSizeSpan(1.2f), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    BaseUIUtil.createAlertDialogBuilder(context)
                        .setMessage(message)
                        .setPositiveButton(StringResources.getString(R.string.DISMISS_LABEL), null)
                        .create().show()
                } else {
                    Client.getInstance2().also { it.loginManager().requestLogin(TelemetryBase(this, it)) }
                }
            }

            override fun onSecondaryAction() {
                // Shadows the field with a local copy so the null check and the start use the same
                // value.
                val mainAppIntent = this@ImpactLoginHelpActivity.mainAppIntent
                if (mainAppIntent != null) {
                    this@ImpactLoginHelpActivity.startActivity(mainAppIntent)
                } else {
                    // Without a main-app intent, the store page for the package chosen by
                    // getMarketPackageName opens in a browser.
                    val url = BaseUIUtil.getStoreUrl(getMarketPackageName())
                    BaseClient.getInstance().launchBrowserUrl(url, false)
                }
            }

            override fun onTertiaryAction() = LoginSessionHelper.restoreDefaultSession()
        })
    }

    override fun onResumeSetup() {
        super.onResumeSetup()
        // Startup parameters that arrive while this screen is shown, such as from a deep link,
        // move the flow to login.
        if (AppStartupParamsMgr.hasStartupParams()) {
            StartupActivity2.startLogin(this, true)
        }
    }

    override fun onSaveStateHook(outState: Bundle?) {
        super.onSaveStateHook(outState)
        // Writes nothing when there is no intent, so a restore gets null and the screen keeps its
        // download mode.
        mainAppIntent?.let {
            val out = Bundle().apply { putParcelable(KEY_MAIN_APP_INTENT, it) }
            outState?.putBundle(KEY_MAIN_APP_INTENT, out)
        }
    }

    companion object {
        private const val KEY_MAIN_APP_INTENT = "HSBC_main_app_intent"

        /**
         * A null intent is still put as an extra; the activity reads it back as null and shows the
         * download fragment.
         */
        fun launch(context: Context, mainAppIntent: Intent?) {
            val intent = Intent(context, ImpactLoginHelpActivity::class.java).apply { putExtra(KEY_MAIN_APP_INTENT, mainAppIntent) }
            context.startActivity(intent)
        }
    }

    override fun getSubscriptionName() = "ImpactLoginHelpActivity"
}
