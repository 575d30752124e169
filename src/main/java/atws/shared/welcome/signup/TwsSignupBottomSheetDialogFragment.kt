/*
 * Shows a bottom sheet of signup choices: individual, non-individual, continuing an application,
 * or a new-account link. Each choice reports to the optional SignupCallbacks listener and then
 * dismisses the sheet. The non-individual choice first goes through a confirmation dialog:
 * onNonIndividualClick asks for dialog NON_INDIVIDUAL_CONFIRM_DIALOG_ID, createDialog builds the
 * alert for that id, and only its positive button reports the choice and closes the sheet.
 */
package atws.shared.welcome.signup

import resources.StringResources

import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import app.buildinfo.AppBuildConfig
import app.signup.SignupCallbacks

import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.ChevronView
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils

import control.Control

internal class TwsSignupBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * Held only in memory and set through setListener; nothing in this class saves or restores it.
     * While it is null, every choice still dismisses the sheet but reports nothing.
     */
    private var listener: SignupCallbacks? = null

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.signupBottomSheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe call skips the whole block when the layout has no such link.
        view.findViewById<LinkTextView>(ViewIds.newAccountLink)?.apply {
            // The link text is HTML with the build tag filled in, so it is converted to a
            // spannable before being shown.
            setText(BaseUIUtil.htmlToSpanned(StringResources.formatString(StringIds.newAccountLinkText, AppBuildConfig.buildTag)), 
                TextView.BufferType.SPANNABLE)
            // The click runs the action set with setPreClickAction; the handler dismisses the
            // sheet.
            setPreClickAction({ onNewAccountLinkClick() }, true)
        }
        
        view.findViewById<LinkTextView>(ViewIds.continueApplicationLink)?.apply {
            setText(BaseUIUtil.htmlToSpanned(StringResources.getString(StringIds.continueApplicationLinkText)), 
                TextView.BufferType.SPANNABLE)
            setPreClickAction({ onContinueApplicationClick() }, true)
        }

        // The individual and non-individual rows reuse the same child ids (optionLabel,
        // optionIcon), so each row is styled by searching inside that row's own view.
        view.findViewById<View>(ViewIds.individualOption).apply {
            background = AppCompatResources.getDrawable(context, ResourceIds.individualOptionBackground)
            findViewById<TextView>(ViewIds.optionLabel).text = StringResources.getString(StringIds.individualAccount)
            findViewById<TextView>(ViewIds.optionLabel).setTextColor(
                BaseUIUtil.getThemeColor(context, ColorIds.individualLabelColor))
            findViewById<ImageView>(ViewIds.optionIcon).setImageDrawable(
                AppCompatResources.getDrawable(context, ResourceIds.individualOptionIcon))
            setOnClickListener { onIndividualClick() }
        }

        view.findViewById<View>(ViewIds.nonIndividualOption).apply {
            background = AppCompatResources.getDrawable(context, ResourceIds.nonIndividualOptionBackground)
            findViewById<TextView>(ViewIds.optionLabel).text = StringResources.getString(StringIds.nonIndividualAccount)
            findViewById<TextView>(ViewIds.optionLabel).setTextColor(
                BaseUIUtil.getColor(context, ColorIds.nonIndividualLabelColor))
            findViewById<ImageView>(ViewIds.optionIcon).setImageDrawable(
                AppCompatResources.getDrawable(context, ResourceIds.nonIndividualOptionIcon))
            findViewById<ChevronView>(ViewIds.optionChevron).setColor(
                BaseUIUtil.getThemeColor(context, ColorIds.nonIndividualLabelColor)
            )
            // The non-individual row hides its description.
            BaseUIUtil.setVisibleOrGone(findViewById<View>(ViewIds.optionDescription), false)
            setOnClickListener { onNonIndividualClick() }
        }
    }

    /**
     * Reports Individual straight away, with no confirmation, then closes the sheet.
     */
    private fun onIndividualClick() {
        listener?.onSignupTypeSelected(LinksUtils.TwsSignupType.Individual)
        dismiss()
    }

    /**
     * Does not dismiss: if the user cancels the confirmation, the sheet stays open.
     */
    private fun onNonIndividualClick() {
        showDialogById(NON_INDIVIDUAL_CONFIRM_DIALOG_ID)
    }

    /**
     * The new-account link reports onSignupFailed to the listener rather than a signup type.
     */
    private fun onNewAccountLinkClick() {
        listener?.onSignupFailed()
        dismiss()
    }

    private fun onContinueApplicationClick() {
        listener?.onSignupTypeSelected(LinksUtils.TwsSignupType.ContinueApplication)
        dismiss()
    }

    /**
     * Returns the confirmation alert only for NON_INDIVIDUAL_CONFIRM_DIALOG_ID and null for any
     * other id. The message is filled with Control.defaultRegion(). The negative button does
     * nothing beyond closing the alert.
     */
    fun createDialog(dialogId: Int): Dialog? = when (dialogId) {
        NON_INDIVIDUAL_CONFIRM_DIALOG_ID -> BaseUIUtil.createAlertDialogBuilder(activity)
            .setTitle(StringIds.nonIndividualDialogTitle)
            .setMessage(StringResources.formatString(StringIds.nonIndividualDialogMessage, Control.defaultRegion()))
            .setPositiveButton(StringResources.getString(StringIds.confirmButton)) { _, _ ->
                onNonIndividualConfirm()
            }
            .setNegativeButton(StringResources.getString(StringIds.cancelButton)) { _, _ -> }
            .create()
        else -> null
    }

    fun closeDialog() {
        dismiss()
    }

    /**
     * Runs from the alert's positive button. It reports NonIndividual and then dismisses the sheet
     * through closeDialog.
     */
    private fun onNonIndividualConfirm() {
        listener?.onSignupTypeSelected(LinksUtils.TwsSignupType.NonIndividual)
        closeDialog()
    }

    fun setListener(listener: SignupCallbacks?) {
        this.listener = listener
    }

    override fun getSubscriptionName(): String {
        return "TwsSignupBottomSheetDialogFragment"
    }

    companion object {
        // Confirmation dialog shown before opening the non-individual signup
        private const val NON_INDIVIDUAL_CONFIRM_DIALOG_ID = 213
    }
}
