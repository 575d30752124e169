/*
 * Parsing annotation JSON whose id is empty and which has no count gives a null annotation id and
 * an annotation count of zero.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountAnnotateDataTest {

    @Test
    public void emptyIdWithoutCountIsNoAnnotation() {
        // The JSON carries only an empty id and a level. The second argument is passed as it
        // stands.
        AccountAnnotateData data = AccountAnnotateData.parse("{\"id\":\"\",\"level\":1}", "U1");
        assertNull(data.getAnnotationId());
        assertEquals(0, data.annotationCount());
    }
}
