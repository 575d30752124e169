/*
 * Shows the settings home screen: a search box that filters settings into a list, and navigation
 * to each settings sub-screen. Typing runs SettingsBuilder's search and switches between the
 * result list and a no-results panel. A sub-screen can be requested through an activity intent
 * extra, read once when the view is ready, or by calling openSpecificSettingScreen. Both paths
 * navigate only from the main_settings destination. Sub-screens that need authentication in a
 * read-only session are reached through RoRwSwitchLogic, which then navigates via the
 * subscription.
 */
package atws.activity.config

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView

import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.config.SettingScreen
import atws.shared.activity.config.SettingsBuilder
import atws.shared.app.BaseClient
import atws.shared.util.BaseUIUtil
import atws.ui.AsciiEditText

import resources.StringResources
import app.settings.MainSettingsSubscription
import app.logging.StringUtils

class MainSettingsFragment : BaseFragment<MainSettingsSubscription>(), SettingsAdapter.OpenSettingListener {

    lateinit var m_recyclerView: RecyclerView
    lateinit var m_editor: AsciiEditText
    lateinit var m_adapter: MainSettingsAdapter
    lateinit var m_layoutNoResultsFound: View

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val mainView = inflater.inflate(R.layout.main_settings_fragment, container, false)
        m_recyclerView = mainView.findViewById(R.id.settings)
        m_layoutNoResultsFound = mainView.findViewById(R.id.layoutNoResultsFound)
        m_adapter = MainSettingsAdapter(this@MainSettingsFragment)
        m_recyclerView.adapter = m_adapter

