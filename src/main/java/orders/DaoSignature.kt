/*
 * Gson-mapped holder whose only field serializes as client_order_id.
 */
package orders

import com.google.gson.annotations.SerializedName

data class DaoSignature(
        @SerializedName("client_order_id")
        private var clientOrderId: String? = null
)
