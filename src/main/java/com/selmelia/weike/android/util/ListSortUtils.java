/*
 * Sorts a list in place by bean properties read through reflection. The comparator walks the names
 * in order and compares each pair of getter values. It returns the first non-zero result, negated
 * when isAsc is false at that position.
 */
package com.selmelia.weike.android.util;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 按属性排序：先按第一个属性，相等再按下一个；isAsc 与属性按下标对应
 */
public class ListSortUtils {

    /**
     * isAsc needs at least as many entries as names, and the property values must be Comparable
     * with each other. Collections.sort is stable, so equal elements keep their order.
     */
    public static <T> void sort(List<T> list, final String[] names, final boolean[] isAsc) {
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                for (int i = 0; i < names.length; i++) {
                    int result = compareValue(getValue(o1, names[i]), getValue(o2, names[i]));
                    if (result != 0) {
                        // For example, names {"age","name"} with isAsc {false,true} puts 30 before
                        // 20, and sorts equal ages by name from A to Z.
                        return isAsc[i] ? result : -result;
                    }
                }
                return 0;
            }
        });
    }

    /** null 排在前面 */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValue(Object a, Object b) {
        if (a == null || b == null) {
            // Nulls count as the smallest value, so they come first when ascending and last when
            // descending.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return ((Comparable) a).compareTo(b);
    }

    /** 属性的 getter（getXxx 或 isXxx）的值 */
    private static Object getValue(Object object, String name) {
        // "name" becomes getName, or isName for boolean properties. A missing getter or a failed
        // call throws IllegalArgumentException out of the sort.
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            Method method;
            try {
                method = object.getClass().getMethod("get" + suffix);
            } catch (NoSuchMethodException e) {
                method = object.getClass().getMethod("is" + suffix);
            }
            return method.invoke(object);
        } catch (Exception e) {
            throw new IllegalArgumentException("no property " + name, e);
        }
    }
}
