/*
 * Fetches a cost report PDF through an SSO-authenticated request and writes it to outputFile.
 * buildRequest binds a CostReportPdfSsoCallback to this request. The callback's parseResponse
 * turns the raw body into Base64 text. applySsoParams later reads that text from the result's
 * secondString, writes the decoded bytes to the file, and hands the File or an error string to the
 * callback.
 */
package atws.shared.web

import android.util.Base64
import app.service.request.BaseSsoImageRequest
import app.service.request.CallbackDelegate
import app.service.request.SsoAuthCallback
import app.http2.BaseHttpResult
import app.http2.HttpCallback
import app.request.HttpRequestExecutorProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import utils.StringCallback

/**
 * url2 must be non-null, because the base-class argument uses !! and a null address throws
 * NullPointerException during construction.
 */
class CostReportPdfRequest(private val url2: String?, val outputFile: File, val requestBody: String, headers: Map<String, String>, val callBack: StringCallback) : BaseSsoImageRequest("IBKRCostReportPDFRequest", url2!!, headers, requestBody, CallbackDelegate(callBack), HttpRequestExecutorProvider.RequestType.IBKR_COST_REPORT_PDF) {

    override fun buildRequest(callbackOfTheWholeRequest: StringCallback): HttpCallback {
        return CostReportPdfSsoCallback(callbackOfTheWholeRequest,this)
    }

    class CostReportPdfSsoCallback(a1: StringCallback, private val request: CostReportPdfRequest) : SsoAuthCallback("IBKRCostReportPDFSsoCallback", a1, request) {

        /**
         * Marks every failure of this request as retryable, whatever its cause.
         */
        override fun isRetryable(): Boolean {
            return true
        }

        /**
         * The body bytes are Base64-encoded because the response travels as a String; applySsoParams
         * decodes them back before writing the PDF.
         */
        override fun parseResponse(inputStream: InputStream): String? {
                val baos = ByteArrayOutputStream()
                // The use blocks close both the input stream and the buffer once the whole body is
                // copied.
                inputStream.use { input -> baos.use { bos -> input.copyTo(bos) } }
            val base64: String?

                baos.let { bos ->
                    var array = Base64.encode(bos.toByteArray(), Base64.DEFAULT)
                    base64 = String(array)
                }
            return base64
        }

        override fun onResult(t: Any) {
            // The result must be a BaseHttpResult; anything else throws ClassCastException before
            // any file is written.
            applySsoParams(t as BaseHttpResult)
        }

        override fun applySsoParams(result: BaseHttpResult) {
            // The base SSO handling runs first, before the body is decoded.
            super.applySsoParams(result)
            val contents: String = result.secondString
            try{
                var array = Base64.decode(contents, Base64.DEFAULT)
                FileOutputStream(request.outputFile).use { out ->
                    out.write(array)
                    out.flush()
                }
                // On success the callback gets the File itself, not its contents.
                callback.onResult(request.outputFile)
            }catch (e: Exception){
                // Bad Base64 and I/O failures both end here, so the caller gets onError2 and never
                // onResult.
                callback.onError2("IBKRCostReportPDFSsoCallback: Service response error, could not write to file. Error: ${e.message}")
            }
        }
    }
}
