/*
 * Binds an impact list's header views: source, name, description, an image loaded from a URL, a
 * disclosure link and the toolbar title. bindData sets the text at once and starts a background
 * task that downloads and decodes the image, which is then shown on the main thread. Tapping the
 * disclosure text opens ImpactQuotesDisclosureDialog. setNavigationClickListener attaches one
 * listener to both the header back button and the toolbar's navigation view.
 */
package app.impact4

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.ui.TwsToolbar
import java.net.URL

class ImpactListHolder(titleView: View) {
    private val source: View = titleView.findViewById(R.id.source)
    val backButton: ImageView = source.findViewById<ImageView>(R.id.back_navigation).also {
        // Auto-mirroring flips the back arrow in right-to-left layouts.
        it.drawable.isAutoMirrored = true
    }
    private val listImage: ImageView = source.findViewById(R.id.list_image)
    private val sourceText: TextView = source.findViewById(R.id.list_source)
    private val nameText: TextView = source.findViewById(R.id.list_name)
    private val descriptionText: TextView = source.findViewById(R.id.list_description)

    private val disclosureText: TextView = source.findViewById(R.id.disclosure)

    private val toolbar: TwsToolbar = titleView.findViewById(R.id.target)

    fun bindData(dataModel: ImpactListDataModel) {
        sourceText.text = dataModel.source
        nameText.text = dataModel.name
        descriptionText.text = dataModel.description
        disclosureText.visibility = View.VISIBLE
        disclosureText.setOnClickListener { showDisclosure(it) }

        // The download runs off the main thread, and onPostExecute passes the bitmap, or null on
        // failure, to showImage on the main thread.
        ImpactImageLoadTask {
            showImage(it)
        }.execute(dataModel.image)
        toolbar.titleText = dataModel.name
    }

    private fun showDisclosure(view: View) {
        val context = disclosureText.context
        ImpactQuotesDisclosureDialog(context).show()
    }

    private fun showImage(bitmap: Bitmap?) {
        listImage.setImageBitmap(bitmap)
    }

    fun setNavigationClickListener(listener: View.OnClickListener) {
        backButton.setOnClickListener(listener)
        toolbar.navigationView?.setOnClickListener(listener)
    }

    class ImpactImageLoadTask(private var m_onImageLoaded: (Bitmap?) -> Unit) : AsyncTask<String, Void, Bitmap?>() {
        /**
         * Only the first URL is used. Any exception, such as a malformed URL or a network error,
         * returns null, and decodeStream also returns null for data it cannot decode.
         */
        override fun doInBackground(vararg urls: String): Bitmap? = try {
            val url = urls[0]
            URL(url).openStream().use { inputStream ->
                BitmapFactory.decodeStream(inputStream)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        override fun onPostExecute(result: Bitmap?) {
            m_onImageLoaded(result)
        }
    }
}
