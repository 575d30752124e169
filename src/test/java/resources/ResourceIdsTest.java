/*
 * Reads the application resources and checks that two integer constants resolve to the expected
 * resource type and entry name. A constant whose number no longer matches the resource table fails
 * here with a wrong or missing name.
 */
package resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Numeric resource ids written in the code keep their values in the linked resource table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceIdsTest {

    @Test
    public void numericIdsNameTheirResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("string", res.getResourceTypeName(StringResourceIds.STRING_THIRD));
        assertEquals("check_capture_title", res.getResourceEntryName(StringResourceIds.STRING_THIRD));
        // The string must also resolve to non-empty text, not merely exist in the table.
        assertFalse(res.getString(StringResourceIds.STRING_THIRD).isEmpty());
        assertEquals("layout", res.getResourceTypeName(MiscResourceIds.MISC_ICON));
        assertEquals("tws_renbedex_activity", res.getResourceEntryName(MiscResourceIds.MISC_ICON));
    }
}
