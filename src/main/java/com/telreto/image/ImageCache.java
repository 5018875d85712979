package com.telreto.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.LruCache;

import com.telreto.util.MD5;

import java.io.File;

/**
 * Memory cache of decoded bitmaps and disk cache of the downloaded image files, both keyed by URL.
 */
public class ImageCache {
	private LruCache<String, Bitmap> memoryCache;
	private File diskCacheDir;

	public ImageCache(ImageCacheParams cacheParams) {
		// Sized in kilobytes, e.g. 20% of a 256 MB heap gives about 52 MB.
		int memCacheSize = Math.round(cacheParams.memCacheSizePercent
				* Runtime.getRuntime().maxMemory() / 1024);
		memoryCache = new LruCache<String, Bitmap>(memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
		diskCacheDir = cacheParams.diskCacheDir;
		diskCacheDir.mkdirs();
	}

	public void addBitmapToMemCache(String url, Bitmap bitmap) {
		memoryCache.put(url, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return memoryCache.get(url);
	}

	/**
	 * @return 图片的缓存文件, 文件名为url的MD5
	 */
	public File getDiskCacheFile(String url) {
		return new File(diskCacheDir, MD5.getMD5(url));
	}

	public void clearMemCache() {
		memoryCache.evictAll();
	}

	public static class ImageCacheParams {
		private File diskCacheDir;
		private float memCacheSizePercent = 0.1f;

		/**
		 * @param dirName 缓存目录名, 位于应用的缓存目录下
		 */
		public ImageCacheParams(Context context, String dirName) {
			File cacheDir = Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState()) ? context.getExternalCacheDir()
					: context.getCacheDir();
			diskCacheDir = new File(cacheDir, dirName);
		}

		/**
		 * @param percent 内存缓存占最大内存的比例
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSizePercent = percent;
		}
	}
}
