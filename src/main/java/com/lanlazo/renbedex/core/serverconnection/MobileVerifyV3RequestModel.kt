/*
 * Serializable payload with a required list of document images, optional reference ids and
 * optional entries of barcode data extracted on the device.
 */
package com.lanlazo.renbedex.core.serverconnection

import kotlinx.serialization.Serializable

@Serializable
data class MobileVerifyV3RequestModel(

    val transactionRequestId: String? = null,

    val customerReferenceId: String? = null,

    val images: List<DocumentImage>,

    val deviceExtractedData: List<BarcodeData>? = null
)
{
    @Serializable
    data class DocumentImage (

        val data: String
    )

    /**
     * Unlike the outer fields, both properties here are nullable but have no defaults, so each
     * must be passed explicitly, even as null.
     */
    @Serializable
    data class BarcodeData (

        val dataType: String?,
        val data: String?
    )
}
