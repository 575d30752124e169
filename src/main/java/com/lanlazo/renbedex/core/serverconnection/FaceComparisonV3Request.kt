/*
 * Defines the serializable request body for a face comparison, pairing reference and selfie images
 * with optional configuration and identifiers.
 */
package com.lanlazo.renbedex.core.serverconnection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class FaceComparisonV3Request {
    /**
     * The two image lists have no defaults, so decoding fails without them.
     */
    @Serializable
    data class FaceComparisonV3RequestModel(
            val configuration: FaceConfiguration? = null,
            val transactionRequestId: String? = null,
            val customerReferenceId: String? = null,
            val referenceImages: List<Image>,
            val selfieImages: List<Image>
    ) {
        @Serializable
        data class Image(
                val data: String
        )

        /**
         * Its one flag is written under the JSON key faceLiveness.
         */
        @Serializable
        data class FaceConfiguration(
                @SerialName("faceLiveness") val liveness: Boolean
        )
    }
}
