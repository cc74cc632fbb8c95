/*
 * Checks every nested class of R, field by field, against the packaged resources. Each id must
 * name an entry with the field's name, of the type named by the class, so R.drawable.x must be a
 * drawable called x. The count stops an R with no fields from passing.
 */
package com.game.woodscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** R.java's numbers are the packaged ones: each id names its own resource and type. */
    @Test
    public void everyRIdResolvesToItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int n = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // getInt(null) needs every field to be a static int.
                int id = f.getInt(null);
                assertEquals(f.getName(), res.getResourceEntryName(id));
                assertEquals(f.getName(), type.getSimpleName(), res.getResourceTypeName(id));
                n++;
            }
        }
        assertTrue(n > 0);
    }
}
