/*
 * Chooses and shows the selling points listed in the open-account sheets. setup hides the optional
 * section for restricted users and attaches an ArgumentsAdapter to the arguments list. The adapter
 * filters the Argument values once, when it is built, by asking each constant whether it shows for
 * the current restricted flag and global-trader mode. It then binds each remaining constant's icon
 * and text into a row inflated from argument_item. Because the filter runs only at construction, a
 * later change in restriction shows up only after setup is called again.
 */
package atws.impact.dialogs.openaccount

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import control.AppType
import control.Control
import resources.DrawableIds
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds

abstract class ArgumentsLogic {
    companion object {
        // Fills the arguments list of an open-account sheet; restricted users don't see the optional section.
        fun setup(containerView: View) {
            with(containerView) {
                if (Control.instance().authStore.isRestricted()) {
                    findViewById<View>(ViewIds.optional_section).visibility = View.GONE
                }

                // A new adapter is created on every call, so each setup recomputes the visible
                // list from the current flags.
                findViewById<RecyclerView>(ViewIds.arguments_list).apply {
                    adapter = ArgumentsAdapter(LayoutInflater.from(context))
                }
            }
        }
    }

    /**
     * Declaration order is display order, since the adapter filters values() without sorting. For
     * any pair of flags exactly one of ZERO_COMMISSIONS and TRADE_IN_135_MARKETS shows, and
     * exactly one of IMPACT and AWARD_WINNING.
     */
    enum class Argument(internal val iconId: Int, internal val textId: Int) {
        ZERO_COMMISSIONS(DrawableIds.ic_zero_commissions, StringIds.zero_commissions_argument) {
            override fun isVisible(restricted: Boolean, globalTrader: Boolean) = !restricted
        },
        TRADE_IN_135_MARKETS(DrawableIds.ic_trade_markets, StringIds.trade_markets_argument) {
            override fun isVisible(restricted: Boolean, globalTrader: Boolean) = restricted
        },
        NO_MINIMUM_BALANCES(DrawableIds.ic_no_minimum_balances, StringIds.no_minimum_balances_argument) {
            override fun isVisible(restricted: Boolean, globalTrader: Boolean) = true
        },
        FRACTIONAL_SHARES(DrawableIds.ic_fractional_shares, StringIds.fractional_shares_argument) {
            override fun isVisible(restricted: Boolean, globalTrader: Boolean) = !restricted
        },
        IMPACT(DrawableIds.ic_impact, StringIds.impact_argument) {
            override fun isVisible(restricted: Boolean, globalTrader: Boolean) = !globalTrader
        },
        AWARD_WINNING(DrawableIds.ic_award_winning, StringIds.award_winning_argument) {
            override fun isVisible(restricted: Boolean, globalTrader: Boolean) = globalTrader
        };

        internal abstract fun isVisible(restricted: Boolean, globalTrader: Boolean): Boolean
    }

    class ArgumentsAdapter(private val inflater: LayoutInflater) : RecyclerView.Adapter<ArgumentsAdapter.ArgumentsViewHolder>() {
        private val visibleArguments: List<Argument> = with(
            Control.instance().authStore
        ) { isRestricted() }.let { restricted ->
            with(AppType.globalTrader()) {
                // Example: a restricted user who is not a global trader gets TRADE_IN_135_MARKETS,
                // NO_MINIMUM_BALANCES and IMPACT. An unrestricted global trader gets
                // ZERO_COMMISSIONS, NO_MINIMUM_BALANCES, FRACTIONAL_SHARES and AWARD_WINNING.
                Argument.values().filter { argument -> argument.isVisible(restricted, this) }
            }
        }

        override fun onBindViewHolder(
            holder: ArgumentsViewHolder,
            position: Int
        ) = with(visibleArguments[position]) {
            holder.iconView.setImageResource(iconId)
            holder.textView.setText(textId)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ArgumentsViewHolder(inflater)

        override fun getItemCount() = visibleArguments.size

        class ArgumentsViewHolder(inflater: LayoutInflater) : RecyclerView.ViewHolder(
            inflater.inflate(
                LayoutIds.argument_item,
                null
            )
        ) {
            val iconView: ImageView = itemView.findViewById(ViewIds.argument_icon)
            val textView: TextView = itemView.findViewById(ViewIds.argument_text)
        }
    }
}
