/*
 * Receives a clarification request's outcome: an error text or a result.
 */
package contract.clarification;

public interface ClarificationCallback
{
  void onError( String err );

  void onResult( ClarificationResult result );
}
