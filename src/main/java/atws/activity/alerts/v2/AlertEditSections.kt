/*
 * Builds the alert edit screen on top of AlertEntryBase by supplying its field factories and
 * adding an email-style text field and a note holder of its own. The base class calls the create
 * methods to build its rows, onInit then adds emailField and extraField, and registerFields puts
 * both into the base field list. Each field's applyRecord copies one part of an AlertInfo into its
 * view. Both validated text fields send their input to the shared AlertEditController, and
 * validateFields shows any errors on their TextInputLayouts.
 */
package atws.activity.alerts.v2

import app.alert.AlertInfo
import app.raldevia.RaldeViaPanel
import alertexpiry.ExpiryField
import android.app.Activity
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import atws.app.R
import atws.shared.activity.alerts.AbstractDateTimeField
import atws.shared.activity.alerts.AlertActivityView
import atws.shared.activity.alerts.AlertData
import atws.shared.activity.alerts.AlertEntryBase
import atws.shared.activity.alerts.AlertItemAdapter
import atws.shared.activity.alerts.AlertTextField
import atws.shared.activity.orders.AccountOrderField
import atws.shared.activity.orders.OrderParamItem
import atws.shared.activity.orders.OrderParamItemText
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.logging.StringUtils
import orders.LabeledInt
import resources.StringResources

