/*
 * Builds the document capture screen in code and drives it from the activity-scoped a_2 view
 * model. Settings arrive through its LiveData, configure the guide, hint, button and toast, and
 * then start the camera. The camera starts only once the settings have been stored, the camera
 * permission is granted and the preview surface exists. Whichever of these comes last retries
 * through startWhenSurfaceReady, which the frameProducer guard keeps from starting twice. After
 * the camera reports it is initialized, frames go to the view model. A capture request or a tap
 * detaches the frames and takes the photo, and the captured event shows the toast, whose callback
 * publishes the result.
 */
package com.lanlazo.renbedex.workflow.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.camera2.CameraSupport
import app.camera3.PreviewSurfaceProvider
import app.capture.renbedex.getUseCaseCode
import atws.app.R
import com.lanlazo.renbedex.camera.frameproducers.CameraWrapper
import com.lanlazo.renbedex.camera.frameproducers.FrameProducer
import com.lanlazo.renbedex.core.MibiData
import com.lanlazo.renbedex.core.RenbeDexSettings
import com.lanlazo.renbedex.core.UserAction
import com.lanlazo.renbedex.workflow.view.SuccessView

/**
 * The document capture screen: the camera preview with the document guide over it and a hint of
 * what to do, the photo taken automatically once the document passes its checks (or by the user's
 * tap, offered for a manual trigger and after the workflow's timeout), and a success toast before
 * the result is handed on. It serves the session of the activity's [a_2].
 */
class DocumentAnalysisFragment : Fragment() {

    /**
     * Fetched from the activity's ViewModelProvider in onViewCreated, so it is shared with the
     * activity and must not be touched before that call.
     */
    private lateinit var viewModel: a_2
    private lateinit var preview: SurfaceView
    private lateinit var guide: ImageView
    private lateinit var hintView: TextView
    private lateinit var captureButton: Button
    private lateinit var successView: SuccessView

    /**
     * Set only while a camera runs for the current view, which keeps startWhenSurfaceReady from
     * starting a second one; onDestroyView releases and clears it.
     */
    private var frameProducer: FrameProducer? = null
    private var surfaceReady = false
    /**
     * The latest settings, kept so that the permission callback or surfaceCreated can start the
     * camera when they come after the settings; never cleared.
     */
    private var pendingSettings: RenbeDexSettings? = null
    /**
     * String resource of the screen's prompt; 0 means no prompt, which hides the hint.
     */
    private var promptRes = 0
    private val handler = Handler(Looper.getMainLooper())
    private val showCaptureButton = Runnable { captureButton.isVisible = true }

