/*
 * Checks under Robolectric that every field in the nested classes of both R classes resolves
 * through the application's Resources to a name of the form com.gartavio.sorcery4:type/field.
 */
package com.gartavio.common;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyHandWrittenIdNamesItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> r : new Class<?>[] { R.class, com.gartavio.sorcery4.R.class }) {
            for (Class<?> type : r.getClasses()) {
                for (Field f : type.getFields()) {
                    String expected = "com.gartavio.sorcery4:" + type.getSimpleName() + "/" + f.getName();
                    // The fields are static, so getInt(null) reads each id; a field title in
                    // R.string must come back as com.gartavio.sorcery4:string/title, even when
                    // declared in com.gartavio.common.R.
                    assertEquals(expected, res.getResourceName(f.getInt(null)));
                }
            }
        }
    }
}
