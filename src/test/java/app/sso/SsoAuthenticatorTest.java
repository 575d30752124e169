/*
 * Parsing a cookie header splits each pair at its first '=', so a value that ends in "==" is kept
 * whole, and each name maps to its value.
 */
package app.sso;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import org.junit.Test;

public class SsoAuthenticatorTest {

    @Test
    public void cookieValueWithEqualsSignsIsKeptWhole() {
        Map cookies = SsoAuthenticator.parseCookies("USERID=u1; SESSION=YWJjZA==");
        assertEquals("YWJjZA==", cookies.get("SESSION"));
        assertEquals("u1", cookies.get("USERID"));
    }
}
