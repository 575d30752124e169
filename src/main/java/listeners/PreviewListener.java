/*
 * Receives the outcome of a compliance preview: a parsed response or an error text.
 */
package listeners;

public interface PreviewListener {
 
    void onResult(ComplianceAnnotationResponse response);
 
    void onError(String errorMessage);
}
