/*
 * Abstract base for login help screens built entirely from integer resource ids in the fragment
 * arguments. createArguments packs a title, up to three button labels and a content layout;
 * createContentView inflates a shared frame and swaps its stub for that layout. onViewReady fills
 * the title and buttons, hiding each one whose id is 0, and forwards clicks to a listener the host
 * activity sets. Clicks before a listener is set, or after it is set to null, do nothing. The
 * fragment needs no data subscription.
 */
package atws.impact.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import resources.StringResources

abstract class ImpactLoginHelpFragment : BaseFragment<BaseSubscription>() {
    private var listener: Listener? = null

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {}

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.impact_login_help_fragment, container, false).also {
            val contentStub = it.findViewById<ViewStub>(R.id.contentViewStub)
            // requireArguments throws if the fragment was created without arguments, so subclasses
            // must pass a bundle from createArguments.
            contentStub.layoutResource = requireArguments().getInt(ARG_CONTENT)
            contentStub.inflate()
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        val arguments = requireArguments()

        view.findViewById<TextView>(R.id.titleTextView).let { textView ->
            arguments.getInt(ARG_TITLE).takeIf { it != 0 }
                ?.let { textView.text = StringResources.getFormattedString(it, "\${mobileTws}") }
                ?: run { textView.visibility = View.GONE }
        }

        // The primary button runs the secondary action and the secondary button the primary one
        view.findViewById<TextView>(R.id.primaryActionButton).let { textView ->
            textView.setText(arguments.getInt(ARG_PRIMARY_ACTION))
            textView.setOnClickListener { listener?.onSecondaryAction() }
        }

        view.findViewById<TextView>(R.id.secondaryActionButton).let { textView ->
            arguments.getInt(ARG_SECONDARY_ACTION).takeIf { it != 0 }?.let {
                textView.text = StringResources.getFormattedString(it, "\${mobileTws}")
                textView.setOnClickListener { listener?.onPrimaryAction() }
            } ?: run { textView.visibility = View.GONE }
        }

        view.findViewById<TextView>(R.id.tertiaryActionButton).let { textView ->
            arguments.getInt(ARG_TERTIARY_ACTION).takeIf { it != 0 }?.let {
                textView.text = StringResources.getFormattedString(it, "\${mobileTws}")
                textView.setOnClickListener { listener?.onTertiaryAction() }
            } ?: run { textView.visibility = View.GONE }
        }
    }

    /**
     * The listener is held only in this field, so the host must set it again after the fragment is
     * recreated.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Returning the null subscription means this screen subscribes to no data.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) = BaseSubscription.NULL_SUBSCRIPTION

    companion object {
        private const val ARG_TITLE = "ImpactLoginHelpFragment.title"
        private const val ARG_CONTENT = "ImpactLoginHelpFragment.content"
        private const val ARG_PRIMARY_ACTION = "ImpactLoginHelpFragment.primaryActionButton"
        private const val ARG_SECONDARY_ACTION = "ImpactLoginHelpFragment.secondaryActionButton"
        private const val ARG_TERTIARY_ACTION = "ImpactLoginHelpFragment.tertiaryActionButton"

        /**
         * For example, createArguments(title = t, primaryActionButton = p, content = c) leaves the
         * secondary and tertiary ids at 0, so only the title and the primary button appear.
         */
        fun createArguments(
            @StringRes title: Int, @StringRes primaryActionButton: Int, @StringRes secondaryActionButton: Int = 0,
            @StringRes tertiaryActionButton: Int = 0, @LayoutRes content: Int
        ) =
            Bundle().apply {
                putInt(ARG_TITLE, title)
                putInt(ARG_PRIMARY_ACTION, primaryActionButton)
                putInt(ARG_SECONDARY_ACTION, secondaryActionButton)
                putInt(ARG_TERTIARY_ACTION, tertiaryActionButton)
                putInt(ARG_CONTENT, content)
            }
    }

    interface Listener {
        fun onPrimaryAction()
        fun onSecondaryAction()
        fun onTertiaryAction()
    }
}
