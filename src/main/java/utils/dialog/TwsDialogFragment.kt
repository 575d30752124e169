/*
 * Builds a general confirm/cancel dialog from TwsDialogFragmentParams in its arguments, with an
 * optional text input and a never-show-again checkbox. A saved-state TwsDialogViewModel holds
 * those params and exposes a state flow. The view collects that flow while started and redraws
 * from it; prefill and dismiss events arriving in that state drive input filling and closing. The
 * outcome goes to the parent fragment manager under the fragment's tag: 1 for confirm, 0 for
 * cancel, plus the extra bundle. The companion's show helpers skip suppressed dialogs and reuse
 * one already shown under the tag.
 */
package utils.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import atws.shared.activity.launcher.BaseDialogFragment
import atws.shared.util.BaseUIUtil
import com.google.android.material.textfield.TextInputLayout
import app.nav.AppFacade
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ViewIds
import utils.OrderUiUtils
import app.dialog4.TwsDialogFragmentViewState

class TwsDialogFragment : BaseDialogFragment() {

    /**
     * Views are looked up once per view creation and are valid only until onDestroyView.
     */
    private class ViewHolder(
        val tvTitle: TextView,
        val tvDesc: TextView,
        val cbNeverShowAgain: CheckBox,
        val tvCancel: TextView,
        val tvOk: TextView,
        val etInput: EditText,
        val tilInput: TextInputLayout
    )

    private var _binding: ViewHolder? = null
    /**
     * Throws when used before onViewCreatedGuarded or after onDestroyView, for example from a late
     * callback.
     */
    private val binding
        get() = _binding ?: throw IllegalStateException("Binding is not initialized in TwsDialogFragment")

