package orders

import com.google.gson.annotations.SerializedName

/**
 * The signature that an order of the account must carry: whether one is required and the text the
 * user signs.
 */
data class SignatureData(
    @SerializedName("required")
    val required: Boolean?,

    @SerializedName("text")
    val text: String?
)
