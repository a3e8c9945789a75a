/*
 * Wraps one process-wide LocalImageLoader for showing local image files in ImageViews. init must
 * run first, because every other method goes through the static instance it sets. Album thumbnails
 * are loaded with a fresh config for each call, capped at 150dp on both sides, and a callback
 * rotates each loaded bitmap by the angle read from the source image. The thumbnail file is used
 * when it exists, and the rotation angle always comes from the source path.
 */
package com.selmelia.weike.android.util.bitmaploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.selmelia.andframe.bigapple.bitmap.BitmapDisplayConfig;
import com.selmelia.andframe.bigapple.bitmap.callback.ImageLoadCallBack;
import com.selmelia.andframe.bigapple.bitmap.local.CacheBean;
import com.selmelia.andframe.bigapple.bitmap.local.LocalImageLoader;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.util.BitmapDisplayConfigManager;
import com.selmelia.weike.android.util.ImageUtils;

import java.io.File;

public abstract class LocalImageLoaderFace {

	/**
	 * Null until init runs; calling display or cache methods before then throws
	 * NullPointerException.
	 */
	private static LocalImageLoader	instance;

	public static synchronized void init(Context application) {
		// Calling init again replaces the loader, and the old one's memory cache goes with it.
		instance = new LocalImageLoader(application) {

			@Override
			protected CacheBean makeCacheBean() {
				// Each cache entry holds one bitmap in a plain field, with no extra bookkeeping.
				return new CacheBean() {
					private Bitmap	bm;

					@Override
					public void setBitmap(Bitmap bm) {
						this.bm = bm;
					}

					@Override
					public Bitmap getBitmap() {
						return bm;
					}
				};
			}
		};
		instance.getLocalImageLoaderConfig().setMemCacheSizePercent(0.3f);
	}

	/**
	 * 清除全部缓冲
	 */
	public static void clearCacheAll() {
		instance.clearCacheAll();
	}

	public static Bitmap getBitmapFromCache(String path, BitmapDisplayConfig config) {
		// An empty path or null config returns null before the loader is touched.
		if (Validators.isEmpty(path) || config == null) {
			return null;
		}

		return instance.getBitmapFromCache(path, config);
	}

	/**
	 * 显示缓存图片
	 * 
	 * @param imageView
	 *            显示imageveiw对象
	 * @param path
	 *            文件路径
	 * @param config
	 *            配置文件
	 */
	public static void display(ImageView imageView, String path, BitmapDisplayConfig config) {
		instance.display(imageView, path, config);
	}

	/**
	 * 设置相册里面的文件，thumbPath优先，若不存在再加载sourcePath，显示至150dp
	 * @param imageView
	 * @param thumbPath
	 *            本地路径，可能空
	 * @param sourcePath
	 *            图片原图所在地址
	 */
	public static void displayAlbumSmall(Context context, ImageView imageView, final String thumbPath, String sourcePath) {
		// The source path is passed twice so the rotation is read from the source even when the
		// thumbnail is shown.
		if (Validators.isEmpty(thumbPath)) { //没有缩略图可直接加载原图
			display80ForDegree(context, imageView, sourcePath, sourcePath);
		} else {
			// 检查缩略图是否存在
			File file = new File(thumbPath);
			if (file.exists()) {
				// 读取缩略图，并判断图片是否旋转
				display80ForDegree(context, imageView, thumbPath, sourcePath);
			} else {
				// 若缩略图不存在加载源图文件
				display80ForDegree(context, imageView, sourcePath, sourcePath);
			}
		}
	}

	/**
	 * 按limit80pxConfig显示
	 * @param imageView
	 * @param path
	 */
	public static void display80(ImageView imageView, String path) {
		// Uses the shared static limit80pxConfig from BitmapDisplayConfigManager, unlike
		// display80ForDegree, which builds its own config.
		instance.display(imageView, path, BitmapDisplayConfigManager.limit80pxConfig);
	}

	/**
	 * 显示至150dp,但自旋图片
	 * 
	 * @param imageView
	 * @param path
	 * @param sourcePath 图片源
	 */
	public static void display80ForDegree(final Context context, final ImageView imageView, String path,
			final String sourcePath) {
		// A new config per call keeps this call's callback, with its captured sourcePath, from
		// being attached to other loads.
		BitmapDisplayConfig config = getLimit80dpConfig(context);
		config.setImageLoadCallBack(new ImageLoadCallBack() {
			@Override
			public void loadFailed(ImageView imageView, BitmapDisplayConfig config) {
				imageView.setImageBitmap(config.getLoadFailedBitmap());
			}

			@Override
			public void loadCompleted(ImageView imageView, Bitmap bitmap, BitmapDisplayConfig config) {

				int degree = ImageUtils.getBitmapDegree(context, Uri.parse(sourcePath));
				Bitmap pic = ImageUtils.rotateBitMap(bitmap, degree);
				// If rotation returns null the bitmap is not set, so the view keeps whatever it
				// showed before.
				if (pic != null) {
					imageView.setImageBitmap(pic);
				}
			}
		});
		instance.display(imageView, path, config);
	}

	private static BitmapDisplayConfig getLimit80dpConfig(Context context) {
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.setLoadingBitmap(BitmapDisplayConfigManager.loadingPic);
		config.setLoadFailedBitmap(BitmapDisplayConfigManager.errorPic);
		config.setShowOriginal(false);
		// getDimension gives pixels as a float, and the cast truncates them to whole pixels.
		config.setBitmapMaxHeight((int) context.getResources().getDimension(R.dimen.dimen150dp));
		config.setBitmapMaxWidth((int) context.getResources().getDimension(R.dimen.dimen150dp));
		return config;
	}
}
