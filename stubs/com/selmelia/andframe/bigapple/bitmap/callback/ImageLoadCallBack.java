// Stand-in replacement for the maker's bigapple library: the loader's result callback.
package com.selmelia.andframe.bigapple.bitmap.callback;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.selmelia.andframe.bigapple.bitmap.BitmapDisplayConfig;

/**
 * 在主线程回调；设置了回调时，由它把图放进 ImageView
 */
public interface ImageLoadCallBack {

    void loadFailed(ImageView imageView, BitmapDisplayConfig config);

    void loadCompleted(ImageView imageView, Bitmap bitmap, BitmapDisplayConfig config);
}
