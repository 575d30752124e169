/*
 * Gson wrapper holding signature data read from the daol_signature JSON key.
 */
package orders

import com.google.gson.annotations.SerializedName

data class OrderSignature(

    @SerializedName("daol_signature")
    private var signatureData: SignatureData? = null
) {
    companion object
}
