/*
 * Static entry points that each forward unchanged to one call on q or p, turning a y into an e_2,
 * an A into an f_2, or a socket or input stream into y or A.
 */
package a8;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public abstract class o_2 {
   public static final e_2 a(y output) {
      return q.a(output);
   }

   public static final f_2 b(A input) {
      return q.b(input);
   }

   public static final boolean c(AssertionError error) {
      return p.b(error);
   }

   public static final y d(Socket socket) throws IOException {
      return p.c(socket);
   }

   public static final A e(InputStream stream) {
      return p.d(stream);
   }

   public static final A f(Socket socket) throws IOException {
      return p.e(socket);
   }
}
