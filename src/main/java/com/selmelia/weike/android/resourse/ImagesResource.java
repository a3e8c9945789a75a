/*
 * Maps emoticon ids to drawable resource ids, building the map once on first request from a fixed,
 * ordered array.
 */
package com.selmelia.weike.android.resourse;

import com.selmelia.weike.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 表情图片资源：表情 id（Constants.imageNames 的下标）到 drawable
 */
public class ImagesResource {

    /**
     * Array position is the emoticon id, so entries must keep this order; there are sixteen ids, 0
     * to 15.
     */
    private static final int[] WEIXIN_TOOL_IMAGES = { R.drawable.emoticon_0, R.drawable.emoticon_1,
            R.drawable.emoticon_2, R.drawable.emoticon_3, R.drawable.emoticon_4, R.drawable.emoticon_5,
            R.drawable.emoticon_6, R.drawable.emoticon_7, R.drawable.emoticon_8, R.drawable.emoticon_9,
            R.drawable.emoticon_10, R.drawable.emoticon_11, R.drawable.emoticon_12, R.drawable.emoticon_13,
            R.drawable.emoticon_14, R.drawable.emoticon_15 };

    private static Map<String, Integer> weiXinToolImages2ResidMap;

    public static Map<String, Integer> getWeiXinToolImages2ResidMap() {
        // The map is filled in a local variable and assigned only when complete. Two threads that
        // race the first call may each build an identical map, and the last assignment wins.
        if (weiXinToolImages2ResidMap == null) {
            Map<String, Integer> map = new HashMap<String, Integer>();
            for (int i = 0; i < WEIXIN_TOOL_IMAGES.length; i++) {
                // Keys are decimal strings: index 3 becomes "3", which maps to emoticon_3.
                map.put(String.valueOf(i), WEIXIN_TOOL_IMAGES[i]);
            }
            weiXinToolImages2ResidMap = map;
        }
        return weiXinToolImages2ResidMap;
    }
}
