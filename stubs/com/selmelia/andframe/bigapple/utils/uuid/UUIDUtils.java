// Stand-in replacement for the maker's bigapple library: new unique ids.
package com.selmelia.andframe.bigapple.utils.uuid;

import java.util.UUID;

public final class UUIDUtils {

    private UUIDUtils() {
    }

    /** A random UUID as 32 hex characters, without dashes. */
    public static String createId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
