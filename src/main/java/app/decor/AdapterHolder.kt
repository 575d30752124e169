package app.decor

import androidx.recyclerview.widget.RecyclerView

/**
 * Pairs an adapter with the RecyclerView whose item decorations are refreshed on data changes.
 */
class AdapterHolder(val adapter: RecyclerView.Adapter<*>, val recyclerView: RecyclerView)