class AlertEditSections(
    provider: AlertActivityView,
    logic: AlertEditFragment.AlertEditController
) : AlertEntryBase(provider) {
    private val repeatableSeparator: View = provider.requireViewById(R.id.repeatableHolderSeparator)
    private val statusSeparator: View = provider.requireViewById(R.id.statusContainerSeparator)
    private val editLogic = logic
    /**
     * Stays null until onInit runs, so getSymbol and setMessages do nothing with it before then.
     */
    private var emailField: AlertEditSections.ValidatedTextField? =
        null
    /**
     * Set as a side effect of createNameField so that validateFields can reach the name field.
     */
    private var nameField2: AlertEditSections.ValidatedTextField? =
        null
    private var extraField: AlertNoteHolder? = null

    override fun getSymbol(): String {
        // Falls back to an empty string when onInit has not yet created the field.
        return emailField?.getRawValue() ?: ""
    }

    override fun getNote(): String {
        return extraField?.getRawValue() ?: ""
    }

    override fun loadAlert(parcel: AlertData) {
        super.loadAlert(parcel)
        // Runs after the base load so the note holder ends up showing the alert description.
        extraField?.setValue(parcel.getDescription())
    }

    override fun getLayoutId(): Int {
        return R.id.aeScroll
    }

    override fun setMessages(text: String?, email: String?, updating: Boolean) {
        // Raises the updating flag only if the caller has not already done so, and lowers it
        // afterwards. A caller that passes true keeps its own flag untouched.
        if (!updating) {
            setUpdating(true)
        }
        emailField?.setValue(email)
        if (!updating) {
            setUpdating(false)
        }
    }

    inner class RepeatableField(
        provider: AlertActivityView
    ) : InfoRow(R.string.REPEATABLE, provider, R.id.repeatableHolder) {

        override fun applyRecord(data: Any) {
            this@AlertEditSections.fillField(data as AlertInfo, this)
        }

        override fun onUpdate() {
            // The value is asserted non-null, so an unset value throws. The visibility constants
            // are View.VISIBLE (0) and View.GONE (8), so the separator is shown only while the
            // switch is on.
            val c: Boolean = getRawValue()!!
            setSwitchChecked(c)
            repeatableSeparator.setVisibility(if (c) 0 else 8)
        }
    }

    class StatusField(
        activity: Activity,
        private val owner: AlertEditSections,
        statusView: View
    ) : OrderParamItemText(activity, statusView, R.id.statusValue) {
        override fun applyRecord(data: Any) {
            // Leaves the text and icon unchanged unless the item is pending.
            if (!isPending) {
                return
            }
            val alertInfo = data as AlertInfo
            val rsp = getTextView()
            rsp.text = owner.getTitle(alertInfo)
            // Sets only the start drawable from the owner's icon and clears the other three
            // positions.
            rsp.setCompoundDrawablesRelativeWithIntrinsicBounds(
                owner.getIcon(alertInfo), null as Drawable?, null as Drawable?, null as Drawable?
            )
        }

        override fun onUpdate() {
            val separator: View = owner.statusSeparator
            val view: View = getHostView()
            // The separator copies the status host's visibility, but INVISIBLE turns into GONE, so
            // the separator never holds empty space.
            separator.setVisibility(if (view.visibility == View.VISIBLE) View.VISIBLE else View.GONE)
        }
    }

    fun getEditLogic(): AlertEditFragment.AlertEditController {
        return editLogic
    }

    override fun registerFields() {
        super.registerFields()
        add(emailField)
        add(extraField)
    }

    fun validateFields() {
        // Both fields are validated even if the first fails, so each one shows its own error. The
        // boolean results are ignored.
        nameField2?.validateInput()
        emailField?.validateInput()
    }


    class EmailField(

        provider: AlertActivityView,
        private val owner: AlertEditSections,
        listener: OrderParamItem.EnableToggleListener?

    ) : ValidatedTextField(provider, R.id.emailHolder, R.id.email, Int.MAX_VALUE, listener!!) {

        override fun applyRecord(data: Any) {
            setValue((data as AlertInfo).getSymbolFilter())
        }

        override fun getFieldSpec(): LabeledInt = AlertEntryBase.emailOrderType

        override fun getValidationError(input: String?): String? = owner.getEditLogic().getDescriptionError(input)
    }

    override fun createAccountField(provider: AlertActivityView, activity: Activity): AccountOrderField {
        val itemList = ArrayList<OrderParamItem?>()
        val holder = provider.requireViewById(R.id.accHolder)
        // Passes a new empty item list and the holder cast to LinearLayout, so a different layout
        // type throws ClassCastException.
        return AccountOrderField.createAccountItemForEditAlertScreen(activity, itemList, holder as LinearLayout, false)
    }

    override fun createContractField(activity: Activity): (AlertItemAdapter)? {
        val itemList = ArrayList<Any>()
        val alertPanel: View = activity.requireViewById(R.id.raldeViaContainer)
        // The panel is built inside raldeViaContainer with the shared order listener, this screen
        // and the host.
        return RaldeViaPanel(activity, itemList, alertPanel, R.id.conditionsListPanel,
            orderListener, this, host)
    }

    override fun createExpiryField(provider: AlertActivityView): AbstractDateTimeField? {
        return ExpiryField(provider, orderListener)
    }

    override fun createNameField(provider: AlertActivityView): (AlertTextField?)? {
        return NameField(provider, this, orderListener).also {
            nameField2 = it
        }
    }

    override fun createActiveField(provider: AlertActivityView): (OrderParamItem?)? {
        // Shows an extended-hours row with a title and a description, filled from the alert flags
        // through fillFlagField.
        return object : InfoRow(R.string.INCLUDE_EXTENDED_HOURS, provider, R.id.orthHolder,
            StringResources.getString(R.string.ALERT_EXTENDED_HOURS_TITLE),
            StringResources.getString(R.string.ALERT_EXTENDED_HOURS_DESC)
        ) {
            override fun getFieldSpec(): LabeledInt = AlertEntryBase.extendedHoursOrderType

            override fun applyRecord(data: Any) {
                AlertEntryBase.fillFlagField(data as AlertInfo, this)
            }
        }
    }

    override fun onInit(provider: AlertActivityView, activity: Activity) {
        // The base setup runs first, so orderListener is ready when the two extra fields are
        // created.
        super.onInit(provider, activity)
        val listener = orderListener
        emailField = EmailField(provider, this, listener)
        // The note holder is kept in extraField, which getNote, loadAlert and registerFields use.
        AlertNoteHolder(provider).also {
            extraField = it
            it.setListener(orderListener)
        }
    }

    /**
     * The base email slot gets the repeatable switch row.
     */
    override fun createEmailField(provider: AlertActivityView): OrderParamItem? = RepeatableField(provider)

    override fun createDurationField(provider: AlertActivityView, activity: Activity): OrderParamItemText? {
        // The status row is placed in statusContainer, and its separator visibility follows that
        // container.
        val statusHolder = provider.requireViewById(R.id.statusContainer)
        return StatusField(activity, this, statusHolder)
    }


    class NameField(
        provider: AlertActivityView,
        private val owner: AlertEditSections,
        listener: OrderParamItem.EnableToggleListener?

    ) : ValidatedTextField(provider, R.id.nameHolder, R.id.name, Int.MAX_VALUE, listener!!) {

        override fun applyRecord(data: Any) {
            setValue((data as AlertInfo).getName())
        }

        override fun getFieldSpec(): LabeledInt {
            return AlertEntryBase.alertNameOrderType
        }

        override fun getValidationError(input: String?): String? {
            return owner.getEditLogic().getValidationError(input)
        }
    }

    abstract class ValidatedTextField(
        provider: AlertActivityView,
        atomLayout: Int,
        inputField: Int,
        maxLength: Int,
        callback: OrderParamItem.OrderParamListener

    ) : AlertTextField(provider.activity, provider.requireViewById(atomLayout), inputField, maxLength, callback) {

        /**
         * Both casts throw ClassCastException if the layout does not use TextInputEditText inside
         * a TextInputLayout.
         */
        private val inputEdit: TextInputEditText = getEditText() as TextInputEditText
        val inputLayout: TextInputLayout = getHostView() as TextInputLayout

        init {
            // Typing clears a previously shown validation error
            inputEdit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    val layout = inputLayout
                    // Any edit removes the error shown by applyValidation, so the message only
                    // lasts until the next keystroke.
                    layout.error = null
                    layout.isErrorEnabled = false
                }

                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }

        fun validateInput(): Boolean {
            return applyValidation((getEditText() as EditText).text.toString())
        }

        fun applyValidation(str: String?): Boolean {
            // Example: a null or empty message turns error display off and returns true. A message
            // such as "Required" is shown on the layout and the method returns false.
            val ValidationError = getValidationError(str)
            val layout = inputLayout
            layout.error = ValidationError
            layout.isErrorEnabled = StringUtils.isNotEmpty(ValidationError)
            return !layout.isErrorEnabled
        }

        abstract fun getValidationError(str: String?): String?
    }
}
