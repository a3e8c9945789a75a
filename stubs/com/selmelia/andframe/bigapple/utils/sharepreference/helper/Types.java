// Stand-in replacement for the maker's bigapple library: value types of PreferenceModel's properties.
package com.selmelia.andframe.bigapple.utils.sharepreference.helper;

public enum Types {
    INTEGER, BOOLEAN
}