    private lateinit var viewModel: TwsDialogViewModel

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // The arguments become the factory's default state, so the view model can read the params
        // under KEY_TWSDIALOG_PARAMS. The view model is kept across configuration changes of this
        // fragment.
        viewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(requireActivity().application, this, arguments)
        )[TwsDialogViewModel::class.java]
    }

    override fun onCreateViewGuarded2(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.tws_dialog, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        _binding = ViewHolder(
            tvTitle = view.requireViewById(ViewIds.tv_title),
            tvDesc = view.requireViewById(ViewIds.tv_desc),
            cbNeverShowAgain = view.requireViewById(ViewIds.cb_never_show_again),
            tvCancel = view.requireViewById(ViewIds.tv_cancel),
            tvOk = view.requireViewById(ViewIds.tv_ok),
            etInput = view.requireViewById(ViewIds.et_input),
            tilInput = view.requireViewById(ViewIds.til_input)
        )

        val inputParams = viewModel.params.inputParams
        // With no inputParams, both the field and its layout are hidden and the input steps below
        // are skipped.
        val hasInput = inputParams != null
        binding.etInput.visibility = if (hasInput) View.VISIBLE else View.GONE
        binding.tilInput.visibility = if (hasInput) View.VISIBLE else View.GONE
        if (hasInput) {
            requireDialog().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            // Only IME_ACTION_DONE confirms. Returning false still lets the editor run its default
            // handling for the action.
            binding.etInput.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirm()
                }
                false
            }

            binding.tilInput.run {
                // With a maxLength of 20, the counter shows for example 5/20, and the LengthFilter
                // refuses a 21st character. Assigning filters replaces any filters the field
                // already had.
                val maxLength = inputParams.maxLength
                if (maxLength != null) {
                    isCounterEnabled = true
                    counterMaxLength = maxLength
                    binding.etInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
                } else {
                    isCounterEnabled = false
                }
            }
            // This click sound is set only when the dialog has an input field.
            view.setOnClickListener {
                OrderUiUtils.playClickSound(view = view)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only between onStart and onStop and restarts on every start, so the
            // state is redrawn after returning to the screen.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collectLatest { state ->
                    renderState(state)
                }
            }
        }

        binding.tvOk.setOnClickListener { confirm() }
        binding.tvCancel.setOnClickListener {
            // dismiss() does not call onCancel, so the cancel button reports 0 exactly once.
            sendResult(0)
            dismiss()
        }
        // Checking the box also hides the cancel button on the next render, through
        // isNeverShowAgainChecked.
        binding.cbNeverShowAgain.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setSuppressed(isChecked)
        }
    }

    private fun renderState(state: TwsDialogFragmentViewState) {
        state.prefillInputEvent?.let {
            // viewModel.onCancel is called before the text is placed and focused.
            viewModel.onCancel()

            binding.etInput.run {
                setText(it.prefillText)
                requestFocus()
                BaseUIUtil.showSoftKeyboard(this)
            }
        }

        state.dismissTwsDialogEvent?.let {
            // sendResult runs before dismiss() while the binding still exists, because it may read
            // the input text.
            viewModel.onConfirm()
            sendResult(1)
            dismiss()
        }

        binding.tvTitle.run {
            // A null title or description hides its view instead of leaving an empty line.
            visibility = if (state.title != null) View.VISIBLE else View.GONE
            text = state.title
        }

        binding.tvDesc.run {
            visibility = if (state.desc != null) View.VISIBLE else View.GONE
            text = state.desc
        }

        binding.cbNeverShowAgain.run {
            isVisible = state.isSuppressible
            isChecked = state.isNeverShowAgainChecked
        }

        // The text changes only when an alternative is given. Otherwise the current checkbox text
        // is kept.
        state.alternativeSuppressText?.let { binding.cbNeverShowAgain.text = it }

        binding.tvCancel.run {
            // Cancel is shown only when cancelText exists and the box is unchecked, so after
            // ticking never-show-again the user can only confirm.
            isVisible = !state.isNeverShowAgainChecked && state.cancelText != null
            text = state.cancelText
        }
        binding.tvOk.run {
            text = state.okText
            // Fall back to the default color attribute when no alternative is provided
            setTextColor(BaseUIUtil.getThemeColor(binding.tvOk.context, state.alternativeOkColorAttr ?: ColorIds.ok_text_color))
        }
    }

    /** Reports 1 for confirm and 0 for cancel to the parent fragment manager under this fragment's tag. */
    private fun sendResult(buttonNegativeOrPositive: Int) {
        // A fragment without a tag sends no result at all.
        tag?.let {
            // Create the result Bundle
            val result = bundleOf(KEY_TWSDIALOG_RESULT to buttonNegativeOrPositive)
            // Put the $EXTRA Bundle in the result Bundle
            result.putBundle(KEY_EXTRA, arguments?.getBundle(KEY_EXTRA))
            // Input text is added only for a confirm on an input dialog. A cancel carries just the
            // code and the extra bundle.
            if (viewModel.params.inputParams != null && buttonNegativeOrPositive == 1) {
                result.putString(KEY_TWSDIALOG_INPUT_RESULT, binding.etInput.text.toString())
            }
            // The result is delivered to a listener registered on the parent fragment manager
            // under the same tag string.
            parentFragmentManager.setFragmentResult(it, result)
        }
    }

    private fun confirm() {
        if (viewModel.params.inputParams != null) {
            // An empty or whitespace-only input such as "  " leaves the dialog open and does
            // nothing.
            if (binding.etInput.text.isNullOrBlank()) {
                return
            }
        }

        viewModel.dismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        // Covers back press and outside touch, both of which close the dialog without the buttons.
        sendResult(0)
        super.onCancel(dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so they are not held after the view is gone. The binding
        // getter throws from here on.
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        requireDialog().run {
            // Applied on every start, from params kept in the view model.
            val cancellable = viewModel.params.isCancellable
            setCancelable(cancellable)
            setCanceledOnTouchOutside(cancellable)
            // The dialog spans the full width and is only as tall as its content.
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun getLogTag(): String {
        return "Tws Dialog"
    }

    companion object {
        private const val KEY_TWSDIALOG_PARAMS = "TWS_DIALOG_FRAGMENT_PARAMS"
        const val KEY_TWSDIALOG_INPUT_RESULT = "TWS_DIALOG_FRAGMENT_INPUT_RESULT"
        const val KEY_TWSDIALOG_RESULT = "TWS_DIALOG_FRAGMENT_RESULT_CODE"
        const val KEY_EXTRA = "EXTRA"

        @JvmStatic
        fun newInstance(params: TwsDialogFragmentParams, extra: Bundle? = null): TwsDialogFragment {
            return TwsDialogFragment().apply {
                // bundleOf accepts params only if its type is Parcelable or Serializable and
                // throws IllegalArgumentException otherwise.
                arguments =
                    bundleOf(KEY_TWSDIALOG_PARAMS to params).apply {
                        putBundle(KEY_EXTRA, extra)
                    }
            }
        }

        fun tryShow(
            fragmentManager: FragmentManager,
            params: TwsDialogFragmentParams,
            fragmentTag: String,
            extra: Bundle? = null
        ): Boolean {
            // True when the dialog was shown or already present. False only when it is suppressed.
            return findOrShow(fragmentManager, params, fragmentTag, extra) != null
        }

        /** The same as findOrShow: null when the dialog is suppressed for these params. */
        fun showIfNeeded(
            fragmentManager: FragmentManager,
            params: TwsDialogFragmentParams,
            fragmentTag: String,
            extra: Bundle? = null
        ): TwsDialogFragment? = findOrShow(fragmentManager, params, fragmentTag, extra)

        /** The same as findOrShow, under the tag given. */
        fun show(
            fm: FragmentManager,
            params: TwsDialogFragmentParams,
            tag: String,
            extra: Bundle? = null
        ): TwsDialogFragment? = findOrShow(fm, params, tag, extra)

        /** Returns null when the dialog is suppressed for these params. */
        fun findOrShow(
            fragmentManager: FragmentManager,
            params: TwsDialogFragmentParams,
            fragmentTag: String,
            extra: Bundle? = null
        ): TwsDialogFragment? {

            // The persistent store is consulted only for suppressible params, so non-suppressible
            // dialogs always show.
            val persistentStore =
                if (params.isSuppressible) AppFacade.getPersistentStore() else null
            if (persistentStore?.hasDialog(params.id) == true) {
                return null
            }
            // An existing fragment under the tag is returned as is; the new params and extra are
            // then not applied.
            val fragment = fragmentManager.findFragmentByTag(fragmentTag)
                ?: newInstance(params, extra).apply { show(fragmentManager, fragmentTag) }
            return fragment as TwsDialogFragment
        }
    }
}
