/*
 * Shows two centred texts, a prompt for where to hold the document and the current reading stage,
 * and runs the device's NFC reader while the fragment is resumed. Settings arrive from the
 * activity-scoped view model. Until they carry MRZ data, stage changes are recorded but nothing is
 * shown. Tags are handled on the NFC thread, and each stage change is posted back to the view's
 * thread, where showStage stores it and looks up the texts through NfcResourceMapper.
 */
package com.lanlazo.renbedex.workflow.fragment

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.renbedex.NfcResourceMapper
import com.lanlazo.renbedex.core.RenbeDexSettings
import com.lanlazo.renbedex.nfc.RenbeDexNfcReader
import java.io.IOException

/**
 * The NFC screen: tells the user where to hold the document against the device and follows the
 * reading of the chip through its stages, with the texts for the document type and the device's
 * antenna.
 */
class NfcReaderFragment : Fragment() {

    private lateinit var promptView: TextView
    private lateinit var stageView: TextView
    private var settings: RenbeDexSettings.Nfc? = null
    /**
     * Holds the last stage asked for, even while nothing can be shown, so that the settings
     * observer can replay it once settings arrive.
     */
    private var stage = a_2.IDLE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        promptView = TextView(context).apply { gravity = Gravity.CENTER }
        stageView = TextView(context).apply { gravity = Gravity.CENTER }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(promptView)
            addView(stageView)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoping to the activity means this fragment sees the settings the activity published,
        // and each new value redraws the current stage.
        ViewModelProvider(requireActivity()).get(com.lanlazo.renbedex.workflow.fragment.a_2::class.java)
            .settings().observe(viewLifecycleOwner) {
                settings = it.nfc
                showStage(stage)
            }
    }

    override fun onResume() {
        super.onResume()
        // Without an NFC adapter the reader is not enabled, and the stage is left as it was
        // instead of moving to SEARCHING.
        val adapter = NfcAdapter.getDefaultAdapter(requireContext()) ?: return
        adapter.enableReaderMode(
            requireActivity(),
            { tag -> onTag(tag) },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null
        )
        showStage(a_2.SEARCHING)
    }

    override fun onPause() {
        NfcAdapter.getDefaultAdapter(requireContext())?.disableReaderMode(requireActivity())
        showStage(a_2.IDLE)
        super.onPause()
    }

    /** Called on the NFC thread for each document held to the device. */
    private fun onTag(tag: Tag) {
        // Tags that do not support IsoDep are ignored, and the stage does not change.
        val isoDep = IsoDep.get(tag) ?: return
        post(a_2.READING)
        val next = try {
            // A chip that reads but reports no travel document application counts as FAILED, as
            // does an IOException; other exceptions are not caught here.
            if (RenbeDexNfcReader(isoDep).read().travelDocumentApplication) a_2.SUCCESS else a_2.FAILED
        } catch (e: IOException) {
            a_2.FAILED
        }
        post(next)
    }

    private fun post(next: a_2) {
        // Once the view is gone the update is dropped; otherwise showStage runs on the view's
        // thread.
        view?.post { showStage(next) }
    }

    private fun showStage(next: a_2) {
        stage = next
        val nfc = settings ?: return
        val mrz = nfc.mrz ?: return
        val docType = nfc.advanced.docType ?: RenbeDexSettings.Nfc.Advanced.DocType.PASSPORT
        val prompt = NfcResourceMapper.getNfcPromptRes(requireContext(), docType, mrz)
        val stageText = NfcResourceMapper.getNfcStageRes(requireContext(), docType, mrz, next)
        // A resource id of 0 means no text for this document type and stage, so the view is left
        // empty.
        promptView.text = if (prompt != 0) getString(prompt) else ""
        stageView.text = if (stageText != 0) getString(stageText) else ""
    }

    /** The stages of reading the chip. */
    enum class a_2 {
        IDLE,
        SEARCHING,
        READING,
        SUCCESS,
        FAILED,
    }
}
