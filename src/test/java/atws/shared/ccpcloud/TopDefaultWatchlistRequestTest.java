/*
 * Points TopDefaultWatchlistRequest at a local HTTP server that answers the global watchlist path
 * with a fixed JSON body. The test then starts the request by handing it SSO parameters and waits
 * for the callback to receive that body as text.
 */
package atws.shared.ccpcloud;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ssoserver.RestWebAppSsoParamsMgr;
import utils.StringCallback;

/**
 * A JSON service request, once the SSO parameters came, asks its address and hands the reply's
 * JSON text to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class TopDefaultWatchlistRequestTest {

    @Test
    public void replyReachesTheCaller() throws Exception {
        String reply = "{\"contracts\":[{\"conid\":\"8314\"}]}";
        // Port 0 picks a free port; the request's base address is built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tws.proxy/impact/user/globalwatchlist", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 body, which here equals its
            // character count because the body is ASCII.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            CompletableFuture<Object> result = new CompletableFuture<>();
            // Errors complete the same future as a prefixed string, so a failure shows up in the
            // assertion message instead of as a timeout.
            TopDefaultWatchlistRequest request = new TopDefaultWatchlistRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/", new StringCallback() {
                @Override
                public void onResult(Object value) {
                    result.complete(value);
                }

                @Override
                public void onError(String error) {
                    result.complete("error: " + error);
                }
            });
            // The request sends nothing until the SSO parameters arrive; this call is what starts
            // it.
            request.onSsoParams(new RestWebAppSsoParamsMgr.ParamsHolder("standin", "token", null));
            assertEquals(reply, result.get(20, TimeUnit.SECONDS));
        } finally {
            // Stopping with no delay frees the port even when the assertion fails.
            server.stop(0);
        }
    }
}
