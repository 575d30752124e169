/*
 * Bundles the texts, flags and optional input settings for one dialog, and carries them through an
 * Android Parcel so the dialog can be rebuilt from saved arguments. Each companion factory fills a
 * preset with an id and with texts looked up through StringResources at call time, and leaves the
 * other fields at their defaults. writeToParcel and ParamsCreator.createFromParcel must walk the
 * fields in the same order. Each nullable Int and the nested InputParams is preceded by a 1/0
 * presence flag, and InputParams uses the same scheme for its own fields.
 */
package utils.dialog

import android.os.Parcel
import android.os.Parcelable
import app.resources.ColorIds
import app.resources.StringIds
import resources.StringResources

/**
 * When a caller omits okText or cancelText, the defaults are resolved through StringResources on
 * every construction. Passing null for cancelText gives no cancel text. TwsDialogViewModel
 * persists id once the user suppresses a suppressible dialog.
 */
data class TwsDialogFragmentParams(
	val id: String,
	val isSuppressible: Boolean = false,
	val dialogTitle: String? = null,
	val desc: String? = null,
	val okText: String = StringResources.getString(StringIds.default_ok_text),
	val cancelText: String? = StringResources.getString(StringIds.default_cancel_text),
	val alternativeOkColorAttr: Int? = null,
	val alternativeSuppressText: String? = null,
	val inputParams: InputParams? = null,
	val isCancellable: Boolean = false,
) : Parcelable {
	companion object FACTORY {
		@JvmField
		val CREATOR: Parcelable.Creator<TwsDialogFragmentParams> = ParamsCreator()

		/**
		 * The explicit null for cancelText drops the default cancel text, so this preset has
		 * okText but no cancelText.
		 */
		fun createConfirmDialog() = TwsDialogFragmentParams(
			id = "223",
			desc = StringResources.getFormattedString(StringIds.dialog_223_desc, -200, 1000),
			cancelText = null
		)

		fun createCurrencyDialog(currency: String, priceMagnifier: String) = TwsDialogFragmentParams(
			id = "165",
			isSuppressible = true,
			desc = StringResources.getFormattedString(StringIds.dialog_165_desc, currency, priceMagnifier)
		)

		fun createTitledDialog() = TwsDialogFragmentParams(
			id = "226",
			dialogTitle = StringResources.getString(StringIds.dialog_226_title),
			okText = StringResources.getString(StringIds.dialog_226_ok),
			alternativeOkColorAttr = ColorIds.dialog_226_227_228_ok_color
		)

		@JvmStatic
		fun createSuppressibleConfirmDialog() = TwsDialogFragmentParams(
			id = "239",
			isSuppressible = true,
			dialogTitle = StringResources.getString(StringIds.dialog_239_title),
			desc = StringResources.getString(StringIds.dialog_239_desc),
			okText = StringResources.getString(StringIds.dialog_239_217_ok),
			cancelText = StringResources.getString(StringIds.default_cancel_text)
		)

		fun createErrorDialog() = TwsDialogFragmentParams(
			id = "227",
			dialogTitle = StringResources.getString(StringIds.dialog_227_title),
			desc = StringResources.getString(StringIds.dialog_227_desc),
			okText = StringResources.getString(StringIds.dialog_227_241_ok),
			alternativeOkColorAttr = ColorIds.dialog_226_227_228_ok_color
		)

		fun createWarningDialog() = TwsDialogFragmentParams(
			id = "228",
			dialogTitle = StringResources.getString(StringIds.dialog_228_title),
			desc = StringResources.getString(StringIds.dialog_228_desc),
			okText = StringResources.getString(StringIds.dialog_228_ok_240_cancel),
			alternativeOkColorAttr = ColorIds.dialog_226_227_228_ok_color
		)

		fun createNamedDialog(name: String) = TwsDialogFragmentParams(
			id = "238",
			dialogTitle = StringResources.getFormattedString(StringIds.dialog_238_title, name),
			desc = StringResources.getString(StringIds.dialog_238_desc),
			okText = StringResources.getString(StringIds.default_ok_text),
			alternativeOkColorAttr = ColorIds.dialog_238_240_ok_color
		)

		/**
		 * This is the only factory that sets inputParams or isCancellable; initialInputText later
		 * becomes the view model's prefill event.
		 */
		fun createInputDialog(initialInputText: String, maxLength: Int) = TwsDialogFragmentParams(
			id = "224",
			dialogTitle = StringResources.getString(StringIds.dialog_224_title),
			inputParams = InputParams(initialInputText, maxLength),
			isCancellable = true
		)

		@JvmStatic
		fun createAlertDialog() = TwsDialogFragmentParams(
			id = "216",
			dialogTitle = StringResources.getString(StringIds.dialog_216_title),
			desc = StringResources.getString(StringIds.dialog_216_desc),
			okText = StringResources.getString(StringIds.dialog_216_ok),
			cancelText = StringResources.getString(StringIds.dialog_216_cancel),
			alternativeOkColorAttr = ColorIds.dialog_216_237_ok_color
		)

		fun createSuppressibleAlert() = TwsDialogFragmentParams(
			id = "217",
			isSuppressible = true,
			dialogTitle = StringResources.getString(StringIds.dialog_217_title),
			desc = StringResources.getString(StringIds.dialog_217_desc),
			okText = StringResources.getString(StringIds.dialog_239_217_ok),
			alternativeSuppressText = StringResources.getString(StringIds.dialog_217_225_suppress)
		)

		fun createRetryDialog() = TwsDialogFragmentParams(
			id = "240",
			dialogTitle = StringResources.getString(StringIds.dialog_240_title),
			okText = StringResources.getString(StringIds.dialog_240_ok),
			cancelText = StringResources.getString(StringIds.dialog_228_ok_240_cancel),
			alternativeOkColorAttr = ColorIds.dialog_238_240_ok_color
		)

		fun createSuppressibleNotice() = TwsDialogFragmentParams(
			id = "225",
			isSuppressible = true,
			dialogTitle = StringResources.getString(StringIds.dialog_225_title),
			desc = StringResources.getString(StringIds.dialog_225_desc),
			okText = StringResources.getString(StringIds.dialog_225_ok),
			alternativeSuppressText = StringResources.getString(StringIds.dialog_217_225_suppress)
		)

		@JvmStatic
		fun createDeleteDialog() = TwsDialogFragmentParams(
			id = "237",
			dialogTitle = StringResources.getString(StringIds.dialog_237_title),
			okText = StringResources.getString(StringIds.dialog_237_ok),
			cancelText = StringResources.getString(StringIds.dialog_237_cancel),
			alternativeOkColorAttr = ColorIds.dialog_216_237_ok_color
		)

		fun createInfoDialog() = TwsDialogFragmentParams(
			id = "241",
			dialogTitle = StringResources.getString(StringIds.dialog_241_title),
			okText = StringResources.getString(StringIds.dialog_227_241_ok),
			alternativeOkColorAttr = ColorIds.dialog_241_ok_color
		)
	}

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	override fun describeContents(): Int = 0

	/**
	 * The order of the writes is the wire format. createFromParcel reads the values back
	 * positionally, so adding, removing or reordering a write without the matching read shifts
	 * every later field.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
		writeString(id)
		// Booleans are written as the ints 1 or 0, and the reader treats any nonzero value as
		// true.
		writeInt(if (isSuppressible) 1 else 0)
		writeString(dialogTitle)
		writeString(desc)
		writeString(okText)
		writeString(cancelText)
		// A nullable Int is written as a presence flag followed by the value. Null writes the
		// single int 0, while 7 writes 1 and then 7; the reader checks the flag before it reads
		// the second int.
		alternativeOkColorAttr?.let {
			writeInt(1)
			writeInt(it)
		} ?: writeInt(0)

		writeString(alternativeSuppressText)
		// The nested object uses the same flag scheme: a 1 is followed by the fields of
		// InputParams, and a 0 by nothing.
		inputParams?.let {
			writeInt(1)
			inputParams.writeToParcel(dest, flags)
		} ?: writeInt(0)

		writeInt(if (isCancellable) 1 else 0)
	}

	class ParamsCreator : Parcelable.Creator<TwsDialogFragmentParams> {
		/**
		 * The arguments are positional and are evaluated in the same order as the writes in
		 * writeToParcel. id and okText are non-null properties, so a null read at those positions
		 * throws on !!.
		 */
		override fun createFromParcel(source: Parcel) = TwsDialogFragmentParams(
			source.readString()!!,
			source.readInt() != 0,
			source.readString(),
			source.readString(),
			source.readString()!!,
			source.readString(),
			if (source.readInt() == 0) null else source.readInt(),
			source.readString(),
			if (source.readInt() == 0) null else InputParams.CREATOR.createFromParcel(source),
			source.readInt() != 0
		)

		/**
		 * Returns an array of nulls of the requested size, as Parcelable.Creator requires.
		 */
		override fun newArray(size: Int) = arrayOfNulls<TwsDialogFragmentParams>(size)
	}

	/**
	 * Both fields may be null. initialInputText relies on writeString and readString carrying
	 * null, while maxLength uses the 1/0 flag.
	 */
	data class InputParams(val initialInputText: String?, val maxLength: Int?) : Parcelable {
		companion object {
			@JvmField
			val CREATOR: Parcelable.Creator<InputParams> = InputParamsCreator()
		}

		override fun describeContents(): Int = 0

		override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
			writeString(initialInputText)
			maxLength?.let {
				writeInt(1)
				writeInt(it)
			} ?: writeInt(0)
		}

		class InputParamsCreator : Parcelable.Creator<InputParams> {
			/**
			 * Reads the fields in the order InputParams.writeToParcel writes them; ParamsCreator
			 * calls this only after reading a flag of 1.
			 */
			override fun createFromParcel(source: Parcel) = InputParams(
				source.readString(),
				if (source.readInt() == 0) null else source.readInt()
			)

			override fun newArray(size: Int) = arrayOfNulls<InputParams>(size)
		}
	}

	override fun toString(): String {
		return "TwsDialogFragmentParams(id=$id, " +
				"isSuppressible=$isSuppressible, " +
				"dialogTitle=$dialogTitle, " +
				"desc=$desc, " +
				"okText=$okText, " +
				"cancelText=$cancelText, " +
				"alternativeOkColorAttr=$alternativeOkColorAttr, " +
				"alternativeSuppressText=$alternativeSuppressText, " +
				"inputParams=$inputParams, " +
				"isCancellable=$isCancellable)"
	}
}