    /**
     * Registered as a field initializer because AndroidX requires launchers to be registered
     * before the fragment is created.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val settings = pendingSettings
        if (!granted) {
            viewModel.onCameraPermissionDenied()
        } else if (settings != null) {
            startWhenSurfaceReady(settings)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = FrameLayout(context)
        root.setBackgroundColor(Color.BLACK)
        preview = SurfaceView(context)
        root.addView(preview, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        guide = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            isVisible = false
        }
        // The 16 dp margin in pixels, e.g. 16 × 2.625 = 42 px; the hint's vertical padding uses
        // half of it, and its top offset and the button's bottom offset use double.
        val margin = (resources.displayMetrics.density * GUIDE_MARGIN_DP).toInt()
        root.addView(guide, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            setMargins(margin, margin, margin, margin)
        })
        hintView = TextView(context).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(HINT_BACKGROUND)
            gravity = Gravity.CENTER
            setPadding(margin, margin / 2, margin, margin / 2)
        }
        // Children added later draw on top, so the preview stays beneath the guide, hint, button
        // and toast.
        root.addView(hintView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = margin * 2
        })
        captureButton = Button(context).apply {
            setText(R.string.renbedex_capture_button)
            isVisible = false
            setOnClickListener { takePhoto(manual = true) }
        }
        root.addView(captureButton, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = margin * 2
        })
        successView = SuccessView(context).apply { isVisible = false }
        root.addView(successView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel = ViewModelProvider(requireActivity()).get(a_2::class.java)
        preview.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // Settings that arrived before the surface start the camera here.
                surfaceReady = true
                pendingSettings?.let { startWhenSurfaceReady(it) }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // The camera sizes the surface itself when it asks for it.
                surfaceReady = true
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceReady = false
            }
        })
        // Bound to viewLifecycleOwner, so these stop at onDestroyView and a new view observes
        // again, receiving each LiveData's latest value.
        viewModel.settings().observe(viewLifecycleOwner) { settings -> onSettings(settings) }
        viewModel.hint().observe(viewLifecycleOwner) { action -> showHint(action) }
        // A false value is ignored, so only a true request takes the photo.
        viewModel.captureRequested().observe(viewLifecycleOwner) { requested -> if (requested) takePhoto(manual = false) }
        // Any emitted value shows the toast; the value itself is not read.
        viewModel.captured().observe(viewLifecycleOwner) { showSuccess() }
    }

    override fun onDestroyView() {
        // Drops a pending timeout so the runnable cannot show the button of a destroyed view.
        handler.removeCallbacks(showCaptureButton)
        frameProducer?.release()
        frameProducer = null
        super.onDestroyView()
    }

    private fun onSettings(settings: RenbeDexSettings) {
        // A null bundle becomes Bundle.EMPTY, so every key falls back to its default below; the
        // keys are those G8 writes.
        val screen = settings.e.screenSettings ?: Bundle.EMPTY
        if (screen.containsKey(KEY_GUIDE_DRAWABLE)) guide.setImageResource(screen.getInt(KEY_GUIDE_DRAWABLE))
        // Shown only when both the flag and a drawable are given, e.g. guideVisible true without
        // guideDrawable leaves it hidden.
        guide.isVisible = screen.getBoolean(KEY_GUIDE_VISIBLE, false) && screen.containsKey(KEY_GUIDE_DRAWABLE)
        if (screen.containsKey(KEY_SUCCESS_DRAWABLE)) successView.drawableId = screen.getInt(KEY_SUCCESS_DRAWABLE)
        successView.vibrate = screen.getBoolean(KEY_SUCCESS_VIBRATE, false)
        promptRes = screen.getInt(KEY_PROMPT_TEXT, 0)
        // Resets the hint to the prompt, since NONE falls through to promptRes.
        showHint(UserAction.NONE)

        val manual = settings.analysis.a.j() == RenbeDexSettings.Analysis.Document.Trigger.MANUAL
        // A null timeout means the button appears only for a manual trigger.
        val timeoutSeconds = settings.e.getUseCaseCode(settings.useCase)
        // Cancels the timer of earlier settings so repeated settings do not stack timeouts.
        handler.removeCallbacks(showCaptureButton)
        if (manual) {
            captureButton.isVisible = true
        } else if (timeoutSeconds != null) {
            // Seconds to milliseconds, e.g. 10 s is posted as 10000 ms.
            handler.postDelayed(showCaptureButton, timeoutSeconds * 1000L)
        }

        // Stored before the permission check, since the permission callback and surfaceCreated
        // read it later.
        pendingSettings = settings
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startWhenSurfaceReady(settings)
        } else {
            permissionRequest.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startWhenSurfaceReady(settings: RenbeDexSettings) {
        // Any unmet condition returns silently; the view check covers a permission result that
        // arrives after the view is gone.
        if (!surfaceReady || frameProducer != null || view == null) return
        val producer = CameraSupport.createFrameProducer(requireContext(), viewLifecycleOwner, settings.camera)
        // Only a CameraWrapper gets the preview surface from here.
        if (producer is CameraWrapper) {
            producer.setPreviewSurfaceProvider(PreviewSurfaceProvider(preview.holder, ContextCompat.getMainExecutor(requireContext())))
        }
        // Stored before the camera starts, so a repeated call during start-up stops at the guard.
        frameProducer = producer
        producer.o().observe(viewLifecycleOwner) { event ->
            when (event) {
                is FrameProducer.Event.CameraInitialized -> {
                    MibiData.getSessionLogger().setCameraInfo(event.cameraInfo)
                    // Frames reach the view model only after the camera reports it is initialized.
                    producer.setFrameListener { frame -> viewModel.onFrame(frame) }
                }
                is FrameProducer.Event.InitializationError -> viewModel.onCameraError(event)
            }
        }
        producer.n(CameraSupport.createSelectorFilter(settings.camera))
    }

    private fun takePhoto(manual: Boolean) {
        // Before the camera has started, a tap or request does nothing.
        val producer = frameProducer ?: return
        if (manual) viewModel.onManualCapture()
        // Disabled against repeated taps; nothing in this class enables it again.
        captureButton.isEnabled = false
        // Detaching the listener stops frames from reaching the view model while the photo is
        // taken.
        producer.setFrameListener(null)
        // The manual flag travels with the photo so the view model can tell a tap from an
        // automatic capture.
        producer.takePhoto { photo -> viewModel.onPhoto(photo, manual) }
    }

    private fun showHint(action: UserAction) {
        val text = hintText(action)
        // A resource of 0, as from an empty prompt, hides the hint instead of setting text.
        hintView.isVisible = text != 0
        if (text != 0) hintView.setText(text)
    }

    private fun showSuccess() {
        hintView.isVisible = false
        captureButton.isVisible = false
        guide.isVisible = false
        // The result is published only when the toast calls back, so the toast is seen before the
        // result is handed on.
        successView.show { viewModel.publishResult() }
    }

    /** The text for a hint; the screen's prompt while nothing is in the way. */
    private fun hintText(action: UserAction): Int = when (action) {
        // Only these document actions have their own text; any other action, including NONE, gets
        // the prompt.
        UserAction.Document.NOT_FOUND -> R.string.renbedex_hint_not_found
        UserAction.Document.TOO_FAR -> R.string.renbedex_hint_too_far
        UserAction.Document.TOO_CLOSE -> R.string.renbedex_hint_too_close
        UserAction.Document.STRAIGHTEN -> R.string.renbedex_hint_straighten
        UserAction.Document.TOO_DARK -> R.string.renbedex_hint_too_dark
        UserAction.Document.TOO_BRIGHT -> R.string.renbedex_hint_too_bright
        UserAction.Document.HOLD_STILL -> R.string.renbedex_hint_hold_still
        UserAction.Document.REDUCE_GLARE -> R.string.renbedex_hint_reduce_glare
        UserAction.Document.USE_PLAIN_BACKGROUND -> R.string.renbedex_hint_use_plain_background
        UserAction.Document.USE_DARK_BACKGROUND -> R.string.renbedex_hint_use_dark_background
        UserAction.Document.WRONG_DOCUMENT -> R.string.renbedex_hint_wrong_document
        UserAction.Document.MRZ_NOT_FOUND -> R.string.renbedex_hint_mrz_not_found
        else -> promptRes
    }

