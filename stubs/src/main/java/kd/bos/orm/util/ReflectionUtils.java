// Stand-in for the host platform (kd.bos): reflection helpers that search a class and its supers.
package kd.bos.orm.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ReflectionUtils {
    /** The method of that name and parameter types declared on the class or a super class, or null. */
    public static Method findMethod(Class<?> type, String name, Class<?>[] paramTypes) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && (paramTypes == null || Arrays.equals(m.getParameterTypes(), paramTypes))) {
                    return m;
                }
            }
        }
        return null;
    }

    /** The field of that name declared on the class or a super class, or null. */
    public static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The field's value on the target, read even when the field is not public. */
    public static Object getField(Field field, Object target) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
