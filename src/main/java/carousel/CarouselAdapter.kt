/*
 * Shows the carousel pages in a RecyclerView: the adapter reads the LoginCarouselPage list once,
 * and each holder fills its picture, title and text from the entry at its position.
 */
package carousel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R

/**
 * The pages of the welcome screen's carousel (in the given screen view), one LoginCarouselPage
 * each.
 */
class CarouselAdapter(context: Context?, @Suppress("UNUSED_PARAMETER") root: View) : RecyclerView.Adapter<CarouselAdapter.PageHolder>() {

    private val pages = LoginCarouselPage.getPages()
    /**
     * A null context leaves this null, so onCreateViewHolder falls back to the parent's context.
     */
    private val inflater: LayoutInflater? = context?.let { LayoutInflater.from(it) }

    override fun getItemCount(): Int = pages.size

    /**
     * Passing false keeps the inflater from attaching the page, since RecyclerView adds it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder =
        PageHolder((inflater ?: LayoutInflater.from(parent.context)).inflate(R.layout.impact_welcome_carousel_page, parent, false))

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        holder.bind(pages[position])
    }

    class PageHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The views are looked up once per holder, so rebinding while scrolling does no searches.
         */
        private val image: ImageView = view.findViewById(R.id.background_image)
        private val title: TextView = view.findViewById(R.id.title_text)
        private val description: TextView = view.findViewById(R.id.title_description)

        fun bind(page: LoginCarouselPage) {
            image.setImageResource(page.resId)
            title.setText(page.titleRes)
            description.setText(page.descriptionRes)
        }
    }
}
