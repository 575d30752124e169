/*
 * Declares a nested callback that receives bytes, a file path and a URL, with an optional message
 * hook.
 */
package app.callback;

public abstract class CallbackHolder {
   public interface Callback {
      void onData( byte[] data, String filePath, String url );

      default void onMessage( String msg ) {
      }
   }

}
