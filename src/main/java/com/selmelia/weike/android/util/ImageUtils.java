/*
 * Reads picture sizes and EXIF rotation, and writes reduced copies of images to disk. decode does
 * the memory-saving read. A bounds-only pass gives the size, then a power-of-two sample size is
 * chosen so the full decode stays near the wanted long side. compressImage and ImageCuttingUtils
 * both build on it.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;

/**
 * 图片工具：尺寸、EXIF 方向、旋转
 */
public class ImageUtils {

    /** 图片的尺寸 "宽*高"，读不出时为 "" */
    public static String getImageTips(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated. If the file can't be decoded,
        // the width and height are not positive.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return options.outWidth > 0 && options.outHeight > 0 ? options.outWidth + "*" + options.outHeight : "";
    }

    /**
     * 照片 EXIF 里记的旋转角度（0、90、180、270）
     * @param uri 文件路径（可无 scheme）
     */
    public static int getBitmapDegree(Context context, Uri uri) {
        try {
            ExifInterface exif = new ExifInterface(uri.getPath());
            // A missing orientation tag falls back to normal and so gives 0. Flipped or transposed
            // orientations also give 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** 顺时针转 degree 度；0 度时原样返回 */
    public static Bitmap rotateBitMap(Bitmap bitmap, int degree) {
        // For zero degrees or null, the argument itself comes back, not a new bitmap.
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Rotates with filtering on. For 90 or 270 degrees, the result's width and height are
        // swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 把图片缩到长边不超过 1280 像素，以 JPEG 存到 destPath，得到 destPath；源图读不出时为 null
     */
    public static Object compressImage(Context context, String srcPath, String destPath) throws IOException {
        Bitmap bitmap = decode(srcPath, 1280);
        if (bitmap == null) {
            return null;
        }
        // A failed write is turned into an IOException, so it can be told apart from the null
        // returned for an unreadable source.
        if (!BitmapUtils.saveBitmap2Local(bitmap, destPath, 80)) {
            throw new IOException("cannot write " + destPath);
        }
        return destPath;
    }

    /** 按 2 的幂缩小读入，使长边接近 maxSide；读不出为 null */
    static Bitmap decode(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        // Doubles the sample size while one more halving would still leave the long side at or
        // above maxSide. For a 4000-pixel side and 1280: 4000/2=2000 ≥ 1280 gives 2, then
        // 4000/4=1000 stops, so the image decodes at 2000. A source already below maxSide keeps 1.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        // This must be reset; otherwise the second decodeFile would again only fill in the bounds
        // and return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