        // AsciiEditText reports rejected characters to the listener, which shows a toast, and
        // every text change reruns the filter.
        m_editor = mainView.findViewById<AsciiEditText>(R.id.search).apply {
            setInvalidCharacterListener { showInvalidCharacterWarning(it) }

            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onSearchTextChanged()
            })
            setOnEditorActionListener { _, actionId, _ -> this@MainSettingsFragment.onEditorAction(actionId) }
        }

        return mainView
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        requireActivity().run {
            // Screens opened from the intent extra pass true, so leaving the sub-screen also
            // finishes the activity.
            intent?.extras?.getString("atws.configuration.settings_sub_screen")?.let {
                openSpecificSettingScreen(this, it, true)
            }

            // Removing the extra after use keeps a recreated view from reopening the same
            // sub-screen.
            intent?.removeExtra("atws.configuration.settings_sub_screen")
        }
    }

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // Result intentionally unused.
        subscription
    }

    override fun openSpecificSettingScreen(context: Context, settingTypeId: String, finishActivityOnBack: Boolean, extras: Bundle?) {
        val navController = NavHostFragment.findNavController(this)
        val currentDestination = navController.currentDestination
        // The navigation actions are defined from main_settings, so a request made while another
        // destination is showing is ignored instead of failing in navigate.
        if (currentDestination != null && currentDestination.id == R.id.main_settings) {
            val settingType = SettingScreen.fromId(settingTypeId)
            // In a read-only session, screens that need authentication wait for RoRwSwitchLogic to
            // grant access; its callback then navigates through the subscription.
            if (BaseClient.getInstance().isReadOnly() && settingType.needAuthentication()) {
                val activity = activity
                if (activity != null) {
                    RoRwSwitchLogic.startActivityOrAuth(activity, null,
                            { given -> navigateToScreen(settingType, finishActivityOnBack, extras, given) },
                            null, null)
                } else {
                    logger().warning(".openSpecificSettingScreen " +
                            "can't navigate to screen $settingTypeId activity is null")
                }
            } else {
                navigateToSettingScreen(settingType, finishActivityOnBack, extras)
            }
        }
    }

    /**
     * Navigation after authentication goes through MainSettingsSubscription rather than this
     * fragment's NavController.
     */
    private fun navigateToScreen(settingType: SettingScreen,
            finishActivityOnBack: Boolean, extras: Bundle?,
            context: Context?) {
        (subscription).navigateToSetting(settingType, finishActivityOnBack,
                extras)
    }

    fun navigateToSettingScreen(settingType: SettingScreen,
            finishActivityOnBack: Boolean,
            extras: Bundle?) {
        val navController = NavHostFragment.findNavController(this@MainSettingsFragment)
        val currentDestination = navController.currentDestination
        // The destination is checked again because this public method can be called without going
        // through openSpecificSettingScreen.
        if (currentDestination != null && currentDestination.id == R.id.main_settings) {
            when (settingType) {
                SettingScreen.NOTIFICATION -> {
                    navController.navigate(
                        R.id.action_main_settings_to_notification_settings,
                        Bundle().apply {
                            // Explicit extras take priority over the activity intent's extras.
                            // Example: with no FYI code anywhere and finishActivityOnBack true,
                            // the bundle gets shouldDeepLinkToFyiNotifications and
                            // SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED, both true; with a code, the
                            // code replaces the deep-link flag.
                            val fyiSettingCode = getFyiSettingCode(extras)
                                    ?: getFyiSettingCode(activity?.intent?.extras)
                            if (StringUtils.isNotEmpty(fyiSettingCode)) {
                                putString("FYI_SETTING_CODE", fyiSettingCode)
                            } else if (finishActivityOnBack) {
                                putBoolean("shouldDeepLinkToFyiNotifications", true)
                            }
                            if (finishActivityOnBack) {
                                putBoolean("SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED", true)
                            }
                        }
                    )
                }

                SettingScreen.SECURITY -> {
                    navController.navigate(
                        R.id.action_main_settings_to_security_settings,
                        (if (finishActivityOnBack) {
                            bundleOf("SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED" to true)
                        } else {
                            bundleOf()
                        }).apply {
                            activity?.intent?.extras
                                ?.getString("atws.activity.highlighted_preference")?.let {
                                    putString("atws.activity.highlighted_preference", it)
                                }
                        }
                    )
                }

                else -> {
                    // The remaining screens take no arguments; any screen without an action here
                    // throws IllegalArgumentException naming it.
                    navController.navigate(when (settingType) {
                        SettingScreen.ACCOUNT -> R.id.action_main_settings_to_account_settings
                        SettingScreen.TRADING -> R.id.action_main_settings_to_trading_settings
                        SettingScreen.DISPLAY -> R.id.action_main_settings_to_display_settings
                        SettingScreen.COLOR_CORRECTION -> R.id.action_main_settings_to_color_correction_setting
                        SettingScreen.LOCALIZATION -> R.id.action_main_settings_to_localization_settings
                        SettingScreen.ADVANCED -> R.id.action_main_settings_to_advanced_settings
                        else -> throw IllegalArgumentException("${settingType.name} does not exist.")
                    })
                }
            }
        }
    }

    override fun getSubscriptionName(): String = "MainSettingsFragment"

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): MainSettingsSubscription? {
        return MainSettingsSubscription(key)
    }

    fun getFyiSettingCode(extras: Bundle?): String? {
        return extras?.getString("FYI_SETTING_CODE")
    }

    private fun onEditorAction(actionId: Int): Boolean {
        // Only the search action hides the keyboard and consumes the event; returning false leaves
        // other actions to default handling.
        return if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            BaseUIUtil.hideKeyboardFromBinder(context, m_editor.windowToken)
            true
        } else {
            false
        }
    }

    private fun onSearchTextChanged() {
        filterSettings()
    }

    private fun showInvalidCharacterWarning(ch: Char) {
        Toast.makeText(
                context,
                StringResources.getString(R.string.INVALID_CHARACTER_WARNING),
                Toast.LENGTH_LONG
        ).show()
    }

    private fun filterSettings() {
        // The string template turns the Editable into a plain String before it is checked and
        // searched.
        val filter = "${m_editor.text}"
        when {
            // Empty text clears the results and keeps the list, not the no-results panel, visible.
            StringUtils.isEmpty(filter) -> {
                m_adapter.clearResults()
                setNoResultsVisible(false)
            }
            else -> {
                val settings = SettingsBuilder.getInstance().search(filter)
                when {
                    // With no matches the list is only hidden; the adapter keeps its previous
                    // results until a later search replaces them.
                    settings.isEmpty() -> setNoResultsVisible(true)
                    else -> {
                        setNoResultsVisible(false)
                        m_adapter.setResults(settings)
                    }
                }
            }
        }
    }

    /**
     * The list and the no-results panel are shown one at a time, never together.
     */
    fun setNoResultsVisible(visible: Boolean) {
        when (visible) {
            true -> {
                m_layoutNoResultsFound.visibility = View.VISIBLE
                m_recyclerView.visibility = View.GONE
            }
            false -> {
                m_layoutNoResultsFound.visibility = View.GONE
                m_recyclerView.visibility = View.VISIBLE
            }
        }
    }
}
