/*
 * Makes both sizes of a chat picture from a single decode. The source is read subsampled towards a
 * 1280-pixel long side, scaled exactly, and saved as the large JPEG. That scaled bitmap is then
 * scaled again for the medium file.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

/**
 * 聊天图片切成中图（m，长边 200 像素内）和大图（l，长边 1280 像素内）
 */
public class ImageCuttingUtils {

    /**
     * 按 outPaths（"m"、"l" 到文件路径）写出两种尺寸的 JPEG，得到大图尺寸 "宽*高"；源图读不出时为 null
     */
    public static String cutingChatImage(Context context, Uri src, Map<String, String> outPaths) {
        Bitmap large = ImageUtils.decode(src.getPath(), 1280);
        if (large == null) {
            return null;
        }
        large = scale(large, 1280);
        BitmapUtils.saveBitmap2Local(large, outPaths.get("l"), 80);
        // The medium image is made from the already scaled large bitmap, so the source file is
        // decoded only once.
        BitmapUtils.saveBitmap2Local(scale(large, 200), outPaths.get("m"), 80);
        return large.getWidth() + "*" + large.getHeight();
    }

    /**
     * Keeps the aspect ratio using integer division. For example, 2000*1500 with maxSide 1280
     * gives 1280*960. A bitmap already within the bound is returned as the same instance.
     */
    private static Bitmap scale(Bitmap bitmap, int maxSide) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= maxSide) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSide / side, bitmap.getHeight() * maxSide / side, true);
    }
}