    companion object {
        /**
         * These keys are shared by G8 and onSettings, so renaming one breaks the other.
         */
        private const val KEY_GUIDE_DRAWABLE = "guideDrawable"
        private const val KEY_GUIDE_VISIBLE = "guideVisible"
        private const val KEY_SUCCESS_DRAWABLE = "successDrawable"
        private const val KEY_SUCCESS_VIBRATE = "successVibrate"
        private const val KEY_PROMPT_TEXT = "promptText"
        private const val GUIDE_MARGIN_DP = 16
        private const val HINT_BACKGROUND = 0x99000000.toInt()

        /**
         * The settings of the capture screen, for the workflow: the guide drawn over the preview
         * and whether it shows, the drawable of the success toast and whether the device vibrates
         * with it, and the prompt shown while nothing is in the way. A null leaves the default.
         */
        @JvmStatic
        fun G8(
            guideDrawable: Int?,
            guideVisible: Boolean?,
            successDrawable: Int?,
            successVibrate: Boolean?,
            promptText: Int?,
        ): Bundle = bundleOf(
            *listOfNotNull(
                guideDrawable?.let { KEY_GUIDE_DRAWABLE to it },
                guideVisible?.let { KEY_GUIDE_VISIBLE to it },
                successDrawable?.let { KEY_SUCCESS_DRAWABLE to it },
                successVibrate?.let { KEY_SUCCESS_VIBRATE to it },
                promptText?.let { KEY_PROMPT_TEXT to it },
            ).toTypedArray()
        )
    }
}
