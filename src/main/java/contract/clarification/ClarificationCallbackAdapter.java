/*
 * Routes a command's error and reply message to a ClarificationCallback, turning each reply
 * message into a ClarificationResult built from its fields.
 */
package contract.clarification;

import app.fix.AlertMessage;

import commands.BaseCommand;

public class ClarificationCallbackAdapter extends BaseCommand
{
  public final ClarificationCallback callback;

  public ClarificationCallbackAdapter( final ClarificationCallback callback )
  {
    this.callback = callback;
  }

  @Override
  public void onError( final String err )
  {
    callback.onError( err );
  }

  @Override
  public void onResult( final AlertMessage message )
  {
    // ClarificationResult reads the key and JSON details out of the message fields.
    callback.onResult( new ClarificationResult( message ) );
  }
}
