/*
 * Shows and hides a non-cancellable loading dialog that displays one line of text, keyed by a
 * fragment tag. showLoadingDialog passes the text through the fragment arguments, and
 * onViewCreatedGuarded reads it back into the text view. dismissLoadingDialog removes the fragment
 * found under the same tag.
 */
package utils.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import atws.shared.activity.launcher.BaseDialogFragment
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import resources.StringResources

class TwsLoadingDialogFragment : BaseDialogFragment() {
	companion object {
		private const val LOG_TAG = "TwsLoadingDialogFragment"
		private const val LOADING_TEXT_PARAM_KEY = "LOADING_TEXT_PARAM_KEY"

		fun createInstance(): TwsLoadingDialogFragment {
			return TwsLoadingDialogFragment()
		}

		fun showLoadingDialog(
			fragmentManager: FragmentManager,
			loadingText: String = StringResources.getString(StringIds.default_loading_text),
			tag: String = LOG_TAG
		) {
			// Only one dialog exists per tag: a call while one is already attached does nothing,
			// and its new text is not applied.
			if (fragmentManager.findFragmentByTag(tag) == null) {
				val fragment = createInstance().apply {
					arguments = bundleOf(LOADING_TEXT_PARAM_KEY to loadingText)
				}
				// showNow commits synchronously, so a findFragmentByTag right after this call
				// already finds the fragment.
				fragment.showNow(fragmentManager, tag)
			}
		}

		fun dismissLoadingDialog(fragmentManager: FragmentManager, tag: String = LOG_TAG) =
			(fragmentManager.findFragmentByTag(tag) as? TwsLoadingDialogFragment)?.let {
				fragmentManager.beginTransaction().remove(it).commitNow()
			}
	}

	override fun onStart() {
		super.onStart()
		dialog?.apply {
			// Back presses and outside touches cannot close the dialog, so closing it is left to
			// dismissLoadingDialog.
			setCancelable(false)
			setCanceledOnTouchOutside(false)
			window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
		}
	}

	override fun getLogTag() = LOG_TAG

	override fun onCreateViewGuarded2(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
		inflater.inflate(LayoutIds.tws_loading_dialog, container, false)

	override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
		super.onViewCreatedGuarded(view, savedInstanceState)
		val tvMessage = view.requireViewById<TextView>(ViewIds.loading_text)
		tvMessage.text = arguments?.getString(LOADING_TEXT_PARAM_KEY)
	}
}
