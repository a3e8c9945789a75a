// Stand-in replacement for the maker's bigapple library: one entry of the loader's memory cache.
package com.selmelia.andframe.bigapple.bitmap.local;

import android.graphics.Bitmap;

public interface CacheBean {

    void setBitmap(Bitmap bitmap);

    Bitmap getBitmap();
}
