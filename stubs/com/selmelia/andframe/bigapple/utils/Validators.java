// Stand-in replacement for the maker's bigapple library: emptiness checks.
package com.selmelia.andframe.bigapple.utils;

import java.util.Collection;

public final class Validators {

    private Validators() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
