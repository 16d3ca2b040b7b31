/*
 * Reflection helpers that find a field by name anywhere in a class's hierarchy and set its value,
 * bypassing access checks.
 */
package com.callarel.jacoco.common.utils;

import java.lang.reflect.Field;

/**
 * 反射工具类
 */
public class ClassUtil {

    /**
     * 查找field,递归遍历获取
     */
    public static Field getField(Object obj, String fieldName) {
        return getField(obj.getClass(), fieldName);
    }

    /**
     * Walks up from aClass: getDeclaredField throws for a missing name, and the catch then retries
     * on the superclass, stopping with null at Object.
     */
    private static Field getField(Class aClass, String fieldName) {
        try {
            if (Object.class.getName().equals(aClass.getName()))
                return null;
            Field declaredField = aClass.getDeclaredField(fieldName);
            if (declaredField != null)
                return declaredField;
            return getField(aClass.getSuperclass(), fieldName);
        } catch (Exception e) {
            return getField(aClass.getSuperclass(), fieldName);
        }
    }

    /**
     * 给属性赋值 ,传入field
     */
    public static void setFieldValue(Object obj, Field field, Object value) {
        // Any failure, including the null-field case raised just below, is caught and dropped, so
        // a missing field leaves obj unchanged and reports no error.
        try {
            if (field == null) {
                throw new NullPointerException();
            }
            field.setAccessible(true);
            field.set(obj, value);
        } catch (Exception e) {
        }
    }

    /**
     * 给属性赋值 ,传入field属性名称
     */
    public static void setFieldValue(Object obj, String fieldName, Object value) {
        setFieldValue(obj, getField(obj, fieldName), value);
    }
}
