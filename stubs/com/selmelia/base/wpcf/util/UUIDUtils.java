// Stand-in replacement for the maker's wpcf socket library: message ids.
package com.selmelia.base.wpcf.util;

import java.util.UUID;

public final class UUIDUtils {

    private UUIDUtils() {
    }

    /** A random UUID as 32 hex characters, without dashes. */
    public static String createId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
