/*
 * Sets every non-static field declared directly on the given class to null on the object. Fields
 * not already accessible are skipped, and any failure, such as on a final or primitive field, is
 * ignored.
 */
package com.velmeria.kaisa.desktopClient.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ClearUtil {

    public static void clearFields(Object object) {
        // Only the runtime class's own fields are cleared; inherited fields need one call per
        // superclass.
        clearFields(object, object.getClass());
    }

    public static void clearFields(Object object, Class c) {
        Field[] allFields = c.getDeclaredFields();
        for (Field field : allFields) {
            if (!Modifier.isStatic(field.getModifiers())) {
                if (field.isAccessible()) {
                    try {
                        field.set(object, null);
                    } catch (Exception e) {

                    }
                }
            }
        }
    }
}
